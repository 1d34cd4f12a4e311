package com.dranotec.star_reaction;

// Represents the type of a medal for this game.
public enum MedalType {
    /**
     * Medal picks sprites, sparkles and tints by these constants.
     */
    EMPTY, BRONZE, SILVER, GOLD;
}
