/*
 * Hands out pooled matrix holders: obtain() creates the shared pool on first use from a prototype
 * and registers it, copyInto() copies matrix values, and free() returns an instance.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.math.Matrix4;

/**
 * Pooled model transformation matrix.
 *
 * Extends {@code Copyable}.
 */
public class Transform extends Copyable {

	/** Object pool. */
	private static ObjectPool pool = null;

	/** Model transformation matrix. */
	public Matrix4 matrix;

/* constructor */

	/** Constructor. */
	private Transform() {
		matrix = new Matrix4();
	}

/* public */

	public static Transform obtain() {
		if (pool == null) {
			pool = new ObjectPool(new Transform());
			PoolRegistry.register(Transform.class, pool);
		}
		return (Transform)pool.obtain();
	}

/* Parent */

	@Override
	public Copyable copyInto(Copyable target) {
		// A null target gets a new Transform from outside the pool; any other target must be a
		// Transform, or the cast below fails.
		target = (target == null) ? new Transform() : target;
		Transform t1 = (Transform)target;
		t1.matrix.set(matrix);
		return target;
	}

	public void free() {
		pool.release(this);
		hidden = true;
	}

	@Override
	public Copyable createCopy() {
		return copyInto(null);
	}

}
