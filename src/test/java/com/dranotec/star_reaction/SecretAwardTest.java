package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.TextLabel;

/**
 * The board egg is played in a level (the switch sequence ROYGBV VBGYOR); with it and the
 * Smile Mode egg (set) found, the Gaia egg earns "Super Secret": its pop-up shows (award toasts are
 * on by default) and the progress is saved to save.dat.
 */
class SecretAwardTest {

    @Test
    void thirdEggEarnsSuperSecretAndIsSaved() throws Exception {
        GameDriver.start();
        PowerSingleTest.playLevel(GameMode.CLASSIC, 1, 2);
        GameBoard board = GameBoard.getInstance();
        String stars = LevelPlay.boardText(board);
        for (int i = 0; i < 6; i++) PowerComboTest.charge(i);
        for (String c : "red orange yellow green blue violet violet blue green yellow orange red".split(" ")) {
            PowerSingleTest.pressSwitch(c + "_btn");
            GameDriver.frames(20);
        }
        assertTrue(board.easterEggRunning);
        assertEquals("True", Engine.getSaveData().getData("board_ee_found"));
        for (int i = 0; i < 1200 && board.easterEggRunning; i++) GameDriver.frames(1);
        assertEquals(stars, LevelPlay.boardText(board), "the level's stars come back");
        GameController.showScreen(new ModeSelectScene());
        assertTrue(GameDriver.waitForScene("SceneModeSelect", 300), "scene: " + Engine.currentSceneName);
        GameDriver.frames(100);
        assertEquals("True", Engine.settings.getData("achievement_toasts"));
        Engine.getSaveData().setData("smile_mode_found", "True");
        GameDriver.click(Engine.activeLayer.get("msm").findEmbedded("achievements_btn"));
        assertTrue(GameDriver.waitForScene("SceneLevelSelect", 300), "scene: " + Engine.currentSceneName);
        GameDriver.frames(60);
        LevelSelectWindow w = (LevelSelectWindow) AwardsTest.find("select_window");
        LevelButton quintet = null;
        for (LevelButton b : w.levelButtons)
            if (((TextLabel) b.findEmbedded("text")).getContents().equals("Quintet")) quintet = b;
        for (int i = 0; i < w.visibleItems.indexOf(quintet) - 2; i++) w.scrollDown();
        GameDriver.frames(30);
        for (int i = 0; i < 5; i++) {
            GameDriver.click(quintet);
            GameDriver.frames(10);
        }
        DrawableObject popup = Engine.activeLayer.get("ach_message");
        assertNotNull(popup, "award pop-up");
        GameDriver.frames(30);

        // The game started without save.dat, so this reads the file it has written since.
        BoltObject saved = (BoltObject) Asset.load("EXTERNAL::save").getItem(0);
        assertEquals("3.0", saved.getData("achievement_199"));
        assertEquals("True", saved.getData("quintet_ee_found"));
    }
}
