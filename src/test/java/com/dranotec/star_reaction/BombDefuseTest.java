/*
 * Plays the Endless tutorial one step per loop pass, choosing each action from what is on screen.
 * A continue button is clicked, an open bomb puzzle has its wires traced, a bomb at (2,4) is
 * double-clicked, and otherwise the star at (5,4) is dragged left. traceAll and defused read
 * private fields of WireCutPuzzle and BombStar by reflection. doubleClick and traceAll feed raw
 * input through GameDriver.input, with frames between the events, and BombOpensClassicTest reuses
 * both helpers.
 */
package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/**
 * The Endless tutorial bomb (which lands in the board's centre cell) is armed and defused by
 * tracing its three wires; it then explodes as defused: it leaves the board, its 3000 x level bonus
 * is added and the tutorial is marked shown.
 */
class BombDefuseTest {

    @Test
    void defusingTheTutorialBombEndsTheTutorial() throws Exception {
        EndlessTest.startEndless();
        GameBoard gb = GameBoard.getInstance();
        // Stops waiting once the first spawn is done and a tutorial is active, or after 900
        // frames.
        for (int i = 0; i < 900 && !(gb.isInitialSpawnDone() && gb.activeTutorial != null); i++) GameDriver.frames(1);
        GameDriver.frames(60);
        BombStar bomb = null;
        boolean traced = false;
        float scoreBefore = 0;
        // Passes end early once the tutorial clears activeTutorial, with at most 30 passes.
        for (int step = 0; step < 30 && gb.activeTutorial != null; step++) {
            TutorialObject t = gb.activeTutorial;
            DrawableObject cont = t.findEmbedded("continue_btn");
            if (cont != null) {
                GameDriver.click(cont);
                GameDriver.frames(30);
            } else if (EndlessTest.find("bombpuzzle") != null) {
                // bomb was set in an earlier pass, when it was double-clicked at (2,4).
                org.junit.jupiter.api.Assertions.assertArrayEquals(gb.position.getWorldXY(), bomb.position.getWorldXY(), 1f, "the open bomb sits at the board's centre");
                // The target score is taken before tracing, so the defuse bonus can be measured
                // against it.
                scoreBefore = ParBoxScreen.getInstance().scoreMeter.getTargetValue();
                traceAll();
                traced = true;
                GameDriver.frames(200);
            } else if (gb.getObjectAt(2, 4) instanceof BombStar) {
                bomb = (BombStar) gb.getObjectAt(2, 4);
                doubleClick(bomb);
                GameDriver.frames(90);
            } else {
                // "Try moving it left!": the star at (5,4) moves left and the bomb falls to (2,4).
                GameDriver.drag(gb.getObjectAt(5, 4), gb.getObjectAt(4, 4).position.getWorldXY()[0], gb.getObjectAt(4, 4).position.getWorldXY()[1]);
                GameDriver.frames(120);
            }
        }
        assertTrue(traced, "the tutorial opens the bomb and its wires are traced");
        assertTrue(defused(bomb), "tracing all wires defuses the bomb");
        assertEquals("True", Engine.getSaveData().getData("endless_tutorial_shown"), "the defuse ends the tutorial");
        assertFalse(gb.getObjects().contains(bomb), "the defused bomb leaves the board");
        float score = ParBoxScreen.getInstance().scoreMeter.getTargetValue();
        // The defuse adds 3000 × level 1 = 3000, so the score must grow by at least that much.
        assertTrue(score >= scoreBefore + 3000, "the defuse adds 3000 x level 1: " + scoreBefore + " -> " + score);
        ParBoxScreen hud = ParBoxScreen.getInstance();
        float time = hud.timeMeter.getValue();
        GameDriver.frames(60);
        // The time meter is read again 60 frames later, and it must have gone down.
        assertTrue(hud.timeMeter.getValue() < time, "the time runs once the tutorial ends: " + time);
    }

    static boolean defused(BombStar bomb) throws Exception {
        java.lang.reflect.Field f = BombStar.class.getDeclaredField("defused");
        // defused is private, so it is read by reflection.
        f.setAccessible(true);
        return f.getBoolean(bomb);
    }

    static void doubleClick(DrawableObject o) {
        float[] w = o.position.getWorldXY();
        int[] a = GameDriver.toScreen(w[0], w[1]);
        // The pointer moves onto the object first, and a couple of frames pass before the presses
        // begin.
        GameDriver.input.mouseMoved(a[0], a[1]);
        GameDriver.frames(2);
        // Two press-and-release pairs, each one frame apart, make up the double click.
        for (int i = 0; i < 2; i++) {
            GameDriver.input.touchDown(a[0], a[1], 0, 0);
            GameDriver.frames(1);
            GameDriver.input.touchUp(a[0], a[1], 0, 0);
            GameDriver.frames(1);
        }
    }

    /** Traces every active wire of the open bomb by a drag along its segments from its start end. */
    @SuppressWarnings("unchecked")
    static void traceAll() throws Exception {
        DrawableObject puzzle = EndlessTest.find("bombpuzzle");
        java.lang.reflect.Field segF = WireCutPuzzle.class.getDeclaredField("segments");
        java.lang.reflect.Field mirF = WireCutPuzzle.class.getDeclaredField("mirrored");
        segF.setAccessible(true);
        mirF.setAccessible(true);
        // Each pass traces one wire, the last one in the embedded list that still accepts input.
        // Once none accept, the method returns, with at most 10 passes.
        for (int n = 0; n < 10; n++) {
            WireCutPuzzle wire = null;
            for (Object o : puzzle.getEmbeddedList())
                if (o instanceof WireCutPuzzle && ((WireCutPuzzle) o).acceptingInput) wire = (WireCutPuzzle) o;
            if (wire == null) return;
            // The segments are copied, so reversing them does not reorder the puzzle's own list.
            java.util.List<DrawableObject> segs = new java.util.ArrayList<>((java.util.List<DrawableObject>) segF.get(wire));
            // A mirrored wire starts at its other end, so its segments are reversed to begin the
            // drag from that end.
            if (mirF.getBoolean(wire)) java.util.Collections.reverse(segs);
            float[] w = segs.get(0).position.getWorldXY();
            int[] a = GameDriver.toScreen(w[0], w[1]);
            GameDriver.input.mouseMoved(a[0], a[1]);
            GameDriver.frames(1);
            GameDriver.input.touchDown(a[0], a[1], 0, 0);
            GameDriver.frames(1);
            // The release is sent at the last point the drag reached.
            int[] b = a;
            for (DrawableObject seg : segs) {
                w = seg.position.getWorldXY();
                b = GameDriver.toScreen(w[0], w[1]);
                GameDriver.input.touchDragged(b[0], b[1], 0);
                GameDriver.frames(1);
            }
            GameDriver.input.touchUp(b[0], b[1], 0, 0);
            // Ten frames let the traced wire settle before the next accepting wire is looked for.
            GameDriver.frames(10);
        }
    }
}
