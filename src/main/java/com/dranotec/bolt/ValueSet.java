/*
 * Wraps a float array that the constructor stores as given. clone builds a new ValueSet over an
 * element-by-element copy.
 */
package com.dranotec.bolt;

public final class ValueSet {
	public float[] values;

	public ValueSet(final float[] values)
	{
		this.values = values;
	}

	@Override
	public final Object clone()
	{
		final float[] copy = new float[values.length];
		for (int i = 0; i < values.length; i++)
		{
			copy[i] = values[i];
		}
		return new ValueSet(copy);
	}
}
