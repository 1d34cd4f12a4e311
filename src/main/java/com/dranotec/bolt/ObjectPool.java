package com.dranotec.bolt;

import java.util.Stack;

/** A simple object pool for any object of type Copyable. Each pool fills itself with copies of a base object when it
 * is created. When an object is no longer needed, it can be returned to the pool via the release() method. When one is
 * needed, it can be requested via the obtain() method.
 * <p>
 * Set skipReset to true if you are going to reset an object immediately after obtaining it from the pool. Setting this
 * to true will cause you to be given an object which is in totally arbitrary state.
 * <p>
 * Objects that are never released are simply left to the garbage collector; the pool doesn't need to be notified. */

public final class ObjectPool {
	/** Set to true if you are going to reset the object retrieved from the pool immediately after obtaining it. If true,
	 * you will be given an object in totally arbitrary state, so set to true only if resetting the object obtained is
	 * the first thing you do with that object. */
	public static boolean skipReset = false;

	/** A base object from which all members are created by being copied. */
	private Copyable baseObject;
	/** The current list of unused objects in this pool. */
	private Stack freeObjects;
	/** The maximum capacity of the stack. */
	private int capacity = 2500;

	/** Creates a pool whose objects are copies of base, and fills it with a tenth of its capacity.
	 * 
	 * @param base
	 *            An object containing the attributes desired for all objects of this type, whose attributes will be
	 *            copied to all other objects of this type. */
	public ObjectPool(final Copyable base)
	{
		this.baseObject = base;
		freeObjects = new Stack<Copyable>();
		// Add the initial copies to the list as free objects.
		for (int i = 0; i < capacity / 10; i++)
		{
			// Pre-fills capacity / 10 = 250 objects. copyInto(null) allocates a new copy of the
			// base each time.
			freeObjects.push(base.copyInto((Copyable)null));
		}
	}

	/** Returns a free object of this type of object for use, reset to the base object unless skipReset is set. If there
	 * are no free objects available, then a new copy of the base object is created and returned.
	 * 
	 * @return An object from this pool that is now in use. */
	public final synchronized Object obtain()
	{
		Object object;
		// If there is no free object, create a new one.
		if (freeObjects.size() == 0)
		{
			// A new copy already matches the base, so skipReset has no effect on this path.
			object = baseObject.copyInto(null);
			((Copyable)object).hidden = false;
		}
		else
		{
			object = freeObjects.pop();
			if (!skipReset)
			{
				// Without this reset, a pooled object keeps whatever state it had when it was
				// released.
				baseObject.copyInto((Copyable)object);
			}
			((Copyable)object).hidden = false;
		}

		return object;
	}

	/** Returns the object back to the pool. Null objects and objects not marked visible are not pooled, and releasing
	 * an object twice is reported.
	 * 
	 * @param object
	 *            The object to return to the pool for later use. */
	public final void release(final Object object)
	{
		if (object == null)
		{
			// Null object. Nothing to do. Warn if in debug mode or on Desktop.
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) Logger
					.log(LogLevel.MAJOR, "Warning: Attempt to free null object!");
		}
		else if (((Copyable)object).visible)
		{
			// hidden is cleared by obtain() and set on release. Finding it already set means the
			// object was released twice, and it is not pushed again, so it can't be handed out
			// twice.
			if (((Copyable)object).hidden)
			{
				System.err.println("DOUBLE FREE DETECTED. Offending object is of type "
						+ object.getClass().getName());
				if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) Logger
						.logMessage("DOUBLE FREE DETECTED. Offending object is of type "
								+ object.getClass().getName());
				new Exception().printStackTrace();
			}
			else
			{
				// Mark the object as released so that a second release is detected.
				((Copyable)object).hidden = true;
				// Prepare the object for reuse the next time it is needed.
				if (freeObjects.size() < capacity)
				{
					freeObjects.push(object);
				}
			}
		}
	}
}
