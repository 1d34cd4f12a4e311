package com.dranotec.bolt;

/**
 * Types of screen orientation for certain platforms.
 * */
public enum Orientation
{
	/** Landscape. */
	LANDSCAPE,
	/** Portrait. */
	PORTRAIT
}
