package com.dranotec.star_reaction;

import com.badlogic.gdx.ApplicationListener;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.DisplaySettings;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Logger;
import com.dranotec.bolt.Registry;
import com.dranotec.bolt.Scene;

/**
 * Application entry point and lifecycle handler.
 */
public final class GameLauncher implements ApplicationListener {

    /**
     * Makes create() run its setup only once until dispose(), even if it is called again.
     */
    private static boolean
        // The initialization mutex
        initialized = false;

    /*
     * Basic LibGDX lifecycle handlers.
     */

    @Override
    public final void create() {
        if (!initialized) {
            initialized = true;

            // Use app specific data registry
            DataFiles.dataRegistry = new StarReactionGame();

            // Tell BOLT global engine data
            Logger.logName = "star_reaction";
            Engine.gameId = "star_reaction";
            Engine.updateDeferred = true;

            // The registry, log name and engine flags are assigned before initialize() runs.
            Engine.initialize();
            DisplaySettings.setTitle("Star Reaction");

            // Create and run title
            Scene title = new TitleScene();
            title.startRequested = true;
            Engine.addScene(title);

            // Selected by name, so this string must match the name the title scene uses.
            Engine.setSceneByName("SceneTitle");
            Engine.startEngine();
        }
    }

    @Override
    public final void dispose() {
        Engine.shutdownEngine();
        initialized = false;
    }

    @Override
    public final void pause() {
        // Pause is ignored until the engine core is ready.
        if (Engine.coreReady) {
            Engine.suspendEngine();
        }
    }

    @Override
    public final void render() {
        // Each frame updates first, then renders.
        Engine.update();
        Engine.render();
    }

    @Override
    public final void resize(int width, int height) {
    }

    @Override
    public final void resume() {
        Engine.resumeEngine();
    }
}
