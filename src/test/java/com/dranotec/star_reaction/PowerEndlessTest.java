package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Platform;

/**
 * An Endless power (Acid Splatter, green) outside a debug build: the first use is free and
 * ends with the Star Shop question; afterwards, on Android without the purchase, the switch offers
 * "Support us!" instead.
 */
class PowerEndlessTest {

    /** Adds the rows holding a colorless star to the set. */
    static void colorlessRows(java.util.Set<Integer> rows) {
        for (int c = 0; c < GameBoard.columns; c++)
            for (int r = 0; r < GameBoard.rows; r++) {
                BoardObject p = GameBoard.getInstance().getObjectAt(c, r);
                if (p != null && p.getType() == ObjectType.COLORLESS) rows.add(r);
            }
    }

    @Test
    void acidSplatterFirstUseFree() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        StarReactionGame.debugMode = false;
        Engine.getSaveData().setData("endless_tutorial_shown", "True");
        PowerSingleTest.playLevel(GameMode.ENDLESS, 0, 0);
        SpecialBar sb = SpecialBar.getInstance();
        PowerComboTest.charge(2);
        GameDriver.frames(10);

        PowerSingleTest.pressSwitch("green_btn");
        GameDriver.frames(40);
        assertEquals("Acid Splatter", PowerSingleTest.dialogName());
        GameDriver.click(ClassicLevelTest.find("activate_btn"));
        // The free use asks about the Star Shop first and is written to the save.
        DrawableObject ask = ClassicLevelTest.waitFor("dialog_support_us", 100);
        assertNotNull(ask);
        assertEquals("True", Engine.getSaveData().getData("used_endless_power"));
        GameDriver.frames(60);
        GameDriver.click(ClassicLevelTest.find("no_btn"));
        // No targeter: the acid hits one star in every row.
        java.util.Set<Integer> rows = new java.util.HashSet<>();
        for (int i = 0; i < 900 && (i < 30 || Engine.activeLayer.get("special_power") != null); i++) {
            GameDriver.frames(1);
            colorlessRows(rows);
        }
        for (int i = 0; i < 30; i++) {
            GameDriver.frames(1);
            colorlessRows(rows);
        }
        assertTrue(GameDriver.errors.isEmpty(), GameDriver.errors.toString());
        // The power ends once its last shot leaves, so that shot's hit may come too late;
        // every earlier row is hit.
        assertTrue(rows.size() >= GameBoard.rows - 1, "rows with a colorless star: " + rows);
        assertFalse(sb.isCharged(2));
        PowerSingleTest.waitIdle(600);
        assertTrue(Achievements.findById(228).isComplete(), "use_endless_green recorded");
        // The power sent the cannon off the top of the screen; it must come back to be clicked.
        float y = Cursor.getInstance().position.getY();
        assertTrue(y > Engine.mainWorld.getBoundsTop() && y < Engine.mainWorld.getBoundsBottom(), "cannon on screen: " + y);
        // Eruption (red, second use: no question): the power ends after the last column's splash.
        PowerComboTest.charge(5);
        PowerSingleTest.waitIdle(600);
        PowerSingleTest.pressSwitch("red_btn");
        GameDriver.frames(40);
        GameDriver.click(ClassicLevelTest.find("activate_btn"));
        PowerSingleTest.waitIdle(900);
        assertTrue(Engine.activeLayer.get("special_power") == null && Achievements.findById(225).isComplete(), "Eruption finished");

        // Next time, on Android without the Endless powers, the switch offers Support us.
        Engine.platformType = Platform.ANDROID;
        PowerComboTest.charge(2);
        for (int i = 0; i < 600 && !GameBoard.getInstance().isSettled(); i++) GameDriver.frames(1);
        GameDriver.frames(30);
        PowerSingleTest.pressSwitch("green_btn");
        GameDriver.frames(40);
        Engine.platformType = Platform.DESKTOP;
        assertEquals("Support us!", PowerSingleTest.dialogName());
        // Activating it takes the player to the Star Shop.
        GameDriver.click(ClassicLevelTest.find("activate_btn"));
        assertTrue(GameDriver.waitForScene("SceneShop", 300), "scene: " + Engine.currentSceneName);
    }
}

