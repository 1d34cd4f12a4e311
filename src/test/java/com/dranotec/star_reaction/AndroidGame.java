package com.dranotec.star_reaction;

import static org.mockito.Mockito.mock;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.dranotec.billing.util.BillingHelper;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.platform.AndroidPlatform;

/**
 * Test helper: starts the game headless with the platform as MainActivity.onCreate sets it
 * (Android, AndroidPlatform over the billing stand-in, debug and desktop mode off). The log goes
 * to a home folder of its own.
 */
final class AndroidGame {
    static BillingHelper billing;
    static File home;
    static final List<String> errors = new ArrayList<>();

    static void start() throws Exception {
        home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        MainActivity activity = mock(MainActivity.class);
        billing = new BillingHelper(null, "YOUR_BASE64_PUBLIC_KEY", null, new PurchaseListener(activity));
        activity.licenseChecker = billing;
        billing.startSetup(new SetupListener(activity));
        Engine.platformType = Platform.ANDROID;
        Engine.platform = new AndroidPlatform(null, billing);
        StarReactionGame.desktopMode = false;
        StarReactionGame.debugMode = false;
        GameDriver.start();
        Engine.settings.setData("first_run_done", "True");
        DrawableObject recorder = new DrawableObject("error_recorder") {
            @Override public void handleMessage(Event e) { errors.add(e.message); }
            @Override public boolean canStep() { return true; }
        };
        Event.addListener(recorder, EventType.ERROR);
    }

    /**
     * First drawable with the name on the active layer stack, searched through embedded objects; a
     * top-level object may carry a "_n" suffix the layer stack gives a name already taken.
     */
    static DrawableObject find(String name) {
        DrawableObject found = AwardsTest.find(name);
        if (found != null) return found;
        for (Object o : Engine.activeLayer.getAll())
            if (((DrawableObject) o).name.startsWith(name + "_")) return (DrawableObject) o;
        return null;
    }

    static void toModeSelect() {
        GameDriver.toModeSelect();
        GameDriver.frames(100);
    }

    /** Clicks, then lets the button's press animation (0.6 s) finish, since a press is only sent after it. */
    static void press(DrawableObject button) {
        GameDriver.click(button);
        GameDriver.frames(30);
    }

    static LevelButton row(LevelSelectWindow w, String key) {
        for (LevelButton b : w.levelButtons)
            if (b.getSelectKey().equals(key)) return b;
        return null;
    }
}
