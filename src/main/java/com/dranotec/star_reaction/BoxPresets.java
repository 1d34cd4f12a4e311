/*
 * Holds six shared BoltColor presets built from four float components each, the last always 1.0.
 * The fields are public, static and not final, so any code may reassign them. TutorialObject reads
 * tallBox through createCopy() for its continue button style.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.BoltColor;

/**
 * Static preset constants.
 */
public final class BoxPresets {
    public static BoltColor smallBlob = new BoltColor(
        30.0f,
        30.0f,
        60.0f,
        1.0f
    );
    public static BoltColor largeBlob = new BoltColor(
        60.0f,
        60.0f,
        180.0f,
        1.0f
    );
    public static BoltColor cube = new BoltColor(
        45.0f,
        45.0f,
        45.0f,
        1.0f
    );
    public static BoltColor tallBox = new BoltColor(
        30.0f,
        120.0f,
        150.0f,
        1.0f
    );
    public static BoltColor wideBox = new BoltColor(
        120.0f,
        30.0f,
        150.0f,
        1.0f
    );
    public static BoltColor mediumBox = new BoltColor(
        75.0f,
        75.0f,
        150.0f,
        1.0f
    );
}
