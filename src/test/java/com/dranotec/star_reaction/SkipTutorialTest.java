package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/** Skip tutorial in "Bombs Away" moves on to its "Try it yourself!" board, which plays to the level's end. */
class SkipTutorialTest {

    @Test
    void skipShowsTheTeaserThatPlaysToTheEnd() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        toClassicLevelSelect(4);
        assertEquals("Bombs Away", text(find("level_panel"), "level_name_text"));
        GameBoard board = startLevel();
        press("skip_tutorial_btn");
        DrawableObject teaser = waitFor("try_yourself_text", 200);
        assertNotNull(teaser);
        assertTrue(teaser.position.getWorldXY()[1] < Engine.mainWorld.getBoundsBottom(), "\"Try it yourself!\" below the screen");
        settle(board);
        assertEquals(3, board.moves);
        // The green at (5,7) goes left: three greens and three reds clear at once; the bomb may stay.
        swap(board, 5, 7, -1, 0);
        assertEquals(0, board.countColorTiles(), boardText(board));
        for (int i = 0; i < 400 && Engine.getSaveData().getData("CLASSIC|Big Bangs|Bombs Away") == null; i++) GameDriver.frames(1);
        assertEquals("4", Engine.getSaveData().getData("CLASSIC|Big Bangs|Bombs Away"));
        assertEquals(LevelStatus.GOLD, GameController.currentLevel.status);
        assertEquals(0, GameDriver.errors.size(), "errors: " + GameDriver.errors);
    }
}
