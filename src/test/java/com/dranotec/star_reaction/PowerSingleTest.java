package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.TextLabel;

/** A single-colour power in Classic (Flare), driven through SpecialBar and the cannon. */
class PowerSingleTest {

    /** Title → Play → mode select, then the given level of the given set is started and its title card closed. */
    static void playLevel(GameMode mode, int set, int level) {
        Engine.settings.setData("first_run_done", "True");
        GameDriver.toModeSelect();
        GameDriver.frames(30);
        GameController.gameMode = mode;
        if (mode != GameMode.ENDLESS) {
            ArrayList sets = GameController.loadLevelSets(mode);
            GameController.currentLevelSet = (LevelSet) sets.get(set);
            GameController.currentLevel = GameController.currentLevelSet.getLevel(level);
        }
        GameController.showScreen(new GameplayScene());
        GameDriver.frames(150);
        GameDriver.click(ClassicLevelTest.waitFor("start_btn", 300));
        assertTrue(GameDriver.waitForScene("SceneGameplay", 600));
        GameDriver.frames(200);
        for (int i = 0; i < 900 && !GameBoard.getInstance().isSettled(); i++) GameDriver.frames(1);
        GameDriver.frames(60);
    }

    /** Moves the pointer onto a switch of the special bar (a second move settles the rollover) and clicks it. */
    static void pressSwitch(String name) {
        DrawableObject b = bar(name);
        float[] w = b.position.getWorldXY();
        int[] at = GameDriver.toScreen(w[0], w[1]);
        GameDriver.input.mouseMoved(at[0] - 5, at[1]);
        GameDriver.frames(2);
        GameDriver.click(b);
    }

    static DrawableObject bar(String name) {
        return SpecialBar.getInstance().findEmbedded(name);
    }

    static String dialogName() {
        return ((TextLabel) ClassicLevelTest.find("power_name_text")).getContents();
    }

    /** Drags the targeter onto a cell and clicks the cannon. */
    static void aimAndFire(int col, int row) {
        DrawableObject t = ClassicLevelTest.waitFor("targeter", 100);
        assertNotNull(t, "targeter shown");
        GameDriver.frames(40);
        float[] cell = GameBoard.getInstance().getCellPosition(col, row);
        GameDriver.drag(t, cell[0], cell[1]);
        GameDriver.frames(20);
        GameDriver.click(Cursor.getInstance());
    }

    /** Runs frames until the power is gone and the board has stayed settled for a second. */
    static void waitIdle(int max) {
        int still = 0;
        for (int i = 0; i < max && still < 30; i++) {
            GameDriver.frames(1);
            boolean idle = Engine.activeLayer.get("special_power") == null && GameBoard.getInstance().isSettled();
            still = idle ? still + 1 : 0;
        }
    }

    @Test
    void flareShiftsTheTargetStar() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        // Classic "Big Bangs" level 3, "Spire, then Fire": red starts charged, no tutorial.
        playLevel(GameMode.CLASSIC, 1, 2);
        SpecialBar sb = SpecialBar.getInstance();
        assertTrue(sb.isCharged(5));
        GameBoard board = GameBoard.getInstance();
        assertEquals(ObjectType.YELLOW, board.getObjectAt(4, 4).getType());
        int moves = board.moves;

        // Classic: one switch at a time, so blue turns red off again.
        PowerComboTest.charge(1);
        GameDriver.frames(10);
        pressSwitch("red_btn");
        GameDriver.frames(40);
        assertTrue(sb.isSwitchOn(5));
        assertEquals("Flare", dialogName());
        pressSwitch("blue_btn");
        GameDriver.frames(40);
        assertTrue(sb.isSwitchOn(1) && !sb.isSwitchOn(5));
        assertEquals("Freeze", dialogName());
        pressSwitch("red_btn");
        GameDriver.frames(40);
        assertTrue(sb.isSwitchOn(5) && !sb.isSwitchOn(1));
        // Cancel gives the energy back: the switch is off and red is still full.
        assertTrue(sb.isCharged(1));
        GameDriver.click(ClassicLevelTest.find("cancel_btn"));
        GameDriver.frames(40);
        assertTrue(!sb.isSwitchOn(5) && sb.isCharged(5));

        pressSwitch("red_btn");
        GameDriver.frames(40);
        GameDriver.click(ClassicLevelTest.find("activate_btn"));
        aimAndFire(4, 4);
        waitIdle(600);

        assertTrue(GameDriver.errors.isEmpty(), GameDriver.errors.toString());
        // The yellow star at (4,4) turns orange and matches the two oranges above it; the orange
        // and red on top fall two rows.
        assertEquals(ObjectType.RED, board.getObjectAt(4, 4).getType());
        assertEquals(ObjectType.ORANGE, board.getObjectAt(4, 3).getType());
        assertEquals(null, board.getObjectAt(4, 2));
        assertEquals(moves + 1, board.moves);
        assertTrue(!sb.isCharged(5));
        assertTrue(Achievements.findById(201).isComplete(), "use_red recorded");
    }
}

