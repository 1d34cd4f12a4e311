/*
 * Fires an ice projectile at a square chosen with a diamond targeter, freezes objects within two
 * steps of it on impact, and after a delay clears that area from the board. step launches the
 * projectile once the cursor is aimed, then, while it flies, sways two embedded points and sheds
 * trail particles from them. The projectile's hp drains at its flight speed and fires hit_square
 * on arrival. handleMessage then clears projectile, sets impacted and starts the frost effects and
 * vortex. With impacted set, step counts freezeTimer down and sends finish, which removes the
 * vortex and the frozen cells and deactivates.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FinishPolicy;
import com.dranotec.bolt.HandlePolicy;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.a.Attractor;
import com.dranotec.bolt.a.Drift;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.BombStar;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.effects.BlackHolePart;

import java.util.ArrayList;

public final class PolarVortexPower extends SpecialPower {
   /**
    * The vortex emitter and attractor are created on impact; finish removes them by their group's
    * name, vortex_psys.
    */
   private ParticleEmitter vortexGen;
   private Attractor vortexForce;
   private DrawableObject projectile;
   /**
    * Seconds left after impact before finish is sent; step counts it down only once impacted is
    * set.
    */
   private float freezeTimer;
   /**
    * Set on the first hit_square; it blocks a second launch in step and a second impact in
    * handleMessage.
    */
   private boolean impacted;
   /**
    * Sway state for the two trail points: the directions start opposite and flip together, so the
    * points always mirror each other.
    */
   private float swayDirX, swayDirY, swayTimer;

   public PolarVortexPower() {
      maxShots = 1;
      shotsLeft = 1;
      projectile = null;
      freezeTimer = 4.0f;
      impacted = false;
      swayDirX = 1.0f;
      swayDirY = -1.0f;
      swayTimer = 0.0f;
   }

   @Override
   public final String getName() {
      return "A polar vortex appears in a target\n" +
             "area, freezing and destroying\n" +
             "objects inside it.";
   }

   @Override
   public final String getLabel() {
      return "Target an area.";
   }

   @Override
   public final void onActivate() {
      Asset.queue("snd/sfx/freeze_shoot");
      Asset.queue("gfx/special/snowball");
      Asset.queue("gfx/special/iceChunks/iceChunks1");
      Asset.queue("gfx/special/iceChunks/iceChunks2");
      Asset.queue("gfx/special/iceChunks/iceChunks3");
      Asset.queue("snd/sfx/endless_blue_fly");
      Asset.queue("gfx/special/iceProjectile/frame0000");
      Asset.queue("gfx/special/iceProjectile/frame0001");
      Asset.queue("gfx/special/iceProjectile/frame0002");
      Asset.queue("gfx/special/iceProjectile/frame0003");
      Asset.queue("gfx/special/iceProjectile/frame0004");
      Asset.queue("gfx/special/iceProjectile/frame0005");
      Asset.queue("snd/sfx/polar_vortex");
      Asset.queue("gfx/special/ice_cloud");
      Asset.queue("snd/sfx/icesound");
      Asset.queue("gfx/special/iceblock");
   }
   
   @Override
   public final boolean isReady() {
      // Always ready, since getTargetTypes accepts any square, empty or not.
      return true;
   }

   @Override
   public final ObjectType[] getTargetTypes() {
      return new ObjectType[] {
         ObjectType.ANY
      };
   }
   
   @Override
   public final void applyEffect() {
      // The diamond targeter matches the 13-cell area frozen and cleared in handleMessage.
      target = new Targeter(TargetShape.DIAMOND, TargetMode.FREE);
      target.spell = this;
      embed(target);
   }

   @Override
   public final void deactivate() {
      super.deactivate();
   }

   @Override
   public final void expire() {
      // Only energy index 1 is reset here before the base expiry.
      SpecialBar.getInstance().resetEnergy(1);
      super.expire();
   }

   @Override
   public final void start(int x, int y) {
      super.start(x, y);
      Cursor.getInstance().aimAt(x, y);
   }

   @Override
   public final void handleMessage(Event evt) {
      if (evt.source == this) {
         if (evt.message.equals("hit_square")) {
            if (!impacted) {
               // Clearing projectile ends the sway branch in step, and impacted keeps the launch
               // branch from running again.
               projectile = null;
               impacted = true;
               SoundInstance.play(SoundInstance.create(
                  "icesound", Asset.load("snd/sfx/icesound")));
               // Stops the looping flight sound that the launch started under the name freeze_fly.
               SoundInstance.stopByName("freeze_fly");
               GameBoard board = GameBoard.getInstance();
               float[] pos = board.getCellPosition(originX, originY);
               
               // Freeze objects in a diamond pattern around target square.
               for (int i = originX-2; i <= originX+2; i++) {
                  for (int j = originY-2; j <= originY+2; j++) {
                     // Keeps cells with |dx| + |dy| <= 2: columns two away allow only the origin
                     // row, and columns one away drop the rows two away. For origin (4,4), (2,4)
                     // and (4,6) pass while (2,5) and (3,6) fail, leaving 13 cells.
                     if ((!(i == originX-2 || i == originX+2) || j == originY) &&
                         (!(i == originX-1 || i == originX+1) ||
                         !(j == originY-2 || j == originY+2))) {
                        BoardObject obj = board.getObjectAt(i, j);
                        if (obj != null) {
                           obj.stop();
                           if (obj instanceof BombStar) {
                              // Freeze in place if the object is a bomb star.
                              obj.handleMessage(new Event(this, EventType.GAME, "freeze"));
                              // This lookup and the tween below need the bomb star to carry an
                              // embedded object named ice after the freeze message; its alpha is
                              // zeroed so it fades in the same way as the ice block.
                              obj.findEmbedded("ice").color.alpha = 0f;
                           } else {
                              // Cover the object with a block of ice.
                              DrawableObject iceBlock = DrawableObject.obtain("ice");
                              iceBlock.sprite.setAsset(Asset.load("gfx/special/iceblock"));
                              iceBlock.position.set(0.0f, 0.0f, 999.0f);
                              // The block starts fully transparent; the shared tween below fades
                              // it in.
                              iceBlock.color.alpha = 0f;
                              obj.embed(iceBlock);
                           }
                           // Tweens the ice to white at alpha 0.75 over 2 seconds plus a random
                           // amount, so frozen objects do not all finish together.
                           obj.findEmbedded("ice").color.tweenTo(1.0f, 1.0f, 1.0f,
                              0.75f, 2f + MathUtil.random(), Easing.CONSTANT);
                        }
                     }
                  }
               }

               // Play an "iceblast" particle effect.
               ParticleGroup freezePsys = new ParticleGroup("freeze_hit_psys");
               Engine.activeLayer.add(freezePsys);
               ArrayList parts = new ArrayList();
               DrawableObject part;
               for (int k = 1; k <= 3; k++) {
                  part = DrawableObject.obtain("freeze_part");
                  part.position.set(0.0f, 0.0f, 33.0f);
                  part.sprite.setAsset(Asset.load("gfx/special/iceChunks/iceChunks" + k));
                  part.rotation.randomStart = true;
                  part.scale.set(0.5f, 0.5f);
                  part.scale.tweenTo(0.0f, 0.0f, 2.0f, Easing.CONSTANT);
                  part.removeWhenCulled = true;
                  part.cullable = true;
                  part.boundsFixed = true;
                  parts.add(part);
               }

               // Burst of ice chunks at the hit point: the emit offset is 1200 units along
               // negative y, opposite the Drift's 2700 pull, with a 0.4 spread; the rate of 40
               // drops to 20 on low particle settings.
               ParticleEmitter gen = new ParticleEmitter("gen", parts);
               gen.lifeTimer.setValue(0.0f);
               gen.holdEmission = true;
               gen.emitRate = 40.0f;
               if (Engine.settings.getData("particle_amount").equals("low")) gen.emitRate /= 2.0f;
               gen.lifeBase = 9999.0f;
               gen.emitPosition.setXY(0.0f, -1200.0f);
               gen.emitPosition.damping = 1.0f;
               gen.spreadAngle = 0.4f;
               gen.spreadJitter = 0.25f;
               gen.position.set(pos[0], pos[1]);
               freezePsys.addObject(gen);
               freezePsys.addObject(
                  new Drift("gravity", Velocity.obtainXY(0.0f, 2700.0f)));
               
               // Add the vortex cloud particle effect at the target.
               float posX = pos[0], posY = pos[1];
               
               SoundInstance polarSound = SoundInstance.create(
                     "polar_vortex", Asset.load("snd/sfx/polar_vortex"));
               polarSound.setVolume(0.75f);
               SoundInstance.play(polarSound);
               ParticleGroup vortexPsys = new ParticleGroup("vortex_psys");
               Engine.activeLayer.add(vortexPsys);
               ArrayList gens = new ArrayList();
               BlackHolePart cloud = new BlackHolePart();
               cloud.fadesOut = false;
               cloud.sprite.clear();
               cloud.sprite.setAsset(Asset.load("gfx/special/ice_cloud"));
               cloud.position.set(0f, 0f, 32f);
               gens.add(cloud);
               vortexGen = new ParticleEmitter("vortex_gen", gens);
               // The cloud emitter's life timer is held at 10 with zero delta, so it does not
               // count down; the cloud lasts until finish removes vortex_psys.
               vortexGen.lifeTimer.setLimit(Limit.obtain(0f, 10f));
               vortexGen.lifeTimer.setValue(10f);
               vortexGen.lifeTimer.setDelta(0f);
               // Clouds spawn across a 590 by 590 area at 30 per second, with a life base of 5.
               vortexGen.setSize(590f, 590f);
               vortexGen.useArea = true;
               vortexGen.areaMinScale = 1f;
               vortexGen.emitRate = 30f;
               vortexGen.lifeBase = 5f;
               vortexGen.emitPosition.setXY(0f, 0f);
               vortexGen.emitPosition.damping = 0.9f;
               vortexGen.position.set(posX, posY);
               vortexPsys.addObject(vortexGen);
               // Attractor with strength -3000, range 150 and rotation 8.5 at the hit point; its
               // life timer also has zero delta.
               vortexForce = new Attractor("vortex", -3000f);
               vortexForce.collidable = false;
               vortexForce.maxRange = 150f;
               vortexForce.rotation = 8.5f;
               vortexForce.lifeTimer.setDelta(0f);
               vortexForce.setSize(20f, 20f);
               vortexForce.position.set(posX, posY);
               vortexPsys.addObject(vortexForce);
            }
            // Consumed even when already impacted, so a repeated hit_square never reaches the base
            // handler.
            evt.consume();
         } else if (evt.message.equals("finish")) {
            GameBoard board = GameBoard.getInstance();
            // Delete the vortex particle effect.
            Engine.activeLayer.remove("vortex_psys");
            // Destroy all frozen objects.
            for (int i = originX-2; i <= originX+2; i++) {
               for (int j = originY-2; j <= originY+2; j++) {
                  if ((!(i == originX-2 || i == originX+2) || j == originY) &&
                     (!(i == originX-1 || i == originX+1) ||
                     !(j == originY-2 || j == originY+2))) {
                     // Every cell of the same 13-cell diamond is cleared, whether or not it was
                     // frozen, including objects that entered it after impact.
                     board.removeAt(i, j);
                  }
               }
            }
            board.boardChanged = true;
            super.deactivate();
            evt.consume();
         }
      }
      if (!evt.isConsumed()) super.handleMessage(evt);
   }
   
   @Override
   public final void step(float delta) {
      super.step(delta);
      if (powerActive) {
         Cursor cursor = Cursor.getInstance();
         if (cursor.isAimed()) {
            // The timer runs only after impact; at a step delta of 0.016, the 4 seconds take 250
            // steps before finish is sent.
            if (impacted) {
               freezeTimer -= delta;
               if (freezeTimer <= 0f) {
                  handleMessage(new Event(this, EventType.GAME, "finish"));
               }
            }
            // The launch branch needs nothing in flight and no impact yet; after the first launch
            // this never holds again, since impacted is not reset.
            if (projectile == null && !impacted) {
               SoundInstance freezeSound = SoundInstance.create(
                  "freeze_shoot", Asset.load("snd/sfx/freeze_shoot"));
               freezeSound.setVolume(0.75f);
               SoundInstance.play(freezeSound);
               float[] pos = cursor.getPosition();
               float angle = cursor.getAngle();
               float[] boardPos = GameBoard.getInstance().getCellPosition(
                  originX, originY);
               float dist = MathUtil.distance(
                     pos[0], pos[1], boardPos[0], boardPos[1]);

               projectile = DrawableObject.obtain("projectile");
               projectile.position.set(pos[0], pos[1], 32.0f);
               projectile.rotation.setAngle(angle);
               projectile.position.velocity.setXY(
                  300*(float)Math.cos(angle), 300*(float)Math.sin(angle));
               // hp starts at the launch distance and drains at 300 per second, the projectile's
               // speed, so it reaches zero on arrival: 600 units away gives hit_square after 2
               // seconds.
               ValueNode hp = new ValueNode("hp", dist, Limit.obtain(0.0f, dist));
               hp.setDelta(-300.0f);
               projectile.addChild(hp);
               // One trigger reports the hit to this power and the other kills the projectile,
               // both on hp reaching its minimum.
               projectile.addTrigger(new Trigger("hit_square",
                  new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                  new Event(this, EventType.GAME, "hit_square"), TriggerScope.TARGET));
               projectile.addTrigger(new Trigger("kill",
                  new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                  new Event(projectile, EventType.GAME, "kill"), TriggerScope.LOCAL));
               Engine.activeLayer.add(projectile);
               
               // The shine, effect1 and effect2 are embedded so they ride with the projectile;
               // effect1 and effect2 are the sway points the flight branch reads.
               DrawableObject shine = DrawableObject.obtain("shine");
               shine.sprite.setAsset(Asset.load("gfx/special/snowball"));
               shine.scale.set(0.5f, 0.5f);
               shine.rotation.velocity.setX(20.0f);
               shine.color.set(235.0f, 235.0f, 235.0f, 1.0f);
               projectile.embed(shine);

               DrawableObject effect1 = DrawableObject.obtain("effect1");
               effect1.position.set(0f, 0f, 1f);
               projectile.embed(effect1);
               DrawableObject effect2 = DrawableObject.obtain("effect2");
               effect2.position.set(0f, 0f, -1f);
               projectile.embed(effect2);
               
               ParticleGroup freezePsys = new ParticleGroup("freeze_psys");
               Engine.activeLayer.add(freezePsys);
               ArrayList parts = new ArrayList();
               DrawableObject part;
               for (int k = 1; k <= 3; k++) {
                  part = DrawableObject.obtain("freeze_part");
                  part.position.set(0.0f, 0.0f, 30.0f);
                  part.sprite.setAsset(Asset.load("gfx/special/iceChunks/iceChunks" + k));
                  part.rotation.randomStart = true;
                  part.scale.set(0.3f, 0.3f);
                  part.scale.tweenTo(0.0f, 0.0f, 2.0f, Easing.CONSTANT);
                  part.removeWhenCulled = true;
                  part.cullable = true;
                  part.boundsFixed = true;
                  parts.add(part);
               }

               ParticleEmitter gen = new ParticleEmitter("gen", parts);
               gen.lifeTimer.setValue(0.0f);
               gen.holdEmission = true;
               gen.emitRate = 40.0f;
               if (Engine.settings.getData("particle_amount").equals("low")) gen.emitRate /= 2.0f;
               gen.lifeBase = 9999.0f;
               // The launch burst's emit offset points 1000 units along the cursor angle, with a
               // narrower 0.125 spread than the impact burst.
               gen.emitPosition.setXY(1000*(float)Math.cos(cursor.getAngle()),
                                      1000*(float)Math.sin(cursor.getAngle()));
               gen.emitPosition.damping = 1.0f;
               gen.spreadAngle = 0.125f;
               gen.spreadJitter = 0.25f;
               gen.position.set(pos[0], pos[1]);
               freezePsys.addObject(gen);
               freezePsys.addObject(
                  new Drift("gravity", Velocity.obtainXY(0.0f, 2700.0f)));
               cursor.recoil(10.0f);

               SoundInstance flySound = SoundInstance.create(
                  "freeze_fly", Asset.load("snd/sfx/endless_blue_fly"));
               // Looping, so it plays until the impact stops freeze_fly by name.
               flySound.looping = true;
               SoundInstance.play(flySound);
            } else {
               // projectile is non-null only between launch and impact, so this branch runs only
               // during flight.
               if (projectile != null) {
                  // swayVal follows sin(3 * elapsed) and stays within -1..1.
                  float swayVal = (float)Math.sin(projectile.getElapsed() * 3.0f);
                  swayTimer -= delta;
                  // swayTimer starts at 0, so the first step flips the directions at once, and
                  // after that they flip every second. In that first second, a swayVal of 0.5 puts
                  // effect1 at y -50 and effect2 at y +50.
                  if (swayTimer <= 0f) {
                     swayTimer += 1.0f;
                     swayDirX *= -1f;
                     swayDirY *= -1f;
                  }
                  // Only y changes; the current x is read back and kept.
                  projectile.findEmbedded("effect1").position.set(
                     projectile.findEmbedded("effect1").position.getX(),
                     100f * swayVal * swayDirX);
                  projectile.findEmbedded("effect2").position.set(
                     projectile.findEmbedded("effect2").position.getX(),
                     swayVal * 100f * swayDirY);
                  for (int k = 1; k <= 2; k++) {
                     float[] fx = projectile.findEmbedded("effect" + k).position.getWorldXY();
                     float fz = projectile.findEmbedded("effect" + k).position.getZ();
                     // One trail particle per point per step on low particle settings and two
                     // otherwise, so 2 or 4 per step in all.
                     final int PARTICLE_EMISSION_RATE = Engine.settings.getData("particle_amount").equals("low") ? 1 : 2;
                     for (int p = 0; p < PARTICLE_EMISSION_RATE; p++) {
                        // Names repeat as ice_particle0 and ice_particle1 on every step;
                        // registerByName is turned off for these particles below.
                        DrawableObject particle = DrawableObject.obtain("ice_particle" + p);
                        particle.position.set(
                           fx[0] + MathUtil.random()*20f, fx[1] + MathUtil.random()*20f, 32f + fz);
                        particle.position.velocity.setChildY(50f);
                        particle.position.velocity.damping = 0.85f;
                        // The particle takes the projectile's current rotation.
                        projectile.rotation.copyInto(particle.rotation);
                        particle.sprite.setAsset(Asset.load("gfx/special/iceProjectile"));
                        particle.scale.set(0f, 0f);
                        // Grows from zero scale and fades in from alpha 0 over 0.2 seconds.
                        particle.scale.tweenTo(1.5f, 1.5f, 0.2f, Easing.CONSTANT);
                        particle.color.set(.92f, .92f, .92f, 0f);
                        particle.color.tweenTo(.92f, .92f, .92f, 1f, 0.2f, Easing.CONSTANT);
                        // When the fade-in reaches its colour, this trigger starts a 0.75 second
                        // tween to alpha 0; the kill trigger below listens for the same event.
                        Trigger fade = new Trigger("fadeout",
                              new Event(particle, EventType.GAME, "reached_target_color"),
                              new Event(particle, EventType.GAME, "color.tweenTo",
                                 new Object[] {
                                    0.92f, 0.92f, 0.92f, 0f,
                                    0.75f, Easing.CONSTANT
                                 }),
                              TriggerScope.LOCAL);
                        fade.handlePolicy = HandlePolicy.CATCH;
                        fade.finishPolicy = FinishPolicy.TOGGLE;
                        particle.addTrigger(fade);
                        particle.addTrigger(new Trigger("kill",
                           new Event(particle, EventType.GAME, "reached_target_color"),
                           new Event(particle, EventType.GAME, "kill"),
                           TriggerScope.TARGET));
                        particle.boundsFixed = true;
                        particle.registerByName = false;
                        Engine.activeLayer.add(particle);
                     }
                  }
               }
            }
         }
      }
   }

   @Override
   public final String getKey() {
      return "Polar Vortex";
   }

   @Override
   public final String getPowerId() {
      return "endless_blue";
   }
}
