package com.dranotec.bolt;

/**
 * Enum used to specify {@link Shape} subclasses.
 */
public enum ShapeType {
    /** Specifies {@link CircleShape}. */
    CIRCLE,
    /** Specifies {@link Polygon}, axis-aligned square. */
    BOX
}
