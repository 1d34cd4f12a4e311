package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

/** Retry from the pause menu starts the level as level select does, on a new board with its hints. */
class RetryNewBoardTest {

    @Test
    void retryStartsOnANewBoard() throws Exception {
        GameDriver.start();
        toClassicLevelSelect(0);
        GameBoard old = startLevel();
        dismissHints();
        GameDriver.key(com.badlogic.gdx.Input.Keys.ESCAPE);
        press("retry_btn");
        press("yes_btn");
        press("start_btn");
        assertNotNull(waitFor("continue_btn", 900), "the level's hint shows again");
        assertNotSame(old, GameBoard.getInstance());
    }
}
