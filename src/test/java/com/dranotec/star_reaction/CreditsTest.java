/*
 * Starts the game with debug mode off and waits on the title for the Credits button, which must
 * sit in the lower-left quarter of the screen. Clicking it runs the credits while every frame
 * collects each new heading label, and the test ends once the title menu is back near x 0 and its
 * Play button reaches mode select.
 */
package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DisplaySettings;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.TextLabel;

/** With debug mode off (as the Android start sets it) the title has Credits at its bottom left, on screen; a click there plays dat/accols and the menu returns. */
class CreditsTest {

    @Test
    void creditsRunToTheirEnd() throws Exception {
        // Set before start so the game comes up with debug mode already off.
        StarReactionGame.debugMode = false;
        GameDriver.start();
        assertTrue(GameDriver.waitForScene("SceneTitle", 600));
        GameDriver.frames(200);
        DrawableObject credits = Engine.activeLayer.get("credits_btn");
        assertNotNull(credits);
        float[] w = credits.position.getWorldXY();
        int[] p = GameDriver.toScreen(w[0], w[1]);
        // Screen y grows downward here, so the lower half means y above half the height; on
        // 800x600 the centre must lie in x 0..399 and y 301..599.
        assertTrue(p[0] >= 0 && p[0] < DisplaySettings.getWidth() / 2 && p[1] > DisplaySettings.getHeight() / 2 && p[1] < DisplaySettings.getHeight(), "on screen, bottom left: " + p[0] + "," + p[1]);
        GameDriver.click(credits);
        Set<String> seen = new LinkedHashSet<>();
        // Stops after five distinct headings or 2400 frames; the LinkedHashSet drops repeats and
        // keeps first-seen order, so the string compare also checks their sequence.
        for (int i = 0; i < 2400 && seen.size() < 5; i++) {
            GameDriver.frames(1);
            for (Object o : Engine.activeLayer.getAll())
                if (((DrawableObject) o).name.startsWith("credits_top_text")) seen.add(((TextLabel) o).getContents());
        }
        assertEquals("[Star Reaction, Game design and programming, Engine, Art and sound, Thank you for playing!]", seen.toString());
        GameDriver.frames(400);
        DrawableObject menu = Engine.activeLayer.get("tsm");
        assertNotNull(menu, "title menu is back");
        // Allows one unit of slack around x 0.
        assertEquals(0f, menu.position.getX(), 1f);
        GameDriver.click(menu.findEmbedded("play_btn"));
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300), "scene: " + Engine.currentSceneName);
    }
}
