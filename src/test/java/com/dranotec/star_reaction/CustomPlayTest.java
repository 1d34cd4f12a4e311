/*
 * Writes a one-level set named comets straight into custom/ with DataFiles, then walks title, mode
 * select and Custom → Play. The level select must list the set, make it current and leave it
 * unlocked, and playing it must place the saved pieces, read back as green at (2,7) and rock at
 * (3,7).
 */
package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.Engine;

/** A set in the working directory's custom/ is listed unlocked under Custom → Play and plays. */
class CustomPlayTest {

    @Test
    void playSetFromCustomFolder() throws Exception {
        GameDriver.start();
        Engine.settings.setData("first_run_done", "True");
        // Only files directly inside custom/ and the folder itself are removed, so mkdirs must
        // recreate it before saving.
        CustomEditorTest.deleteDir(new File("custom"));
        new File("custom").mkdirs();
        LevelSet set = new LevelSet("comets");
        set.category = Difficulty.EASY;
        Level level = new Level("first");
        level.parseLevelData("0,7,5|1,7,5|2,7,2|3,7,6");
        set.addLevel(level);
        DataFiles.saveObject("custom/comets.dat", set);

        CustomEditorTest.toCustom("custom_play_btn");
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 300), "scene: " + GameDriver.scene().name);
        GameDriver.frames(60);
        assertNotNull(CustomEditorTest.row("comets"));
        // comets is the only file in custom/, so it has to be the current set.
        assertEquals("comets", GameController.currentLevelSet.name);
        assertFalse(GameController.currentLevelSet.locked);
        CustomEditorTest.tap(CustomEditorTest.find("level_panel").findEmbedded("play_btn"));
        CustomEditorTest.startGameplay();
        // the board fills after the title card has gone
        GameDriver.frames(200);
        assertEquals(ObjectType.ROCK, GameBoard.getInstance().getObjectAt(3, 7).getType());
        assertEquals(ObjectType.GREEN, GameBoard.getInstance().getObjectAt(2, 7).getType());
    }
}
