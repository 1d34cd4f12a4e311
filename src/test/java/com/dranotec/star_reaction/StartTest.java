package com.dranotec.star_reaction;

import org.junit.jupiter.api.Test;

/** The start reaches the title menu, and Play leads to mode select. */
class StartTest {

    @Test
    void titleThenModeSelect() throws Exception {
        GameDriver.start();
        GameDriver.toModeSelect();
    }
}
