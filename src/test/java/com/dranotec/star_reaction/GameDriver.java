package com.dranotec.star_reaction;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.dranotec.bolt.DisplaySettings;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.HeadlessGdx;
import com.dranotec.bolt.Scene;

/**
 * Test helper: runs the real GameLauncher on the headless backend (GL mocked, a 1920x1080 display,
 * 30 frames a second) and feeds it input through the processor the engine registers.
 */
public final class GameDriver {
    static InputProcessor input;
    static GameLauncher launcher;

    /** Starts the game once per test run; settings.dat and save.dat of an earlier run are removed first. */
    static synchronized void start() throws Exception {
        if (launcher != null) return;
        HeadlessGdx.start();
        new File("settings.dat").delete();
        new File("save.dat").delete();
        Graphics graphics = mock(Graphics.class);
        Graphics.DisplayMode mode = new Graphics.DisplayMode(1920, 1080, 60, 24) {};
        when(graphics.getDisplayMode()).thenReturn(mode);
        when(graphics.getDeltaTime()).thenReturn(1f / 30f);
        when(graphics.getWidth()).thenAnswer(i -> DisplaySettings.getWidth());
        when(graphics.getHeight()).thenAnswer(i -> DisplaySettings.getHeight());
        Gdx.graphics = graphics;
        Input in = mock(Input.class);
        doAnswer(i -> { input = i.getArgument(0); return null; }).when(in).setInputProcessor(any());
        Gdx.input = in;
        launcher = new GameLauncher();
        launcher.create();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) launcher.render();
    }

    static Scene scene() {
        return Engine.getCurrentScene();
    }

    /** Runs frames until the named scene is current, at most the given number. */
    static boolean waitForScene(String name, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (scene() != null && name.equals(scene().name) && !scene().transitioning) return true;
            launcher.render();
        }
        return false;
    }

    /** Clicks the left button on a drawable's world position. */
    static void click(DrawableObject o) {
        float[] w = o.position.getWorldXY();
        click(w[0], w[1]);
    }

    /** Clicks the left button on a world point. */
    static void click(float wx, float wy) {
        int[] p = toScreen(wx, wy);
        int x = p[0], y = p[1];
        input.mouseMoved(x, y);
        frames(2);
        input.touchDown(x, y, 0, 0);
        frames(2);
        input.touchUp(x, y, 0, 0);
        frames(2);
    }

    /** From the title: waits for its menu, presses Play and waits for mode select. */
    static void toModeSelect() {
        org.junit.jupiter.api.Assertions.assertTrue(waitForScene("SceneTitle", 600));
        frames(200);
        click(Engine.activeLayer.get("tsm").findEmbedded("play_btn"));
        org.junit.jupiter.api.Assertions.assertTrue(waitForScene("SceneModeSelect", 300), "scene: " + Engine.currentSceneName);
    }

    /** Prints the active layer's objects (name, class, visibility) for exploring a scene. */
    static void dump() {
        for (Object o : Engine.activeLayer.getAll()) {
            DrawableObject d = (DrawableObject) o;
            System.out.println("LAYER " + d.name + " " + d.getClass().getSimpleName() + " invisible=" + d.invisible + " active=" + d.active);
        }
    }

    /** Errors the game reported since catchErrors(), with their details. */
    static final java.util.List<String> errors = new java.util.ArrayList<>();

    /**
     * Catches the game's ERROR events before the engine's handler (which would open a JOptionPane
     * and exit): warnings pass on, other errors are printed with their details and recorded.
     */
    static void catchErrors() {
        com.dranotec.bolt.BoltObject catcher = new com.dranotec.bolt.BoltObject("test_error_catcher") {
            @Override
            public boolean canStep() {
                return true;
            }

            @Override
            public void handleMessage(com.dranotec.bolt.Event e) {
                com.dranotec.bolt.GameError err = (com.dranotec.bolt.GameError) e.data;
                if (err != null && err.getSeverity() == com.dranotec.bolt.Severity.WARNING) return;
                String text = e.message + (err == null ? "" : " " + err.getMessage() + " " + err.getDetails());
                System.out.println("GAME ERROR " + text);
                errors.add(text);
                e.consume();
            }
        };
        com.dranotec.bolt.Event.addListener(catcher, com.dranotec.bolt.EventType.ERROR);
    }

    /** Screen pixel of a world point (the inverse of the engine's toWorld for the main world). */
    static int[] toScreen(float wx, float wy) {
        float worldWidth = Engine.mainWorld.getBoundsWidth();
        float scale = DisplaySettings.getWidth() / worldWidth;
        float zoom = Engine.mainWorld.position.getZ();
        return new int[] {
            Math.round((wx - Engine.mainWorld.position.getX()) * scale / zoom + DisplaySettings.getWidth() * 0.5f),
            Math.round((wy - Engine.mainWorld.position.getY()) * scale / zoom + DisplaySettings.getHeight() * 0.5f)};
    }

    /** Presses the left button on a drawable, drags in steps to a world point and lets go there. */
    static void drag(DrawableObject o, float toX, float toY) {
        float[] w = o.position.getWorldXY();
        int[] a = toScreen(w[0], w[1]);
        int[] b = toScreen(toX, toY);
        input.mouseMoved(a[0], a[1]);
        frames(2);
        input.touchDown(a[0], a[1], 0, 0);
        frames(2);
        for (int i = 1; i <= 10; i++) {
            input.touchDragged(a[0] + (b[0] - a[0]) * i / 10, a[1] + (b[1] - a[1]) * i / 10, 0);
            frames(2);
        }
        frames(20);
        input.touchUp(b[0], b[1], 0, 0);
        frames(2);
    }

    static void key(int keycode) {
        input.keyDown(keycode);
        frames(2);
        input.keyUp(keycode);
        frames(2);
    }

    /** Presses the left button on a drawable, drags it by dx world units in ten steps, and releases. */
    static void drag(DrawableObject o, float dx) {
        float[] w = o.position.getWorldXY();
        float scale = DisplaySettings.getWidth() / Engine.mainWorld.getBoundsWidth();
        float zoom = Engine.mainWorld.position.getZ();
        int[] p = toScreen(w[0], w[1]);
        int x = p[0], y = p[1];
        input.mouseMoved(x, y);
        frames(2);
        input.touchDown(x, y, 0, 0);
        frames(2);
        for (int i = 1; i <= 10; i++) {
            input.touchDragged(Math.round(x + dx * scale / zoom * i / 10f), y, 0);
            frames(1);
        }
        input.touchUp(Math.round(x + dx * scale / zoom), y, 0, 0);
        frames(2);
    }

    /** The first drawable of that name embedded at any depth under root, or null. */
    static DrawableObject find(DrawableObject root, String name) {
        for (DrawableObject d : root.getAllEmbeddedRecursive()) {
            if (name.equals(d.name)) return d;
        }
        return null;
    }

    /** The visible dialog with the highest depth on the active layer stack, or null. */
    static com.dranotec.star_reaction.Dialog topDialog() {
        com.dranotec.star_reaction.Dialog top = null;
        for (Object o : Engine.activeLayer.getAll()) {
            if (o instanceof com.dranotec.star_reaction.Dialog && !((DrawableObject) o).invisible
                    && (top == null || ((DrawableObject) o).position.getZ() > top.position.getZ()))
                top = (com.dranotec.star_reaction.Dialog) o;
        }
        return top;
    }

    /** Reads settings.dat again through the engine's own loader (as a new start does; EXTERNAL:: loads read the file each time) and returns one value. */
    static String savedSetting(String key) {
        com.dranotec.bolt.Asset a = com.dranotec.bolt.Asset.load("EXTERNAL::settings");
        return (String) ((com.dranotec.bolt.BoltObject) a.getItem(0)).getData(key);
    }
}
