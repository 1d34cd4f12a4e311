package com.dranotec.bolt;

import com.badlogic.gdx.utils.Array;

/**
 * current is the working matrix. push saves a copy of it one slot up, and pop and restore copy a
 * saved matrix back into it.
 */
public final class StateHistory {
	/** The matrix currently held by this StateHistory. */
	public Transform current;
	
	/** Index into the stack array indicating the position of the matrix on the top of the stack. */
	private int index;
	
	private Array stack = new Array();
	
	/** Creates a new StateHistory with one entry on the stack. */
	public StateHistory()
	{
		stack.add(Transform.obtain());
		current = Transform.obtain();
		index = 0;
	}
	
	/** Releases all of the Transform objects in the stack as well as the 'current' one. */
	public final void updateAll() {
		for (int i = 0; i < stack.size; i++)
		{
			((Transform)stack.get(i)).free();
		}
		current.free();
	}
	
	public final void push()
	{
		index++;
		// Slots are kept after pop and reused by later pushes, so the array only grows to the
		// deepest push so far.
		if (index >= stack.size)
		{
			Transform t = Transform.obtain();
			t.matrix.set(current.matrix);
			stack.add(t);
		}
		else
		{
			((Transform)stack.get(index)).matrix.set(current.matrix);
		}
	}
	
	public final void pop()
	{
		index--;
		// Steps down one slot and loads that entry, which is the one below the slot the last push
		// wrote.
		current.matrix.set(((Transform)stack.get(index)).matrix);
	}
	
	public final void restore()
	{
		current.matrix.set(((Transform)stack.get(index)).matrix);
	}
}
