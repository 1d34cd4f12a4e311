package com.dranotec.bolt;

/**
 * A mode for transferring entities between teams.
 */
public enum TransferMode {
	/**
	 * Declaration order fixes ordinal(); reordering changes ordinal values.
	 */
	PUSH,
	
	PULL,
	
	EXACT
}
