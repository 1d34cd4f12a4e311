/*
 * Fires three ice chunks along the rows of the board at a row the player picks, removing the
 * leftmost object in that row with each hit. start freezes the board, sets the tutorial flag,
 * saves the cursor's slide value and slides the cursor to the row's height. step waits for that
 * slide to finish, then fires one chunk about every second. Each chunk counts down a ValueNode
 * and, on reaching its minimum, sends hit_square back to handleMessage. There the object is
 * removed and particles are spawned, and the third chunk calls deactivate, which undoes what start
 * set.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.a.Drift;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;

import java.util.ArrayList;

public final class IceBurst extends SpecialPower{

  /**
   * shardCount counts fired chunks from 0 up to 3, and cooldown is the time left before the next
   * one may fire; both start at zero so the first chunk fires as soon as the cursor stops.
   */
  public IceBurst(){
    maxShots = 1;
    shotsLeft = maxShots;
    shardCount = 0;
    cooldown = 0;
  }
  private int     shardCount;
  private float   cooldown;
  /**
   * Holds the cursor's slide value from just before start moves it, so deactivate can ease the
   * cursor back to where it was.
   */
  float savedSlide;

  /**
   * Get a string that briefly describes the spell's in-game effect.
   */
  @Override
  public final String getName(){
    return "Three high-velocity ice shards are\nfired at a target row, destroying\nthe first objects they hit.";
  }

  @Override
  public final String getLabel(){
    return "Target a row.";
  }

  /*****************************************************************************
   * RESOURCE MANAGEMENT
   ****************************************************************************/

  /**
   * Set a special power's resource dependencies
   */
  @Override
  public final void onActivate(){
    Asset.queue("gfx/special/iceChunks/iceChunks1");
    Asset.queue("gfx/special/iceChunks/iceChunks2");
    Asset.queue("gfx/special/iceChunks/iceChunks3");
    Asset.queue("gfx/special/iceProjectile/frame0000");
    Asset.queue("gfx/special/iceProjectile/frame0001");
    Asset.queue("gfx/special/iceProjectile/frame0002");
    Asset.queue("gfx/special/iceProjectile/frame0003");
    Asset.queue("gfx/special/iceProjectile/frame0004");
    Asset.queue("gfx/special/iceProjectile/frame0005");
    Asset.queue("snd/sfx/bullet_hit");
    Asset.queue("snd/sfx/icesound");
    Asset.queue("snd/sfx/freeze_shoot");
  }

  /**
   * Check that the spell's activation requirements are currently satisfied.
   */
  @Override
  public final boolean isReady(){
    // No board condition is checked, so this power can always be used.
    return (true);
  }

  /*****************************************************************************
   * TARGETING
   ****************************************************************************/

  /**
   * Get an array of all ObjectTypes that this SpecialPower can operate on.
   */
  @Override
  public final ObjectType[] getTargetTypes(){
    ObjectType[] ret = {ObjectType.NONEMPTY};
    return ret;
  }

  /*****************************************************************************
   * GAMEPLAY
   ****************************************************************************/

  @Override
  public final void applyEffect(){
    // The row targeter gets this power as its spell; the row it picks becomes originY, which every
    // later hit reads.
    target = new Targeter(TargetShape.ROW,TargetMode.FREE);
    target.spell = this;
    embed(target);
  }

  @Override
  public final void deactivate(){
    // Clears the two board flags that start turned on, then eases the slide from its current value
    // back to savedSlide before the base class finishes deactivating.
    GameBoard.getInstance().frozen = false;
    GameBoard.getInstance().inTutorial = false;
    Cursor cursor = Cursor.getInstance();
    cursor.slide.animate(cursor.slide.getValue(),savedSlide,0,1.0f,Easing.HERMITE);
    super.deactivate();

  }

  @Override
  public final void expire(){
    // The power empties its two slots of the special bar, yellow (3) and blue (1).
    SpecialBar.getInstance().resetEnergy(3);
    SpecialBar.getInstance().resetEnergy(1);
    super.expire();
  }

  @Override
  public final void start(int a_x,int a_y){
    super.start(a_x,a_y);
    // The board is frozen and the slide saved before the cursor moves, so savedSlide holds the
    // position from before the animation.
    GameBoard.getInstance().frozen = true;
    GameBoard.getInstance().inTutorial = true;
    Cursor cursor = Cursor.getInstance();
    savedSlide = cursor.slide.getValue();
    float[] targetPos = GameBoard.getInstance().getCellPosition(a_x,a_y);
    float[] cursorPos = cursor.getPosition();
    // Moves the cursor only vertically by the gap to the target cell, e.g. target y 400 and cursor
    // y 250 give animateBy(150) over 1.5 time units.
    cursor.slide.animateBy(
      targetPos[1]-cursorPos[1],
      1.5f,
      Easing.HERMITE);
  }

  /*****************************************************************************
   * EVENT HANDLING
   ****************************************************************************/

  @Override
  public final void handleMessage(Event event){
    // Only events this power created are handled here; any other event goes straight to the base
    // class.
    if (event.source == this){
      //Each shard sends a hit_square event when it reaches the leftmost
      //object of the target row.  The event carries the shard, which
      //knows its column and its number.

      //BASE GAMEPLAY
      //A projectile flies out from the cursor position
      if (event.message.equals("hit_square")){
        GameBoard board = GameBoard.getInstance();
        // The event data is the chunk itself, which carries the column and number stored on it in
        // step.
        int column      = (Integer)((DrawableObject)event.data).getData("leftmost_x");
        int projectile  = (Integer)((DrawableObject)event.data).getData("projectile_num");
        BoardObject object = board.getObjectAt(column,originY);
        float[] targetPosition = board.getCellPosition(column,originY);
        // The cell may already be empty, in which case no sound plays and nothing is removed, but
        // the board is still flagged as changed and the particles still appear.
        if (object != null){
          SoundInstance s;
          s = SoundInstance.create("bullet_hit",Asset.load("snd/sfx/bullet_hit"));
          SoundInstance.play(s);
          s = SoundInstance.create("icebullet_hit",Asset.load("snd/sfx/icesound"));
          SoundInstance.play(s);
          //Delete the object
          board.removeAt(column,originY);
        }
        board.boardChanged = true;
        //Every bullet shows off its own particle effect.
        ParticleGroup psys = new ParticleGroup("freeze_psys");
        Engine.activeLayer.add(psys);
        //Freeze particles
        DrawableObject part;
        ArrayList<DrawableObject> particleList = new ArrayList<DrawableObject>();
        // Counts from 1 to 3 to match the names iceChunks1 to iceChunks3.
        for (int i = 1; i <= 3; i++){
          part = DrawableObject.obtain("freeze_part");
          part.position.set(0f,0f,30.0f);
          part.sprite.setAsset(Asset.load("gfx/special/iceChunks/iceChunks"+i));

          part.rotation.randomStart = true;

          part.scale.set(0.3f,0.3f);
          part.scale.tweenTo(0,0,2,Easing.CONSTANT);

          part.removeWhenCulled = true;
          part.moving = true;
          part.ephemeral   = true;
          particleList.add(part);
        }

        ParticleEmitter emitter = new ParticleEmitter("gen",particleList);

        emitter.lifeTimer.setValue(0);
        emitter.holdEmission = true;
        emitter.emitRate      = 20;
        if (Engine.settings
          .getData("particle_amount")
          .equals("low")){
          // A low particle setting halves the rate from 20 to 10.
          emitter.emitRate /= 2;
        }
        emitter.lifeBase = 9999;

        emitter.emitPosition.setXY(1000.0f,1000.0f);
        emitter.emitPosition.damping    = 1.0f;
        emitter.spreadAngle      = 1.0f;
        emitter.spreadJitter      = 0.25f;

        emitter.position.set(targetPosition[0],targetPosition[1]);
        psys.addObject(emitter);
        // Positive y gravity pulls these freeze particles down the screen, the opposite sign of
        // the muzzle puff's drift in step.
        psys.addObject(new Drift("gravity",Velocity.obtainXY(0,+2700)));

        //The third shard ends the power.
        if (projectile == 2){
          // projectile_num runs 0, 1, 2, so the chunk numbered 2 is the third and last one, and
          // its hit ends the power.
          deactivate();
        }
      }
    }
    // handleMessage never consumes events here, so hit_square events also reach the base class.
    if (!event.isConsumed()){
      super.handleMessage(event);
    }
  }

  @Override
  public final void step(float a_deltaT){
    super.step(a_deltaT);
    if (powerActive){
      Cursor cursor = Cursor.getInstance();
      //Create a bullet that flies out at incredible velocities.
      if (cursor.slide.isFinished()){
        // Firing sets cooldown to 1 and later frames count it down, so the three chunks leave at
        // about 0, 1 and 2 time units after the slide ends.
        if (cooldown <= 0 && shardCount < 3){
          SoundInstance s;
          s = SoundInstance.create(
            "freeze_shoot",
            Asset.load("snd/sfx/freeze_shoot"));
          s.setVolume(0.75f);
          SoundInstance.play(s);
          cooldown = 1f;
          float[] position  = cursor.getPosition();
          float   angle     = cursor.getAngle();
          //Find the leftmost edge of this row
          int leftmostEdge = 0;
          // Scans from column 0 for the first occupied cell in the row; if none is found, the scan
          // stops with leftmostEdge equal to GameBoard.columns.
          while (GameBoard.getInstance().getObjectAt(
            leftmostEdge,originY) == null){
            leftmostEdge++;
            //Avoid strange cases, perhaps in a level where an entire row
            //is nullified, consistently.
            if (leftmostEdge == GameBoard.columns){
              break;
            }
          }
          float[] leftmostEdgePosition  = GameBoard.getInstance().getCellPosition(leftmostEdge,originY);
          // Only the horizontal gap from the cursor to that cell is used as the distance the chunk
          // travels.
          float   length                = leftmostEdgePosition[0]-position[0];

          DrawableObject chunk = DrawableObject.obtain("ice_chunk");

          chunk.position.set(position[0],position[1],32.0f);
          // The chunk sprite follows the shot number, so shots 0, 1, 2 use iceChunks1, iceChunks2,
          // iceChunks3.
          chunk.sprite.setAsset(Asset.load("gfx/special/iceChunks/iceChunks"+(shardCount+1)));
          chunk.rotation.setAngle(angle);
          chunk.position.velocity.setXY(
            (float)Math.cos(angle)*2500,
            (float)Math.sin(angle)*2500);

          //This signals when a node that drops to zero (or lower) 
          //signals that the projectile has arrived at its destination.
          ValueNode hp = new ValueNode(
            "hp",length,Limit.obtain(0,length));

          //Limit has minimum value of zero

          hp.setDelta(-2500);
          // The node starts at length and drops at 2500 per unit time, the chunk's speed, so a gap
          // of 600 runs out after 0.24 units, when the chunk arrives.
          chunk.addChild(hp);
          //Hit-detection stuff
          chunk.addTrigger(new Trigger("hit_square",
            new Event(chunk,EventType.GAME,"hp_minimum_value_reached"),
            new Event(this,EventType.GAME,"hit_square",chunk),
              TriggerScope.TARGET));
          //Default destroy projectile as well, about to remove the onscreen
          //duration anyway.
          chunk.addTrigger(new Trigger("kill",
            new Event(chunk,EventType.GAME,"hp_minimum_value_reached"),
            new Event(chunk,EventType.GAME,"kill"),TriggerScope.LOCAL));
          Engine.activeLayer.add(chunk);
          // These values are stored in the same step that creates the chunk, long before its hp
          // node can run out and hit_square reads them back.
          chunk.setData("projectile_num",Integer.valueOf(shardCount));
          chunk.setData("leftmost_x",Integer.valueOf(leftmostEdge));
          cursor.recoil(8.0f);
          // Counting up after each shot is what stops step from firing once three chunks are out.
          shardCount++;
          //Particle Effect
          ParticleGroup psys = new ParticleGroup("ice_burst_psys");
          Engine.activeLayer.add(psys);
          DrawableObject part;
          ArrayList<DrawableObject> particleList = new ArrayList<DrawableObject>();

          part = DrawableObject.obtain("freeze_part");
          part.position.set(0f,0f,30.0f);
          part.sprite.setAsset(Asset.load("gfx/special/iceProjectile"));
          part.rotation.randomStart = true;
          part.scale.tweenTo(0,0,2,Easing.CONSTANT);
          part.removeWhenCulled = true;
          part.moving = true;
          part.ephemeral   = true;
          part.color.tweenTo(1.0f,1.0f,1.0f,0.0f,0.5f,Easing.CONSTANT);
          particleList.add(part);

          ParticleEmitter emitter = new ParticleEmitter("gen",particleList);

          emitter.lifeTimer.setValue(0);
          emitter.holdEmission = true;
          emitter.emitRate      = 20;
          if (Engine.settings.getData("particle_amount").equals("low")){
            emitter.emitRate /= 2;
          }
          emitter.lifeBase = 9999;

          // The puff starts 300 units out along the cursor's aim, so it leaves in the direction of
          // the shot, in a narrower spread than the freeze burst.
          emitter.emitPosition.setXY(
            300*(float)Math.cos(cursor.getAngle()),
            300*(float)Math.sin(cursor.getAngle()));
          emitter.emitPosition.damping    = 1.0f;
          emitter.spreadAngle      = 0.175f;
          emitter.spreadJitter      = 0.35f;

          emitter.position.set(position[0],position[1]);
          psys.addObject(emitter);

          psys.addObject(new Drift("gravity",Velocity.obtainXY(0,-1000)));
        }
        else{
          cooldown -= a_deltaT;
        }
      }
    }
  }

  @Override
  public final String getKey(){
    return "Ice Burst";
  }

  @Override
  public final String getPowerId(){
    // The two colours match the two special bar slots, yellow and blue, that expire empties.
    return "yellow_blue";
  }
}
