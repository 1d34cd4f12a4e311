package com.dranotec.bolt;

/**
 * A class for manipulating the color of textures, or objects (which contain textures).
 * Color values are kept within the range of [0,1].
 */
public final class BoltColor extends Copyable {

    public Tween tween;
    public float red;
    public float green;
    public float blue;
    public float alpha;
    public float redSpeed;
    public float greenSpeed;
    public float blueSpeed;
    public float alphaSpeed;
    public BoltColor parentColor;
    private BoltColor target;
    public DrawableObject owner;
    public boolean fireEvents;

    /**
     * Create a new color.  If any of red, green or blue is above 1, they are
     * treated as values between 0 and 255.
     */
    public BoltColor(float r, float g, float b, float t) {
        owner = null;
        parentColor = null;
        set(r, g, b, t);
        redSpeed = greenSpeed = blueSpeed = alphaSpeed = 0;
        tween = new Tween();
        target = null;
        fireEvents = false;
    }

    public final BoltColor getTarget() {
        return target;
    }

    public static BoltColor parse(String data) {
        TagDataReader tdr = new TagDataReader(data);
        if (tdr.getRootTag().equals("<BoltColor>") == false) {
            GameError e = GameError.fromKey("data_cast_fail");
            e.addDetail(tdr.getRootTag() + " =/= <BoltColor>");
            Event.post(EventType.ERROR, "data_cast_fail", e);
        }

        BoltColor ret = new BoltColor(0, 0, 0, 1);

        while (tdr.hasNext()) {
            String next = tdr.next();
            if (next.equals("r")) {
                ret.red = tdr.nextFloat();
            } else if (next.equals("g")) {
                ret.green = tdr.nextFloat();
            } else if (next.equals("b")) {
                ret.blue = tdr.nextFloat();
            } else if (next.equals("a")) {
                ret.alpha = tdr.nextFloat();
            }
        }

        return ret;
    }

    /**
     * Make a copy of this color, that will also maintain tween information.
     * if the color specified is not null, it will be used instead
     * of constructing a new color.
     *
     * @param obj Color to be copied to.
     */
    @Override
    public final Copyable copyInto(Copyable obj) {
        BoltColor color = (BoltColor) obj;
        if (color == null) {
            color = new BoltColor(1, 1, 1, 1);
        }
        tween.copyTo(color.tween);
        if (target != null) color.target = (BoltColor) target.copyInto(null);
        else color.target = null;
        color.owner = null;
        color.parentColor = null;
        color.red = red;
        color.green = green;
        color.blue = blue;
        color.alpha = alpha;
        color.redSpeed = redSpeed;
        color.greenSpeed = greenSpeed;
        color.blueSpeed = blueSpeed;
        color.alphaSpeed = alphaSpeed;
        color.fireEvents = fireEvents;
        return color;
    }

    /**
     * Update a color's tweening interpolation and add any color changes from the speed.
     *
     * @param realDelta the time change, in seconds.
     */
    public final void update(float realDelta) {
        if (tween != null && tween.isRunning()) {
            float[] vals_ = tween.update(realDelta);
            red = vals_[0];
            green = vals_[1];
            blue = vals_[2];
            alpha = vals_[3];
            if (tween.isFinished()) {
                target = null;
                if (owner != null) {
                    Event e = new Event(owner, EventType.GAME, "reached_target_color");
                    owner.handleMessage(e);
                    if (fireEvents) {
                        Event.dispatch(e);
                    }
                }
            }
        }
        red += redSpeed * realDelta;
        green += greenSpeed * realDelta;
        blue += blueSpeed * realDelta;
        alpha += alphaSpeed * realDelta;
        if (red > 1) red = 1;
        if (red < 0) red = 0;
        if (green > 1) green = 1;
        if (green < 0) green = 0;
        if (blue > 1) blue = 1;
        if (blue < 0) blue = 0;
        if (alpha > 1) alpha = 1;
        if (alpha < 0) alpha = 0;
    }

