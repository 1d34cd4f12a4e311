package com.dranotec.star_reaction;

/**
 * Targeter skips the outside-grid hiding only in ENDLESSORANGE, where the spell must be a
 * Vaporizer.
 */
public enum TargetMode {
	// the targeter can be moved freely over the board
	FREE,

	TOP,

	BOTTOM,

	// special case endless orange star elements
	ENDLESSORANGE,
}
