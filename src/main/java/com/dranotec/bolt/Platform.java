package com.dranotec.bolt;

/**
 * A platform type, used to help apply OS and device-specific settings and changes.
 */
public enum Platform {
	/**
     * Desktop computer, typically Windows, OSX or Linux.
     */
	DESKTOP,
	
	/**
     * Android device.
     */
	ANDROID,
	
	/**
     * The Ouya video game console.
     */
	OUYA,
	
	/**
     * HTML5 web page.
     */
	HTML5
}
