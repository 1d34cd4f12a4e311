package com.dranotec.bolt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The Polygon class is a Shape made up of Lines. Polygons are pooled; use obtainPolygon(String) to get one.
 * <p>
 * A filled Polygon with exactly three Lines is drawn as a filled triangle.
 * 
 * @see Copyable */
public class Polygon extends Shape {
	// Private static members.
	private static ObjectPool pool = null;
	
	// Instance members.
	private List lines;

	/** Returns a Polygon built from the serialized tag data of a Polygon.
	 * 
	 * @param in
	 *            A String that contains the serialized data of a Polygon.
	 * @return A Polygon object whose data matches that specified by in. */
	public static Polygon deserialize(final String in)
	{
		final TagDataReader i = new TagDataReader(in);
		// A wrong root tag only posts an error event; parsing still goes on and a Polygon is
		// returned.
		if (!i.getRootTag().equals("<Polygon>"))
		{
			final GameError error = GameError.fromKey("data_cast_fail");
			error.addDetail(i.getRootTag() + " =/= <Polygon>");
			Event.post(EventType.ERROR, "data_cast_fail", error);
		}
		final Polygon p = obtainPolygon("obj");
		while (i.hasNext())
		{
			final String key = i.next();
			if (key.equals("line"))
			{
				p.addLine(Line.parse(i.next()));
			}
			else if (key.equals("base"))
			{
				Shape.deserializeOnto(i.next(), p);
			}
		}
		return p;
	}

	/** Retrieves a new Polygon object from its internal object pool. Used to reduce load on the garbage collector and to
	 * increase performance by eliminating slowdown caused by allocating objects.
	 * 
	 * @param name
	 *            The new name of the object.
	 * @return A Polygon object with the specified name. */
	public static Polygon obtainPolygon(final String name)
	{ // Prepare our pool for use if necessary.
		// The pool is created on first use. PoolRegistry.initialize() must already have run, or
		// register() hits a null map.
		if (pool == null)
		{
			// Create a base to spawn polygons from.
			final Polygon polygon = new Polygon("poly");
			// Set up our pool.
			pool = new ObjectPool(polygon);
			PoolRegistry.register(Polygon.class, pool);
		}
		final Polygon poly = (Polygon)pool.obtain();
		poly.name = new String(name);
		return poly;
	}

	/** Creates a new, empty Polygon object.
	 * 
	 * @param name
	 *            The name of this object. */
	private Polygon(final String name)
	{
		super(name);
		lines = new ArrayList();
	}

	/** Collects the collision axes of every pair of intersecting lines between this Polygon and the given one. */
	public final ArrayList getIntersectionPoints(final Polygon polygon)
	{
		final ArrayList points = new ArrayList();
		// pairs marks the other polygon's lines whose axis is already collected, so each of those
		// axes is added at most once. This polygon's axis is added, negated, on every
		// intersection.
		final boolean[] pairs = new boolean[polygon.lines.size()];
		for (int i = 0; i < polygon.lines.size(); i++)
		{
			pairs[i] = false;
		}
		for (int i = 0; i < lines.size(); i++)
		{
			final Line line1 = (Line)lines.get(i);
			for (int j = 0; j < polygon.lines.size(); j++)
			{
				final Line line2 = (Line)polygon.lines.get(j);
				if (line1.intersects(line2))
				{
					Vec3 point;
					if (line1.collisionAxis != null)
					{
						point = line1.collisionAxis.copy();
					}
					else
					{
						point = line1.buildCollisionAxis().copy();
					}
					point.negate();
					points.add(point);
					if (!pairs[j])
					{
						if (line2.collisionAxis != null)
						{
							point = line2.collisionAxis.copy();
						}
						else
						{
							point = line2.buildCollisionAxis().copy();
						}
						points.add(point);
						pairs[j] = true;
					}
				}
			}
		}
		return points;
	}

	/** Resets this Polygon and removes all of its lines. */
	@Override
	public final void release()
	{
		// Lines are only removed from the list, not released one by one.
		super.release();
		lines.clear();
	}

