/*
 * Orders level-set difficulties from TUTORIAL to INSANE; next and previous step through them in a
 * cycle, wrapping from the last value to the first and back.
 */
package com.dranotec.star_reaction;

// Difficulty refers to a level set's relative difficulty.
public enum Difficulty {
    TUTORIAL(0),
    FUN(1),
    EASY(2),
    TRICKY(3),
    HARD(4),
    INSANE(5);
    
    private int value;
    
    private Difficulty(int val) {this.value = val;}
    
    public final Difficulty next() {
        // Indexes values() by the stored number, which equals each constant's declaration
        // position; for example INSANE holds 5, which is not below 5, so next returns TUTORIAL.
        if (value < Difficulty.values().length - 1) return Difficulty.values()[value + 1];
        else return Difficulty.values()[0];
    }
    
    public final Difficulty previous() {
        if (value > 0) return Difficulty.values()[value - 1];
        else return Difficulty.values()[Difficulty.values().length - 1];
    }
}
