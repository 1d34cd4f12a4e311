package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Input.Keys;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/** J8/J10: Endless play from mode select. */
class EndlessTest {

    /** Title → Play → first-run dialogs → Endless → Play → title card Start. */
    static void startEndless() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitForScene("SceneTitle", 600));
        GameDriver.frames(200);
        GameDriver.click(Engine.activeLayer.get("tsm").findEmbedded("play_btn"));
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300));
        GameDriver.frames(60);
        // first-run chain: welcome, question, colorblind? no, tour? no, closing tip
        for (String b : new String[] {"ok_btn", "ok_btn", "no_btn", "no_btn", "ok_btn"}) {
            GameDriver.click(find(b));
            GameDriver.frames(40);
        }
        dump("after first run");
        GameDriver.click(find("endless_btn"));
        GameDriver.frames(60);
        dump("endless panel");
        GameDriver.click(find("endless_play_btn"));
        GameDriver.frames(150);
        dump("gameplay");
        GameDriver.key(Keys.ENTER);
        GameDriver.frames(300);
        dump("after start");
        for (int i = 0; i < 600 && !GameBoard.getInstance().isInitialSpawnDone(); i++) GameDriver.frames(1);
        GameDriver.frames(60);
        board("after spawn");
        { BoardObject b = GameBoard.getInstance().getObjectAt(2, 3); System.out.println("=== spawned bomb " + b.getClass().getSimpleName() + " scale=" + b.scale.getX() + " tween=" + b.scale.tween); }
        for (int step = 0; step < 30; step++) {
            TutorialObject t = GameBoard.getInstance().activeTutorial;
            if (t == null) { System.out.println("=== no tutorial"); break; }
            DrawableObject cont = t.findEmbedded("continue_btn");
            for (int r = 0; r < 8; r++) { BoardObject b = GameBoard.getInstance().getObjectAt(2, r); if (b instanceof BombStar) System.out.println("=== bomb at 2," + r + " scale=" + b.scale.getX() + " same=" + (b.scale == t.scale)); }
            System.out.println("=== tut " + step + " at " + t.column + "," + t.row + ": " + ((com.dranotec.bolt.TextLabel) t.findEmbedded("top_text")).getContents()
                + " | " + ((com.dranotec.bolt.TextLabel) t.findEmbedded("bottom_text")).getContents() + " cont=" + (cont != null) + (cont != null ? " at " + java.util.Arrays.toString(cont.position.getWorldXY()) + " inv=" + cont.invisible + " tpos=" + t.position.getX() + "," + t.position.getY() + " parent=" + t.getParent() : ""));
            if (cont == null) {
                if (step == 2) { drag(5, 4, -1, 0); GameDriver.frames(120); board("after move"); continue; }
                if (t.row == 4 && t.column == 2 && GameBoard.getInstance().getObjectAt(2, 4) instanceof BombStar && find("bombpuzzle") == null) {
                    BombStar bomb = (BombStar) GameBoard.getInstance().getObjectAt(2, 4);
                    java.lang.reflect.Field lp = BombStar.class.getDeclaredField("lastPressTime"); lp.setAccessible(true);
                    java.lang.reflect.Field fz = BombStar.class.getDeclaredField("frozen5"); fz.setAccessible(true);
                    System.out.println("    bomb enabled=" + bomb.behavior.isEnabled() + " locked=" + GameBoard.getInstance().isLocked() + " frozen5=" + fz.get(bomb) + " armed=" + bomb.isArmed()
                        + " tags nodefuse=" + bomb.hasTag("no_defuse") + " lp=" + lp.get(bomb) + " el=" + Engine.elapsedTime + " pos=" + java.util.Arrays.toString(bomb.position.getWorldXY()));
                    { float[] w = bomb.position.getWorldXY(); int[] a = screen(w[0], w[1]); GameDriver.input.mouseMoved(a[0] + 3, a[1]); GameDriver.frames(2);
                      java.lang.reflect.Field ro = com.dranotec.bolt.ButtonNode.class.getDeclaredField("rolledOver"); ro.setAccessible(true);
                      DrawableObject scr = com.dranotec.bolt.InputManager.screen;
                      java.lang.reflect.Field f = com.dranotec.bolt.ButtonNode.class.getDeclaredField("boundingBox"); f.setAccessible(true);
                      com.dranotec.bolt.BoundingBoxNode bb = (com.dranotec.bolt.BoundingBoxNode) f.get(bomb.behavior);
                      System.out.println("    bb=" + bb + (bb == null ? "" : " shape=" + bb.getShape() + " sw=" + java.util.Arrays.toString(bb.getShape().position.getWorldXY()) + " ss=" + java.util.Arrays.toString(bb.getShape().scale.getWorldPosition()) + " contains=" + bb.getShape().containsPoint(w[0] + 3, w[1]) + " bbEnabled=" + bb.isEnabled()));
                      System.out.println("    bombscale=" + bomb.scale.getX() + "," + bomb.scale.getY() + " world=" + java.util.Arrays.toString(bomb.scale.getWorldPosition()) + " shapeLocal=" + bb.getShape().scale.getX() + "," + bb.getShape().scale.getY() + " shapeParent=" + bb.getShape().getParent() + " ignoreSR=" + bb.getShape().ignoreScaleRotation);
                      Star st = (Star) GameBoard.getInstance().getObjectAt(3, 4);
                      com.dranotec.bolt.BoundingBoxNode bs = (com.dranotec.bolt.BoundingBoxNode) f.get(st.behavior);
                      System.out.println("    star bb sw=" + java.util.Arrays.toString(bs.getShape().position.getWorldXY()) + " ss=" + java.util.Arrays.toString(bs.getShape().scale.getWorldPosition()) + " starpos=" + java.util.Arrays.toString(st.position.getWorldXY()));
                      System.out.println("    rolled=" + ro.get(bomb.behavior) + " screen=" + (scr == null ? null : scr.getPath()) + " bname=" + bomb.name + " init=" + com.dranotec.bolt.InputManager.initialized); }
                    doubleClick(bomb);
                    System.out.println("    after: lp=" + lp.get(bomb) + " el=" + Engine.elapsedTime + " armed=" + bomb.isArmed());
                    GameDriver.frames(90);
                    System.out.println("=== puzzle " + find("bombpuzzle"));
                    continue;
                }
                if (find("bombpuzzle") != null) {
                    traceAll();
                    GameDriver.frames(200);
                    System.out.println("=== after trace shown=" + Engine.getSaveData().getData("endless_tutorial_shown"));
                    continue;
                }
                break;
            }
            GameDriver.click(cont);
            GameDriver.frames(30);
            DrawableObject scr = com.dranotec.bolt.InputManager.screen;
            System.out.println("    screen=" + (scr == null ? null : scr.name + " " + scr.getPath()) + " initialized=" + com.dranotec.bolt.InputManager.initialized);
        }
        ParBoxScreen pb = ParBoxScreen.getInstance();
        System.out.println("=== meters time=" + pb.timeMeter.getValue() + "/" + pb.timeMeter.getMaxValue() + " panic=" + pb.panicMeter.getValue() + " score=" + pb.scoreMeter.getTargetValue()
            + " timeFrozen=" + pb.timeFrozen + " meterFrozen=" + pb.meterFrozen);
    }

    static void board(String what) {
        GameBoard gb = GameBoard.getInstance();
        System.out.println("=== board " + what + " y=" + gb.position.getY() + " anim=" + gb.isAnimating() + " slid=" + gb.hasSlidIn()
            + " settled=" + gb.isSettled() + " locked=" + gb.isLocked() + " parent=" + gb.getParent() + " objs=" + gb.getObjects().size()
            + " spawning=" + gb.isSpawning() + " initDone=" + gb.isInitialSpawnDone());
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < GameBoard.rows; r++) {
            for (int c = 0; c < GameBoard.columns; c++) {
                BoardObject o = gb.getObjectAt(c, r);
                sb.append(o == null ? " ." : String.format("%2d", o.type2.ordinal()));
            }
            sb.append('\n');
        }
        System.out.print(sb);
    }

    /** Screen position of a world point, the inverse of the input mapping GameDriver.click uses. */
    static int[] screen(float wx, float wy) {
        float scale = com.dranotec.bolt.DisplaySettings.getWidth() / Engine.mainWorld.getBoundsWidth();
        float zoom = Engine.mainWorld.position.getZ();
        return new int[] {
            Math.round((wx - Engine.mainWorld.position.getX()) * scale / zoom + com.dranotec.bolt.DisplaySettings.getWidth() * 0.5f),
            Math.round((wy - Engine.mainWorld.position.getY()) * scale / zoom + com.dranotec.bolt.DisplaySettings.getHeight() * 0.5f)};
    }

    /** Drags the piece at a cell by one cell in the given direction with the left button, in small steps. */
    static void drag(int column, int row, int dc, int dr) {
        float[] w = GameBoard.getInstance().getObjectAt(column, row).position.getWorldXY();
        int[] a = screen(w[0], w[1]);
        GameDriver.input.mouseMoved(a[0], a[1]);
        GameDriver.frames(2);
        GameDriver.input.touchDown(a[0], a[1], 0, 0);
        GameDriver.frames(2);
        int[] b = screen(w[0] + dc * 118, w[1] + dr * 118);
        for (int i = 1; i <= 8; i++) {
            GameDriver.input.touchDragged(a[0] + (b[0] - a[0]) * i / 8, a[1] + (b[1] - a[1]) * i / 8, 0);
            GameDriver.frames(1);
        }
        GameDriver.input.touchUp(b[0], b[1], 0, 0);
        GameDriver.frames(2);
    }

    static void doubleClick(DrawableObject o) {
        float[] w = o.position.getWorldXY();
        int[] a = screen(w[0], w[1]);
        GameDriver.input.mouseMoved(a[0], a[1]);
        GameDriver.frames(2);
        for (int i = 0; i < 2; i++) {
            GameDriver.input.touchDown(a[0], a[1], 0, 0);
            GameDriver.frames(1);
            GameDriver.input.touchUp(a[0], a[1], 0, 0);
            GameDriver.frames(1);
        }
    }

    /** Traces every wire of the open bomb, each along its segments from its start end. */
    static void traceAll() throws Exception {
        DrawableObject puzzle = find("bombpuzzle");
        java.lang.reflect.Field segF = WireCutPuzzle.class.getDeclaredField("segments");
        java.lang.reflect.Field mirF = WireCutPuzzle.class.getDeclaredField("mirrored");
        segF.setAccessible(true);
        mirF.setAccessible(true);
        for (int n = 0; n < 10; n++) {
            WireCutPuzzle wire = null;
            for (Object o : puzzle.getEmbeddedList())
                if (o instanceof WireCutPuzzle && ((WireCutPuzzle) o).active8) wire = (WireCutPuzzle) o;
            System.out.println("    wire " + (wire == null ? null : wire.name));
            if (wire == null) return;
            java.util.List<DrawableObject> segs = new java.util.ArrayList<>((java.util.List<DrawableObject>) segF.get(wire));
            if (mirF.getBoolean(wire)) java.util.Collections.reverse(segs);
            float[] w = segs.get(0).position.getWorldXY();
            int[] a = screen(w[0], w[1]);
            GameDriver.input.mouseMoved(a[0], a[1]);
            GameDriver.frames(1);
            GameDriver.input.touchDown(a[0], a[1], 0, 0);
            GameDriver.frames(1);
            int[] b = a;
            for (DrawableObject seg : segs) {
                w = seg.position.getWorldXY();
                b = screen(w[0], w[1]);
                GameDriver.input.touchDragged(b[0], b[1], 0);
                GameDriver.frames(1);
            }
            GameDriver.input.touchUp(b[0], b[1], 0, 0);
            GameDriver.frames(10);
        }
    }

    static DrawableObject find(String name) {
        for (Object top : Engine.activeLayer.getAll())
            for (DrawableObject d : all((DrawableObject) top))
                if (name.equals(d.name)) return d;
        return null;
    }

    static void dump(String what) {
        System.out.println("=== " + what + " scene=" + GameDriver.scene().name);
        for (Object top : Engine.activeLayer.getAll()) for (Object o : all((DrawableObject) top)) {
            DrawableObject d = (DrawableObject) o;
            if (d.name != null && (d.name.contains("btn") || d.name.contains("dialog") || d.name.contains("panel")))
                System.out.println("  " + d.name + " " + d.getClass().getSimpleName() + " " + d.position.getX() + "," + d.position.getY());
        }
    }

    static java.util.List<DrawableObject> all(DrawableObject top) {
        java.util.List<DrawableObject> l = new java.util.ArrayList<>(top.getAllEmbeddedRecursive());
        l.add(0, top);
        return l;
    }

    @Test
    void explore() throws Throwable {
        startEndless();
    }
}
