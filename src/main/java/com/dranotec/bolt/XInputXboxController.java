package com.dranotec.bolt;

/**
 * An XInput Xbox pad polled once per frame on desktop, before InputManager processes the sticks
 * and triggers. No pad is attached, so polling has nothing to read.
 */
public final class XInputXboxController {
	public void poll() {
	}
}
