/*
 * Drives the game from mode select into the Awards list and finds the "Quintet" row among its 66
 * rows. The test scrolls that row into view and clicks it five times, then checks that the award
 * panel names Gaia and that the save data records the find. find and toModeSelect are the shared
 * navigation steps, and AndroidGame.find goes through find.
 */
package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.TextLabel;

/** The Awards list under mode select, the award panel, and the Quintet (Gaia) egg. */
class AwardsTest {

    /** First drawable with the name on the active layer stack, searched through embedded objects. */
    static DrawableObject find(String name) {
        // Searches the active layer stack, including embedded objects.
        return LevelPlay.find(name);
    }

    static void toModeSelect() throws Exception {
        GameDriver.start();
        Engine.settings.setData("first_run_done", "True");
        GameDriver.toModeSelect();
        GameDriver.frames(100);
    }

    @Test
    void awardsListAndGaiaEgg() throws Exception {
        toModeSelect();
        GameDriver.click(Engine.activeLayer.get("msm").findEmbedded("achievements_btn"));
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 300), "scene: " + Engine.currentSceneName);
        GameDriver.frames(60);
        LevelSelectWindow w = (LevelSelectWindow) find("select_window");
        ArrayList<LevelButton> rows = w.levelButtons;
        assertEquals(66, rows.size());
        LevelButton quintet = null;
        for (LevelButton b : rows)
            if (((TextLabel) b.findEmbedded("text")).getContents().equals("Quintet")) quintet = b;
        assertNotNull(quintet);
        // Scrolls down until Quintet sits two places below the top of the visible list. For
        // example, at index 7 this makes five scrollDown calls. If Quintet is not among the
        // visible items, indexOf gives -1 and no scrolling happens.
        for (int i = 0; i < w.visibleItems.indexOf(quintet) - 2; i++) w.scrollDown();
        GameDriver.frames(30);
        // Five clicks, each followed by 10 frames, open the award panel for the egg.
        for (int i = 0; i < 5; i++) {
            GameDriver.click(quintet);
            GameDriver.frames(10);
        }
        DrawableObject panel = find("award_panel");
        assertNotNull(panel);
        assertEquals("Gaia", ((TextLabel) panel.findEmbedded("award_name_text")).getContents());
        // The find is kept in the save data as well as shown in the panel.
        assertEquals("True", Engine.getSaveData().getData("quintet_ee_found"));
    }
}
