package com.dranotec.bolt;

/**
 * An operating system.
 */
public enum OperatingSystem {
	/**
	 * Microsoft Windows.
	 */
	WINDOWS,
	
	/**
	 * Apple OSX.
	 */
	MAC,
	
	/**
	 * Linux.
	 */
	LINUX,
	
	/**
	 * Unknown operating system.
	 */
	UNKNOWN
}
