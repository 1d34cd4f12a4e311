package com.dranotec.star_reaction;

/**
 * Game-wide sound and play preferences read by the board pieces.
 */
public final class GameSettings {

	private static GameSettings instance;

	private GameSettings() {
	}

	public static GameSettings getInstance() {
		if (instance == null)
			instance = new GameSettings();
		return instance;
	}

	/**
	 * Whether landing sounds quieter than full volume (a piece's later bounces) are played. No
	 * setting turns them off, so they always are.
	 */
	public boolean allowsQuietSounds() {
		return true;
	}
}
