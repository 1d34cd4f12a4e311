/*
 * Waits on the title scene, points user.home at a fresh temporary folder, presses F12, then checks
 * that exactly one non-empty PNG whose name starts with star_reaction_ appeared there and that the
 * active layer shows the confirmation label.
 */
package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Input;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.TextLabel;

/** F12 writes a PNG screenshot to the home folder and shows "Screenshot taken.". */
class ScreenshotTest {

    @Test
    void f12WritesAScreenshot() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitForScene("SceneTitle", 600));
        GameDriver.frames(100);
        File home = Files.createTempDirectory("shots").toFile();
        // The folder is new and empty, so the single .png expected below can only come from this
        // key press.
        System.setProperty("user.home", home.getPath());
        GameDriver.key(Input.Keys.F12);
        File[] shots = home.listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().startsWith("star_reaction_"), shots[0].getName());
        assertTrue(shots[0].length() > 0);
        DrawableObject label = Engine.activeLayer.get("screenshot_taken_text");
        assertNotNull(label);
        assertEquals("Screenshot taken.", ((TextLabel) label).getContents());
    }
}

