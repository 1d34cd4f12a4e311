package com.dranotec.bolt;

/**
 * A state data object used to track the status of a controller.
 */
public final class ControllerState {
	/**
	 * The controller type.
	 */
	public ControllerType type;
	/**
	 * The controller index.
	 */
	public int index;
	/**
	 * The state of the North button.
	 */
	public boolean north;
	/**
	 * The state of the East button.
	 */
	public boolean east;
	/**
	 * The state of the South button.
	 */
	public boolean south;
	/**
	 * The state of the West button.
	 */
	public boolean west;
	/**
	 * The state of the L1 button.
	 */
	public boolean l1;
	/**
	 * The state of the L2 button.
	 */
	public boolean l2;
	/**
	 * The state of the L3 button.
	 */
	public boolean l3;
	/**
	 * The state of the R1 button.
	 */
	public boolean r1;
	/**
	 * The state of the R2 button.
	 */
	public boolean r2;
	/**
	 * The state of the R3 button.
	 */
	public boolean r3;
	/**
	 * The state of the Start button.
	 */
	public boolean start;
	/**
	 * The state of the Select button.
	 */
	public boolean select;
	/**
	 * The state of the D-Pad's Up pseudo-button.
	 */
	public boolean dpadUp;
	/**
	 * The state of the D-Pad's Right pseudo-button.
	 */
	public boolean dpadRight;
	/**
	 * The state of the D-Pad's Down pseudo-button.
	 */
	public boolean dpadDown;
	/**
	 * The state of the D-Pad's Left pseudo-button.
	 */
	public boolean dpadLeft;
	/**
	 * The horizontal state of the left stick.
	 */
	public float leftStickX;
	/**
	 * The vertical state of the left stick.
	 */
	public float leftStickY;
	/**
	 * The horizontal state of the right stick.
	 */
	public float rightStickX;
	/**
	 * The vertical state of the right stick.
	 */
	public float rightStickY;
	/**
	 * The state of the left trigger.
	 */
	public float leftTrigger;
	/**
	 * The state of the right trigger.
	 */
	public float rightTrigger;
	
	/**
	 * Constructor.
	 * 
	 * @param _type The controller type.
	 * @param _index The controller index.
	 */
	public ControllerState(ControllerType _type, int _index) {
		// Buttons start released, and sticks and triggers start at 0.
		type = _type;
		index = _index;
		north = false;
		east = false;
		south = false;
		west = false;
		l1 = false;
		l2 = false;
		l3 = false;
		r1 = false;
		r2 = false;
		r3 = false;
		start = false;
		select = false;
		dpadUp = false;
		dpadRight = false;
		dpadDown = false;
		dpadLeft = false;
		leftStickX = 0.0f;
		leftStickY = 0.0f;
		rightStickX = 0.0f;
		rightStickY = 0.0f;
		leftTrigger = 0.0f;
		rightTrigger = 0.0f;
	}
	
	/**
	 * @return A copy of this object.
	 */
	public final ControllerState copy() {
		// A new field must be copied here too, or copies and clones silently reset it.
		ControllerState temp = new ControllerState(type, index);
		temp.north = north;
		temp.east = east;
		temp.south = south;
		temp.west = west;
		temp.l1 = l1;
		temp.l2 = l2;
		temp.l3 = l3;
		temp.r1 = r1;
		temp.r2 = r2;
		temp.r3 = r3;
		temp.start = start;
		temp.select = select;
		temp.dpadUp = dpadUp;
		temp.dpadRight = dpadRight;
		temp.dpadDown = dpadDown;
		temp.dpadLeft = dpadLeft;
		temp.leftStickX = leftStickX;
		temp.leftStickY = leftStickY;
		temp.rightStickX = rightStickX;
		temp.rightStickY = rightStickY;
		temp.leftTrigger = leftTrigger;
		temp.rightTrigger = rightTrigger;
		return temp;
	}
	
	/**
	 * Sets the state of a button.
	 * 
	 * @param button The button to set.
	 * @param state The button state to set.
	 */
	public final void setButton(String button, boolean state) {
		// Names are lowercase, with underscores for the d-pad. Unknown names are ignored without
		// error, and sticks and triggers cannot be set here.
		if (button.equals("north")) {
			north = state;
		}
		else if (button.equals("east")) {
			east = state;
		}
		else if (button.equals("south")) {
			south = state;
		}
		else if (button.equals("west")) {
			west = state;
		}
		else if (button.equals("l1")) {
			l1 = state;
		}
		else if (button.equals("l2")) {
			l2 = state;
		}
		else if (button.equals("l3")) {
			l3 = state;
		}
		else if (button.equals("r1")) {
			r1 = state;
		}
		else if (button.equals("r2")) {
			r2 = state;
		}
		else if (button.equals("r3")) {
			r3 = state;
		}
		else if (button.equals("start")) {
			start = state;
		}
		else if (button.equals("select")) {
			select = state;
		}
		else if (button.equals("dpad_up")) {
			dpadUp = state;
		}
		else if (button.equals("dpad_right")) {
			dpadRight = state;
		}
		else if (button.equals("dpad_down")) {
			dpadDown = state;
		}
		else if (button.equals("dpad_left")) {
			dpadLeft = state;
		}
	}
	
	/**
	 * @return A clone of this object.
	 */
	@Override
	public final Object clone() {
		// Delegates to copy() rather than super.clone(), so the class needs no Cloneable.
		return this.copy();
	}
}
