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
        float worldWidth = Engine.mainWorld.getBoundsWidth();
        float scale = DisplaySettings.getWidth() / worldWidth;
        float zoom = Engine.mainWorld.position.getZ();
        int x = Math.round((w[0] - Engine.mainWorld.position.getX()) * scale / zoom + DisplaySettings.getWidth() * 0.5f);
        int y = Math.round((w[1] - Engine.mainWorld.position.getY()) * scale / zoom + DisplaySettings.getHeight() * 0.5f);
        input.mouseMoved(x, y);
        frames(2);
        input.touchDown(x, y, 0, 0);
        frames(2);
        input.touchUp(x, y, 0, 0);
        frames(2);
    }

    static void key(int keycode) {
        input.keyDown(keycode);
        frames(2);
        input.keyUp(keycode);
        frames(2);
    }
}
