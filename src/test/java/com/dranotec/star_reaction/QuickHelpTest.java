package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/** Quick Help on a Classic title card pages through with its Next button, then the card starts the level. */
class QuickHelpTest {

    @Test
    void quickHelpPagesThenStart() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        toClassicLevelSelect(7);
        GameDriver.click(find("level_panel").findEmbedded("play_btn"));
        DrawableObject help = waitFor("help_btn", 300);
        GameDriver.frames(60);
        GameDriver.click(help);
        GameDriver.frames(60);

        // The pages show during the scene's transition; each Next click shows the next one, and
        // the last page's button closes help.
        int pages = 0;
        for (DialogInstructionsBuilder page = shownPage(); page != null; page = shownPage()) {
            assertTrue(++pages <= 5, "help does not close");
            GameDriver.click(GameDriver.find(page, "ok_btn"));
            GameDriver.frames(60);
        }
        assertEquals(5, pages, "Classic, Count up and bomb pages");
        GameDriver.click(find("start_btn"));
        assertTrue(GameDriver.waitForScene("SceneGameplay", 300), "scene: " + GameDriver.scene().name);
        assertEquals(0, GameDriver.errors.size(), "errors: " + GameDriver.errors);
    }

    static DialogInstructionsBuilder shownPage() {
        for (Object o : ((DrawableObject) Engine.activeLayer.get("transition")).getAllEmbeddedRecursive())
            if (o instanceof DialogInstructionsBuilder && ((DrawableObject) o).isVisible()) return (DialogInstructionsBuilder) o;
        return null;
    }
}
