package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/** J1/J6: the start reaches the title menu, and Play leads to mode select. */
class StartTest {

    @Test
    void titleThenModeSelect() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitForScene("SceneTitle", 600));
        GameDriver.frames(200);
        DrawableObject menu = Engine.activeLayer.get("tsm");
        GameDriver.click(menu.findEmbedded("play_btn"));
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300), "scene: " + Engine.currentSceneName);
    }
}
