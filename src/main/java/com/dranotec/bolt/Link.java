package com.dranotec.bolt;

public final class Link {
	public Location start;
	public Location end;
	public float width;
	public boolean closed;
	public boolean locked;
	public boolean selected;

	@Override
	public final Object clone()
	{
		// Same as copy(): the end points are new Locations, so moving the copy's ends leaves the
		// original's in place.
		return copy();
	}

	/** Returns a copy of this Link with newly allocated end points at the same positions as the original. */
	public final Link copy()
	{
		// Each end is copied into a freshly obtained Location. Width and the three flags are
		// copied by value.
		return new Link((Location)this.start.copyInto((Copyable)Location.obtain(0.0f, 0.0f)), (Location)this.end.copyInto((Copyable)Location.obtain(0.0f, 0.0f)),
				this.width, this.closed, this.locked, this.selected);
	}

	public Link(Location start, Location end, float width, boolean closed, boolean locked, boolean selected)
	{
		this.start = start;
		this.end = end;
		this.width = width;
		this.closed = closed;
		this.locked = locked;
		this.selected = selected;
	}
}
