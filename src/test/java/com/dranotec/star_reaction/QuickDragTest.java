/*
 * Presses on the star at column 4, row 7 of a Classic level, drags 118 world units left and
 * releases within two frames, then hovers the star again once the board settles; catchErrors
 * collects any error raised meanwhile, and the test requires none.
 */
package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A drag let go before the board sees it move ends the drag; the star still takes the mouse. */
class QuickDragTest {

    @Test
    void quickDragEndsWithoutError() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        toClassicLevelSelect(0);
        GameBoard board = startLevel();
        dismissHints();
        float[] w = board.getObjectAt(4, 7).position.getWorldXY();
        int[] a = GameDriver.toScreen(w[0], w[1]);
        int[] b = GameDriver.toScreen(w[0] - 118, w[1]);
        GameDriver.input.mouseMoved(a[0], a[1]);
        GameDriver.frames(2);
        GameDriver.input.touchDown(a[0], a[1], 0, 0);
        GameDriver.frames(1);
        GameDriver.input.touchDragged(b[0], b[1], 0);
        GameDriver.frames(1);
        // Only one frame passes between the drag and the release, which is what makes this the
        // quick drag under test.
        GameDriver.input.touchUp(b[0], b[1], 0, 0);
        settle(board);
        GameDriver.input.mouseMoved(a[0], a[1]);
        GameDriver.frames(2);
        assertEquals(0, GameDriver.errors.size(), "errors: " + GameDriver.errors);
    }
}
