package com.dranotec.star_reaction;

import java.util.ArrayList;
import java.util.Arrays;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.dranotec.bolt.Engine;

/**
 * Desktop entry point, the counterpart of MainActivity. Run it with assets/ as the working directory.
 */
public final class DesktopLauncher {

    public static void main(String[] args) {
        Engine.launchArgs = new ArrayList(Arrays.asList(args));
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Star Reaction");
        new Lwjgl3Application(new GameLauncher(), config);
    }
}
