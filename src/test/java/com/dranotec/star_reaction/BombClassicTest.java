package com.dranotec.star_reaction;

import static com.dranotec.star_reaction.LevelPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.dranotec.bolt.Engine;
import com.dranotec.bolt.ValueNode;

/** Outside Endless, "Bombs Away" counts its bomb down a move at a time; at zero it fails the level. */
class BombClassicTest {

    @Test
    void bombAtZeroFailsTheLevel() throws Exception {
        GameDriver.start();
        GameDriver.catchErrors();
        toClassicLevelSelect(4);
        assertEquals("Bombs Away", text(find("level_panel"), "level_name_text"));
        GameBoard board = startLevel();
        dismissHints();
        ValueNode life = (ValueNode) board.getObjectAt(3, 7).getChild("bomb_life");
        assertEquals(6f, life.getValue());

        // One move, one step off the bomb (the board finishes the move after its settle delay).
        swap(board, 1, 4, 1, 0);
        GameDriver.frames(60);
        assertEquals(5f, life.getValue());

        // With one step left, the next move sets it off: the explosion ends the level with "Game over!".
        life.setValue(1f);
        swap(board, 1, 7, 1, 0);
        GameOverScreen over = null;
        for (int i = 0; i < 900 && over == null; i++) {
            GameDriver.frames(1);
            for (Object o : Engine.activeLayer.getAll()) if (o instanceof GameOverScreen) over = (GameOverScreen) o;
        }
        assertNotNull(over, "an exploding bomb ends the level");
        assertEquals("Game over!", text(over, "text"));
        assertNull(Engine.getSaveData().getData("CLASSIC|Big Bangs|Bombs Away"), "a failed level saves no score");
        assertEquals(0, GameDriver.errors.size(), "errors: " + GameDriver.errors);
    }
}
