/*
 * Builds a medal sprite for a MedalType and, on request, a one-time sparkle burst. For bronze,
 * silver and gold the constructor also adds a Sparkle child and an embedded shine effect, while
 * EMPTY gets only its sprite. A GAME show_particles event makes handleMessage place a particle
 * group in the medal's parent, give it an emitter of tinted sparkle particles and play a sound;
 * repeat requests are consumed with no effect.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;

// A medal graphic that can burst into sparkle particles.
public final class Medal extends DrawableObject {
    /**
     * Kept so handleMessage can choose the particle tint.
     */
    private MedalType medalType;
    
    /**
     * Limits show_particles to one burst per medal.
     */
    private boolean particlesShown;

    // Constructor
    public Medal(String name, MedalType medalType) {
        super(name);
        
        this.medalType = medalType;
        
        // What sprite should we use for this award?
        Sparkle s = null;
        switch (medalType) {
            case EMPTY:
                sprite.setAsset(Asset.load("gfx/ui/medal_empty"));
                break;
            case BRONZE:
                sprite.setAsset(Asset.load("gfx/ui/medal_bronze"));
                
                // Bronze medal gets little sparkles.
                s = new Sparkle(1.0f, 1.5f, 0.0f);
                break;
            case SILVER:
                sprite.setAsset(Asset.load("gfx/ui/medal_silver"));
                
                // Silver medal gets mid sparkles.
                s = new Sparkle(3.0f, 1.0f, 0.0f);
                break;
            case GOLD:
                sprite.setAsset(Asset.load("gfx/ui/medal_gold"));
                
                // Gold medal gets big sparkles.
                s = new Sparkle(6.0f, 0.5f, 0.0f);
                break;
            default:
                break;
        }
        
        // Add the sparkles
        if (s != null) {
            addChild(s);
            
            // We also add a shine effect.
            ShineEffect shine = new ShineEffect("medal");
            // The shine is embedded one unit forward in z and only for medals that received
            // sparkles.
            shine.position.set(0.0f, 0.0f, 1.0f);
            embed(shine);
        }
        
        particlesShown = false;
    }
    
    // Handles a message.
    @Override
    public final void handleMessage(Event m) {
        if (m.type == EventType.GAME) {
            // Show off some particles.
            if (m.message.equals("show_particles")) {
                // Don't trigger more than once.
                if (! particlesShown) {
                    particlesShown = true;

                    // Create a particle group.
                    DrawableObject group = (DrawableObject) getParent();

                    ParticleGroup psys = new ParticleGroup("medal_psys");
                    // The group is embedded in the medal's parent, so the medal must already have
                    // a DrawableObject parent when show_particles arrives.
                    group.embed(psys);

                    // And some particles.
                    DrawableObject particle = DrawableObject.obtain("medal_part");
                    particle.sprite.setAsset(Asset.load("gfx/ui/medal_sparkle"));
                    
                    // Gold tints particles pale yellow, silver light grey, and every other type,
                    // bronze or EMPTY, a warm tone.
                    if (medalType == MedalType.GOLD) {
                        particle.color.set(255, 255, 192, 1.f);
                    } else if (medalType == MedalType.SILVER) {
                        particle.color.set(235, 235, 235, 1.f);
                    } else {
                        particle.color.set(235, 205, 192, 1.f);
                    }
                    
                    particle.rotation.velocity.setX(0.5f);
                    // Each particle starts at a random scale from 0.25 to 0.75 and shrinks to 0
                    // over 2.5 seconds, matching the emitter's lifeBase of 2.5.
                    float s = 0.25f + (float) Math.random() * 0.5f;
                    particle.scale.set(s, s);
                    particle.scale.tweenTo(0.0f, 0.0f, 2.5f, Easing.CONSTANT);
                    particle.boundsFixed = true;

                    // Create a particle emitter.
                    ParticleEmitter emitter = new ParticleEmitter("gen", particle);
                    emitter.lifeTimer.setMin(0.0f);
                    emitter.lifeTimer.setMax(0.0f);
                    emitter.emitRate = 40.0f;
                    if (Engine.settings.getData("particle_amount").equals("low")) {
                        // The emit rate of 40 is halved to 20 when the particle_amount setting is
                        // "low".
                        emitter.emitRate /= 2.0f;
                    }
                    emitter.holdEmission = true;
                    emitter.setSize(sprite.getWidth(), sprite.getHeight());
                    emitter.lifeBase = 2.5f;
                    emitter.emitPosition.setXY(850.0f, 0.f);
                    emitter.emitPosition.damping = 0.99f;
                    emitter.spreadAngle = 1.0f;
                    emitter.spreadJitter = 0.3f;
                    // The emitter covers the medal sprite's area and sits at the medal's position,
                    // one unit back in z.
                    emitter.position.set(position.getX(), position.getY(), position.getZ() - 1.f);
                    emitter.targetGroup = group;

                    psys.addObject(emitter);
                    
                    // Play a jingling sound.
                    SoundInstance.play(SoundInstance.create("medal_get", Asset.load("snd/sfx/medal_get")));
                }

                // Consumed on every show_particles, repeats included, so it never reaches the
                // DrawableObject handling.
                m.consume();
            }
        }
        
        if (! m.isConsumed()) super.handleMessage(m);
    }
}
