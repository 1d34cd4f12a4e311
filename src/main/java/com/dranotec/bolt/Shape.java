package com.dranotec.bolt;

/**
 * A basic 2D shape that can be intersected and drawn.
 */
public abstract class Shape extends DrawableObject {
    /** If true, the shape will be drawn as a solid of {@link #fillColor}. */
    public boolean filled = false;

    // the color to fill the shape
    public BoltColor fillColor = new BoltColor(1f, 1f, 1f, 1f);

    // the thickness of the outline
    protected float lineThickness = 1.0f;

    // whether the line thickness is given in absolute units
    protected boolean useAbsoluteLineThickness = true;

    /**
     * Collision bookkeeping of this shape; owner is the object told of its collision events, and
     * null tells no one.
     */
    public CollisionData collisionData = new CollisionData();

    public static final class CollisionData {
        public BoltObject owner;
    }

    /**
     * Creates a new shape object with the given name.
     *
     * @param label The name of this object.
     */
    protected Shape(String label) {
        super(label);
    }

    /**
     * Creates a default instance of the given shape type.
     *
     * @param type The type of shape to create.
     *
     * @return A default instance of a subclass of {@link Shape} representing
     *         the given shape.
     */
    public static Shape create(ShapeType type) {
        // Stays null when the type matches no case below, so only CIRCLE and BOX produce a shape.
        Shape shape = null;

        switch (type) {
            case CIRCLE:
                // A radius of 0.5 gives a diameter of 1, the same extent as the BOX shape.
                shape = new CircleShape("circle", 0.5f);
                break;
            case BOX:
                shape = Polygon.obtainPolygon("box");
                // The four edges run corner to corner, each starting where the previous one ends:
                // (-0.5,-0.5) to (0.5,-0.5) to (0.5,0.5) to (-0.5,0.5) and back. This closes a
                // unit square centred on the origin.
                Line lt = Line.obtain(-0.5f, -0.5f, 0.5f, -0.5f);
                Line rt = Line.obtain(0.5f, -0.5f, 0.5f, 0.5f);
                Line rb = Line.obtain(0.5f, 0.5f, -0.5f, 0.5f);
                Line lb = Line.obtain(-0.5f, 0.5f, -0.5f, -0.5f);
                ((Polygon) shape).addLine(lt);
                ((Polygon) shape).addLine(rt);
                ((Polygon) shape).addLine(rb);
                ((Polygon) shape).addLine(lb);
                break;
        }

        return shape;
    }

    /**
     * Creates a shape from the given serial string.
     *
     * @param data The serialized shape.
     * @param targetShape The shape to update with the given data.
     * @return The updated shape.
     */
    public static Shape deserializeOnto(String data, Shape targetShape) {
        TagDataReader reader = new TagDataReader(data);

        // A mismatched root tag is reported, but the fields below are still read.
        if (!reader.getRootTag().equals("<Shape>")) {
            GameError e = GameError.fromKey("data_cast_fail");
            e.addDetail(reader.getRootTag() + " =/= <Shape>");
            Event.post(EventType.ERROR, "data_cast_fail", e);
        }

        Shape output = targetShape;

        // an abstract shape cannot be created here, so a target is required
        if (output != null) {
            String key;
            while (reader.hasNext()) {
                key = reader.next();

                // Each recognised key consumes the value that follows it. Keys missing from the
                // data leave the target's current values in place.
                if (key.equals("is_filled"))
                    output.filled = reader.nextBoolean();
                else if (key.equals("fill_color"))
                    output.fillColor = BoltColor.parse(reader.next());
                else if (key.equals("line_thickness"))
                    output.lineThickness = reader.nextFloat();
                else if (key.equals("use_absolute_line_thickness"))
                    output.useAbsoluteLineThickness = reader.nextBoolean();
                else if (key.equals("base"))
                    DrawableObject.fromData(reader.next(), output);
            }
        } else {
            GameError e = GameError.fromKey("abstract_instantiation_error");
            e.addDetail("Attempted to instantiate Shape in " +
                        "deserializeOnto");
            Event.post(EventType.ERROR, "abstract_instantiation_error", e);
        }

        return output;
    }

    /**
     * Clones this shape, setting the target to the new object's values.
     *
     * @param target The {@link DrawableObject} to be set to this shape's
     *               values.
     *
     * @return The updated target object.
     */
    @Override
    public Copyable copyInto(Copyable target) {
        Shape targetShape = null;

        // A target that is not a Shape throws ClassCastException here.
        if (target != null) targetShape = (Shape) target;
        else {
            GameError e = GameError.fromKey("abstract_instantiation_error");
            e.addDetail("Attempted to instantiate Shape in cloneOnto");
            Event.post(EventType.ERROR, "abstract_instantiation_error", e);
        }

        super.copyInto(targetShape);

        targetShape.filled = filled;
        // The target keeps its own Color instance and only receives this shape's values, so the
        // two colors are never the same object.
        fillColor.copyInto(targetShape.fillColor);
        targetShape.lineThickness = lineThickness;
        targetShape.useAbsoluteLineThickness = useAbsoluteLineThickness;

        return targetShape;
    }

    /**
     * Serializes this shape.
     *
     * @param writer The {@link TagDataWriter} to serialize to.
     */
    @Override
    public void serialize(TagDataWriter writer) {
        writer.openTag("Shape");

        writer.writeBoolean("is_filled", filled);
        // fill_color is written only for filled shapes, so reading an unfilled shape leaves the
        // target's fill color unchanged.
        if (filled) {
            writer.writeKey("fill_color");
            fillColor.serialize(writer);
        }
        writer.writeFloat("line_thickness", lineThickness);
        writer.writeBoolean("use_absolute_line_thickness",
                                         useAbsoluteLineThickness);

        // The DrawableObject part is nested under "base", which deserializeOnto hands to
        // DrawableObject.fromData.
        writer.writeKey("base");
        super.serialize(writer);

        writer.closeTag();
    }

    /**
     * Checks if a point overlaps this shape.
     *
     * @param x X axis coordinate.
     * @param y Y axis coordinate.
     *
     * @return True if the point overlaps this shape, false otherwise.
     */
    public abstract boolean containsPoint(float x, float y);

    /**
     * Checks if a line segment overlaps this shape.
     *
     * @param line The line to check for an overlap with.
     *
     * @return True if the line overlaps this shape, false otherwise.
     */
    public abstract boolean overlaps(Line line);

    /**
     * Creates a new object with the exact same values as this one.
     */
    @Override
    public Copyable createCopy() {
        // Shape is abstract, so this posts an error and returns null. Subclasses must override it
        // to get a real copy.
        GameError e = GameError.fromKey("abstract_instantiation_error");
        e.addDetail("Attempted to instantiate Shape in clone");
        Event.post(EventType.ERROR, "abstract_instantiation_error", e);

        return null;
    }
}
