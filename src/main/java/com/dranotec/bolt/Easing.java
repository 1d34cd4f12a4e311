package com.dranotec.bolt;

/**
 * Easing used for interpolating the progress of a tween.
 */
public enum Easing {

	/** Linear progress interpolation. */
	CONSTANT,

	/** Slow ease in. */
	EASEIN,

	/** Slow ease out. */
	EASEOUT,

	/** Natural ease in-out. */
	HERMITE,

	/** Exponential ease in. */
	EXPOIN,

	/** Exponential ease out. */
	EXPOOUT,

	/** Exponential ease in out. */
	EXPOINOUT,

	/** Elastic ease out. */
	ELASTICOUT,

}
