package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/** Classic → Play → the first level, played to a gold medal and a saved best; Continue opens the next. */
class ClassicLevelTest {

    /** Kept for other test classes that call these through this class; the helpers live in LevelPlay. */
    static DrawableObject find(String name) { return LevelPlay.find(name); }

    static DrawableObject waitFor(String name, int maxFrames) { return LevelPlay.waitFor(name, maxFrames); }

    @Test
    void completeLevelSavesBestAndContinues() throws Exception {
        GameDriver.start();
        Engine.settings.setData("first_run_done", "True");
        GameDriver.catchErrors();
        toLevelSelect("classic_btn", "classic_play_btn");

        // Only the first set is open; inside it only the first level.
        ArrayList<LevelSet> sets = (ArrayList<LevelSet>) GameDriver.scene().getData("level_data");
        assertFalse(sets.get(0).locked);
        assertTrue(sets.get(1).locked);
        assertEquals(LevelStatus.INCOMPLETE, sets.get(0).getLevel(0).status);
        assertEquals(LevelStatus.LOCKED, sets.get(0).getLevel(1).status);
        DrawableObject panel = find("level_panel");
        assertEquals("Match 'em", text(panel, "level_name_text"));
        assertEquals("2", text(panel, "par_gold_value_text"));
        assertEquals("3", text(panel, "par_silver_value_text"));
        assertEquals("4", text(panel, "par_bronze_value_text"));

        GameBoard board = startLevel();
        dismissHints();
        // The violet star at (4,7) goes left: three violets clear, the orange above falls and the oranges clear.
        swap(board, 4, 7, -1, 0);
        assertEquals(1, board.moves);
        // The cleared board moves on to "Try it yourself!": the green at (5,7) goes left and the greens and yellows clear.
        assertNotNull(waitFor("try_yourself_text", 200));
        settle(board);
        swap(board, 5, 7, -1, 0);
        assertEquals(0, board.countColorTiles(), boardText(board));

        DrawableObject medal = null;
        for (int i = 0; i < 400 && !(medal instanceof Medal); i++) { GameDriver.frames(1); medal = find("medal"); }
        assertTrue(medal instanceof Medal, "no medal");
        assertTrue(medal.sprite.currentSprite.getAsset().getName().contains("medal_gold"), medal.sprite.currentSprite.getAsset().getName());
        assertEquals("2", Engine.getSaveData().getData("CLASSIC|The Basics|Match 'em"));
        assertEquals(LevelStatus.GOLD, GameController.currentLevel.status);

        GameDriver.frames(150);
        GameDriver.click(find("special_message").findEmbedded("continue_btn"));
        DrawableObject card = waitFor("title_card", 300);
        assertNotNull(card);
        assertEquals("Laser and Lightning", GameController.currentLevel.name);
        GameDriver.frames(30);
        GameDriver.click(find("start_btn"));
        assertTrue(GameDriver.waitForScene("SceneGameplay", 300));
        GameDriver.frames(150);

        // Pause menu (Esc) → Quit → No changes nothing; Quit → Yes goes back to level select.
        GameDriver.key(com.badlogic.gdx.Input.Keys.ESCAPE);
        press("quit_btn");
        press("no_btn");
        GameDriver.frames(30);
        assertEquals("SceneGameplay", GameDriver.scene().name);
        assertNotNull(find("dialog_menu"));
        press("quit_btn");
        press("yes_btn");
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 400), "scene: " + GameDriver.scene().name);
        GameDriver.frames(60);

        // The best score is kept and the second level is now open.
        sets = (ArrayList<LevelSet>) GameDriver.scene().getData("level_data");
        assertEquals(LevelStatus.GOLD, sets.get(0).getLevel(0).status);
        assertEquals(LevelStatus.INCOMPLETE, sets.get(0).getLevel(1).status);
        assertEquals(LevelStatus.LOCKED, sets.get(0).getLevel(2).status);
        assertEquals("Laser and Lightning", text(find("level_panel"), "level_name_text"));

        // Enter on a locked level's panel, then on a locked set's panel, starts nothing.
        GameDriver.click(CustomEditorTest.row("Acid and Gatling"));
        GameDriver.frames(30);
        assertEquals("Acid and Gatling", text(find("level_panel"), "level_name_text"));
        GameDriver.key(Keys.ENTER);
        GameDriver.frames(120);
        assertEquals("SceneLevelSelect", GameDriver.scene().name);
        GameDriver.click(CustomEditorTest.row("Big Bangs"));
        GameDriver.frames(30);
        assertTrue(GameController.currentLevelSet.locked);
        GameDriver.key(Keys.ENTER);
        GameDriver.frames(120);
        assertEquals("SceneLevelSelect", GameDriver.scene().name);
    }
}
