package com.dranotec.bolt;

/**
 * Two-axis scale with tweening, limits, velocity and a cached world scale multiplied up the owner
 * chain.
 */
public final class Scale2 extends Copyable
{
	private float x, y;
	public Tween tween;
	public SceneNode owner;
	public Limit limitX, limitY;
	public Velocity velocity;
	public boolean dispatchEvents;
	private Scale2 target;
	public boolean cacheable;
	private boolean cacheValid;
	/**
	 * getWorldScale() returns this same array, so callers must copy it before the next call
	 * changes it.
	 */
	private float[] cachedXY;
	
	private static ObjectPool POOL = null;
	
	private Scale2(float x, float y)
	{
		this.x = x;
		this.y = y;
		tween = null;
		owner = null;
		limitX = null;
		limitY = null;
		// Zero velocity on both axes, so a new scale is idle.
		velocity = Velocity.obtainXY(0, 0);
		dispatchEvents = false;
		target = null;
		cacheable = true;
		cacheValid = false;
		cachedXY = new float[2];
	}
	
	public static Scale2 create(float x, float y)
	{
		// The pool prototype is scale (1, 1); only x and y are assigned on obtain.
		if(POOL == null) POOL = new ObjectPool(new Scale2(1,1));
		Scale2 s = (Scale2)POOL.obtain();
		s.x = x;
		s.y = y;
		return s;
	}
	
	/**
	 * Builds a new Scale2 object from a string representation.
	 * Data is expected to have the root tag type "Scale".
	 * @param data string representation of the Scale2 object
	 * @return new Scale2 object
	 */
	public static Scale2 parse(String data)
	{
		TagDataReader t = new TagDataReader(data);
		if(!t.getRootTag().equals("<Scale>"))
		{
			GameError ge = GameError.fromKey("data_cast_fail");
			ge.addDetail(t.getRootTag()+" =/= <Scale>");
			Event.post(EventType.ERROR, "data_cast_fail", ge);
		}
		
		// Starts at (0, 0), so a missing "x" or "y" key leaves that axis at 0, not 1.
		Scale2 s = Scale2.create(0,0);
		String key;
		while(t.hasNext())
		{
			key = t.next();
			if(key.equals("x")) s.x = t.nextFloat();
			else if(key.equals("y")) s.y = t.nextFloat();
			else if(key.equals("x_limit")) s.limitX = Limit.parse(t.next());
			else if(key.equals("y_limit")) s.limitY = Limit.parse(t.next());
			else if(key.equals("velocity")) s.velocity = Velocity.fromString(t.next());
		}
		
		return s;
	}
	
	/**
	 * Gets the X value of this Scale
	 * @return value for Scale's X value
	 */
	public final float getX()
	{
		return x;
	}
	
	/**
	 * Gets the Y value of this Scale
	 * @return value for Scale's Y value
	 */
	public final float getY()
	{
		return y;
	}
	
	/** Returns true if no updates are pending for this scale */
	public final boolean isIdle()
	{
		return target==null && velocity.isZero();
	}
	
	/**
	 * Sets a target scale, with an optional duration and easing type.
	 * Setting duration to 0 will cause the values to be assigned instantly.
	 * @param x target X scale
	 * @param y target Y scale
	 * @param duration time taken to transition over
	 * @param ease easing type for transition
	 */
	public final void tweenTo(float x, float y, float duration, Easing ease)
	{
		// Any nonzero duration starts a tween; 0 assigns at once and zeroes any existing tween.
		if(duration==0)
		{
			if(tween!=null)
			{
				tween.duration=0;
				tween.reset();
			}
			this.x = x;
			this.y = y;
			target = null;
			applyLimits();
		}
		else
		{
			if(tween==null) tween = new Tween();
			// Arrays are ordered x then y, matching v[0] and v[1] in update().
			tween.setValuesAndEasing(new float[]{this.x, this.y}, new float[]{x, y}, duration, ease);
			target = new Scale2(x, y);
		}
		if(owner!=null) owner.markDirty(ChangeType.SCALE);
	}
	