    /**
     * Sets the color immediately.
     */
    public final void set(float r, float g, float b, float t) {
        red = r;
        green = g;
        blue = b;
        alpha = t;
        if (red > 1 || green > 1 || blue > 1) {
            red /= 255.f;
            green /= 255.f;
            blue /= 255.f;
        }
    }

    public final void tweenTo(float r, float g, float b, float t, float time, Easing easing) {
        if (r > 1 || g > 1 || b > 1) {
            r /= 255.f;
            g /= 255.f;
            b /= 255.f;
        }
        if (time == 0) {
            red = r;
            green = g;
            blue = b;
            alpha = t;
            target = null;
        } else {
            tween.setValuesAndEasing(new float[]{red, green, blue, alpha}, new float[]{r, g, b, t}, time, easing);
            target = new BoltColor(r, g, b, t);
        }
    }

    /**
     * serialize this object.
     *
     * @param tagData buffer to add data to.
     */
    public final void serialize(TagDataWriter tagData) {
        boolean simple = owner != null && owner.hasTag("simple_serialize");

        if (simple && red == 1.f && green == 1.f && blue == 1.f && alpha == 1.f) {
            tagData.removeLastLine();
        } else {
            tagData.openTag("BoltColor");
            tagData.writeFloat("r", red);
            tagData.writeFloat("g", green);
            tagData.writeFloat("b", blue);
            tagData.writeFloat("a", alpha);
            tagData.closeTag();
        }
    }

    public final void setFrom(BoltColor fc) {
        setWithTween(fc.red, fc.green, fc.blue, fc.alpha);
    }

    public final void tweenFrom(BoltColor fc, Easing type) {
        tweenTo(fc.red, fc.green, fc.blue, fc.alpha, 1, type);
    }

    /**
     * Affect the color by interpolating it to a new desired value, using the
     * current tween duration.
     * If the tween duration is zero, the color change will happen right then.
     *
     * @param r Red.  This is the percent of red that you want.  It is expected to be in the range of [0,1].  If it is not in the range [0,1], it will be divided by 255.
     * @param g Green.  This is the percent of green that you want.  It is expected to be in the range of [0,1].  If it is not in the range [0,1], it will be divided by 255.
     * @param b Blue.  This is the percent of blue that you want.  It is expected to be in the range of [0,1].  If it is not in the range [0,1], it will be divided by 255.
     * @param t Alpha.
     */
    public final void setWithTween(float r, float g, float b, float t) {
        if (r > 1 || g > 1 || b > 1) {
            r /= 255.f;
            g /= 255.f;
            b /= 255.f;
        }
        if (tween.duration == 0) {
            red = r;
            green = g;
            blue = b;
            alpha = t;
            target = null;
        } else {
            tween.setValues(new float[]{red, green, blue, alpha}, new float[]{r, g, b, t});
            target = new BoltColor(r, g, b, t);
        }

    }

    /**
     * Tells whether the tween is finished.
     *
     * @return true if the tween is finished.  This does not mean that there are no speeds still present.
     */
    public final boolean isSettled() {
        return target == null;
    }

    /**
     * Calculates the value of the color, including any parent colors which have been added on.
     * @return A new color.
     */
    public final BoltColor getCombined() {
        BoltColor ret;
        if (parentColor == null) {
            ret = new BoltColor(red, green, blue, alpha);
        } else {
            BoltColor par = parentColor.getCombined();
            ret = new BoltColor(
                par.red * red,
                par.green * green,
                par.blue * blue,
                par.alpha * alpha);
        }
        return ret;
    }

    /**
     * Returns the RGBA values of the color, including parent colors, as an array.
     * @return An array of floats, which contain the current values
     */
    public final float[] toArray() {
        float[] ret;
        if (parentColor == null) {
            ret = new float[]{red, green, blue, alpha};
        } else {
            ret = parentColor.toArray();
            ret[0] *= red;
            ret[1] *= green;
            ret[2] *= blue;
            ret[3] *= alpha;
        }
        return ret;
    }

    @Override
    public final Copyable createCopy() {
        return copyInto(null);
    }

}
