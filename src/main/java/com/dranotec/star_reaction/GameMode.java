package com.dranotec.star_reaction;

// Enumeration for the various game modes.
public enum GameMode
{
	/**
	 * Constant names appear in best-score save keys, so renaming a mode orphans its saved scores.
	 */
	CLASSIC,
	DELUXE,
	ENDLESS,
	CUSTOM,
	AWARDS
}