	/**
	 * Simultaneously adds to both X and Y coordinates, triggering the transform dirty flag if it changes value.
	 * @param dx X axis offset
	 * @param dy Y axis offset
	 */
	public final void add(float dx, float dy)
	{
		if(tween==null || tween.duration==0)
		{
			if(tween!=null)
			{
				tween.duration=0;
				tween.reset();
			}
			x += dx;
			y += dy;
			target = null;
			applyLimits();
		}
		else
		{
			if(tween==null) tween = new Tween();
			// The end is the current scale plus the offset, not the old destination plus it.
			tween.setValues(new float[]{x, y}, new float[]{x+dx, y+dy});
			target = new Scale2(x+dx, y+dy);
		}
		if(owner!=null) owner.markDirty(ChangeType.SCALE);
	}
	
	/**
	 * Sets the cache as invalid so the next query of scale values will force a recache.
	 * This is used for finer control over finding the absolute world scale without having
	 * to continue spidering back up the object hierarchy.
	 */
	public final void invalidateCache()
	{
	    cacheValid = false;
	}
	
	/**
	 * Sets the scale directly, killing any finished local Tweening; if a tween is running,
	 * its destination values are replaced instead.
	 * @param x the X scale to set
	 * @param y the Y scale to set
	 */
	public final void set(float x, float y)
	{
		// Sets the scale despite the name; a live tween has its destination replaced.
		if(tween==null || tween.duration==0)
		{
			if(tween!=null)
			{
				tween.duration=0;
				tween.reset();
			}
			this.x = x;
			this.y = y;
			target = null;
			applyLimits();
		}
		else
		{
			if(tween==null) tween = new Tween();
			tween.setValues(new float[]{this.x, this.y}, new float[]{x, y});
			target = new Scale2(x, y);
		}
		if(owner!=null) owner.markDirty(ChangeType.SCALE);
	}
	
	/**
	 * Finds and returns the absolute world x/y scale, multiplying this scale by
	 * the scales up its owner chain.<br>
	 * It will use a value from the cache if it is available and valid. If not, it will calculate
	 * the new values and store them.
	 * @return a vector representing the world X/Y scale
	 */
	public final float[] getWorldScale()
	{
	    // The cached array is returned as is; non-cacheable scales recompute each call.
	    if(cacheValid && cacheable) return cachedXY;
		
	    // A root never marks its cache valid, so it always recomputes.
	    if(owner!=null) cacheValid = true;
	    
		if(owner!=null && owner.scale != null)
		{
			float[] v = owner.scale.getWorldScale();
			// Per-axis product: parent (2, 2) with local (0.5, 3) gives (1, 6).
			cachedXY[0] = v[0]*x;
			cachedXY[1] = v[1]*y;
			return cachedXY;
		}
		else
		{
		    cachedXY[0] = x;
		    cachedXY[1] = y;
		    return cachedXY;
		}
	}
	
	@Override
	public final Copyable createCopy()
	{
		return copyInto(create(x, y));
	}
	
	@Override
	public final Copyable copyInto(Copyable in_s)
	{
		Scale2 s = (Scale2)(in_s!=null ? in_s : new Scale2(x,y));
		s.dispatchEvents = dispatchEvents;
		// The target goes into its own pooled object, never shared.
		if(target!=null) s.target = (Scale2)target.copyInto((Copyable)POOL.obtain());
		else s.target = null;
		s.x = x;
		s.y = y;
		if(tween != null)
		{
			if(s.tween == null) s.tween = tween.copy();
			else tween.copyTo(s.tween);
		}
		else s.tween = null;
		// The copy is detached from any node.
		s.owner = null;
		if(limitX != null)
		{
			if(s.limitX == null) s.limitX = Limit.obtain(limitX.min, limitX.max);
			else limitX.copyInto(s.limitX);
		}
		else s.limitX = null;
		if(limitY != null)
		{
			if(s.limitY == null) s.limitY = Limit.obtain(limitY.min, limitY.max);
			else limitY.copyInto(s.limitY);
		}
		else s.limitY = null;
		velocity.copyInto(s.velocity);
		s.cacheable = cacheable;
		// With no owner yet, the copy's world scale must be recomputed.
		s.cacheValid = false;
		
		return s;
	}
	
