package com.dranotec.star_reaction;

/**
 * Build-time switches. This is not StarReactionGame.debugMode (the run-time debug mode that the
 * Android start clears): it only chooses how TitleScreen lays out its menu.
 */
public final class BuildFlags {
	/**
	 * Debug builds load the title menu layout from dat/title_screen; release builds make the Play
	 * and Quit buttons in code.
	 */
	public static boolean debugMode = false;
}
