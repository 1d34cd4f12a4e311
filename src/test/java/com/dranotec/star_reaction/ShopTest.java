/*
 * Walks the Android build through the Star Shop. The test opens the shop from mode select and
 * finds the endless powers row, then tries to buy it twice: first with the billing stub unpaid,
 * then after switching it to paid. It then goes back to mode select and hands a full-game purchase
 * command straight to the platform. Billing state set on AndroidGame.billing carries over to every
 * later step.
 */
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

/** The Star Shop on the Android platform: unpaid nothing changes; paid (set by the test) the item is purchased. */
class ShopTest {

    @Test
    void shopUnpaidThenPaid() throws Exception {
        AndroidGame.start();
        AndroidGame.toModeSelect();
        GameDriver.click(Engine.activeLayer.get("msm").findEmbedded("custom_btn"));
        assertTrue(GameDriver.waitForScene("SceneShop", 300), "scene: " + Engine.currentSceneName);
        GameDriver.frames(30);
        LevelSelectWindow w = (LevelSelectWindow) AndroidGame.find("select_window");
        // A fresh start shows five shop rows, and the row for the SKU is found among them.
        assertEquals(5, w.levelButtons.size());
        String sku = "com.dranotec.star_reaction.endlesspowers";
        LevelButton row = AndroidGame.row(w, sku);
        assertNotNull(row);
        assertEquals(Difficulty.EASY, row.getDifficulty()); // the endless category
        // Nothing may be earned before any purchase, or the later earned check would prove
        // nothing.
        for (LevelButton b : w.levelButtons) assertFalse(b.isEarned());
        AndroidGame.press(row);
        DrawableObject panel = AndroidGame.find("award_panel");
        assertEquals("Endless Powers", ((TextLabel) panel.findEmbedded("award_name_text")).getContents());

        // Unpaid: the request goes through AndroidPlatform to billing and fails; nothing changes.
        AndroidGame.press(panel.findEmbedded("purchase_btn"));
        assertTrue(AndroidGame.errors.contains("purchase_fail"), AndroidGame.errors.toString());
        assertFalse(row.isEarned());
        // The billing stub reports only owned SKUs as pending requests, so this SKU being absent
        // means it was not bought.
        assertFalse(Engine.platform.getPendingRequests().contains(sku));
        // The whole log file is read at once to find the platform's message for the failed
        // purchase.
        String log = new String(Files.readAllBytes(new File(Logger.getLogPath()).toPath()));
        assertTrue(log.contains("Error processing IAP."));

        // Paid: the item is owned, its row shows purchased, the panel's button reads Purchased.
        AndroidGame.billing.setPaid(true);
        AndroidGame.press(AndroidGame.find("award_panel").findEmbedded("purchase_btn"));
        // Once paid, the stub adds the SKU to its owned list, so it now appears among the pending
        // requests.
        assertTrue(Engine.platform.getPendingRequests().contains(sku));
        row = AndroidGame.row(w, sku);
        assertTrue(row.isEarned());
        ToggleButton button = (ToggleButton) AndroidGame.find("award_panel").findEmbedded("purchase_btn");
        // currentState is private, so reflection reads it, and the check compares it by identity
        // with the purchased state object.
        java.lang.reflect.Field state = ToggleButton.class.getDeclaredField("currentState");
        state.setAccessible(true);
        assertTrue(state.get(button) == button.getState("purchased"));

        AndroidGame.press(AndroidGame.find("back_btn"));
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300), "scene: " + Engine.currentSceneName);

        // The full game bought while mode select listens: the thanks, and closing them records Supporter.
        GameDriver.frames(60);
        Engine.platform.handleCommand(new Object[] {"mode_android_1", "com.dranotec.star_reaction.fullgame", "fullgame", false});
        // Frames let the purchase handling run and the thanks dialog appear before it is looked
        // up.
        GameDriver.frames(45);
        Dialog thanks = GameDriver.topDialog();
        assertNotNull(thanks);
        AndroidGame.press(GameDriver.find(thanks, "ok_btn"));
        assertTrue(Achievements.findById(200).isComplete());
        assertEquals("True", Engine.getSaveData().getData("game_purchased"));
    }
}
