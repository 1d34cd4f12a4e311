package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Scene;

/** J18: the pause menu's Settings, then Apply (Enter): settings.dat is written and the same running level resumes. */
class SettingsFromLevelTest {

    @Test
    void applyReturnsToSameLevel() throws Exception {
        GameDriver.start();
        Engine.settings.setData("first_run_done", "True");
        LevelPlay.toLevelSelect("classic_btn", "classic_play_btn");
        GameBoard board = LevelPlay.startLevel();
        LevelPlay.dismissHints();
        Scene level = Engine.getCurrentScene();

        GameDriver.key(Keys.ESCAPE);
        DrawableObject settings = LevelPlay.waitFor("settings_btn", 200);
        assertNotNull(settings);
        GameDriver.frames(45);
        GameDriver.click(settings);
        assertTrue(GameDriver.waitForScene("SceneSettings", 300), "scene: " + GameDriver.scene().name);
        GameDriver.frames(60);
        GameDriver.key(Keys.ENTER);

        assertTrue(GameDriver.waitForScene("SceneGameplay", 300), "scene: " + GameDriver.scene().name);
        assertSame(level, Engine.getCurrentScene());
        assertSame(board, GameBoard.getInstance());
        assertEquals("True", GameDriver.savedSetting("first_run_done"));   // Apply wrote the live settings
        GameDriver.frames(60);
        assertTrue(board.countColorTiles() > 0);
    }
}
