package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** J9: the cannon fires on a click anywhere on its drawn body, also in a level entered again. */
class CannonTest {

    @Test
    void cannonTakesClicksOnItsBody() throws Exception {
        GameDriver.start();
        LevelPlay.returningPlayer(6);
        LevelPlay.toLevelSelect("classic_btn", "classic_play_btn");
        // "Spire, then Fire": red starts charged, no hint. Played twice: the first entry's layer is gone.
        LevelPlay.startLevel();
        LevelPlay.quitFromPauseMenu("SceneLevelSelect");
        GameDriver.frames(60);
        LevelPlay.startLevel();
        PowerSingleTest.pressSwitch("red_btn");
        GameDriver.frames(40);
        GameDriver.click(ClassicLevelTest.find("activate_btn"));
        LightningPowerTest.aim(ClassicLevelTest.waitFor("targeter", 100), 4, 4);
        // Near the top right corner of the 96x64 body drawn at (-700,0).
        GameDriver.click(-660, -20);
        PowerSingleTest.waitIdle(600);
        assertFalse(SpecialBar.getInstance().isCharged(5));
    }
}
