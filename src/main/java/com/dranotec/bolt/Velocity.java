package com.dranotec.bolt;

/**
 * Maintains a velocity component vector.
 *
 * Call {@code free()} to return instance to object pool.
 *
 * Extends {@code Copyable}.
 *
 * See {@code step(float)} for details on how the velocity components are updated.
 */
public final class Velocity extends Copyable {

	/** Object pool. */
	private static ObjectPool pool = null;

	/** X-Axis velocity component. */
	public float velX;

	/** Y-Axis velocity component. */
	public float velY;

	/** Z-Axis velocity component. */
	public float velZ;

	/** X-Axis velocity limits. */
	public Limit limitX;

	/** Y-Axis velocity limits. */
	public Limit limitY;

	/** Z-Axis velocity limits. */
	public Limit limitZ;

	/** Velocity decay factor (0~1). */
	public float damping;

	/** Child velocity. */
	public Velocity velocity;

	/**
	 * Each instance gets its own tween, which copyInto leaves alone.
	 */
	public Tween tween;

	/**
	 * Constructor.
	 * Limit defaults are null.
	 */
	private Velocity(float vel) {
		// Sets only Y. Used for the pool prototype and for child velocities.
		velX = 0.0f;
		velY = vel;
		velZ = 0.0f;
		limitX = null;
		limitY = null;
		limitZ = null;
		damping = 1.0f;
		velocity = null;
		tween = new Tween();
	}

	private Velocity(float velX, float velY, float velZ) {
		this.velX = velX;
		this.velY = velY;
		this.velZ = velZ;
		limitX= null;
		limitY = null;
		limitZ = null;
		damping = 1.0f;
		velocity = null;
		tween = new Tween();
	}


/* public */

	/**
	 * Obtain an instance of {@code Velocity} from an object pool.
	 * @returns Velocity instance
	 */
	public static Velocity obtainZero() {
		if (pool == null) {
			pool = new ObjectPool(new Velocity(0));
		}
		Velocity v = (Velocity)pool.obtain();
		// Only velX is set here. The other fields stay as pool.obtain returns them.
		v.velX = 0;
		return v;
	}

	/**
	 * Obtain an instance of {@code Velocity} from an object pool.
	 * @param x {@code velX}
	 * @param y {@code velY}
	 * @returns Velocity instance
	 */
	public static Velocity obtainXY(float x, float y) {
		if (pool == null) {
			pool = new ObjectPool(new Velocity(0));
		}
		Velocity v = (Velocity)pool.obtain();
		v.velX = x;
		v.velY = y;
		return v;
	}

	/**
	 * Obtain an instance of {@code Velocity} from an object pool.
	 * @param x {@code velX}
	 * @param y {@code velY}
	 * @param z {@code velZ}
	 * @returns Velocity instance
	 */
	public static Velocity obtainXYZ(float x, float y, float z) {
		if (pool == null) {
			pool = new ObjectPool(new Velocity(0));
		}
		Velocity v = (Velocity)pool.obtain();
		v.velX = x;
		v.velY = y;
		v.velZ = z;
		return v;
	}

	/**
	 * Setup a new velocity from a tagged data string.
	 * @param data Tagged data string
	 * @returns Setup velocity
	 */
	public static Velocity fromString(String data) {
		TagDataReader tdr = new TagDataReader(data);
		// A wrong root tag posts an error, but parsing still goes on.
		if (!tdr.getRootTag().equals("<Velocity>")) {
			GameError error = GameError.fromKey("data_cast_fail");
			error.addDetail(tdr.getRootTag() + " =/= <Velocity>");
			Event.post(EventType.ERROR, "data_cast_fail", error);
		}

		Velocity v = Velocity.obtainXYZ(0.0f, 0.0f, 0.0f);

		while (tdr.hasNext()) {
			String t = tdr.next();
			if (t.equals("x")) {
				v.velX = tdr.nextFloat();

			} else if (t.equals("y")) {
				v.velY = tdr.nextFloat();

			} else if (t.equals("z")) {
				v.velZ = tdr.nextFloat();

			} else if (t.equals("x_limit")) {
				v.limitX = Limit.parse(tdr.next());

			} else if (t.equals("y_limit")) {
				v.limitY = Limit.parse(tdr.next());

			} else if (t.equals("z_limit")) {
				v.limitZ = Limit.parse(tdr.next());

			} else if (t.equals("velocity")) {
				// A nested velocity is parsed recursively from the next token, matching what write
				// emits.
				v.velocity = Velocity.fromString(tdr.next());
			}
		}

		return v;
	}

/* private */

	/** Apply limits to velocity components. */
	private void applyLimits() {
		if (limitX != null) {
			velX = limitX.clamp(velX);
		}
		if (limitY != null) {
			velY = limitY.clamp(velY);
		}
		if (limitZ != null) {
			velZ = limitZ.clamp(velZ);
		}
	}

/* Parent */

