package com.dranotec.bolt;

/**
 * Utility class providing methods for common math operations not supplied by
 * the Java Math class.
 *
 */
public final class MathUtil {

    /**
     * Generates a random float from -1.0 to 1.0 (not inclusive).
     *
     * @return Random float in (-1.0, 1.0)
     */
    public static float randomBalanced() {
        // The difference of two uniform values is triangular, not uniform: results near 0 are more
        // likely than results near -1 or 1.
        return (float) Math.random() - (float) Math.random();
    }

    /**
     * Generates a uniform random float from 0.0 (inclusive) to 1.0 (not inclusive).
     *
     * @return Random float in [0.0, 1.0)
     */
    public static float random() {
        return (float) Math.random();
    }

    /**
     * Linear interpolation between two floats.
     *
     * @param start First value
     * @param end Second Value
     * @param pos Position between 0 and 1
     *
     * @return Interpolated value between start and end
     */
    public static float lerp(float start, float end, float pos) {

        // pos outside 0..1 extrapolates beyond start or end. For example, lerp(10, 20, 0.25) =
        // 0.75*10 + 0.25*20 = 12.5.
        float inv = 1.0f - pos;
        return inv * start + pos * end;
    }

    /**
     * Gets the distance between two points.
     *
     * @param x1 First x
     * @param y1 First y
     * @param x2 Second x
     * @param y2 Second y
     *
     * @return Distance between the points
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * Dot product of two 2D vectors.
     *
     * @param v1 First vector
     * @param v2 Second vector
     *
     * @return Dot product of the vectors
     */
    public static float dot(Vec3 v1, Vec3 v2) {
        // Only x and y are used; any z component is ignored.
        return v1.getX() * v2.getX() + v1.getY() * v2.getY();
    }

    /**
     * Generates a random integer within the specified range.
     *
     * @param min Minimum value
     * @param max Maximum value
     *
     * @return Random integer in [min, max]
     */
    public static int randomInt(int min, int max) {
        // Adding just under 1 to the span makes max reachable without going past it. For min 2 and
        // max 4, the scale is 2.9999999, the floor gives 0..2, and adding min gives 2..4.
        return (int) Math.floor(Math.random()
                                * ((float) max - (float) min + 0.9999999f))
               + min;
    }

    /**
     * Exponential ease-out.
     *
     * @param start Starting value
     * @param end Ending value
     * @param pos Position between 0 and 1
     *
     * @return Eased value
     */
    public static float easeOutExpo(float start, float end, float pos) {
        // The formula alone never reaches end: at pos 1 it gives start + (end - start) * (1 -
        // 1/1024). This branch returns end exactly.
        if (pos == 1.0f) {
            return end;
        } else {
            return lerp(start, end, -(float) Math.pow(2, -10.0f * pos) + 1.0f);
        }
    }

    /**
     * Gets the radians of the angle from (x1, y1) to (x2, y2).
     *
     * @param x1 X of origin
     * @param y1 Y of origin
     * @param x2 X of target
     * @param y2 Y of target
     *
     * @return Angle from (x1, y1) to (x2, y2)
     */
    public static float angle(float x1, float y1, float x2, float y2) {
        // The result is in radians in [-pi, pi], with 0 pointing along +x. Identical points give
        // 0.
        return (float) Math.atan2(y2 - y1, x2 - x1);
    }

    /**
     * Cross product of two 2D vectors.
     *
     * @param v1 First vector
     * @param v2 Second vector
     *
     * @return Cross product of the vectors
     */
    public static float cross(Vec3 v1, Vec3 v2) {
        // This is the z of the 3D cross product. It is positive when v2 lies counter-clockwise of
        // v1 in a y-up frame, and 0 when the vectors are parallel.
        return v1.getX() * v2.getY() - v1.getY() * v2.getX();
    }

    /**
     * Mimics flipping a coin.
     *
     * @return True or false, with equal probability
     */
    public static boolean coinFlip() {
        // Math.random is in [0, 1), so values >= 0.5 cover exactly half of the range.
        return (Math.random() >= 0.5);
    }
}
