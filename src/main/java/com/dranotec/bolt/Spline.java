/*
 * Holds an ordered list of ValueSet key points. interpolate maps an eased progress onto that list
 * and blends linearly between the two neighbouring points.
 */
package com.dranotec.bolt;

import java.util.ArrayList;

public final class Spline {
	private ArrayList points;

	public Spline()
	{
		points = new ArrayList();
	}

	public final ValueSet getPoint(final int index)
	{
		return (index >= 0 && index < points.size()) ? (ValueSet)points.get(index) : null;
	}

	public final int getPointCount()
	{
		return points.size();
	}

	public final void addPoint(final ValueSet point)
	{
		if (point != null)
		{
			points.add(point);
		}
	}

	/**
	 * Needs at least one point. Example: with 5 points and eased 0.6, position 2.4 blends points 2
	 * and 3 at weight 0.4. At or beyond 0 or 1, it returns the end point's own array, not a copy.
	 */
	public final float[] interpolate(final float progress, final Easing easing)
	{
		final float con = Tween.interpolate(progress, new float[] { 0 }, new float[] { 1 }, easing)[0];
		float[] results;
		if (con <= 0)
		{
			results = ((ValueSet)points.get(0)).values;
		}
		else if (con >= 1)
		{
			results = ((ValueSet)points.get(points.size() - 1)).values;
		}
		else
		{
			final float position = con * (points.size() - 1);
			final int pos1 = (int)Math.floor(position);
			final int pos2 = (int)Math.ceil(position);
			if (pos2 == points.size())
			{
				results = ((ValueSet)points.get(pos1)).values;
			}
			else
			{
				results = Tween.interpolate((position - pos1), ((ValueSet)points.get(pos1)).values, ((ValueSet)points.get(pos2)).values,
						Easing.CONSTANT);
			}
		}
		return results;
	}

}
