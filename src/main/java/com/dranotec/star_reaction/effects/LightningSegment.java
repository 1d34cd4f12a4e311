/*
 * One straight lightning segment, drawn as a start cap, a stretched middle and an end cap laid out
 * along the object's local x axis and then rotated to point from the start point to the end point.
 * Lightning's refreshSegments moves shared endpoints on every step through setStart and setEnd,
 * and each call rebuilds the layout with updateSprites.
 */
package com.dranotec.star_reaction.effects;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.MathUtil;

public final class LightningSegment extends DrawableObject {
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private DrawableObject beamStart;
    private DrawableObject beamMiddle;
    private DrawableObject beamEnd;
    private float thickness = 1.0f;

    public LightningSegment(String variant) {
        super("lightning_line");
        beamStart = DrawableObject.obtain("beam_start");
        beamStart.sprite.setAsset(Asset.load("gfx/special/beam/"+variant+"/beam_start"));
        beamStart.origin.set(beamStart.getBoundsWidth()/2, 0.0f);
        beamStart.scale.set(thickness, thickness);
        embed(beamStart);

        beamMiddle = DrawableObject.obtain("beam_middle");
        beamMiddle.sprite.setAsset(Asset.load("gfx/special/beam/"+variant+"/beam_middle"));
        embed(beamMiddle);

        beamEnd = DrawableObject.obtain("beam_end");
        beamEnd.sprite.setAsset(Asset.load("gfx/special/beam/"+variant+"/beam_end"));
        beamEnd.origin.set(-beamEnd.getBoundsWidth()/2, 0.0f);
        beamEnd.scale.set(thickness, thickness);
        embed(beamEnd);
        startX = 0.0f;
        startY = 0.0f;
        endX = 0.0f;
        endY = 0.0f;
    }

    //update beam parts based on the
    //start/end coords of the line
    private void updateSprites() {
        // Parts are placed in local space measured from the start at 0. For example, start (0,0)
        // and end (30,40) give len 50, so the middle is scaled to 50 wide and centred at 25, and
        // the end cap sits at 50.
        float len = MathUtil.distance(startX, startY, endX, endY);
        beamMiddle.scale.set(len, thickness);
        beamMiddle.position.set(len/2, 0.0f);
        beamEnd.position.set(len, 0.0f);
        rotation.setAngle(MathUtil.angle(startX, startY, endX, endY));
    }

    public void setStart(float x, float y) {
        startX = x;
        startY = y;
        // Only the start point moves the object itself, because the local layout is measured from
        // it.
        position.set(x, y);
        updateSprites();
    }

    public void setEnd(float x, float y) {
        endX = x;
        endY = y;
        updateSprites();
    }
}