	/** Clamps the scale to within the limits set */
	private void applyLimits()
	{
		// Each axis is clamped independently and marks dirty only if it changed.
		if(limitX!=null)
		{
			float val = x;
			x = limitX.clamp(x);
			if(x!=val && owner!=null) owner.markDirty(ChangeType.SCALE);
		}
		if(limitY!=null)
		{
			float val = y;
			y = limitY.clamp(y);
			if(y!=val && owner!=null) owner.markDirty(ChangeType.SCALE);
		}
	}
	
	/**
	 * Steps forward in time to process any tweening values.
	 * @param delta change in time
	 */
	public final void update(float delta)
	{
		// Runs on target, not tween.isRunning(); a target is only ever set alongside a tween.
		if(target != null)
		{
			// When the tween finishes, the event fires on the following update.
			if(!tween.isFinished())
			{
				float[] v = tween.update(delta);
				this.x = v[0];
				this.y = v[1];
			}
			else
			{
				target = null;
				if(owner!=null)
				{
					Event e = new Event(owner.object, EventType.GAME, "reached_target_scale");
					owner.object.handleMessage(e);
					if(dispatchEvents) Event.dispatch(e);
				}
			}
			// Marks dirty on every update while a target exists, including the finishing one.
			if(owner!=null) owner.markDirty(ChangeType.SCALE);
		}
		float x1 = velocity.velX;
		float y1 = velocity.velY;
		if(x1!=0 || y1!=0)
		{
			x += x1*delta;
			y += y1*delta;
			if(owner!=null) owner.markDirty(ChangeType.SCALE);
		}
		// Clamps after both the tween and velocity have moved the values.
		applyLimits();
		
		if(x1!=0 || y1!=0 || velocity.velocity!=null) velocity.step(delta);
	}
	
	/** Returns true if this Scale2 and all scales up its owner chain are idle */
	public final boolean isChainIdle()
	{
		Scale2 s = this;
		while(s.owner!=null)
		{
			if(!s.isIdle()) return false;
			// The walk stops at the first owner without a scale.
			if(s.owner.scale == null) return true;
			else s = s.owner.scale;
		}
		return s.isIdle();
	}
	
	/**
	 * Writes a descriptive string of this object for serialization.<br>
	 * Data will be stored under the root tag <Scale>.
	 * @param t writer to output the data to
	 */
	public final void write(TagDataWriter t)
	{
		boolean simple = false;
		if(owner!=null && owner.object.hasTag("simple_serialize")) simple=true;
		// In simple mode a default scale, (1, 1) with no limits, writes nothing and drops the
		// writer's preceding line.
		if(simple && x==1 && limitX==null && y==1 && limitY==null)
		{
			t.removeLastLine();
			return;
		}
		
		t.openTag("Scale");
			t.writeFloat("x", x);
			t.writeFloat("y", y);
			if(limitX!=null)
			{
				t.writeKey("x_limit");
				limitX.serialize(t);
			}
			if(limitY!=null)
			{
				t.writeKey("y_limit");
				limitY.serialize(t);
			}
			if(!simple && (velocity.velX!=0 || velocity.velY!=0 || velocity.limitX!=null || velocity.limitY!=null || velocity.velocity!=null))
			{
				t.writeKey("velocity");
				velocity.write(t);
			}
		t.closeTag();
	}
}
