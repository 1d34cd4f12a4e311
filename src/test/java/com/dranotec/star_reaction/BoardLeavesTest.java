package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.Engine;

/** The board is carried between scenes as a persistent object, but does not stay on level select. */
class BoardLeavesTest {

    @Test
    void quitToLevelSelectLeavesNoBoard() throws Exception {
        GameDriver.start();
        Engine.settings.setData("first_run_done", "True");
        GameDriver.catchErrors();
        toLevelSelect("classic_btn", "classic_play_btn");

        GameBoard board = startLevel();
        assertTrue(board.countColorTiles() > 0);

        // Pause menu (Esc) → Quit → Yes.
        quitFromPauseMenu("SceneLevelSelect");
        GameDriver.frames(60);
        assertNull(Engine.activeLayer.get("board"), "board still on the level select layers");
        assertNull(find("board"), "board still on the level select layers");

        // The level plays again on a fresh board.
        GameBoard again = startLevel();
        assertTrue(again.countColorTiles() > 0);
        assertTrue(Engine.activeLayer.get("board") == again);
    }
}
