package com.dranotec.bolt;

/**
 * A return type for mouse hit tests.
 */
public enum HitType {
	/**
	 * Declaration order fixes ordinal(); reordering changes ordinal values.
	 */
	POINT,
	
	OBJECT
}
