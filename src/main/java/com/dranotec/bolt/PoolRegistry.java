/*
 * Keeps one static map from class to ObjectPool. initialize must run before register or getPool,
 * since both use that map.
 */
package com.dranotec.bolt;

import java.util.HashMap;

public final class PoolRegistry {
	private static HashMap pools;

	public static ObjectPool getPool(final Class c)
	{
		return (ObjectPool)pools.get(c);
	}

	public static void initialize()
	{
		pools = new HashMap();
	}

	public static void register(final Class c, final ObjectPool pool)
	{
		pools.put(c, pool);
	}
}
