/*
 * Builds a full-screen message overlay from embedded parts: a dimmed backdrop carrying a default
 * button node, a scrolling pattern strip between two borders, a rainbow overlay, a text label, and
 * two flash rectangles that shrink to the strip's height. While not yet initialized, init fades
 * both flashes out, deactivates every active-layer object lying below its own depth, sets the
 * enabled cursor off Android, and then runs the base init. Each step wraps the left-scrolling
 * pattern back by 72 units so it keeps looping. setMessage replaces only the label text.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.Renderer;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.TextLabel;

import java.util.ArrayList;

public class SpecialMessage extends DrawableObject {

    /**
     * The pattern is kept as a field so step can wrap its scrolling.
     */
    protected DrawableObject pattern,overlay;
    /**
     * The label is kept so setMessage can replace its text after construction.
     */
    protected TextLabel label;
    /**
     * The flash rectangles are kept so init can tween their alpha to zero.
     */
    protected DrawableObject effectFirst,effectSecond;

    public SpecialMessage(String message) {

        super("special_message");

        // The backdrop is a single pixel scaled to 1920x3240 and tinted 75% black. It sits at
        // depth -10, behind the other embedded parts.
        DrawableObject background = DrawableObject.obtain("bg");
        background.sprite.setAsset(Asset.load("gfx/pixel"));
        background.color.set(0,0,0,0.75f);
        background.position.set(0,0,-10);
        background.scale.set(1920,3240);
        background.addChild(ButtonNode.createDefault());
        embed(background);

        pattern = DrawableObject.obtain("pattern");
        pattern.sprite.setAsset(Asset.load("gfx/ui/special_message_pattern"));
        // A velocity of -100 on x moves the strip left, and step wraps it back.
        pattern.position.velocity.setXY(-100,0);
        embed(pattern);

        overlay = DrawableObject.obtain("overlay");
        overlay.sprite.setAsset(Asset.load("gfx/ui/overlay_rainbow"));
        overlay.position.set(0,0,10);
        overlay.color.alpha = 0.5f;
        embed(overlay);

        label = new TextLabel("text",Asset.load("fnt/xolonium"));
        label.position.set(0,0,15);
        label.setContents(message);
        embed(label);

        DrawableObject borderTop = DrawableObject.obtain("border_top");
        borderTop.sprite.setAsset(Asset.load("gfx/ui/special_message_border"));
        // Each border's center is half a pattern height plus half a border height from the middle,
        // so the borders meet the strip's two edges. For example, a 200-high pattern and an 8-high
        // border give y = -104 and +104.
        borderTop.position.set(0,-pattern.sprite.getHeight()/2-borderTop.sprite.getHeight()/2);
        borderTop.scale.set(1920,1);
        embed(borderTop);

        DrawableObject borderBottom = DrawableObject.obtain("border_bottom");
        borderBottom.sprite.setAsset(Asset.load("gfx/ui/special_message_border"));
        borderBottom.position.set(0,pattern.sprite.getHeight()/2+borderBottom.sprite.getHeight()/2);
        borderBottom.scale.set(1920,1);
        embed(borderBottom);

        effectFirst = DrawableObject.obtain("effect1");
        effectFirst.position.set(0,0,99);
        effectFirst.sprite.setAsset(Asset.load("gfx/pixel"));
        effectFirst.color.alpha = 0.5f;
        effectFirst.scale.set(1920,1080);
        // The flash starts as a 1920x1080 block and eases out to the strip's height over 0.5.
        // effectSecond below does the same over 0.4, one depth lower and at alpha 0.4.
        effectFirst.scale.tweenTo(1920,pattern.sprite.getHeight(),0.5f,Easing.EASEOUT);
        embed(effectFirst);

        effectSecond = DrawableObject.obtain("effect2");
        effectSecond.position.set(0,0,98);
        effectSecond.sprite.setAsset(Asset.load("gfx/pixel"));
        effectSecond.color.alpha = 0.4f;
        effectSecond.scale.set(1920,1080);
        effectSecond.scale.tweenTo(1920,pattern.sprite.getHeight(),0.4f,Easing.EASEOUT);
        embed(effectSecond);

        // Depth 9997 is the threshold init compares against, so a power object at depth 99 in the
        // active layer is frozen by this message.
        position.set(0,0,9997);
    }

    /**
     * The setup runs only while the inherited initialized flag is false.
     */
    @Override
    public void init() {

        // Don't do the following more than once.
        if (!initialized) {

            // Reset effect
            effectFirst.color.setWithTween(
                effectFirst.color.red,effectFirst.color.green,effectFirst.color.blue,
                0
            );
            // Only alpha tweens to 0 and the RGB is kept, so both flashes fade while they shrink.
            effectSecond.color.setWithTween(
                effectSecond.color.red,effectSecond.color.green,effectSecond.color.blue,
                0
            );

            // Freeze all objects beneath this one.
            for (DrawableObject obj : (ArrayList<DrawableObject>) Engine.activeLayer.getAll()) {
                // Objects strictly below this message's depth are deactivated, except those at
                // exactly 999999. Objects at the same or a greater depth keep running.
                if (
                    obj.position.getZ() < position.getZ() &&
                    obj.position.getZ() != 999999.0f
                ) {
                    obj.active = false;
                }
            }
            // Show the cursor
            if (Engine.platformType != Platform.ANDROID) {
                // Only non-Android platforms get the enabled cursor image.
                GameController.setCursor(Asset.load("gfx/ui/cursor_enabled"));
            }

            // Start!
            super.init();
        }
    }

    @Override
    public void step(float timePassed) {

        super.step(timePassed);

        // Wrap background pattern
        while (pattern.position.getX() < -72.0f) {
            // The loop repeats until x is at least -72, so a large jump is still absorbed. For
            // example, x = -150 becomes -78 and then -6.
            pattern.position.translate(72.0f,0);
        }
    }

    /**
     * Changes only the label text; the strip, borders and flashes stay as built.
     */
    public final void setMessage(String message) {
        label.setContents(message);
    }
}
