/*
 * Acts as a camera. Each step it can recenter on the mean position of its followed objects. It
 * builds a view matrix from its position and rotation, using position Z as a zoom divisor, and
 * caches that matrix once per engine frame. Its bounds come from its size scaled by that same Z.
 * rebuildView starts a fresh StateHistory seeded with the current view matrix.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Camera whose transform defines the view used to draw objects.
public final class Renderer extends DrawableObject {
    public boolean locked;

    // List of children
    protected List followedObjects;

    public float offsetX2;
    public float offsetY2;

    public boolean dirty;

    // View matrix cached for the frame it was built in
    private Matrix4 cachedTransform;
    private int cachedFrame;
    public Matrix4 viewMatrix;

    public StateHistory view;

    public Renderer(String name, float width, float height) {
        super(name);
        setSize(width, height);
        position.tweenTo(0, 0, 1.0f, 0, Easing.CONSTANT);
        locked = false;
        followedObjects = new ArrayList();
        offsetX2 = 0;
        offsetY2 = 0;
        dirty = false;
        cachedTransform = new Matrix4();
        cachedTransform.idt();
        // A frame number of -1 makes the first getViewMatrix call rebuild the matrix.
        cachedFrame = -1;
        viewMatrix = new Matrix4();
        viewMatrix.idt();
        view = new StateHistory();
    }

    @Override
    public final void step(final float dt) {
        // Center on the mean position of the children.
        if (followedObjects.size() > 0) {
            float y = 0.0f;
            float x = 0.0f;

            Iterator i = followedObjects.iterator();
            while (i.hasNext()) {
                DrawableObject child = (DrawableObject) i.next();
                x += child.position.getX();
                y += child.position.getY();
            }

            // For example, followed objects at x=0 and x=10 give avgX=5.
            final float avgX = x / followedObjects.size();
            final float avgY = y / followedObjects.size();
            this.position.set(avgX, avgY);
        }
        
        super.step(dt);
    }

    public final void rebuildView() {
        view = new StateHistory();
        view.current.matrix = this.getViewMatrix();
	    view.push();
    }

    @Override
    public final void updateBounds() {
        boundsValid = true;
        final float cx = position.getX();
        final float cy = position.getY();
        // Z works as zoom: width 800 at Z=2 gives acrossX=800, so the view spans cx-800 to cx+800.
        final float scale = position.getZ();

        boundsWidth = getWidth();
        boundsHeight = getHeight();

        // Find the edges of the AABB by moving out in four directions.
        final float acrossX = (scale * boundsWidth) * 0.5f;
        final float acrossY = (scale * boundsHeight) * 0.5f;
        boundsLeft = cx - acrossX;
        boundsRight = cx + acrossX;
        // Y is negated here, matching the +Y translation in getViewMatrix.
        boundsBottom = -cy - acrossY;
        boundsTop = -cy + acrossY;
    }

    @Override
    public final float getBoundsLeft() {
        final float scale = position.getZ();
        return position.getX() - (getBoundsWidth() * scale) / 2.0f;
    }

    @Override
    public final float getBoundsRight() {
        final float scale = position.getZ();
        return position.getX() + (getBoundsWidth() * scale) / 2.0f;
    }

    @Override
    public final float getBoundsTop() {
        final float scale = position.getZ();
        // Top is Y minus half the scaled height, so top holds a smaller value than bottom.
        return position.getY() - (getBoundsHeight() * scale) / 2.0f;
    }

    @Override
    public final float getBoundsBottom() {
        final float scale = position.getZ();
        return position.getY() + (getBoundsHeight() * scale) / 2.0f;
    }

    public final Matrix4 getViewMatrix() {
        // Don't recalculate this if it has already been calculated this frame
        if (cachedFrame != Engine.getFrameCount()) {
            cachedFrame = Engine.getFrameCount();
            cachedTransform.idt();
            // Z=2 gives scale 0.5, which shrinks the drawn world.
            final float scale = 1.0f / position.getZ();
            cachedTransform.scale(scale, scale, 0.0f);
            cachedTransform.translate(-position.getX(), position.getY(), 0.0f);
            // The angle is held in radians and is converted to degrees for Matrix4.rotate.
            cachedTransform.rotate(0,0,1,rotation.getAngle() * 180.0f / (float) Math.PI);
            
        }
        // Returns a copy, so callers such as CircleShape.render can translate and rotate it
        // without corrupting the cache.
        return new Matrix4(cachedTransform);
    }
}
