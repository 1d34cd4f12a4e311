package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A charged switch takes a press once the level's hint bubble is gone. */
class HintSwitchTest {

    @Test
    void switchWorksAfterHint() throws Exception {
        GameDriver.start();
        // Classic "The Basics" level 4, "Flare and Freeze": red and blue start charged, one hint.
        PowerSingleTest.playLevel(GameMode.CLASSIC, 0, 3);
        LevelPlay.dismissHints();
        LevelPlay.settle(GameBoard.getInstance());
        PowerSingleTest.pressSwitch("red_btn");
        GameDriver.frames(40);
        assertTrue(SpecialBar.getInstance().isSwitchOn(5));
    }
}
