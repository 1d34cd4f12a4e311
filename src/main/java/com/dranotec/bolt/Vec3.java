package com.dranotec.bolt;

/**
 * 3 dimensional vector.
 */
public final class Vec3 {

/* private */

	/** X-axis unit component. */
	private float unitX;

	/** Y-axis unit component. */
	private float unitY;

	/** Z-axis unit component. */
	private float unitZ;

	/** Length of vector. */
	private float length;

	/** X-axis float value component. */
	private float valueX;

	/** Y-axis float value component. */
	private float valueY;

	/** Z-axis float value component. */
	private float valueZ;

/* public */

	/** {@code true} if the values are valid. */
	public boolean valid;

/* static */

	/**
	 * Get the unit normal of the line through two points.
	 * @param x1 First point x-axis
	 * @param y1 First point y-axis
	 * @param x2 Second point x-axis
	 * @param y2 Second point y-axis
	 * @returns Normalized normal vector
	 */
	public static Vec3 fromLine(float x1, float y1, float x2, float y2) {
		// Normal is (-dy, dx). The line (0,0) to (2,0) gives (0,1), and a zero-length line gives
		// (0,0).
		Vec3 vec = new Vec3(-(y2 - y1), (x2 - x1));
		vec.normalize();
		return vec;
	}

	/**
	 * Calculate projection of a vector onto another.
	 * @param a Vector to project
	 * @param b Vector to project onto
	 * @returns Projection of {@code a} onto {@code b}
	 */
	public static Vec3 project(Vec3 a, Vec3 b) {
		float dot = MathUtil.dot(a, b);
		// b must have nonzero length, or this divides by zero.
		float magnitudeSquared = b.length * b.length;
		float multiplier = dot / magnitudeSquared;
		return new Vec3(b.valueX * multiplier, b.valueY * multiplier);
	}

	/**
	 * Get vector between two positions.
	 * @param a First position
	 * @param b Second position
	 * @returns Relative vector
	 */
	public static Vec3 difference(Vec3 a, Vec3 b) {
		// The result has z 0, so a's and b's z are dropped.
		return new Vec3(
			a.valueX - b.valueX,
			a.valueY - b.valueY,
			(byte)0);
	}

/* constructor */

	/**
	 * Constructor.
	 */
	public Vec3(float x, float y) {
		valueX = x;
		valueY = y;
		valueZ = 0.0f;
		valid = true;
		updateLength();
	}

	/**
	 * The byte argument is ignored and only selects this overload.
	 */
	public Vec3(float x, float y, byte BOGUS) {
		valueX = x;
		valueY = y;
		valueZ = 0.0f;
		valid = true;
		updateLength();
	}

	/** Create a copy of the vector. */
	public Vec3 copy() {
		// The copy keeps x and y only. z becomes 0.
		Vec3 v = new Vec3(valueX, valueY, (byte)0);
		v.valid = valid;
		return v;
	}

	/** {@inheritDoc} */
	@Override
    public Object clone() {
		return copy();
	}

/* private */

	/** Update vector length and unit components. */
	private void updateLength() {
		length = (float)Math.sqrt(
			 ((valueX - 0.0f) * (valueX - 0.0f)) +
			 ((valueY - 0.0f) * (valueY - 0.0f)) +
			 ((valueZ - 0.0f) * (valueZ - 0.0f)));

		if (length == 0.0f) {
			unitX = 0.0f;
			unitY = 0.0f;
			unitZ = 0.0f;

		} else {
			unitX = valueX / length;
			unitY = valueY / length;
			unitZ = valueZ / length;
		}
	}

	/**
	 * Set vector.
	 * @param x X-axis value
	 * @param y Y-axis value
	 * @param z Z-axis value
	 */
	public void set(float x, float y, float z) {
		valueX = x;
		valueY = y;
		valueZ = z;
		updateLength();
	}

	/** Reverse direction. */
	public void negate() {
		valueX *= -1;
		valueY *= -1;
		valueZ *= -1;

  		// Unit components flip too. Length is unchanged, so nothing is recomputed.
  		unitX *= -1;
		unitY *= -1;
		unitZ *= -1;
	}

	/** Normalize vector. */
	public void normalize() {
		// Uses the cached unit components, so it relies on them being current.
		if (length == 0.0f) {
			valueX = 0.0f;
			valueY = 0.0f;
			valueZ = 0.0f;

		} else {
			valueX = unitX;
			valueY = unitY;
			valueZ = unitZ;
			length = 1.0f;
		}
	}

	/**
	 * Add vector to this vector.
	 * @param v Vector to add
	 */
	public void add(Vec3 v) {
		valueX += v.valueX;
		valueY += v.valueY;
		valueZ += v.valueZ;
		updateLength();
	}

	/**
	 * Subtract vector from this vector.
	 * @param v Vector to subtract
	 */
	public void subtract(Vec3 v)
	{
		valueX -= v.valueX;
		valueY -= v.valueY;
		valueZ -= v.valueZ;
		updateLength();
	}

	/**
	 * Scale the vector by a float factor.
	 * @param s Scale factor
	 */
	public void scale(float s) {
		valueX *= s;
		valueY *= s;
		valueZ *= s;
		// Length and unit components are recomputed from the scaled values. Length 5 with s
		// 2 gives 10.
		updateLength();
		
		// Zero s zeroes the units to match a length of 0, as updateLength does.
		if (s == 0.0f) {
			unitX = 0.0f;
			unitY = 0.0f;
			unitZ = 0.0f;
		}
	}

	/** Get vector X-axis component. */
	public float getX() { return valueX; }

	/** Get vector Y-axis component. */
	public float getY() { return valueY; }

	/** Get vector Z-axis component. */
	public float getZ() { return valueZ; }

	/** Get length.*/
	public float getLength() { return length; }

	/** Get vector unit. */
	public Vec3 getUnit() { return new Vec3(unitX, unitY, (byte)0); }
}
