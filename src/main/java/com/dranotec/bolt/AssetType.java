package com.dranotec.bolt;

/**
 * different types of assets.
 */
public enum AssetType {
	TEXTURE,
	SPRITE,
	MUSIC,
	SFX,
	FONT,
	OBJECT,
	DATA,
}
