package com.dranotec.bolt;

public final class InfiniteLine extends Line {
	/** Creates an InfiniteLine that starts at point1 and runs through point2, extending point2 far along that direction.
	 * 
	 * @param point1
	 *            A Location instance that contains the starting point of this Line.
	 * @param point2
	 *            A Location instance that sets the direction of this Line; it is moved outward. */
	public InfiniteLine(final Location point1, final Location point2)
	{
		super(point1, point2);
		// Extend the end point far enough to make it functionally never-ending.
		final Vec3 length = new Vec3(deltaX, deltaY);
		length.normalize();
		length.scale(99999);
		point2.translate(length.getX(), length.getY(), 0);
		useAbsoluteThickness = true;
	}

	/** Updates the bounds for this line, then its cached line values. */
	@Override
	public final void updateBounds()
	{
		super.updateBounds();
		// Update line cached values.
		deltaY = p2.getY() - p1.getY();
		deltaX = p2.getX() - p1.getX();
		// Float division does not throw: a vertical line gives an infinite slope, and coincident
		// points give NaN.
		slope = (p2.getY() - p1.getY()) / (p2.getX() - p1.getX());
		intercept = p1.getY() - slope * p1.getX();
	}
}
