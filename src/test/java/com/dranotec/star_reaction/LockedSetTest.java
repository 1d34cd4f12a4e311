package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.TextLabel;

/**
 * Android branch of level select: without classic3060 the last 10 Classic sets read "???" and their
 * panel offers the Star Shop; after the purchase (set paid by the test) Back returns to level
 * select and the next set opens.
 */
class LockedSetTest {

    static LevelSelectWindow toClassic() {
        GameDriver.click(Engine.activeLayer.get("msm").findEmbedded("classic_btn"));
        GameDriver.frames(60);
        AndroidGame.press(AndroidGame.find("classic_play_btn"));
        if (!GameDriver.waitForScene("SceneLevelSelect", 300)) throw new AssertionError("scene: " + Engine.currentSceneName);
        GameDriver.frames(30);
        return (LevelSelectWindow) AndroidGame.find("select_window");
    }

    @Test
    void lockedSetOpensAfterPurchase() throws Exception {
        AndroidGame.start();
        // Earlier play: the two free sets are complete.
        for (String level : new String[] {"Match 'em", "Laser and Lightning", "Acid and Gatling", "Flare and Freeze"})
            Engine.getSaveData().setData("CLASSIC|The Basics|" + level, "1");
        for (String level : new String[] {"Bombs Away", "Firing Lasers", "Spire, then Fire"})
            Engine.getSaveData().setData("CLASSIC|Big Bangs|" + level, "3");
        AndroidGame.toModeSelect();
        LevelSelectWindow w = toClassic();
        assertEquals(12, w.levelButtons.stream().filter(b -> b.parentSetButton == null).count());
        LevelButton row = AndroidGame.row(w, "First Light");
        assertTrue(row.textHidden);
        assertEquals("????? ?????", ((TextLabel) row.findEmbedded("text")).getContents());
        AndroidGame.press(row);
        DrawableObject panel = AndroidGame.find("level_set_panel");
        assertEquals("Locked!", ((TextLabel) panel.findEmbedded("level_set_name_text")).getContents());

        // The panel's Star Shop button opens the shop; the test marks the purchase paid.
        AndroidGame.press(panel.findEmbedded("play_btn"));
        assertTrue(GameDriver.waitForScene("SceneShop", 300), "scene: " + Engine.currentSceneName);
        GameDriver.frames(30);
        LevelSelectWindow shop = (LevelSelectWindow) AndroidGame.find("select_window");
        AndroidGame.press(AndroidGame.row(shop, "com.dranotec.star_reaction.classic3060"));
        AndroidGame.billing.setPaid(true);
        AndroidGame.press(AndroidGame.find("award_panel").findEmbedded("purchase_btn"));
        assertTrue(AndroidGame.row(shop, "com.dranotec.star_reaction.classic3060").isEarned());

        // Back returns to level select, where the set is named and open.
        AndroidGame.press(AndroidGame.find("back_btn"));
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 300), "scene: " + Engine.currentSceneName);
        GameDriver.frames(30);
        w = (LevelSelectWindow) AndroidGame.find("select_window");
        row = AndroidGame.row(w, "First Light");
        assertFalse(row.textHidden);
        // Level select opens on the first level that can be played: the new set's first level.
        panel = AndroidGame.find("level_panel");
        assertEquals("First Light: Level 1", ((TextLabel) panel.findEmbedded("level_set_name_text")).getContents());
        assertEquals("First Light 1", ((TextLabel) panel.findEmbedded("level_name_text")).getContents());
        assertEquals("First Light", GameController.currentLevelSet.name);
        assertFalse(GameController.currentLevelSet.locked);
        // The set after it is still locked by progress, and named.
        assertTrue(((LevelSet) ((java.util.ArrayList) Engine.getCurrentScene().getData("level_data")).get(3)).locked);
    }
}
