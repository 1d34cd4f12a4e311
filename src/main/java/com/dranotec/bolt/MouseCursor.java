package com.dranotec.bolt;

/**
 * Special object which handles mouse cursor graphic and input.
 * */
public final class MouseCursor extends DrawableObject
{
	/** When true, releasing the End key toggles the cursor's visibility. */
	public boolean cursorToggleEnabled = false;
	
	/**
	 * Special object which handles mouse cursor graphic and input.
	 * */
	public MouseCursor()
	{
		// Position and scale come from mouse events and step(), so only the third value set here
		// stays fixed.
		super("mouse_cursor");
		alwaysActive = true;
		standalone = true;
		position.set(0f, 0f, 1000000000f);
	}
	
	/**
	 * Receive incoming event, usually mouse events.
	 * */
	@Override
	public final void handleMessage(Event e)
	{
		// Moves and drags both carry a Link; its start point becomes the cursor position.
		if (e.type == EventType.MOUSE && (e.message.equals("mouse_move") || e.message.equals("mouse_drag")))
		{
			Link l = (Link)e.data;
			position.set(l.start.getX(),l.start.getY());
		}
		if (this.cursorToggleEnabled && e.type == EventType.KEYBOARD)
			if (e.message.equals("end_up"))
				this.invisible = !this.invisible;
		if (!e.isConsumed())
			super.handleMessage(e);
	}
	
	/**
	 * Initialize the cursor.
	 * */
	@Override
	public final void init()
	{
		// The guard keeps a repeated init from registering the listeners twice.
		if (!super.initialized)
		{
			super.init();
			Event.addListener(this, EventType.MOUSE);
			// Keyboard events arrive only if cursorToggleEnabled was set before init; setting it
			// later has no effect.
			if (this.cursorToggleEnabled)
				Event.addListener(this, EventType.KEYBOARD);
		}
	}
	
	/**
	 * Step the object logic and draw.
	 * */
	@Override
	public final void step(float diff)
	{
		// Inverse of the display scale, e.g. a 1280-wide window on a 1920-wide desktop gives scale
		// 0.667 and cursor scale 1.5.
		float s = 1/DisplaySettings.getScale();
		scale.set(s,s);
		super.step(diff);
	}

	/**
	 * Can the object step now?
	 * @return Whether the object can step.
	 * */
	@Override
	public final boolean canStep()
	{
		return true;
	}
}
