package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/** Beating "Big Bangs / Spire, then Fire" opens Deluxe, whose first set plays. */
class DeluxeUnlockTest {

    @Test
    void beatingSpireThenFireOpensDeluxe() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        // A returning player with every tutorial level but the last one done.
        toClassicLevelSelect(6);
        assertEquals("Spire, then Fire", text(find("level_panel"), "level_name_text"));

        GameBoard board = startLevel();
        dismissHints();
        // The blue star on top of the spire steps right and falls; then the violet at (3,7) goes right.
        swap(board, 4, 0, 1, 0);
        swap(board, 3, 7, 1, 0);
        assertEquals(0, board.countColorTiles(), boardText(board));
        for (int i = 0; i < 400 && Engine.getSaveData().getData("CLASSIC|Big Bangs|Spire, then Fire") == null; i++) GameDriver.frames(1);
        assertEquals("2", Engine.getSaveData().getData("CLASSIC|Big Bangs|Spire, then Fire"));

        // "Classic Mode tutorial complete!" then Quit back to level select, and Esc to mode select.
        press("ok_btn");
        assertEquals("True", Engine.getSaveData().getData("classic_tutorial_complete"));
        press("quit_btn");
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 400), "scene: " + GameDriver.scene().name);
        GameDriver.key(com.badlogic.gdx.Input.Keys.ESCAPE);
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 400), "scene: " + GameDriver.scene().name);
        GameDriver.frames(60);

        press("deluxe_btn");
        DrawableObject play = waitFor("deluxe_play_btn", 100);
        GameDriver.frames(60);
        assertEquals("default", ((ToggleButton) play).getCurrentState().name);
        GameDriver.click(play);
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 300), "scene: " + GameDriver.scene().name);
        assertEquals(GameMode.DELUXE, GameController.gameMode);
        ArrayList<LevelSet> sets = (ArrayList<LevelSet>) GameDriver.scene().getData("level_data");
        assertFalse(sets.get(0).locked);
        GameDriver.frames(60);
        assertEquals("Two Switches", text(find("level_panel"), "level_name_text"));
    }
}
