/*
 * Plays Deluxe level 3 and picks three stars from different cells. It charges two special bars,
 * presses the orange and violet switches, and checks that the dialog names Chain Lightning. The
 * test then aims and confirms each pick, checking that a star already picked is refused. Once the
 * power finishes, none of the three star objects may remain in any cell.
 */
package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;

/** Chain Lightning takes three different stars. */
class ChainLightningPowerTest {

    /** Chain Lightning (Deluxe, orange + violet): three picks, each a different star, all three destroyed. */
    @Test
    void chainLightningZapsThreeStars() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        // Deluxe "Double Trouble" level 3, "Rainbow Rumble": no tutorial.
        PowerSingleTest.playLevel(GameMode.DELUXE, 0, 2);
        GameBoard board = GameBoard.getInstance();
        int[][] picks = new int[3][];
        BoardObject[] stars = new BoardObject[3];
        int n = 0;
        // Scans from the last row back through every third column and collects the first three
        // stars found, so the three picks lie in different cells.
        for (int r = GameBoard.rows - 1; r >= 0 && n < 3; r--)
            for (int c = 0; c < GameBoard.columns && n < 3; c += 3) {
                BoardObject o = board.getObjectAt(c, r);
                if (o instanceof Star) { picks[n] = new int[] {c, r}; stars[n++] = o; }
            }
        assertEquals(3, n);

        // Both special bars are charged before their switches are pressed.
        PowerComboTest.charge(4);
        PowerComboTest.charge(0);
        GameDriver.frames(10);
        PowerSingleTest.pressSwitch("orange_btn");
        GameDriver.frames(20);
        PowerSingleTest.pressSwitch("violet_btn");
        GameDriver.frames(40);
        assertEquals("Chain Lightning", PowerSingleTest.dialogName());
        GameDriver.click(ClassicLevelTest.find("activate_btn"));
        DrawableObject t = ClassicLevelTest.waitFor("targeter", 100);
        assertNotNull(t, "targeter shown");
        GameDriver.frames(40);
        for (int k = 0; k < 3; k++) {
            if (k > 0) {
                // Waits for the targeter to move on to the next pick, then tries the previous star
                // again.
                t = LightningPowerTest.waitForNextPick(t);
                // The stars already picked are refused.
                LightningPowerTest.aim(t, picks[k - 1][0], picks[k - 1][1]);
                assertFalse(LightningPowerTest.aimValid(), "pick " + k + " refused again");
            }
            LightningPowerTest.aim(t, picks[k][0], picks[k][1]);
            assertTrue(LightningPowerTest.aimValid(), "pick " + (k + 1) + " accepted");
            // Clicking the cursor confirms an accepted aim.
            GameDriver.click(Cursor.getInstance());
        }
        // Waits up to 1500 frames for the power and the board to come to rest.
        PowerSingleTest.waitIdle(1500);

        assertTrue(GameDriver.errors.isEmpty(), GameDriver.errors.toString());
        assertEquals(null, Engine.activeLayer.get("special_power"), "power finished");
        // Each original star object is compared against every cell, so a star moved to another
        // cell still fails the check.
        for (int k = 0; k < 3; k++)
            for (int r = 0; r < GameBoard.rows; r++)
                for (int c = 0; c < GameBoard.columns; c++)
                    assertNotEquals(stars[k], board.getObjectAt(c, r), "star " + (k + 1) + " destroyed");
    }
}
