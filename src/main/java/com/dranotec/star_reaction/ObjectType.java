/*
 * Piece kinds with numeric codes; codes 0 to 15 equal each constant's ordinal, which next and
 * previous rely on.
 */
package com.dranotec.star_reaction;

public enum ObjectType {
	VIOLET(0), BLUE(1), GREEN(2), YELLOW(3), ORANGE(4), RED(5), ROCK(6), 
	ICE(7), BLACKHOLE(8), GEYSER(9), BOMB(10), BOMB1(11), BOMB2(12), BOMB3(13), HOURGLASS(14), COLORLESS(15),
 	
	NONEMPTY(97), ANY(98), EMPTY(99),

	TUTORIAL(101);

	private int	value;

	private ObjectType(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;
	}

	/**
	 * COLORLESS (15) yields NONEMPTY; codes 97 and up give null.
	 */
	public final ObjectType next() {
		return value < values().length - 1 ? values()[value + 1] : null;
	}

	public final ObjectType previous() {
		return value > 0 && value < values().length ? values()[value - 1] : null;
	}
}