	/// Copy object into another.
	@Override
	public Copyable copyInto(Copyable target) {
		// A null target gets an unpooled instance.
		target = (target == null) ? new Velocity(velX, velY, velZ) : target;

		Velocity v = (Velocity)target;

		if (velocity != null) {
			if (v.velocity == null) {
				v.velocity = (Velocity)velocity.copyInto((Copyable)pool.obtain());
			} else {
				velocity.copyInto(v.velocity);
			}
		} else {
			v.velocity = null;
		}

		v.velX = velX;
		v.velY = velY;
		v.velZ = velZ;

		if (limitX != null) {
			if (v.limitX == null) {
				// Limits are copied into new instances, so the target never shares them.
				v.limitX = Limit.obtain(limitX.min, limitX.max);
			} else {
				limitX.copyInto(v.limitX);
			}
		} else {
			v.limitX = null;
		}

		if (limitY != null) {
			if (v.limitY == null) {
				v.limitY = Limit.obtain(limitY.min, limitY.max);
			} else {
				limitY.copyInto(v.limitY);
			}
		} else {
			v.limitY = null;
		}

		if (limitZ != null) {
			if (v.limitZ == null) {
				v.limitZ = Limit.obtain(limitZ.min, limitZ.max);
			} else {
				limitZ.copyInto(v.limitZ);
			}
		} else {
			v.limitZ = null;
		}

		// The tween is not copied.
		v.damping = damping;

		return target;
	}

	/// Create a copy of the object.
	@Override
	public Copyable createCopy() {
		// Takes a pooled instance, then overwrites all copied fields.
		return copyInto(obtainXYZ(velX, velY, velZ));
	}

	/**
	 * Write tagged data representation to writer.
	 * @param w TagDataWriter instance
	 */
	public void write(TagDataWriter w) {
		w.openTag("Velocity");
		w.writeFloat("x", velX);
		w.writeFloat("y", velY);
		w.writeFloat("z", velZ);

		// Limits are written only when set, under the keys fromString reads.
		if (limitX != null) {
			w.writeKey("x_limit");
			limitX.serialize(w);
		}
		if (limitY != null) {
			w.writeKey("y_limit");
			limitY.serialize(w);
		}
		if (limitZ != null) {
			w.writeKey("z_limit");
			limitZ.serialize(w);
		}

		if (velocity != null) {
			w.writeKey("velocity");
			velocity.write(w);
		}
		w.closeTag();
	}

/* public */

	/** Free instance and return to object pool. */
	public void free() {
		pool.release(this);
	}

	/** 
	 * Add velocity to existing.
	 * @param x X-axis velocity
	 * @param y Y-axis velocity
	 */
	public void translate(float x, float y) {
		velX += x;
		velY += y;
		applyLimits();
	}

	/**
	 * Set X-axis velocity component.
	 * @param x New velocity float component
	 */
	public void setX(float x) {
		velX = x;
		applyLimits();
	}

	/**
	 * Set Z-axis velocity component.
	 * @param z New velocity float component
	 */
	public void setZ(float z) {
		velZ = z;
		applyLimits();
	}

	/**
	 * Set component velocity.
	 * @param x New velocity float component
	 * @param y New velocity float component
	 */
	public void setXY(float x, float y) {
		velX = x;
		velY = y;
		applyLimits();
	}

	/**
	 * Accelerate along +y (down the screen), through the child velocity that step() applies as
	 * acceleration.
	 * @param g Acceleration in units per second squared
	 */
	public void setGravity(float g) {
		velocity = obtainXY(0.0f, g);
	}

	/**
	 * Get X-axis velocity component float.
	 * @returns X-axis velocity component float
	 */
	public float getX() { return velX; }

	/**
	 * Get Y-axis velocity component float.
	 * @returns Y-axis velocity component float
	 */
	public float getY() { return velY; }

	/**
	 * Set the child velocity to the given Y-axis value with zero X-axis,
	 * creating the child if needed.
	 * @param y Child Y-axis velocity
	 */
	public void setChildY(float y) {
		if (velocity == null) {
			// A new child is unpooled, with X and Z zero from the constructor.
			velocity = new Velocity(y);
		} else {
			velocity.setXY(0.0f, y);
		}
	}

	/** 
	 * Return true if x,y,z components are zero.
	 * @returns true if components are zero
	 */
	public boolean isZero() {
		// The zero check also requires every nested child to be zero.
		if (velocity == null) {
			return ((velX == 0) && (velY == 0) && (velZ == 0));
		} else {
			return (((velX == 0) && (velY == 0) && (velZ == 0)) && velocity.isZero());
		}
	}

	/**
	 * Step velocity component.
	 * @param dt Frame delta in seconds
	 */
	public void step(float dt) {
		if (velocity != null) {
			// The child acts as acceleration. A child velY of -9.8 with dt 0.5 adds -4.9.
			velX += velocity.velX * dt;
			velY += velocity.velY * dt;
			velZ += velocity.velZ * dt;
		}

		// Damping 1 means no decay. Otherwise each step scales by damping regardless of dt, so
		// damping 0.9 turns 10 into 9.
		if (damping != 1.0f) {
			float invDamp = 1.0f - damping;
			velX = MathUtil.lerp(velX, 0.0f, invDamp);
			velY = MathUtil.lerp(velY, 0.0f, invDamp);
			velZ = MathUtil.lerp(velZ, 0.0f, invDamp);
		}

		// Limits run last, so they bound the result of both acceleration and damping.
		applyLimits();
	}
}
