/*
 * Motion states a board piece moves through; BoardObject.step switches on them.
 */
package com.dranotec.star_reaction;

public enum ObjectState {
	REST, FALLING, SWAPPING, MOVINGBACK, EFFECT
}
