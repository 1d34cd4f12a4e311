package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/** The floating egg on the Endless title card turns Smile Mode on, records the find and starts the game. */
class SmileEggTest {

    @Test
    void endlessTitleCardEggTurnsSmileModeOn() throws Exception {
        AwardsTest.toModeSelect();
        GameDriver.click(Engine.activeLayer.get("msm").findEmbedded("endless_btn"));
        GameDriver.frames(60);
        AndroidGame.press(AwardsTest.find("endless_play_btn"));
        DrawableObject egg = null;
        for (int i = 0; i < 600 && egg == null; i++) {
            GameDriver.frames(1);
            egg = AwardsTest.find("ee_btn");
        }
        GameDriver.frames(60);
        assertNotNull(egg);
        GameDriver.click(egg);
        GameDriver.frames(30);
        assertEquals("True", Engine.settings.getData("smile_mode"));
        assertEquals("True", Engine.getSaveData().getData("smile_mode_found"));

        // Ok on the dialog starts the game as Start! does: HUD to the left, special bar to the right.
        GameDriver.click(GameDriver.find(Engine.activeLayer.getLayer(999999f), "ok_btn"));
        GameDriver.frames(600);
        ParBoxScreen hud = ParBoxScreen.getInstance();
        assertTrue(hud.position.getX() < 0 && SpecialBar.getInstance().position.getX() > 0);
        // The Endless tutorial of a new save holds the time; Skip tutorial lets it run.
        GameDriver.click(AwardsTest.find("skip_tutorial_btn"));
        float time = hud.timeMeter.getValue();
        GameDriver.frames(60);
        assertTrue(hud.timeMeter.getValue() < time, "the time runs: " + time);
    }
}
