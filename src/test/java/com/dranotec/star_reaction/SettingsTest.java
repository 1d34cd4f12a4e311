package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input.Keys;
import com.dranotec.bolt.DisplaySettings;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TextLabel;

/**
 * Mode select → Settings. The tabs switch as one group; a window size, particles and the music
 * slider act at once; Enter saves settings.dat (read back through the engine's loader); Esc restores
 * what was there; a size the display can't take shows its dialog and the settings go on.
 */
class SettingsTest {

    @Test
    void applySavesCancelRestoresDisplayErrorShown() throws Exception {
        GameDriver.start();
        Engine.settings.setData("first_run_done", "True");
        GameDriver.toModeSelect();

        DrawableObject sm = openSettings();
        DrawableObject gameplay = GameDriver.find(sm, "settings_gameplay");
        DrawableObject video = GameDriver.find(sm, "settings_video");
        DrawableObject audio = GameDriver.find(sm, "settings_audio");
        assertFalse(gameplay.invisible);
        assertTrue(video.invisible && audio.invisible);
        ((ToggleButton) GameDriver.find(sm, "video_btn")).animationStyle = 1; // the press that hides the text while scaling
        press(GameDriver.find(sm, "video_btn"));
        assertFalse(GameDriver.find(sm, "video_btn").findEmbedded("text").hidden);
        assertTrue(gameplay.invisible && audio.invisible);
        assertFalse(video.invisible);

        press(GameDriver.find(sm, "particles_lo_btn"));
        assertEquals("low", Engine.settings.getData("particle_amount"));
        press(GameDriver.find(sm, "size_small_btn"));
        assertEquals(960, DisplaySettings.getWidth());   // on the 1920x1080 desktop: 960, 1280, 1920
        press(GameDriver.find(sm, "audio_btn"));
        GameDriver.frames(10);
        assertTrue(gameplay.invisible && video.invisible);
        assertFalse(audio.invisible);
        GameDriver.drag(GameDriver.find(GameDriver.find(sm, "music_slider"), "button"), -250);
        assertEquals(0.5f, musicVolume(), 0.05f);
        GameDriver.key(Keys.ENTER);
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300));
        assertEquals("small", GameDriver.savedSetting("window_size"));
        assertEquals("low", GameDriver.savedSetting("particle_amount"));
        assertEquals(0.5f, Float.parseFloat(GameDriver.savedSetting("music_volume")), 0.05f);

        // Changes, then Esc: the settings, the window and the file stay as they were.
        sm = openSettings();
        press(GameDriver.find(sm, "colorblind_btn"));
        assertEquals("True", Engine.settings.getData("colorblind_mode"));
        press(GameDriver.find(sm, "video_btn"));
        press(GameDriver.find(sm, "size_large_btn"));
        assertEquals(1920, DisplaySettings.getWidth());
        GameDriver.key(Keys.ESCAPE);
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300));
        assertEquals("False", Engine.settings.getData("colorblind_mode"));
        assertEquals(960, DisplaySettings.getWidth());
        assertEquals("False", GameDriver.savedSetting("colorblind_mode"));
        assertEquals("small", GameDriver.savedSetting("window_size"));

        // On a 1000x700 desktop the sizes are 640 and 960: Large falls back to 960, the dialog says so,
        // and Ok leaves the settings open.
        Graphics.DisplayMode small = new Graphics.DisplayMode(1000, 700, 60, 24) {};
        when(Gdx.graphics.getDisplayMode()).thenReturn(small);
        sm = openSettings();
        press(GameDriver.find(sm, "video_btn"));
        press(GameDriver.find(sm, "size_large_btn"));
        GameDriver.frames(45);
        Dialog d = GameDriver.topDialog();
        assertNotNull(d);
        assertEquals("Couldn't set resolution.", ((TextLabel) GameDriver.find(d, "text")).getContents());
        press(GameDriver.find(d, "ok_btn"));
        GameDriver.frames(45);
        assertEquals("SceneSettings", Engine.getCurrentScene().name);
        assertEquals(960, DisplaySettings.getWidth());

        // Fullscreen there is 1000x700, not 16:9: the view is stretched to 700 high, and a click where Apply shows hits it.
        press(GameDriver.find(sm, "fullscreen_btn"));
        assertEquals(700, DisplaySettings.getHeight());
        float[] w = GameDriver.find(sm, "apply_btn").position.getWorldXY();
        int x = Math.round(500 + w[0] * 1000 / 1920), y = Math.round(350 + w[1] * 700 / 1080);
        GameDriver.input.mouseMoved(x, y);
        GameDriver.frames(2);
        GameDriver.input.touchDown(x, y, 0, 0);
        GameDriver.input.touchUp(x, y, 0, 0);
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300));
        assertEquals("True", GameDriver.savedSetting("fullscreen"));
    }

    private static DrawableObject openSettings() {
        GameDriver.frames(60);
        GameDriver.click(((ModeSelectScreen) Engine.activeLayer.get("msm")).settingsBtn);
        assertTrue(GameDriver.waitForScene("SceneSettings", 300));
        GameDriver.frames(30);
        return Engine.activeLayer.get("sm");
    }

    /** Clicks a settings button and waits for its press animation, after which the press acts. */
    private static void press(DrawableObject button) {
        GameDriver.click(button);
        GameDriver.frames(30);
    }

    private static float musicVolume() throws Exception {
        java.lang.reflect.Field f = SoundInstance.class.getDeclaredField("musicVolume");
        f.setAccessible(true);
        return f.getFloat(null);
    }
}
