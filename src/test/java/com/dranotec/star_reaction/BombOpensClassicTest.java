/*
 * In Classic level 4 ("Bombs Away"), the bomb at (3,7) gets two clicks, and after 90 frames its
 * world position must match the board's to within 1 unit. Tracing its wires with BombDefuseTest's
 * helpers must then defuse it.
 */
package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A bomb opened in "Bombs Away" comes to the board's centre, opens and is defused. */
class BombOpensClassicTest {

    @Test
    void bombOpensAtTheBoardsCentre() throws Exception {
        GameDriver.start();
        toClassicLevelSelect(4);
        GameBoard board = startLevel();
        dismissHints();
        BombStar bomb = (BombStar) board.getObjectAt(3, 7);
        GameDriver.click(bomb);
        GameDriver.click(bomb);
        GameDriver.frames(90);
        // Both world positions must agree within 1 unit on each axis.
        assertArrayEquals(board.position.getWorldXY(), bomb.position.getWorldXY(), 1f, "the bomb sits at the board's centre");
        BombDefuseTest.traceAll();
        assertTrue(BombDefuseTest.defused(bomb), "tracing all wires defuses the bomb");
    }
}
