/*
 * Turns mouse press, drag and release inside an invisible 960 by 720 panel into scrollUp and
 * scrollDown calls on a LevelSelectWindow, one call per 120 units of movement. A press becomes a
 * scroll once it moves 120 units or is held for 0.25 seconds. A release that never scrolled is
 * sent back out as a mouse_l_down so the window sees a click. Movement during a drag builds
 * momentum that step decays and keeps scrolling after release.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Link;
import com.dranotec.bolt.Polygon;
import com.dranotec.bolt.Shape;
import com.dranotec.bolt.ShapeType;

public final class GestureInterpreter extends DrawableObject
{
    private final float holdTime = 0.25f;

    private LevelSelectWindow callback;
	private Polygon panel;

    private boolean dragging;
    private float holdElapsed;
    private boolean scrolled;
    private float lastX;

    private float startX;
    private boolean dispatching;
    private float accumulated;

	public GestureInterpreter(LevelSelectWindow window)
    {
	super("gesture_interpreter");

	callback = window;

	panel = (Polygon)Shape.create(ShapeType.BOX);
	panel.scale.set(960.0f, 720.0f);
	embed(panel);

	dragging = false;
	holdElapsed = 0.0f;
	scrolled = false;

	lastX = 0.0f;
	startX = 0.0f;

	dispatching = false;
		accumulated = 0.0f;
    }

    /**
     * Runs only before scrolling has started or when drag is true, and moves at most one step per
     * call. Example: lastX 300 and x 430 give a gap of 130, so it scrolls up, sets lastX to 430
     * and adds 120 while dragging.
     */
    private void stepScroll(float x, boolean drag)
    {
	if (!scrolled || drag)
	{
	    if (!scrolled && Math.abs(x - lastX) >= 120)
	    {
		scrolled = true;
	    }

	    if (scrolled && Math.abs(x - lastX) >= 120)
	    {
		if (x > lastX)
		{
		    lastX = x;
		    callback.scrollUp();

		    if (dragging)
		    {
			accumulated += 120;
		    }
		}
		else
		{
		    lastX = x;
		    callback.scrollDown();

		    if (dragging)
		    {
			accumulated -= 120;
		    }
		}
	    }
	}
    }

    public void handleMessage(Event e)
    {
	if (e.type == EventType.MOUSE)
	{
	    Link l = (Link)e.data;

	    if (e.message.indexOf("_down") != -1)
	    {
		// Drops the synthetic press this object sends from its own release branch.
		if (dispatching)
		{
		    return;
		}

		holdElapsed = 0.0f;
		scrolled = false;
		startX = l.start.getX();
		    lastX = l.start.getY();

		if (panel.containsPoint(startX, lastX))
		{
		    dragging = true;
		    e.consume();
		}
	    }
	    else if (e.message.equals("mouse_drag"))
	    {
		if (dragging)
		{
		    float x = l.start.getX();
		    stepScroll(l.start.getY(), true);
		    e.consume();
		}
	    }
	    else if (e.message.indexOf("_up") != -1)
	    {
		if (dragging)
		{
		    float x = l.start.getX();
		    stepScroll(l.start.getY(), false);

		    if (scrolled)
		    {
			e.consume();
		    }
		    else
		    {
			// a press that never became a scroll is passed on as a click
			dispatching = true;
			Event.dispatch(new Event(null, EventType.MOUSE,
						 "mouse_l_down", l));
			dispatching = false;
		    }

		    holdElapsed = 0.0f;
		    scrolled = false;
		    dragging = false;
		}
	    }
	}

	if (!e.isConsumed())
	{
	    super.handleMessage(e);
	}
    }

    public void init()
    {
	if (!initialized)
	{
	    super.init();
	    invisible = true;
	    Event.addListener(this, EventType.MOUSE);
	}
    }

    public void step(float timeStep)
    {
	super.step(timeStep);

		// Momentum decays by 10% per frame before the check. Example: 240 after release scrolls on
		// frames giving 216, 194.4, 175, 157.5, 141.7 and 127.5, then stops at 114.8. lastX of 0
		// makes the sign of accumulated choose the direction.
		accumulated *= 0.9f;

	if (dragging)
	{
	    holdElapsed += timeStep;

	    if (holdElapsed >= holdTime)
	    {
		scrolled = true;
	    }
	}
	// leftover drag momentum keeps scrolling after release
	else if (Math.abs(accumulated) >= 120)
	{
	    lastX = 0;
	    stepScroll(lastX+accumulated, true);
	}
    }
}
