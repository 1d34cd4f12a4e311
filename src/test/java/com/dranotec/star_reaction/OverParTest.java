package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.Engine;

/** J7: Count up (answered No, then Yes) ends the level at +2 moves a star, which goes over par. */
class OverParTest {

    @Test
    void countUpGoesOverPar() throws Exception {
        GameDriver.start();
        watchErrors();
        // A returning player who has finished the first level.
        Engine.settings.setData("first_run_done", "True");
        Engine.getSaveData().setData("CLASSIC|The Basics|Match 'em", "1");
        toLevelSelect("classic_btn", "classic_play_btn");
        assertEquals("Laser and Lightning", text(find("level_panel"), "level_name_text"));

        GameBoard board = startLevel();
        dismissHints();
        swap(board, 2, 4, 1, 0);
        assertEquals(1, board.moves);
        int stars = board.countColorTiles();
        assertTrue(stars > 0);

        com.dranotec.bolt.DrawableObject gu = find("give_up_btn"), sk = find("skip_tutorial_btn");
        System.out.println("GU a=" + gu.color.alpha + " vis=" + gu.isVisible() + " en=" + ((com.dranotec.bolt.ButtonNode) gu.getChild("CButton")).isEnabled() + " settled=" + board.isSettled()
            + " SK " + (sk == null ? "-" : sk.color.alpha + " " + sk.isVisible() + " " + ((com.dranotec.bolt.ButtonNode) sk.getChild("CButton")).isEnabled()));
        // Count up answered No changes nothing.
        press("give_up_btn");
        press("no_btn");
        GameDriver.frames(30);
        assertEquals(1, board.moves);
        assertEquals(stars, board.countColorTiles());

        // Count up answered Yes: each star is +2 moves, past the bronze par of 4.
        press("give_up_btn");
        press("yes_btn");
        Object end = null;
        for (int i = 0; i < 900 && end == null; i++) {
            GameDriver.frames(1);
            for (Object o : Engine.activeLayer.getAll()) if (o instanceof GameOverScreen) end = o;
        }
        assertNotNull(end, "no Over par screen; moves " + board.moves);
        assertEquals(1 + 2 * stars, board.moves);
        assertNull(Engine.getSaveData().getData("CLASSIC|The Basics|Laser and Lightning"));

        press("quit_btn");
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 400), "scene: " + GameDriver.scene().name);
    }
}
