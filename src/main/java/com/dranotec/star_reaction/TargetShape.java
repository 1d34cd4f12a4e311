package com.dranotec.star_reaction;

public enum TargetShape {
	SINGLE,   // basic single targeter
	CROSS,    // five tile targeter in a plus shape
	CROSSBIG, // 9 tile targeter in a plus shape
	XBIG,     // 9 tile targeter in a x shape
	DIAMOND,  // 13 tile targeter in a diamond shape
	ROW,      // takes up an entire row
	COLUMN,   // takes up a column
	SQUARE3,  // 3x3 square targeter
	SQUARE5R, // 5x5 square targeter
	/**
	 * Targeter builds no tiles and sets no size for COLUMN3 or ALL.
	 */
	COLUMN3,
	ALL,
}
