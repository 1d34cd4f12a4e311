/*
 * Three states, in declaration order: UNLOADED, PARTIAL and LOADED.
 */
package com.dranotec.bolt;

public enum LoadState {
	UNLOADED,
	PARTIAL,
	LOADED
}
