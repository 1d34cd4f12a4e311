package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.ValueNode;

/**
 * Endless from a new save. The tutorial is skipped with its own button, then the game is
 * played to its ends: the tutorial bomb explodes ("Game over!"), and a second game runs out of time
 * ("Out of time!"); the better score is saved and mode select shows it.
 */
class EndlessTest {

    /** Title, Play, the first-run dialogs, Endless, Play, Start on the title card. */
    static void startEndless() throws Exception {
        GameDriver.start();
        GameDriver.toModeSelect();
        GameDriver.frames(60);
        for (String b : new String[] {"ok_btn", "ok_btn", "no_btn", "no_btn", "ok_btn"}) {
            GameDriver.click(find(b));
            GameDriver.frames(40);
        }
        GameDriver.click(find("endless_btn"));
        GameDriver.frames(60);
        GameDriver.click(find("endless_play_btn"));
        GameDriver.frames(150);
        GameDriver.click(find("start_btn"));
    }

    /** Runs frames until an Endless game-over panel shows, at most maxFrames. */
    static GameOverPanel waitForPanel(int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            for (Object o : Engine.activeLayer.getAll())
                if (o instanceof GameOverPanel) return (GameOverPanel) o;
            GameDriver.frames(1);
        }
        return null;
    }

    @Test
    void tutorialSkippedBombExplodesThenOutOfTimeSavesBest() throws Exception {
        startEndless();
        GameBoard gb = GameBoard.getInstance();
        for (int i = 0; i < 900 && !(gb.isInitialSpawnDone() && gb.activeTutorial != null); i++) GameDriver.frames(1);
        assertNotNull(gb.activeTutorial, "the Endless tutorial runs on a new save");
        BombStar bomb = (BombStar) gb.getObjectAt(2, 3);

        // Skip tutorial: the save marks it shown and the tutorial bomb starts counting down.
        GameDriver.frames(60);
        GameDriver.click(find("skip_tutorial_btn"));
        GameDriver.frames(30);
        assertEquals("True", Engine.getSaveData().getData("endless_tutorial_shown"));
        assertEquals(null, gb.activeTutorial);
        ValueNode life = (ValueNode) bomb.getChild("bomb_life");
        float before = life.getValue();
        GameDriver.frames(30);
        assertTrue(life.getValue() < before, "the bomb counts down: " + before + " -> " + life.getValue());

        // Let the bomb run out (its timer set low through its own node): "Game over!".
        life.setValue(0.5f);
        GameOverPanel panel = waitForPanel(600);
        assertNotNull(panel, "an exploding bomb ends the game");
        GameDriver.frames(300);
        assertTrue(Engine.getSaveData().hasData("endless"), "the score is stored as the best");

        // Play again, skip nothing (the tutorial is marked shown), run the time meter out.
        GameDriver.click(find("retry_btn"));
        GameDriver.frames(150);
        GameDriver.click(find("start_btn"));
        gb = GameBoard.getInstance();
        for (int i = 0; i < 900 && !gb.isInitialSpawnDone(); i++) GameDriver.frames(1);
        assertEquals(null, gb.activeTutorial, "no tutorial once it was shown");
        GameDriver.frames(60);
        ParBoxScreen pb = ParBoxScreen.getInstance();
        int best = Integer.parseInt((String) Engine.getSaveData().getData("endless"));
        pb.scoreMeter.setTargetValue(best + 1234);
        pb.timeMeter.setValue(1f);
        panel = waitForPanel(900);
        assertNotNull(panel, "running out of time ends the game");
        GameDriver.frames(300);
        assertEquals("" + (best + 1234), Engine.getSaveData().getData("endless"), "a better score replaces the best");

        // Quit leads to mode select, whose Endless description shows the best score.
        GameDriver.click(find("quit_btn"));
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 600));
        GameDriver.frames(30);
        DrawableObject value = find("score_value_text");
        assertNotNull(value);
        assertEquals("" + (best + 1234), ((TextLabel) value).getContents());
    }

    static DrawableObject find(String name) {
        return LevelPlay.find(name);
    }
}
