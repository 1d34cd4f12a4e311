package com.dranotec.bolt;

/**
 * Tracks the playing state of a {@link SoundInstance}.
 */
public enum SoundState {
    /** The sound is playing. It is not paused or stopped. */
    PLAYING,
    /** The sound is paused. */
    PAUSED,
    /** The sound is stopped. */
    STOPPED
}
