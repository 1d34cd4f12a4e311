package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Logger;
import com.dranotec.bolt.TextLabel;

/** J19: the Star Shop on the Android platform: unpaid nothing changes; paid (set by the test) the item is purchased. */
class ShopTest {

    @Test
    void shopUnpaidThenPaid() throws Exception {
        AndroidGame.start();
        AndroidGame.toModeSelect();
        GameDriver.click(Engine.activeLayer.get("msm").findEmbedded("custom_btn"));
        assertTrue(GameDriver.waitForScene("SceneShop", 300), "scene: " + Engine.currentSceneName);
        GameDriver.frames(30);
        LevelSelectWindow w = (LevelSelectWindow) AndroidGame.find("select_window");
        assertEquals(5, w.levelButtons.size());
        String sku = "com.dranotec.star_reaction.endlesspowers";
        LevelButton row = AndroidGame.row(w, sku);
        assertNotNull(row);
        assertEquals(Difficulty.EASY, row.getDifficulty()); // the endless category
        for (LevelButton b : w.levelButtons) assertFalse(b.isEarned());
        GameDriver.click(row);
        GameDriver.frames(10);
        DrawableObject panel = AndroidGame.find("award_panel");
        assertEquals("Endless Powers", ((TextLabel) panel.findEmbedded("award_name_text")).getContents());

        // Unpaid: the request goes through AndroidPlatform to billing and fails; nothing changes.
        DrawableObject pb = panel.findEmbedded("purchase_btn");
        System.out.println("DBG pb=" + pb + " at " + java.util.Arrays.toString(pb.position.getWorldXY()) + " panel " + java.util.Arrays.toString(panel.position.getWorldXY()) + " canStep=" + pb.canStep() + " vis=" + pb.invisible);
        java.lang.reflect.Field bbf = com.dranotec.bolt.ButtonNode.class.getDeclaredField("boundingBox"); bbf.setAccessible(true);
        for (DrawableObject d : new DrawableObject[] {pb, w.levelButtons.get(0), w.levelButtons.get(1), w.levelButtons.get(2), w.levelButtons.get(3), w.levelButtons.get(4)}) {
            com.dranotec.bolt.BoundingBoxNode bb = (com.dranotec.bolt.BoundingBoxNode) bbf.get(d.getChild("CButton"));
            System.out.println("DBG " + d.name + " " + java.util.Arrays.toString(d.position.getWorldXY()) + " vis=" + d.isVisible() + " contains=" + (bb == null ? null : bb.getShape().containsPoint(480, 400)) + " " + (bb == null ? null : bb.getShape().getClass()));
        }
        GameDriver.click(pb);
        GameDriver.frames(10);
        System.out.println("DBG errors=" + AndroidGame.errors);
        assertTrue(AndroidGame.errors.contains("purchase_fail"), AndroidGame.errors.toString());
        assertFalse(row.isEarned());
        assertFalse(Engine.platform.getPendingRequests().contains(sku));
        String log = new String(Files.readAllBytes(new File(Logger.getLogPath()).toPath()));
        assertTrue(log.contains("Error processing IAP."));

        // Paid: the item is owned, its row shows purchased, the panel's button reads Purchased.
        AndroidGame.billing.setPaid(true);
        GameDriver.click(AndroidGame.find("award_panel").findEmbedded("purchase_btn"));
        GameDriver.frames(10);
        assertTrue(Engine.platform.getPendingRequests().contains(sku));
        row = AndroidGame.row(w, sku);
        assertTrue(row.isEarned());
        ToggleButton button = (ToggleButton) AndroidGame.find("award_panel").findEmbedded("purchase_btn");
        java.lang.reflect.Field state = ToggleButton.class.getDeclaredField("currentState");
        state.setAccessible(true);
        assertTrue(state.get(button) == button.getState("purchased"));

        GameDriver.click(AndroidGame.find("back_btn"));
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300), "scene: " + Engine.currentSceneName);
    }
}
