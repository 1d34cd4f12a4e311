/*
 * Holds one node of a transform tree that caches a matrix built from its own position, rotation,
 * scale and origin, placed on top of the transform of the position's owner. markDirty clears that
 * cache on this node and, through the child list, on every node below it. It also invalidates the
 * drawn object's cached values. getTransform rebuilds the matrix lazily on the next call after a
 * change.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

public final class SceneNode {
	public DrawableObject object;
	public Location position;
	public Rotation rotation;
	public Scale2 scale;
	public Location origin;
	private Matrix4 transform;
	private boolean transformValid;
	private boolean dirtyScale;
	private boolean dirtyRotation;
	private boolean dirtyPosition;
	private ArrayList children;
	private int childCount;

	public SceneNode(final DrawableObject object, final Location position, final Rotation rotation, final Scale2 scale, final Location origin)
	{
		this.object = object;
		this.position = position;
		this.rotation = rotation;
		this.scale = scale;
		this.origin = origin;
		transform = null;
		transformValid = false;
		dirtyScale = true;
		dirtyRotation = true;
		dirtyPosition = true;
		children = new ArrayList();
		childCount = 0;
	}

	public final void clearChildren()
	{
		children.clear();
		childCount = 0;
	}

	public final void addChild(final SceneNode child)
	{
		children.add(child);
		childCount++;
	}

	/**
	 * Does nothing, not even for children, when the object is both invisible and frozen. Every
	 * type except DEPTH drops the cached matrix and the object's bounds. When an object is
	 * present, DEPTH only flags its parent for resorting and returns before the child nodes are
	 * visited.
	 */
	public final void markDirty(final ChangeType type)
	{
		if (object != null && object.invisible && object.frozen)
		{
			return;
		}
		if (type != ChangeType.DEPTH)
		{
			transformValid = false;
			if (object != null)
			{
				object.boundsValid = false;
				object.dirtyMatrix = true;
			}
		}
		if (object != null)
		{
			switch (type)
			{
				case LOCATION:
					object.position.invalidateCache();
					break;
				case ROTATION:
					object.position.invalidateCache();
					if (!object.ignoreScaleRotation)
					{
						object.rotation.invalidateCache();
					}
					break;
				case SCALE:
					object.position.invalidateCache();
					if (!object.ignoreScaleRotation)
					{
						object.scale.invalidateCache();
					}
					break;
				case DEPTH:
					DrawableObject parent = (DrawableObject)(object.getParent());
					if (parent != null)
					{
						parent.needsResort = true;
					}
					return;
				case ALL:
					object.position.invalidateCache();
					if (!object.ignoreScaleRotation)
					{
						object.rotation.invalidateCache();
					}
					if (!object.ignoreScaleRotation)
					{
						object.scale.invalidateCache();
					}
					break;
			}
			if (type != ChangeType.DEPTH)
			{
				// Bounding boxes locked to dimensions are sent a refresh event after any non-depth
				// change, so they follow the object.
				for (BoltObject bObject : (ArrayList<BoltObject>)object.children)
				{
					if (bObject instanceof BoundingBoxNode)
					{
						if (((BoundingBoxNode)bObject).lockToDimensions)
						{
							// Ask the bounding box to refresh itself.
							bObject.handleMessage(new Event(bObject, EventType.GAME, "refresh_bounding_box"));
						}
					}
				}
			}
		}
		// Passes the same change type down to each child node, so the whole subtree rebuilds.
		for (int i = 0; i < childCount; i++)
		{
			((SceneNode)children.get(i)).markDirty(type);
		}
	}

	public final void removeChild(final SceneNode child)
	{
		children.remove(child);
		childCount--;
	}

	/**
	 * Rebuilds only while transformValid is false. The order is owner transform, translate,
	 * rotate, scale, then shift by minus origin, so the origin lands on position and is the pivot
	 * for rotation and scaling.
	 */
	public final Matrix4 getTransform()
	{
		if (!transformValid)
		{
			if (transform == null)
			{
				transform = new Matrix4();
			}
			transform.idt();
			// Marked valid before the early return, so a node without a position keeps the
			// identity matrix until it is marked dirty again.
			transformValid = true;
			if (position == null)
			{
				return transform;
			}

			// Apply location
			if (position.owner != null)
			{
				transform.mul(position.owner.getTransform());
			}
			transform.translate(position.getX(), position.getY(), 0);

			// Apply rotation
			if (rotation != null)
			{
				// The angle is treated as radians and converted for Matrix4.rotate, which takes
				// degrees; for example pi/2 becomes 90.
				transform.rotate(0, 0, 1, rotation.getAngle() * 180f / (float)Math.PI);
			}

			// Apply scale
			if (scale != null)
			{
				transform.scale(scale.getX(), scale.getY(), 0);
			}

			// Apply offset
			if (origin != null)
			{
				transform.translate(-origin.getX(), -origin.getY(), 0);
			}
		}
		return transform;
	}

}
