package com.dranotec.bolt;

/** Animation loop mode. */
public enum LoopMode {

	/** Single run animation. */
    NONE,

	/** Repeating animation. */
    REPEAT,

	/** Back and forth / loop animation. */
    REVERSE,

}
