/*
 * States a level passes through; updateBestScore assigns the three medal states.
 */
package com.dranotec.star_reaction;

public enum LevelStatus {
	LOCKED,
	INCOMPLETE,
	BRONZE,
	SILVER,
	GOLD
}
