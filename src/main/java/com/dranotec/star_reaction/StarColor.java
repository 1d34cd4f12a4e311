/*
 * Star colours with fixed indexes. From RED to VIOLET, next() and previous() cycle through indexes
 * 2 to 7, wrapping VIOLET to RED and back.
 */
package com.dranotec.star_reaction;

// Enumeration for star colors.
public enum StarColor
{
	TITLE(0),
	MENU(1),
	RED(2),
	ORANGE(3),
	YELLOW(4),
	GREEN(5),
	BLUE(6),
	VIOLET(7);

	private int 
		index;

	private StarColor(int i)
	{
		index = i;
	}

	public final int getIndex() { return index; }

	public final StarColor next()
	{
		if(index < values().length - 1) return values()[index + 1];
		else return values()[2];
	}

	public final StarColor previous()
	{
		if(index > 2) return values()[index - 1];
		else return values()[values().length - 1];
	}
}
