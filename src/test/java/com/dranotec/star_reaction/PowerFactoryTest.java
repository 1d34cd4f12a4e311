package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** SpecialPower.fromKey gives every key its own power: 6 colours in two modes, 15 pairs, support_us. */
class PowerFactoryTest {

    static final String[] COLOURS = {"red", "orange", "yellow", "green", "blue", "violet"};

    @Test
    void everyKeyItsOwnPower() throws Exception {
        GameDriver.start();
        Set<Class<?>> classes = new HashSet<>();
        Set<String> ids = new HashSet<>();
        for (GameMode mode : new GameMode[] {GameMode.CLASSIC, GameMode.ENDLESS}) {
            GameController.gameMode = mode;
            for (String c : COLOURS) {
                SpecialPower p = SpecialPower.fromKey(c);
                assertNotNull(p, c);
                classes.add(p.getClass());
                ids.add(p.getPowerId());
                // Endless ids carry the prefix; the others are the key itself.
                assertEquals(mode == GameMode.ENDLESS ? "endless_" + c : c, p.getPowerId());
            }
        }
        GameController.gameMode = GameMode.DELUXE;
        for (int i = 0; i < COLOURS.length; i++)
            for (int j = i + 1; j < COLOURS.length; j++) {
                String key = COLOURS[i] + "_" + COLOURS[j];
                SpecialPower p = SpecialPower.fromKey(key);
                assertNotNull(p, key);
                assertEquals(key, p.getPowerId());
                classes.add(p.getClass());
                ids.add(p.getPowerId());
                // Keys are built red→violet; the other order is no key.
                assertNull(SpecialPower.fromKey(COLOURS[j] + "_" + COLOURS[i]));
            }
        SpecialPower support = SpecialPower.fromKey("support_us");
        classes.add(support.getClass());
        ids.add(support.getPowerId());
        assertEquals(28, classes.size());
        assertEquals(28, ids.size());
        // Three switches at once (possible only in Custom) name no power.
        assertNull(SpecialPower.fromKey("red_orange_yellow"));
    }
}
