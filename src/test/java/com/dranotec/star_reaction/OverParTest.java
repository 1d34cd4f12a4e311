package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.Engine;

/** Count up (answered No, then Yes) ends the level at +2 moves a star, which goes over par. */
class OverParTest {

    @Test
    void countUpGoesOverPar() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        // A returning player who has finished both tutorial sets; the first FUN set is open.
        toClassicLevelSelect(7);
        assertEquals("First Light 1", text(find("level_panel"), "level_name_text"));

        GameBoard board = startLevel();
        int stars = board.countColorTiles();
        assertEquals(6, stars);

        // Count up answered No changes nothing.
        press("give_up_btn");
        press("no_btn");
        GameDriver.frames(30);
        assertEquals(0, board.moves);
        assertEquals(stars, board.countColorTiles());

        // Count up answered Yes: each star is +2 moves, past the bronze par of 3.
        press("give_up_btn");
        press("yes_btn");
        Object end = null;
        for (int i = 0; i < 900 && end == null; i++) {
            GameDriver.frames(1);
            for (Object o : Engine.activeLayer.getAll()) if (o instanceof GameOverScreen) end = o;
        }
        assertNotNull(end, "no Over par screen; moves " + board.moves);
        assertEquals(2 * stars, board.moves);
        assertNull(Engine.getSaveData().getData("CLASSIC|First Light|First Light 1"));

        // Over par offers Retry and Quit once it has slid into place.
        GameOverScreen over = (GameOverScreen) end;
        com.dranotec.bolt.ButtonNode quit = (com.dranotec.bolt.ButtonNode) over.findEmbedded("quit_btn").getChild("CButton");
        for (int i = 0; i < 300 && !quit.isEnabled(); i++) GameDriver.frames(1);
        assertNotNull(over.findEmbedded("retry_btn"));
        GameDriver.frames(20);
        GameDriver.click(over.findEmbedded("quit_btn"));
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 400), "scene: " + GameDriver.scene().name);
    }
}
