package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;

/** A two-colour power in Deluxe (Solar Beam); a third switch releases the oldest. */
class PowerComboTest {

    /** The energy a popped star sends (Star posts add_energy with its slot and amount). */
    static void charge(int slot) {
        Event.dispatch(new Event(SpecialBar.getInstance(), EventType.GAME, "add_energy", new Object[] {slot, 1f}));
    }

    @Test
    void solarBeamAfterThirdSwitch() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        // Deluxe "Double Trouble" level 3, "Rainbow Rumble": no tutorial.
        PowerSingleTest.playLevel(GameMode.DELUXE, 0, 2);
        SpecialBar sb = SpecialBar.getInstance();
        charge(1);
        charge(5);
        charge(4);
        GameDriver.frames(10);
        GameBoard board = GameBoard.getInstance();
        int moves = board.moves;

        PowerSingleTest.pressSwitch("blue_btn");
        GameDriver.frames(20);
        PowerSingleTest.pressSwitch("red_btn");
        GameDriver.frames(20);
        assertEquals("Geyser", PowerSingleTest.dialogName());
        PowerSingleTest.pressSwitch("orange_btn");
        GameDriver.frames(40);
        // Blue was on longest, so the third switch turned it off; its energy stays.
        assertFalse(sb.isSwitchOn(1));
        assertTrue(sb.isCharged(1));
        assertEquals("Solar Beam", PowerSingleTest.dialogName());

        GameDriver.click(ClassicLevelTest.find("activate_btn"));
        PowerSingleTest.aimAndFire(2, 5);
        PowerSingleTest.waitIdle(900);

        assertTrue(GameDriver.errors.isEmpty(), GameDriver.errors.toString());
        // The orange at (2,5) is destroyed and the green below heated to red; the red above falls in.
        assertEquals(ObjectType.RED, board.getObjectAt(2, 5).getType());
        assertEquals(ObjectType.RED, board.getObjectAt(2, 6).getType());
        assertEquals(ObjectType.ORANGE, board.getObjectAt(2, 7).getType());
        assertNull(board.getObjectAt(2, 4));
        assertEquals(moves + 1, board.moves);
        assertFalse(sb.isCharged(5) || sb.isCharged(4));
        assertTrue(sb.isCharged(1));
        assertTrue(Achievements.findById(207).isComplete(), "use_red_orange recorded");

        // Duplitron (yellow + violet): a star, then an empty cell for its double.
        charge(3);
        charge(0);
        GameDriver.frames(10);
        PowerSingleTest.pressSwitch("yellow_btn");
        GameDriver.frames(20);
        PowerSingleTest.pressSwitch("violet_btn");
        GameDriver.frames(40);
        GameDriver.click(ClassicLevelTest.find("activate_btn"));
        PowerSingleTest.aimAndFire(2, 6);
        LightningPowerTest.aim(LightningPowerTest.waitForNextPick(null), 3, 3);
        GameDriver.click(Cursor.getInstance());
        PowerSingleTest.waitIdle(900);
        assertTrue(GameDriver.errors.isEmpty(), GameDriver.errors.toString());
        assertTrue(Engine.activeLayer.get("special_power") == null && Achievements.findById(218).isComplete(), "Duplitron finished");
    }
}
