/*
 * Runs MainActivity through its Robolectric lifecycle and checks how the Android start sets up the
 * engine and answers a full-game purchase command. The engine state is checked first, then a
 * listener records the events raised by the same command sent unpaid and then paid, and the
 * activity is finally destroyed.
 */
package com.dranotec.star_reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DisplaySettings;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.platform.AndroidPlatform;

/** The Android start: billing set up through the stand-in, the platform wired to it, unpaid purchases fail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class MainActivityTest {

    @Test
    public void activityStartsWithBillingAndRefusesUnpaidPurchases() {
        // setup() takes the activity through create, start and resume, so the checks below see it
        // fully started.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(Platform.ANDROID, Engine.platformType);
        assertTrue(Engine.platform instanceof AndroidPlatform);
        assertEquals(2f, DisplaySettings.zoom, 0f);
        assertFalse(StarReactionGame.debugMode);
        assertTrue(activity.licenseChecker.isReady());

        Event.init();
        List<String> heard = new ArrayList<>();
        BoltObject listener = new BoltObject("listener") {
            @Override
            public void handleMessage(Event event) {
                heard.add(event.message);
                // Consuming the event stops it from reaching later handlers, including the
                // engine's own error handler.
                event.consume();
            }
        };
        listener.standalone = true;
        listener.init();
        // The listener is added for both ERROR and GAME, so the command's outcome is heard
        // whichever type it is raised as.
        Event.addListener(listener, EventType.ERROR);
        Event.addListener(listener, EventType.GAME);
        Engine.platform.handleCommand(new Object[] { "mode_android_1", "fullgame", "", Boolean.FALSE });
        // The unpaid command must raise exactly one event, so the whole list is compared.
        assertEquals(List.of("purchase_fail"), heard);

        heard.clear();
        activity.licenseChecker.setPaid(true);
        Engine.platform.handleCommand(new Object[] { "mode_android_1", "fullgame", "", Boolean.FALSE });
        // Only the first message is checked, so any further events after a paid purchase do not
        // fail the test.
        assertEquals("purchased_fullgame", heard.get(0));

        // Once the activity is destroyed, the license checker must be released.
        controller.pause().stop().destroy();
        assertNull(activity.licenseChecker);
    }
}
