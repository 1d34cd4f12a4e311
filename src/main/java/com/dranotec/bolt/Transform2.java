package com.dranotec.bolt;

import com.badlogic.gdx.math.Matrix4;

/**
 * Pooled model transformation matrix.
 *
 * Extends {@code Copyable}.
 */
public class Transform2 extends Copyable {

	/** Object pool. */
	private static ObjectPool pool = null;

	/** Model transformation matrix. */
	public Matrix4 matrix;

/* constructor */

	/** Constructor. */
	private Transform2() {
		matrix = new Matrix4();
	}

/* public */

	public static Transform2 obtain() {
		if (pool == null) {
			// The pool is created on first use and registered once.
			pool = new ObjectPool(new Transform2());
			PoolRegistry.register(Transform2.class, pool);
		}
		return (Transform2)pool.obtain();
	}

/* Parent */

	@Override
	public Copyable copyInto(Copyable target) {
		// A null target gets an unpooled instance.
		target = (target == null) ? new Transform2() : target;
		Transform2 t1 = (Transform2)target;
		// Copies the matrix values, not the reference.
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
