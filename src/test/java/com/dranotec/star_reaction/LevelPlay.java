package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.bolt.DisplaySettings;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.TextLabel;

/** Helpers for the level tests: find drawables, reach level select, play moves. */
final class LevelPlay {

    /** Classic's tutorial levels in play order: "The Basics", then "Big Bangs". */
    static final String[] TUTORIAL_LEVELS = {"The Basics|Match 'em", "The Basics|Laser and Lightning",
            "The Basics|Acid and Gatling", "The Basics|Flare and Freeze", "Big Bangs|Bombs Away",
            "Big Bangs|Firing Lasers", "Big Bangs|Spire, then Fire"};

    /** A returning player (no first run) who has beaten the first {@code beaten} tutorial levels, at Classic's level select. */
    static void toClassicLevelSelect(int beaten) {
        Engine.settings.setData("first_run_done", "True");
        for (int i = 0; i < beaten; i++) Engine.getSaveData().setData("CLASSIC|" + TUTORIAL_LEVELS[i], "3");
        toLevelSelect("classic_btn", "classic_play_btn");
    }

    /** Esc opens the pause menu; Quit, answered Yes, ends on the given scene. */
    static void quitFromPauseMenu(String scene) {
        GameDriver.key(com.badlogic.gdx.Input.Keys.ESCAPE);
        press("quit_btn");
        press("yes_btn");
        assertTrue(GameDriver.waitForScene(scene, 400), "scene: " + GameDriver.scene().name);
    }

    /** Finds a drawable by name anywhere on the current scene's layers. */
    static DrawableObject find(String name) {
        for (Object o : Engine.activeLayer.getAll()) {
            DrawableObject d = (DrawableObject) o;
            if (name.equals(d.name)) return d;
            for (DrawableObject e : d.getAllEmbeddedRecursive())
                if (name.equals(e.name)) return e;
        }
        return null;
    }

    static DrawableObject waitFor(String name, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            DrawableObject d = find(name);
            if (d != null && d.isVisible()) return d;
            GameDriver.frames(1);
        }
        return null;
    }

    /** Waits for a button to show, gives it time to finish appearing, and clicks it. */
    static void press(String name) {
        DrawableObject b = waitFor(name, 200);
        assertNotNull(b, name);
        GameDriver.frames(30);
        GameDriver.click(b);
    }

    static String text(DrawableObject parent, String name) {
        return ((TextLabel) parent.findEmbedded(name)).getContents();
    }

    /** From the title: Play, the mode button, the panel's Play; ends on level select. */
    static void toLevelSelect(String modeBtn, String playBtn) {
        GameDriver.toModeSelect();
        GameDriver.frames(60);
        GameDriver.click(waitFor(modeBtn, 100));
        GameDriver.frames(60);
        DrawableObject p = waitFor(playBtn, 100);
        assertNotNull(p);
        GameDriver.click(p);
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 300), "scene: " + GameDriver.scene().name);
        GameDriver.frames(60);
    }

    /** Presses Play on the level panel and Start! on the title card; ends once the board is filled. */
    static GameBoard startLevel() {
        GameDriver.click(find("level_panel").findEmbedded("play_btn"));
        DrawableObject start = waitFor("start_btn", 300);
        assertNotNull(start);
        GameDriver.frames(30);
        GameDriver.click(start);
        assertTrue(GameDriver.waitForScene("SceneGameplay", 300), "scene: " + GameDriver.scene().name);
        GameBoard board = GameBoard.getInstance();
        for (int i = 0; i < 600 && board.countColorTiles() == 0; i++) GameDriver.frames(1);
        GameDriver.frames(90);
        for (int i = 0; i < 300 && !board.isSettled(); i++) GameDriver.frames(1);
        return board;
    }

    /** Presses the Okay!/Got it! button of each hint bubble as it shows. */
    static void dismissHints() {
        for (int n = 0; n < 10; n++) {
            DrawableObject b = null;
            for (Object o : Engine.activeLayer.getAll())
                if (o instanceof TutorialObject && ((DrawableObject) o).isVisible()) {
                    DrawableObject c = ((DrawableObject) o).findEmbedded("continue_btn");
                    if (c != null && c.isVisible()) { b = c; break; }
                }
            if (b == null) return;
            GameDriver.click(b);
            GameDriver.frames(45);
        }
    }

    /** Drags the star at (column,row) one cell in the given direction with real mouse input, then lets the board settle. */
    static void swap(GameBoard board, int column, int row, int dc, int dr) {
        DrawableObject star = board.getObjectAt(column, row);
        assertNotNull(star, "no star at " + column + "," + row);
        float[] w = star.position.getWorldXY();
        int[] p = GameDriver.toScreen(w[0], w[1]);
        float scale = DisplaySettings.getWidth() / Engine.mainWorld.getBoundsWidth();
        GameDriver.input.mouseMoved(p[0], p[1]);
        GameDriver.frames(2);
        GameDriver.input.touchDown(p[0], p[1], 0, 0);
        GameDriver.frames(2);
        for (int i = 1; i <= 10; i++) {
            GameDriver.input.touchDragged(Math.round(p[0] + dc * 118 * scale * i / 10f), Math.round(p[1] + dr * 118 * scale * i / 10f), 0);
            GameDriver.frames(1);
        }
        GameDriver.input.touchUp(Math.round(p[0] + dc * 118 * scale), Math.round(p[1] + dr * 118 * scale), 0, 0);
        settle(board);
    }

    /** Runs frames until the board has been settled for a whole second (chains included). */
    static void settle(GameBoard board) {
        int still = 0;
        for (int i = 0; i < 600 && still < 30; i++) {
            GameDriver.frames(1);
            still = board.isSettled() ? still + 1 : 0;
        }
    }

    /** The board as text, one row a line: a colour code per star, R rock, B bomb, . empty. */
    static String boardText(GameBoard b) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                BoardObject o = b.getObjectAt(c, r);
                sb.append(o == null ? "." : o instanceof Star ? "" + o.getType().ordinal() : o.getClass().getSimpleName().substring(0, 1));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