	@Override
	public final Copyable createCopy()
	{
		// createCopy draws its target from the pool, while copyInto(null) allocates outside it.
		return this.copyInto((Copyable)obtainPolygon("poly"));
	}

	@Override
	public final Copyable copyInto(final Copyable target)
	{
		Copyable object;
		if (target == null)
		{
			object = new Polygon("poly");
		}
		else
		{
			object = target;
		}
		final Polygon poly = (Polygon)object;
		// Lines are cleared and the base state copied before lines are added, so addLine applies
		// the copied color and thickness to each new line.
		poly.lines.clear();
		super.copyInto(object);
		poly.removeAllEmbedded();
		Line line;
		for (final Iterator i = lines.iterator(); i.hasNext();)
		{
			line = (Line)i.next();
			poly.addLine((Line)line.createCopy());
		}
		return object;
	}

	@Override
	public final void serialize(final TagDataWriter out)
	{
		out.openTag("Polygon");
		for (final Iterator i = lines.iterator(); i.hasNext();)
		{
			final Line line = (Line)i.next();
			// Every line is tagged, and with the data registry on, only the base is written.
			line.addTag("unserializable");
			if (!DataFiles.useDataRegistry)
			{
				out.writeKey("line");
				line.serialize(out);
			}
		}
		out.writeKey("base");
		super.serialize(out);
		out.closeTag();
	}


	/** Draws a filled triangle if this Polygon is filled and has exactly three lines; an unfilled Polygon is rendered
	 * as a Shape. */
	@Override
	public final void render(final Renderer renderer)
	{
		// Only filled three-line polygons are drawn here; every other polygon goes to Shape.
		if (filled && lines.size() == 3)
		{
			Location p1 = ((Line)lines.get(0)).p1;
			Location p2 = ((Line)lines.get(1)).p1;
			Location p3 = ((Line)lines.get(2)).p1;
			p1.invalidateCache();
			p2.invalidateCache();
			p3.invalidateCache();
			// Each corner is the first end point of a line, so the three lines must be chained end
			// to start.
			final float[] xy1 = p1.getWorldXY();
			final float[] xy2 = p2.getWorldXY();
			final float[] xy3 = p3.getWorldXY();
			Engine.beginShapes(true);
			Engine.shapeRenderer.setColor(fillColor.red, fillColor.green, fillColor.blue, fillColor.alpha);
			// Y is negated for the shape renderer: a corner at world (2, 3) is drawn at (2, -3).
			Engine.shapeRenderer.triangle(xy1[0], -xy1[1], xy2[0], -xy2[1], xy3[0], -xy3[1]);
		}
		else
		{
			super.render(renderer);
		}
	}
	
	/** Updates the bounds of every line, then those of this object. */
	@Override
	public final void updateBounds()
	{
		// Get the bounds points of the lines.
		for (final Iterator i = lines.iterator(); i.hasNext();)
		{
			((Line)i.next()).updateBounds();
		}

		super.updateBounds();
	}

