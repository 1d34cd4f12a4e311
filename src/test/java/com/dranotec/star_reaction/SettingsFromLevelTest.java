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

/** The pause menu's Settings, colourblind on and hints off, then Apply (Enter): settings.dat is written and the same level resumes, refreshed. */
class SettingsFromLevelTest {

    @Test
    void applyReturnsToSameLevel() throws Exception {
        GameDriver.start();
        Engine.settings.setData("first_run_done", "True");
        LevelPlay.toLevelSelect("classic_btn", "classic_play_btn");
        GameBoard board = LevelPlay.startLevel();
        LevelPlay.dismissHints();
        Scene level = Engine.getCurrentScene();
        assertTrue(stars(board).contains("s") && !stars(board).contains("c"), stars(board));

        GameDriver.key(Keys.ESCAPE);
        DrawableObject settings = LevelPlay.waitFor("settings_btn", 200);
        assertNotNull(settings);
        GameDriver.frames(45);
        GameDriver.click(settings);
        assertTrue(GameDriver.waitForScene("SceneSettings", 300), "scene: " + GameDriver.scene().name);
        GameDriver.frames(60);
        GameDriver.click(GameDriver.find(Engine.activeLayer.get("sm"), "hints_btn"));
        GameDriver.frames(30);
        GameDriver.click(GameDriver.find(Engine.activeLayer.get("sm"), "colorblind_btn"));
        GameDriver.frames(30);
        assertEquals("True", Engine.settings.getData("colorblind_mode"));
        GameDriver.key(Keys.ENTER);

        assertTrue(GameDriver.waitForScene("SceneGameplay", 300), "scene: " + GameDriver.scene().name);
        assertSame(level, Engine.getCurrentScene());
        assertSame(board, GameBoard.getInstance());
        assertEquals("True", GameDriver.savedSetting("first_run_done"));   // Apply wrote the live settings
        GameDriver.frames(60);
        assertTrue(board.countColorTiles() > 0);
        assertTrue(stars(board).matches("c+"), stars(board));   // colourblind art, the hint sparkle gone
    }

    /** A letter a star on the board: "c" colourblind art, "n" normal; "s" after it for a hint sparkle. */
    private static String stars(GameBoard b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 64; i++)
            if (b.getObjectAt(i % 8, i / 8) instanceof Star s)
                sb.append(s.sprite.currentSprite.getAsset().getName().endsWith("_cb") ? "c" : "n").append(s.sparkling ? "s" : "");
        return sb.toString();
    }
}
