/*
 * Starts Endless and waits up to 900 frames for the board's first spawn. The test then quits
 * through the pause menu to mode select and checks that the board is gone both as a top-level
 * layer object and as an embedded one.
 */
package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.Engine;

/** Quitting Endless to mode select leaves no board behind. */
class BoardLeavesEndlessTest {

    @Test
    void quitEndlessToModeSelectLeavesNoBoard() throws Exception {
        EndlessTest.startEndless();
        GameDriver.catchErrors();
        GameBoard gb = GameBoard.getInstance();
        for (int i = 0; i < 900 && !gb.isInitialSpawnDone(); i++) GameDriver.frames(1);
        GameDriver.frames(60);
        // Checking that this exact board is on the layer before quitting makes the null checks
        // after the quit meaningful.
        assertTrue(Engine.activeLayer.get("board") == gb);

        quitFromPauseMenu("SceneModeSelect");
        GameDriver.frames(60);
        assertNull(Engine.activeLayer.get("board"), "board still on the mode select layers");
        assertNull(find("board"), "board still on the mode select layers");
    }
}
