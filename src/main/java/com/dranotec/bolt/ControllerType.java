package com.dranotec.bolt;

/**
 * A type of controller.
 */
public enum ControllerType {
	/**
	 * No controller.
	 */
	NONE,
	
	/**
	 * Unknown controller type.
	 */
	UNKNOWN,
	 
	/**
	 * The Ouya console built-in controller.
	 */
	OUYA,
	 
	/**
	 * The Xbox 360 controller.
	 */
	XBOX360,
	
	/**
	 * The PS4 controller.
	 */
	PS4
}
