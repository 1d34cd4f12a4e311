package com.dranotec.bolt;

/**
 * Keeps track of music vs sound effects (SFX).
 */
public enum SoundKind {
    /** Indicates that the sound data is a music asset. */
    MUSIC,
    /** Indicates that the sound data is an SFX asset. */
    SFX
}
