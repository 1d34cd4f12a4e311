/*
 * A horizontal laser beam built from start, middle and end sprites centred on the object's origin,
 * with particle pulses sliding left to right along it. init starts a looping sound and the pulse
 * timer, and fills the beam with pulses. Each timer finish reaches handleMessage and spawns a new
 * pulse at the left end. step grows the beam by growth through setLength and unembeds pulses that
 * pass the right end; dispose stops the loop sound by name.
 */
package com.dranotec.star_reaction.effects;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.TimerNode;

import java.util.ArrayList;
import java.util.Iterator;

public final class LaserBeam extends DrawableObject {
    private String beamName;
    private String particleName;

    private DrawableObject beamStart;
    private DrawableObject beamMiddle;
    private DrawableObject beamEnd;

    private float length;
    public float growth = 0.0f;
    public float pulseInterval;
    public float pulseSpeed;
    public float pulseWidth;
    public float pulseHeight;

    private ArrayList pulses;
    private TimerNode pulseTimer;

    public LaserBeam(String instName, String beam, String particle) {
        super(instName);
        beamName = beam;
        particleName = particle;

        beamStart = DrawableObject.obtain("beam_start");
        beamStart.sprite.setAsset(Asset.load("gfx/special/beam/"+beamName+"/beam_start"));
        beamStart.origin.set(beamStart.getBoundsWidth()/2, 0.0f);
        embed(beamStart);

        beamMiddle = DrawableObject.obtain("beam_middle");
        beamMiddle.sprite.setAsset(Asset.load("gfx/special/beam/"+beamName+"/beam_middle"));
        embed(beamMiddle);

        beamEnd = DrawableObject.obtain("beam_end");
        beamEnd.sprite.setAsset(Asset.load("gfx/special/beam/"+beamName+"/beam_end"));
        beamEnd.origin.set(-beamEnd.getBoundsWidth()/2, 0.0f);
        embed(beamEnd);

        length = 1.0f;
        growth = 0.0f;

        pulseInterval = 0.1f;
        pulseSpeed = 1000.0f;
        pulseWidth = 1.5f;
        pulseHeight = 1.5f;

        pulses = new ArrayList();
        pulseTimer = new TimerNode("pulse");
        pulseTimer.repeatCount = -1;
        addChild(pulseTimer);
    }

    @Override
    public void handleMessage(Event e) {
        // Events that are not consumed here, including every non-timer event, still go to the base
        // handler.
        if (e.type == EventType.GAME &&
                e.source == this) {
            if (e.message.equals("pulse_timer_finish")) {
                DrawableObject pulse = DrawableObject.obtain("pulse");
                pulse.sprite.setAsset(Asset.load("gfx/special/beam/"+particleName+"/beam_particle"));
                // New pulses start at the left end at depth -1, move right at pulseSpeed and fade
                // in from alpha 0 over 0.1.
                pulse.position.set(-length/2,0,-1.0f);
                pulse.position.velocity.setXY(pulseSpeed, 0.0f);
                pulse.scale.set(pulseWidth, pulseHeight);
                pulse.color.set(1.0f, 1.0f, 1.0f, 0.0f);
                pulse.color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.1f, Easing.CONSTANT);
                embed(pulse);
                pulses.add(pulse);
            }
        }
        if (!e.isConsumed()) {
            super.handleMessage(e);
        }
    }

    @Override
    public void init() {
        if (!initialized) {
            super.init();
            //play a looping laser sound
            if (!SoundInstance.isPlaying("laser_loop")) {
                SoundInstance loop = SoundInstance.create("laser_loop", Asset.load("snd/sfx/laser_loop"));
                loop.looping = true;
                SoundInstance.play(loop);
            }

            pulseTimer.startTimer(pulseInterval);

            //create a stream of particles of the correct
            //width and height at the correct interval.  They
            //move right and are destroyed once they get out
            //of bounds.
            for (float pos = 0; pos < length; pos += pulseInterval*pulseSpeed) {
                DrawableObject pulse = DrawableObject.obtain("pulse");
                pulse.sprite.setAsset(Asset.load("gfx/special/beam/"+particleName+"/beam_particle"));
                pulse.position.set(-length/2 + pos, 0, -1.0f);
                pulse.position.velocity.setXY(pulseSpeed, 0.0f);
                pulse.scale.set(pulseWidth, pulseHeight);
                embed(pulse);
                pulses.add(pulse);
            }
        }
    }

    @Override
    public void step(float deltaTime) {
        // growth is added once per step and is not scaled by deltaTime, so the growth rate follows
        // the frame rate.
        if (growth != 0.0f) {
            length += growth;
            setLength(length);
        }
        //remove pulses that have exited the
        //laser range.
        ArrayList to_remove = new ArrayList();
        Iterator itr = pulses.iterator();
        while (itr.hasNext()) {
            DrawableObject o = (DrawableObject)itr.next();
            if (o.position.getX() > length/2) {
                to_remove.add(o);
                unembed(o);
            }
        }
        itr = to_remove.iterator();
        while (itr.hasNext()) {
            pulses.remove((DrawableObject)itr.next());
        }
        super.step(deltaTime);
    }

    //set the length of the beam
    public void setLength(float len) {
        // The beam is centred on the object, with the caps at ±len/2 and the middle stretched to
        // len; for example, len 300 puts the caps at -150 and 150.
        length = len;
        beamStart.position.set(-len/2, 0.0f);
        beamMiddle.scale.set(len, 1.0f);
        beamEnd.position.set(len/2, 0.0f);
    }

    @Override
    public void dispose() {
        // Stops the loop by name, which also ends it for any other beam still sharing it.
        SoundInstance.stopByName("laser_loop");
        super.dispose();
    }
}
