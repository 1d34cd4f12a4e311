package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/**
 * The first run at mode select (welcome, colourblind Yes, the five-step tour), its answers
 * in settings.dat, no first run on the next visit; Deluxe's panel shows Locked, Esc closes it, then
 * goes back to the title, and Esc there ends the program.
 */
class FirstRunTest {

    @Test
    void firstRunAnswersSavedThenSkipped() throws Exception {
        GameDriver.start();
        GameDriver.toModeSelect();
        GameDriver.frames(60);

        GameDriver.click(dialogButton("ok_btn"));   // welcome
        GameDriver.click(dialogButton("ok_btn"));   // "I have an important question."
        GameDriver.click(dialogButton("yes_btn"));  // "Are you colorblind?" Yes
        GameDriver.frames(30);
        assertEquals("True", GameDriver.savedSetting("colorblind_mode"));
        assertEquals("False", GameDriver.savedSetting("first_run_done"));
        GameDriver.click(dialogButton("ok_btn"));   // "I turned colorblind mode on"
        GameDriver.click(dialogButton("yes_btn"));  // tour: yes
        // The Classic page leaves the Classic button uncovered; the strips cover the Deluxe button.
        ModeSelectScreen msm = (ModeSelectScreen) Engine.activeLayer.get("msm");
        GameDriver.frames(45);
        Dialog page = GameDriver.topDialog();
        assertFalse(covered(page, msm.classicBtn));
        assertTrue(covered(page, msm.deluxeBtn));
        for (int i = 0; i < 5; i++) GameDriver.click(dialogButton("ok_btn"));
        GameDriver.click(dialogButton("ok_btn"));   // "That wraps up the tour."
        GameDriver.frames(60);
        assertNull(GameDriver.topDialog());
        assertEquals("True", GameDriver.savedSetting("first_run_done"));

        // A mode button opens its panel; Deluxe is locked on a new save; Esc closes the panel, then
        // returns to the title; Play again reaches mode select without the first run.
        GameDriver.click(msm.deluxeBtn);
        GameDriver.frames(60);
        DrawableObject play = GameDriver.find(msm, "deluxe_play_btn");
        assertNotNull(play);
        assertEquals("Locked", ((ToggleButton) play).getCurrentState().label);
        GameDriver.key(Keys.ENTER);
        GameDriver.frames(60);
        assertEquals("SceneModeSelect", Engine.getCurrentScene().name);
        GameDriver.key(Keys.ESCAPE);
        GameDriver.frames(60);
        assertEquals("SceneModeSelect", Engine.getCurrentScene().name);
        GameDriver.key(Keys.ESCAPE);
        assertTrue(GameDriver.waitForScene("SceneTitle", 300));
        GameDriver.frames(60);
        GameDriver.click(Engine.activeLayer.get("tsm").findEmbedded("play_btn"));
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300));
        GameDriver.frames(60);
        assertNull(GameDriver.topDialog());

        // Back on the title (Esc), its Quit button ends the program.
        GameDriver.key(Keys.ESCAPE);
        assertTrue(GameDriver.waitForScene("SceneTitle", 300));
        GameDriver.frames(200);
        Application app = spy(Gdx.app);
        doNothing().when(app).exit();
        Gdx.app = app;
        GameDriver.click(Engine.activeLayer.get("tsm").findEmbedded("quit_btn"));
        GameDriver.frames(30);
        verify(app).exit();
    }

    /** Whether one of the tour page's four black strips covers the object's centre. */
    private static boolean covered(Dialog page, DrawableObject o) {
        float[] c = o.position.getWorldXY();
        for (String name : new String[] {"top", "bottom", "left", "right"}) {
            DrawableObject s = GameDriver.find(page, name);
            float[] p = s.position.getWorldXY();
            if (Math.abs(c[0] - p[0]) < Math.abs(s.scale.getX()) / 2
                    && Math.abs(c[1] - p[1]) < Math.abs(s.scale.getY()) / 2) return true;
        }
        return false;
    }

    private static DrawableObject dialogButton(String name) {
        GameDriver.frames(45);
        Dialog d = GameDriver.topDialog();
        assertNotNull(d, "no dialog showing");
        DrawableObject b = GameDriver.find(d, name);
        assertNotNull(b, name + " in " + d);
        return b;
    }
}