	/** Returns true if the specified location lies within the polygon, by counting how many of its lines a ray from the
	 * location crosses. */
	@Override
	public final boolean containsPoint(final float rawX, final float rawY)
	{
		// With no lines there is no side to aim the ray through, so the point counts as outside.
		if (lines.size() == 0)
		{
			return false;
		}
		// Cast a ray from the point through the midpoint of the first line.
		final Line line = (Line)lines.get(0);
		final float[] l = line.p1.getWorldXY();
		final float[] r = line.p2.getWorldXY();
		// The ray runs from the point through the midpoint of the first side, so at least that
		// side lies in its direction.
		final Location p2 = Location.obtain((l[0] + r[0]) / 2, (l[1] + r[1]) / 2);
		final InfiniteLine axis = new InfiniteLine(Location.obtain(rawX, rawY), p2);
		// Check how many times that axis intersects the sides of the polygon.
		int count = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			if (axis.intersects((Line)lines.get(i)))
			{
				count++;
			}
		}
		// If an odd number of lines are broken, return true, otherwise return false.
		if (count % 2 != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/** Returns true if the specified Line overlaps any Lines possessed by this Polygon. */
	@Override
	public final boolean overlaps(final Line frameLine2)
	{
		for (Iterator i = lines.iterator(); i.hasNext();)
		{
			final Line frameLine1 = (Line)i.next();
			if (frameLine1.intersects(frameLine2))
			{
				return true;
			}
		}
		return false;
	}

	/** Returns a completely unbounded 2-member float array, where index 0 is the smallest projection value and index 1 is
	 * the largest, for the axis described by axisVector. Used for collision detection.
	 * 
	 * @param axisVector
	 *            A Vec3 object representing the axis along which the projection is desired.
	 * @return An unbounded array of 2 float values, the first of which is the smallest extent of the projection and the
	 *         second of which is the largest along the specified axis. */
	public final float[] getProjectionRange(final Vec3 axisVector)
	{
		// With no lines the result is {9999999, -9999999}, with lowest above highest.
		float lowest = 9999999;
		float highest = -9999999;
		for (int i = 0; i < lines.size(); i++)
		{
			final Line line = (Line)lines.get(i);
			float[] l = line.p1.getWorldXY();
			float testValue = MathUtil.dot(axisVector, new Vec3(l[0], l[1]));
			if (testValue < lowest)
			{
				lowest = testValue;
			}
			if (testValue > highest)
			{
				highest = testValue;
			}
			l = line.p2.getWorldXY();
			testValue = MathUtil.dot(axisVector, new Vec3(l[0], l[1]));
			if (testValue < lowest)
			{
				lowest = testValue;
			}
			if (testValue > highest)
			{
				highest = testValue;
			}
		}
		return new float[] { lowest, highest };
	}

	/** Adds a Line element to the polygon, which appends it to the end of the line chain. */
	public final void addLine(final Line line)
	{
		if (line != null)
		{
			lines.add(line);
			// End points take the line's own position owner, and the line's color is parented to
			// this polygon's. Thickness settings are copied once, when the line is added.
			embed((DrawableObject)line);
			line.p1.owner = line.position.owner;
			line.p2.owner = line.position.owner;
			line.color.parentColor = color;
			line.thickness = lineThickness;
			line.useAbsoluteThickness = useAbsoluteLineThickness;
		}
	}

	@Override
	public final void dispose()
	{
		super.dispose();
	}

	public final ArrayList getLines()
	{
		// Returns a new list holding the same Line objects.
		return new ArrayList(lines);
	}
	
	@Override
	public final float getBoundsLeft()
	{
		// With no lines, the bounds methods return their starting values of plus or minus
		// 999999999.
		float lowest = 999999999;
		for (Iterator i = lines.iterator(); i.hasNext();)
		{
			final Line line = (Line)i.next();
			final float[] left = line.leftCorner.getWorldXY();
			final float cost = left[0];
			if (cost < lowest)
			{
				lowest = cost;
			}
		}
		return lowest;
	}
	
	@Override
	public final float getBoundsRight()
	{
		float highest = -999999999;
		for (Iterator i = lines.iterator(); i.hasNext();)
		{
			final Line line = (Line)i.next();
			final float[] right = line.rightCorner.getWorldXY();
			final float cost = right[0];
			if (cost > highest)
			{
				highest = cost;
			}
		}
		return highest;
	}
	
	@Override
	public final float getBoundsBottom()
	{
		float lowest = 999999999;
		for (Iterator i = lines.iterator(); i.hasNext();)
		{
			final Line line = (Line)i.next();
			final float[] bottom = line.bottomCorner.getWorldXY();
			final float cost = bottom[1];
			if (cost < lowest)
			{
				lowest = cost;
			}
		}
		return lowest;
	}
	
	@Override
	public final float getBoundsTop()
	{
		float highest = -999999999;
		for (Iterator i = lines.iterator(); i.hasNext();)
		{
			final Line line = (Line)i.next();
			final float[] top = line.topCorner.getWorldXY();
			final float cost = top[1];
			if (cost > highest)
			{
				highest = cost;
			}
		}
		return highest;
	} 
}
