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
        for (int step = 0; step < 12; step++) {
            TutorialObject t = GameBoard.getInstance().activeTutorial;
            if (t == null) { System.out.println("=== no tutorial"); break; }
            DrawableObject cont = t.findEmbedded("continue_btn");
            System.out.println("=== tut " + step + " at " + t.column + "," + t.row + ": " + ((com.dranotec.bolt.TextLabel) t.findEmbedded("top_text")).getContents()
                + " | " + ((com.dranotec.bolt.TextLabel) t.findEmbedded("bottom_text")).getContents() + " cont=" + (cont != null) + (cont != null ? " at " + java.util.Arrays.toString(cont.position.getWorldXY()) + " inv=" + cont.invisible + " tpos=" + t.position.getX() + "," + t.position.getY() + " parent=" + t.getParent() : ""));
            if (cont == null) {
                if (step == 2) { drag(5, 4, -1, 0); GameDriver.frames(120); board("after move"); continue; }
                break;
            }
            if (step >= 3) {
                com.dranotec.bolt.ButtonNode bn = (com.dranotec.bolt.ButtonNode) cont.getChild("CButton");
                java.lang.reflect.Field f = com.dranotec.bolt.ButtonNode.class.getDeclaredField("boundingBox");
                f.setAccessible(true);
                com.dranotec.bolt.BoundingBoxNode bb = (com.dranotec.bolt.BoundingBoxNode) f.get(bn);
                float[] w = cont.position.getWorldXY();
                System.out.println("    contains=" + bb.getShape().containsPoint(w[0], w[1]) + " shapeWorld=" + java.util.Arrays.toString(bb.getShape().position.getWorldXY())
                    + " visible=" + cont.isVisible() + " tvis=" + t.isVisible() + " t.active=" + t.active + " contActive=" + cont.active + " root=" + cont.getRoot());
            }
            if (step >= 3) {
                int[] sc = screen(cont.position.getWorldXY()[0], cont.position.getWorldXY()[1]);
                GameDriver.input.mouseMoved(sc[0], sc[1]);
                GameDriver.frames(2);
                java.lang.reflect.Field lf = com.dranotec.bolt.Event.class.getDeclaredField("mouseListeners");
                lf.setAccessible(true);
                java.util.List ls = (java.util.List) lf.get(null);
                com.dranotec.bolt.Event ev = new com.dranotec.bolt.Event(null, com.dranotec.bolt.EventType.MOUSE, "mouse_move", com.dranotec.bolt.InputManager.getMouseState().copy());
                for (int i = ls.size() - 1; i >= 0; i--) {
                    com.dranotec.bolt.BoltObject l = (com.dranotec.bolt.BoltObject) ls.get(i);
                    if (!l.getPath().contains("tutorial_object") || ((DrawableObject) l.getParent()).isVisible()) System.out.println("    L " + i + " " + l.getPath() + " canStep=" + l.canStep() + " vis=" + ((l.getParent() instanceof DrawableObject) ? ((DrawableObject) l.getParent()).isVisible() : true));
                    if (l.canStep()) { l.handleMessage(ev); if (ev.isConsumed()) { System.out.println("    consumed by " + l.getPath()); break; } }
                }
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
