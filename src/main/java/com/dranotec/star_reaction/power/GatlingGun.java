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
import com.dranotec.bolt.Velocity;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.BombStar;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.IceBlockPiece;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;

public final class GatlingGun extends SpecialPower{

  public GatlingGun(){
    maxShots = 1;
    shotsLeft = maxShots;
    shotCount = 0;
    cooldown = 0;
    started = false;
  }

  private int shotCount;
  private float cooldown;
  private boolean started;

  /**
   * Get a string that briefly describes the spell's in-game effect.
   */
  @Override
  public final String getName(){
    return "High-powered gatling gun\nshatters a target star.";
  }

  @Override
  public final String getLabel(){
    return "Target a star or bomb.";
  }

  /*****************************************************************************
   * RESOURCE MANAGEMENT
   ****************************************************************************/

  /**
   * Set a special power's resource dependencies
   */
  @Override
  public final void onActivate(){
    Asset.queue("snd/sfx/shot");
    Asset.queue("gfx/special/bullet");
    Asset.queue("snd/sfx/star_shatter");
  }

  /**
   * Check that the spell's activation requirements are currently satisfied.
   */
  @Override
  public final boolean isReady(){
    return (GameBoard.getInstance().countColorTiles() > 0 ||
            GameBoard.getInstance().countRocks() > 0);
  }

  /*****************************************************************************
   * TARGETING
   ****************************************************************************/

  /**
   * Get an array of all ObjectTypes that this SpecialPower can operate on.
   */
  @Override
  public final ObjectType[] getTargetTypes(){
    ObjectType[] ret = {ObjectType.RED,ObjectType.ORANGE,ObjectType.YELLOW,
                        ObjectType.GREEN,ObjectType.BLUE,ObjectType.VIOLET,
                        ObjectType.COLORLESS,
                        ObjectType.BOMB1,ObjectType.BOMB2,ObjectType.BOMB3};
    return ret;
  }

  /*****************************************************************************
   * GAMEPLAY
   ****************************************************************************/

  @Override
  public final void applyEffect(){
    // A single-square target; start() receives the chosen square and aims the cursor at it before
    // any shot is fired.
    target = new Targeter(TargetShape.SINGLE,TargetMode.FREE);
    target.spell = this;
    embed(target);
  }

  @Override
  public final void deactivate(){
    super.deactivate();
  }

  @Override
  public final void expire(){
    // The gun empties the yellow slot (3) of the special bar when the power expires.
    SpecialBar.getInstance().resetEnergy(3);
    super.expire();
  }

  @Override
  public final void start(int a_x,int a_y){
    super.start(a_x,a_y);
    Cursor.getInstance().aimAt(a_x,a_y);
  }

  /*****************************************************************************
   * EVENT HANDLING
   ****************************************************************************/

  @Override
  public final void handleMessage(Event event){
    // Only events this power raised itself are handled here; everything else, and anything left
    // unconsumed, goes to the super class.
    if (event.source == this){
      //Bullets report back when they reach the target square:
      //the last bullet sends hit_square, which destroys the target,
      //and every other bullet sends particle_effect, which only
      //shakes the target and throws off shards.

      //BASE GAMEPLAY
      //The last bullet destroys the object at the target square.
      if (event.message.equals("hit_square")){
        GameBoard board = GameBoard.getInstance();
        BoardObject object = board.getObjectAt(originX,originY);
        if (object != null){
          //Delete the object when it is hit
          if (object instanceof Star){
            // Only stars, ice block pieces and bombs are removed; any other object at the square
            // stays, though the board is still marked changed.
            board.removeAt(originX,originY);
          }
          if (object instanceof IceBlockPiece){
            board.removeAt(originX,originY);
          }
          if (object instanceof BombStar){
            board.removeAt(originX,originY);
          }
          board.boardChanged = true;
        }
        //Apply the other aspects of the state change from the super class.
        super.deactivate();
        event.consume();
      }
      //SUPPLEMENTARY GAMEPLAY
      //Every earlier bullet sends a particle_effect event when it arrives.
      //The target shakes and, for stars, shards fly off carrying part of
      //the bullet's velocity.
      else if (event.message.equals("particle_effect")){
        GameBoard board = GameBoard.getInstance();
        BoardObject object = board.getObjectAt(originX,originY);
        float[] target_position = board.getCellPosition(originX,originY);
        // The particle_effect trigger attaches the bullet's own velocity as event data, so the
        // shards below can inherit its direction.
        Velocity eventTarget    = (Velocity) event.data;
        if (object != null){
          // A random shake of up to 8 units each way and 0.15 of rotation each hit; nineteen
          // bullets give nineteen jolts.
          object.origin.set(
            MathUtil.randomBalanced()*8,
            MathUtil.randomBalanced()*8);
          object.rotation.setAngle(MathUtil.randomBalanced()*0.15f);
          //Determine sound effects and particle settings
          boolean particleEffect       = false;
          int     particleSetting      = 5;
          SoundInstance s;
          //Queue the hit noise
          s = SoundInstance.create("bullet_hit",Asset.load("snd/sfx/star_shatter"));
          SoundInstance.play(s);
          if(object instanceof Star){
            particleEffect = true;
            // The channel name is checked so that repeated hits never stack glass sounds on top of
            // each other.
            if (!SoundInstance.isPlaying("yellow_glass")){
              if (MathUtil.coinFlip()){
                s = SoundInstance.create("yellow_glass",
                                    Asset.load("snd/sfx/glass1"));
              }
              else{
                s = SoundInstance.create("yellow_glass",
                                    Asset.load("snd/sfx/glass2"));
              }
              SoundInstance.play(s);
            }
          }
          if (particleEffect){
            if(Engine.settings.getData("particle_amount")
              .equals("low")){
              particleSetting = 3;
            }
            for (int i = 0; i < particleSetting; i++){
              DrawableObject part;
              int tileRow;
              //Pick a tile row based on the star's color; each color has
              //eight shard sprites.
              if (object.getType() == ObjectType.COLORLESS){
                tileRow = 48;
              }
              else{
                // For example, colorIndex 2 picks shards from tile 16 onward; 48 is the row after
                // six blocks of eight.
                tileRow = object.getType().getValue()*8;
              }
              int spriteVariant = MathUtil.randomInt(0,7);
              part = (DrawableObject) ((DrawableObject) Star.fragments.get(
                    tileRow+spriteVariant)).createCopy();
              part.position.set(
                target_position[0]+
                  MathUtil.randomBalanced()*part.sprite.getWidth()*0.4f,
                target_position[1]+
                  MathUtil.randomBalanced()*part.sprite.getHeight()*0.4f,
                32.0f);
              part.scale.set(1.0f,1.0f);
              float xVel              = MathUtil.randomBalanced()*250f;
              // The range is -750 to -250, so every shard first moves against the positive gravity
              // of 2000 set below.
              float yVel              = (-500f*(float)Math.random())-250f;
              float rotVel            = MathUtil.randomBalanced()*100;
              //Apply bullet's velocity
              float xVelInherit       = eventTarget.getX()*0.15f;
              float yVelInherit       = eventTarget.getY()*0.15f;
              xVel                    += xVelInherit;
              yVel                    += yVelInherit;
              part.position.velocity.setXY(xVel,yVel);
              part.position.velocity.setChildY(2000f);
              part.rotation.velocity.setX(rotVel);
              part.removeWhenCulled = true;
              part.moving = true;
              part.ephemeral   = true;
              part.collidable  = false;
              Engine.activeLayer.add(part);
            }
          }
        }
        event.consume();
      }
    }
    if (!event.isConsumed()){
      super.handleMessage(event);
    }
  }

