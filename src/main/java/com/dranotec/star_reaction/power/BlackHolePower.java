/*
 * Lets the player pick an empty board square, shoots a projectile from the cursor toward it and,
 * when the projectile arrives, places a BlackHole object in that square. applyEffect embeds a
 * single-square targeter, and start records the origin through the base class and aims the cursor.
 * step waits for that aim, then launches the projectile once. The projectile's hp drains at its
 * flight speed, so on arrival it fires hit_square back to this power, which places the hole and
 * deactivates. isReady holds the power back while the board has no empty square.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.star_reaction.BlackHole;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

public final class BlackHolePower extends SpecialPower {
   /**
    * Set by the first launch in step and never cleared in this class, so each instance fires at
    * most one projectile.
    */
   private DrawableObject projectile;

   public BlackHolePower() {
      maxShots = 1;
      shotsLeft = 1;
      projectile = null;
   }

   @Override
   public final String getName() {
      return "A vortex appears in a target\n" +
             "empty square, devouring adjacent\n" +
             "objects each turn. Lasts 3 turns.";
   }

   @Override
   public final String getLabel() {
      return "Target an empty square.";
   }

   @Override
   public final void onActivate() {
      Asset.queue("snd/sfx/scifi_shot");
      Asset.queue("gfx/special/blackHole/projectile/frame0000");
      Asset.queue("gfx/special/blackHole/projectile/frame0001");
      Asset.queue("gfx/special/blackHole/projectile/frame0002");
      Asset.queue("gfx/special/blackHole/projectile/frame0003");
      Asset.queue("gfx/special/blackHole/projectile/frame0004");
      Asset.queue("gfx/special/blackhole_cloud2");
   }
   
   @Override
   public final boolean isReady() {
      // Targeting needs at least one empty square; with zero empty cells the power reports not
      // ready.
      return GameBoard.getInstance().countEmpty() > 0;
   }

   @Override
   public final ObjectType[] getTargetTypes() {
      return new ObjectType[] {
         ObjectType.EMPTY
      };
   }
   
   @Override
   public final void applyEffect() {
      target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
      target.spell = this;
      embed(target);
   }

   @Override
   public final void deactivate() {
      super.deactivate();
   }

   @Override
   public final void expire() {
      // Resets the special bar's energy at indexes 1 and 0 before the base expiry runs.
      SpecialBar.getInstance().resetEnergy(1);
      SpecialBar.getInstance().resetEnergy(0);
      super.expire();
   }

   @Override
   public final void start(int x, int y) {
      super.start(x, y);
      // step checks the cursor's aim before launching, so no projectile leaves until this call has
      // aimed it at the target.
      Cursor.getInstance().aimAt(x, y);
   }

   @Override
   public final void handleMessage(Event evt) {
      // Only events sent to this power count; hit_square arrives from the projectile's trigger.
      if (evt.source == this) {
         if (evt.message.equals("hit_square")) {
            GameBoard board = GameBoard.getInstance();
            BoardObject obj = board.getObjectAt(originX, originY);
            board.getCellPosition(originX, originY);
            float[] pos = GameBoard.cellCenter(originX, originY);
            // The square may have been filled while the projectile flew; then no hole is placed,
            // yet the power still deactivates below.
            if (obj == null) {
               BlackHole hole = new BlackHole("bh");
               hole.position.set(pos[0], pos[1], 5.0f);
               board.placeObject(hole, originX, originY);
               board.embed((DrawableObject) hole);
               board.boardChanged = true;
            }
            super.deactivate();
         }
      }
      // hit_square is not consumed here, so it also reaches the base handler after the hole is
      // placed.
      if (!evt.isConsumed()) super.handleMessage(evt);
   }
   
   @Override
   public final void step(float delta) {
      super.step(delta);
      if (powerActive) {
         Cursor cursor = Cursor.getInstance();
         if (cursor.isAimed()) {
            if (projectile == null) {
               SoundInstance.play(SoundInstance.create(
                  "scifi_shot", Asset.load("snd/sfx/scifi_shot")));
               float[] pos = cursor.getPosition();
               float angle = cursor.getAngle();
               float[] boardPos = GameBoard.getInstance().getCellPosition(
                  originX, originY);
               float dist = MathUtil.distance(
                     pos[0], pos[1], boardPos[0], boardPos[1]);

               projectile = DrawableObject.obtain("blackhole_projectile");
               projectile.position.set(pos[0], pos[1], 32.0f);
               projectile.sprite.setAsset(Asset.load("gfx/special/blackHole/projectile"));
               // The sprite is turned a quarter turn (pi/2) back from the cursor angle.
               projectile.rotation.setAngle(angle - 1.5707964f);
               projectile.position.velocity.setXY(
                     375*(float)Math.cos(angle), 375*(float)Math.sin(angle));
               // hp starts at the launch distance and, with a delta of -375 matching the speed of
               // 375, reaches zero once that distance is covered: a target 750 units away is hit
               // after 2 seconds.
               ValueNode hp = new ValueNode("hp", dist, Limit.obtain(0.0f, dist));

               hp.setDelta(-375.0f);
               projectile.addChild(hp);
               // Both triggers fire when hp reaches its minimum: one tells this power the square
               // was hit, the other kills the projectile.
               projectile.addTrigger(new Trigger("hit_square",
                  new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                  new Event(this, EventType.GAME, "hit_square"),
                  TriggerScope.TARGET));
               projectile.addTrigger(new Trigger("kill",
                  new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                  new Event(projectile, EventType.GAME, "kill"),
                  TriggerScope.LOCAL));
               Engine.activeLayer.add(projectile);
               cursor.recoil(8.0f);
            }
         }
      }
   }

   @Override
   public final String getKey() {
      return "Black Hole";
   }

   @Override
   public final String getPowerId() {
      return "blue_violet";
   }
}
