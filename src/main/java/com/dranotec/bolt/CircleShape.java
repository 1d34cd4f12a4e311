package com.dranotec.bolt;

import com.badlogic.gdx.math.Matrix4;

public final class CircleShape extends Shape {
    private float radius;

    /**
     * Leave the camera's scale, position or rotation out of the circle's draw matrix
     */
    public boolean ignoreScale;
    public boolean ignorePosition;
    public boolean ignoreRotation;

    public CircleShape(final String name, final float radius) {
        super(name);
        setRadius(radius);
    }
    
    final private void setRadius(final float radius) {
        // A negative radius is clamped to 0, and containsPoint then always returns false.
        this.radius = (radius < 0.0f) ? 0.0f : radius;
    }
    
    @Override
    public final Copyable copyInto(Copyable aob) {
        // With a null target a new circle is created. A target of any other type throws
        // ClassCastException.
        if (aob == null) {
            aob = new CircleShape("circle", radius);
        }
        final CircleShape cs = (CircleShape) aob;
        cs.setRadius(this.radius);
        super.copyInto(cs);
        return cs;            
    }

    @Override
    public final void serialize(TagDataWriter tdw) {
        tdw.openTag("Circle");
        tdw.writeFloat("radius", radius);
        tdw.writeKey("base");
        // The Shape fields are written under the nested "base" key, after radius.
        super.serialize(tdw);
        tdw.closeTag();
    }

    @Override
    public final void render(Renderer cam) {
        if (!isVisible()) return;
        super.render(cam);
        // The current batch ends before shape drawing starts.
        Engine.endRender();
        Engine.beginShapes(filled);
        final float[] position = this.position.getWorldXY();
        final float rotation = this.rotation.getWorldAngle();
        final float[] scale = this.scale.getWorldScale();

        final float[] argb = color.toArray();
        Engine.shapeRenderer.setColor(argb[0],argb[1],argb[2],argb[3]);
        Matrix4 matrix;
        // If any ignore flag is set, the camera matrix is built piece by piece, leaving out the
        // ignored parts.
        if (ignoreScale || ignorePosition || ignoreRotation) {
            matrix = new Matrix4();
            matrix.idt();
        	if (!ignoreScale) {
        		float camScale = 1.0f / cam.position.getZ();
        		matrix.scale(camScale,camScale,0);
        	}
        	if (!ignorePosition) {
        		matrix.translate(-cam.position.getX(), -cam.position.getY(), 0);
        	}
        	if (!ignoreRotation) {
        		matrix.rotate(0,0,1,cam.rotation.getAngle() * 180.0f / (float) Math.PI);
        	}
        } else {
            // This is a copy, so the translations below do not touch the camera's cache.
            matrix = cam.getViewMatrix(); 
        }
        // The y axis is flipped to match the view matrix.
        matrix.translate(position[0], -position[1], 0);
        matrix.rotate(0,0,1,-rotation * 180.0f / (float) Math.PI);
        matrix.scale(scale[0], scale[1], 0);
        matrix.translate(offsetX, offsetY, 0);
        Engine.shapeRenderer.setTransformMatrix(matrix);
        // Set the number of sides in the render based on its size.
        // Set limit on handling extreme cases.
        int tris = (int) Math.abs((scale[0] + scale[1]) * 0.5f * radius);
        tris += 4;
        if (tris > 500 || tris < 4) {
            tris = 500;
        }
        Engine.shapeRenderer.circle(0, 0, radius, tris);
    }

    @Override
    public final boolean containsPoint(float x, float y) {
        if (radius == 0.0f) return false;
        final float[] position = this.position.getWorldXY();
        final float[] scale = this.scale.getWorldScale();
        final float px = position[0];
        final float py = position[1];
        // The larger scale axis is used, so the test area is a circle, not an ellipse.
        final float scaleMax = Math.max(scale[0], scale[1]);
        return MathUtil.distance(x, y, px, py) < scaleMax * radius;
    }

    @Override
    public final boolean overlaps(Line line) {
        // Find the projection of the difference vector between circle
        // and the closest point on the line segment.

        // line seg point one
        final float[] p1 = line.p1.getWorldXY();

        // line seg point two
        final float[] p2 = line.p2.getWorldXY();

        // circle center position
        final float[] position = this.position.getWorldXY();

        // circle scale
        final float[] scale = this.scale.getWorldScale();
        final float px = scale[0];
        final float py = scale[1];

        final float cx = position[0];
        final float cy = position[1];

        // Segment vector
        final Vec3 circleVector = new Vec3(p2[0]-p1[0],p2[1]-p1[1]);

        // Circle position vector relative to ray start
        final Vec3 circleDiff = new Vec3(cx-p1[0],cy-p1[1]);

        // How much of one vector projects onto the other (normalized)
        final Vec3 ptv = Vec3.project(circleDiff,circleVector);

        // Centered point that intersects the line
        float lx = p1[0] + ptv.getX();
        float ly = p1[1] + ptv.getY();

        // This is the scalar projection of the centre onto the segment. Values outside 0..length
        // clamp the nearest point to an endpoint.
        final float r1 = MathUtil.dot(circleDiff, circleVector.getUnit());

        // The length along the vector that this vector is closest to
        if (r1 < 0.0f) {
            lx = p1[0];
            ly = p1[1];
        } else if (r1 > circleVector.getLength()) {
            lx = p2[0];
            ly = p2[1];
        }

        // Use the larger of the two scale factors
        final float scaleMax = (py > px) ? py : px;

        final float dx = cx - lx;
        final float dy = cy - ly;

        // Touching counts as an overlap here, while containsPoint uses a strict <.
        return MathUtil.distance(0.0f, 0.0f, dx, dy) <= scaleMax * radius;
    }

    @Override
    public final Copyable createCopy() {
        return copyInto(new CircleShape(name, radius));
    }

    @Override
    public final void updateBounds() {
        boundsValid = true;
        final float[] position = this.position.getWorldXY();
        final float[] scale = this.scale.getWorldScale();

        // Work out the box coordinates. We can't be sure that the x,y
        // scaling will be the same
        float cx = position[0];
        float cy = position[1];

        // The axes are kept separate because the scales can differ. For example, radius 5 with
        // scale (2,1) gives half-extents 10 and 5.
        float axisX = (radius * scale[0]);
        float axisY = (radius * scale[1]);

        boundsLeft = cx - axisX;
        boundsRight = cx + axisX;
        boundsBottom = cy - axisY;
        boundsTop = cy + axisY;
    }

}