  @Override
  public final void step(float a_deltaT){
    super.step(a_deltaT);
    if (powerActive){
      Cursor cursor = Cursor.getInstance();
      // Once set, started never clears, so the burst carries on even if the cursor stops being
      // aimed.
      if (!started && cursor.isAimed()){
        started = true;
      }
      if (started){
        // Twenty shots, numbered 0 to 19. A step either fires or counts down, never both, so the
        // gap between shots is 0.05 s plus one step.
        if (cooldown <= 0 && shotCount < 20){
          cooldown = (0.05f);
          SoundInstance s;
          s = SoundInstance.create("bullet_shot",Asset.load("snd/sfx/shot"));
          SoundInstance.play(s);
          //Create a bullet that flies out at incredible velocities.
          float[] positionF = cursor.getPosition();
          float   angle     = cursor.getAngle();
          //Determine the length of the projectile
          //The length is dependent on where the projectile stops.
          float[] position  = GameBoard.getInstance().getCellPosition(originX,originY);
          // Straight-line distance from the muzzle to the target square's screen position.
          float   length    = MathUtil.distance(positionF[0],
                                                  positionF[1],
                                                  position[0],
                                                  position[1]);

          DrawableObject projectile = DrawableObject.obtain("projectile");
          projectile.position.set(
            positionF[0],positionF[1],32.0f);
          projectile.sprite.setAsset(Asset.load("gfx/special/bullet"));
          projectile.rotation.setAngle(angle);
          projectile.position.velocity.setXY(
            (float)Math.cos(angle)*3000,
            (float)Math.sin(angle)*3000);

          ValueNode hp = new ValueNode(
            //This signals when the number hits zero or less
            //By making the end-point position zero, a node that
            //Drops to zero or lower signals that the projectile has
            //arrived at its destination.
            "hp",length,Limit.obtain(0,length));

          // The hp rate matches the bullet speed of 3000, so hp reaches zero just as the bullet
          // has covered the distance. A target 600 units away is reached after 0.2 s.
          hp.setDelta(-3000);
          projectile.addChild(hp);
          Engine.activeLayer.add(projectile);
          //Hit-detection stuff
          if (shotCount == 19){
            projectile.addTrigger(new Trigger("hit_square",
              new Event(projectile,EventType.GAME,"hp_minimum_value_reached"),
              new Event(this,EventType.GAME,"hit_square"),TriggerScope.TARGET));
          }
          else{
            projectile.addTrigger(new Trigger("particle_effect",
              new Event(projectile,EventType.GAME,"hp_minimum_value_reached"),
              new Event(this,EventType.GAME,"particle_effect",projectile.position.velocity),
              TriggerScope.TARGET));
          }
          //Default destroy projectile as well, about to remove the onscreen
          //duration anyway.
          projectile.addTrigger(new Trigger("kill",
            new Event(projectile,EventType.GAME,"hp_minimum_value_reached"),
            new Event(projectile,EventType.GAME,"kill"),TriggerScope.LOCAL));
          // Recoil is applied on each shot, after the bullet leaves from the pre-recoil position.
          cursor.recoil(5.0f);
          shotCount++;
        }
        else{
          cooldown -= a_deltaT;
        }
      }
    }
  }

  @Override
  public final String getKey(){
    return "Gatling Gun";
  }

  @Override
  public final String getPowerId(){
    return "yellow";
  }
}
