package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/** Lightning Swap swaps two chosen stars; a star already picked is refused as the second pick. */
class LightningPowerTest {

    static boolean aimValid() throws Exception {
        java.lang.reflect.Field f = Cursor.class.getDeclaredField("aimValid");
        f.setAccessible(true);
        return f.getBoolean(Cursor.getInstance());
    }

    static void aim(DrawableObject t, int col, int row) {
        float[] cell = GameBoard.getInstance().getCellPosition(col, row);
        GameDriver.drag(t, cell[0], cell[1]);
        GameDriver.frames(20);
    }

    /** Waits until the power shows a new targeter for the next pick (the shot has landed) and returns it. */
    static DrawableObject waitForNextPick(DrawableObject old) {
        DrawableObject t = null;
        for (int i = 0; i < 400; i++) {
            GameDriver.frames(1);
            SpecialPower sp = (SpecialPower) Engine.activeLayer.get("special_power");
            t = sp == null ? null : sp.target;
            if (t != null && t != old && t.isVisible()) break;
        }
        assertTrue(t != null && t != old && t.isVisible(), "targeter shown for the next pick");
        GameDriver.frames(30);
        return t;
    }

    @Test
    void lightningSwapSwapsTwoStars() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        // Classic "Big Bangs" level 3, "Spire, then Fire": violet is charged by the star's own event.
        PowerSingleTest.playLevel(GameMode.CLASSIC, 1, 2);
        // The bolt between the two flying stars gets start == end when they meet halfway.
        new com.dranotec.star_reaction.effects.Lightning("t", "violet").setEndpoints(5, 5, 5, 5);
        GameBoard board = GameBoard.getInstance();
        // Two stars of different colours, bottom row first.
        int c1 = -1, r1 = -1, c2 = -1, r2 = -1;
        for (int r = GameBoard.rows - 1; r >= 0 && c2 < 0; r--)
            for (int c = 0; c < GameBoard.columns && c2 < 0; c++) {
                BoardObject o = board.getObjectAt(c, r);
                if (!(o instanceof Star)) continue;
                if (c1 < 0) { c1 = c; r1 = r; }
                else if (o.getType() != board.getObjectAt(c1, r1).getType()) { c2 = c; r2 = r; }
            }
        assertTrue(c2 >= 0, "two differently coloured stars on the board");
        BoardObject first = board.getObjectAt(c1, r1), second = board.getObjectAt(c2, r2);
        BoardObject above = board.getObjectAt(c2, r2 - 1);
        int moves = board.moves;

        PowerComboTest.charge(0);
        GameDriver.frames(10);
        PowerSingleTest.pressSwitch("violet_btn");
        GameDriver.frames(40);
        GameDriver.click(ClassicLevelTest.find("activate_btn"));
        DrawableObject t = ClassicLevelTest.waitFor("targeter", 100);
        assertNotNull(t, "targeter shown");
        assertEquals("Lightning Swap", ((Targeter) t).spell.getKey());
        GameDriver.frames(40);
        aim(t, c1, r1);
        assertTrue(aimValid(), "first star accepted");
        GameDriver.click(Cursor.getInstance());
        t = waitForNextPick(t);

        // The star already picked is no valid target any more: the cannon does not fire.
        aim(t, c2, r2);
        aim(t, c1, r1);
        assertFalse(aimValid(), "first star refused as the second pick");
        GameDriver.click(Cursor.getInstance());
        GameDriver.frames(60);
        assertNotNull(Engine.activeLayer.get("special_power"), "power still waits for the second star");

        aim(t, c2, r2);
        assertTrue(aimValid(), "second star accepted");
        GameDriver.click(Cursor.getInstance());
        for (int i = 0; i < 900 && Engine.activeLayer.get("special_power") != null; i++) GameDriver.frames(1);
        assertEquals(null, Engine.activeLayer.get("special_power"), "power finished");
        // The stars traded cells: the red now sits in the first cell. The orange landed on the second
        // cell's centre and, next to the two oranges there (ORA RED ORA ORA -> RED ORA ORA ORA), matched
        // at once: the yellow from above fell into its cell.
        assertEquals(GameBoard.cellCenter(c2, r2)[0], first.position.getX(), 0.01f);
        assertEquals(GameBoard.cellCenter(c1, r1)[0], second.position.getX(), 0.01f);
        assertEquals(second, board.getObjectAt(c1, r1));
        assertEquals(moves + 1, board.moves);
        PowerSingleTest.waitIdle(1500);
        assertTrue(GameDriver.errors.isEmpty(), GameDriver.errors.toString());
        assertEquals(above, board.getObjectAt(c2, r2));
    }
}
