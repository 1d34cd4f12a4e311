package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.MathUtil;
import java.util.ArrayList;

public final class ScoreDisplay extends DrawableObject {
    private int originX = -150, originY = 16;
    private ArrayList digits;
    private float displayValue = 0.0f;
    private int targetValue = 0;
    private int previousValue = 0;
    private float changeTime = 0.0f;

    public ScoreDisplay(final String name) {
        super(name);

        /*
        * Create score board background
        */
        sprite.setAsset(Asset.load("gfx/ui/parbox/score"));
        setSize(sprite.getWidth(), sprite.getHeight());

        /*
        * Create the digits that scroll by to show current score
        */
        digits = new ArrayList();
        for (int i = 0; i < 7; i++) {
            DrawableObject digit = DrawableObject.obtain("digit" + i);
            digit.sprite.addSprite("0", Asset.load("gfx/ui/digital_numbers/0"));
            digit.sprite.addSprite("1", Asset.load("gfx/ui/digital_numbers/1"));
            digit.sprite.addSprite("2", Asset.load("gfx/ui/digital_numbers/2"));
            digit.sprite.addSprite("3", Asset.load("gfx/ui/digital_numbers/3"));
            digit.sprite.addSprite("4", Asset.load("gfx/ui/digital_numbers/4"));
            digit.sprite.addSprite("5", Asset.load("gfx/ui/digital_numbers/5"));
            digit.sprite.addSprite("6", Asset.load("gfx/ui/digital_numbers/6"));
            digit.sprite.addSprite("7", Asset.load("gfx/ui/digital_numbers/7"));
            digit.sprite.addSprite("8", Asset.load("gfx/ui/digital_numbers/8"));
            digit.sprite.addSprite("9", Asset.load("gfx/ui/digital_numbers/9"));
            digit.sprite.setCurrentSprite("0");
            // Slots sit 50 apart starting at -150, so the seven slots run from -150 to 150.
            digit.position.set(originX + (i * 50), originY, 0.0f);
            digit.scale.set(0.5f, 0.5f);
            digit.touchable = false;

            digits.add(digit);
            this.embed(digit);
        }
    }

    private void updateDigits() {
        final String valueString = "" + Math.round(displayValue);
        // Digits are right-aligned and any leading slots show zero, e.g. 1234.4 rounds to "1234",
        // so the offset is 3 and slots 0 to 2 show "0".
        int digitOffset = digits.size() - valueString.length();
        for (int d = 0; d < digits.size(); d++) {
            if (d >= digitOffset) {
                DrawableObject digit = (DrawableObject)digits.get(d);
                // Each character is used as a frame name, matching the frames added for 0 to 9.
                digit.sprite.setCurrentSprite("" + valueString.charAt(d - digitOffset));
            } else {
                DrawableObject digit = (DrawableObject)digits.get(d);
                digit.sprite.setCurrentSprite("0");
            }
        }
    }

    /**
    * The score display shows a rolling balance from the current total
    * to target value.
    * @param value Termination point of the score roll.
    */
    public final void setTargetValue(final int value) {
        changeTime = Engine.elapsedTime;
        // The roll starts from the value currently shown, so a call made mid-roll continues
        // smoothly from there.
        previousValue = Math.round(displayValue);
        targetValue = value;
    }

    /**
    * Single simulation frame
    * @param timeStep Amount of elapsed time
    */
    @Override
    public final void step(final float timeStep) {
        /*
        * Only update if score is rolling
        */
        if ((Engine.elapsedTime - changeTime) < 2.0f) {
            // The roll lasts 2 seconds, and the progress fraction runs from 0 to 1, e.g. 1 second
            // after the change it is 0.5.
            displayValue = MathUtil.easeOutExpo(previousValue, targetValue, (Engine.elapsedTime - changeTime) / 2.0f);
            updateDigits();
        } else if (displayValue != targetValue) {
            /*
            * Ensure the display gets pinned to the target value and
            * isn't allowed to jitter around the value
            */
            displayValue = targetValue;
            updateDigits();
        }
        super.step(timeStep);
    }

    /**
    * Target possible value of the score display
    */
    public final int getTargetValue() {
        return targetValue;
    }
}
