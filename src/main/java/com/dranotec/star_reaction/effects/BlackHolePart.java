/*
 * A short-lived cloud sprite for the black hole effect: it fades in to a random grey, then fades
 * out and kills itself through two chained local triggers set up in init. The constructor sets the
 * sprite, a random start angle and platform-dependent defaults. copyInto and createCopy duplicate
 * a part so the copy keeps the same intensity and fade setting.
 */
package com.dranotec.star_reaction.effects;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FinishPolicy;
import com.dranotec.bolt.HandlePolicy;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;

public final class BlackHolePart extends DrawableObject {
    public float intensity;
    private float offset;
    private float cloudSize;
    public boolean fadesOut;

    @Override
    public Copyable copyInto(Copyable out) {
        Copyable not_null_out;
        if (out == null)
            not_null_out = new BlackHolePart();
        else
            not_null_out = out;
        // Base state is copied first, then intensity and fadesOut are set on the copy; the other
        // fields keep whatever the target already holds.
        super.copyInto(not_null_out);
        BlackHolePart o = (BlackHolePart)not_null_out;
        o.intensity = intensity;
        o.fadesOut = fadesOut;
        return o;
    }

    public BlackHolePart() {
        super("bh_part");
        sprite.setAsset(Asset.load("gfx/special/blackhole_cloud2"));
        rotation.randomStart = true;
        // Gives each part a random start angle in [0, π).
        rotation.setAngle((float)Math.random() * (float)Math.PI);
        intensity = 3.0f;
        offset = 0.0f;
        cloudSize = 0.1f;
        if (Engine.platformType == Platform.ANDROID)
            cloudSize = 0.25f;
        registerByName = false;
        boundsFixed = true;
        fadesOut = true;
    }

    @Override
    public void init() {
        if (!initialized) {
            color.alpha = 0.0f;
            // Grey level in (0.5, 1]; for example, a random value of 0.4 gives 0.8. The scale
            // below is in [0.6, 1.1).
            float rand = 1.0f - (float)Math.random() * 0.5f;
            float size = 0.6f + (float)Math.random() * 0.5f;
            if (!fadesOut)
                rand = 1.0f;
            color.tweenTo(rand, rand, rand, 1.0f, 0.25f, Easing.CONSTANT);
            scale.set(size, size);
            // With fadesOut, half the time the fade-out heads to black instead of the fade-in
            // grey; without fadesOut the part fades out in white.
            if (fadesOut && MathUtil.coinFlip())
                rand = 0.0f;
            Trigger trig = new Trigger("fadeout",
                    new Event(this, EventType.GAME, "reached_target_color"),
                    new Event[] {
                    new Event(this, EventType.GAME, "color.tweenTo", new Object[] {rand, rand, rand, 0.0f, 1.8f, Easing.CONSTANT}),
                    new Event(this, EventType.GAME, "enable_trigger", "kill")
                    }, TriggerScope.LOCAL);
            trig.finishPolicy = FinishPolicy.TOGGLE;
            trig.handlePolicy = HandlePolicy.CATCH;
            addTrigger(trig);
            trig = new Trigger("kill",
                    new Event(this, EventType.GAME, "reached_target_color"),
                    new Event(this, EventType.GAME, "kill"), TriggerScope.LOCAL);
            // The kill trigger starts disabled, so the reached_target_color that ends the fade-in
            // does not kill the part; the fadeout trigger enables it, so it fires when the 1.8
            // fade to alpha 0 completes.
            trig.enabled = false;
            addTrigger(trig);
            super.init();
        }
    }

    @Override
    public void step(float deltaTime) {
        super.step(deltaTime);
    }

    @Override
    public Copyable createCopy() {
        return copyInto(null);
    }
}
