/*
 * Fires a timed volley of lava projectiles, one for each board column, and clears the bottom four
 * cells of each column. step fires column 0 once the cursor is aimed and starts a repeating timer.
 * Each timer event in handleMessage then fires the next column, until every column has had one
 * shot. Each projectile flies out from the cursor and is sent back down over its column when it
 * leaves the screen. When its countdown ends it sends "hit_square" to this power, which builds a
 * splash whose staggered triggers destroy the cells. Only the last column's splash ends the power.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TimerNode;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.VisibilityListenerNode;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;
import com.dranotec.bolt.a.Drift;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;

import java.util.ArrayList;

public final class EruptionPower extends SpecialPower
{
	/**
	 * Repeating timer that paces the later shots. It stays null until the first shot, and step
	 * relies on that null to fire the opening shot only once.
	 */
	private TimerNode shotTimer;
	/**
	 * Index of the next column to fire, so it also counts the shots fired. Firing stops once it
	 * reaches GameBoard.columns.
	 */
	private int shotCount;
	
	public EruptionPower()
	{
		maxShots = 1;
		shotsLeft = 1;
		shotTimer = null;
		
		shotCount = 0;
	}
	
	@Override
	public final String getKey()
	{
		return "Eruption";
	}
	
	@Override
	public final String getPowerId()
	{
		return "endless_red";
	}
	
	@Override
	public final String getName()
	{
		return "Lava rises in every column,\ndestroying the four\nbottommost objects.";
	}
	
	@Override
	public final String getLabel()
	{
		return "Press \"Activate\"!\nNo targeting necessary.";
	}
	
	@Override
	public final void onActivate()
	{
		// Slime splash sound
		Asset.queue("snd/sfx/slime");
		
		// Fireball sound
		Asset.queue("snd/sfx/fireball");
		
		// Lava bullet sprite
		Asset.queue("gfx/special/lavaBullet/frame0000");
		Asset.queue("gfx/special/lavaBullet/frame0001");
		Asset.queue("gfx/special/lavaBullet/frame0002");
		Asset.queue("gfx/special/lavaBullet/frame0003");
		Asset.queue("gfx/special/lavaBullet/frame0004");
		Asset.queue("gfx/special/lavaBullet/frame0005");
		
		// Lava strike sound
		Asset.queue("snd/sfx/lava");
		
		// Lava splash sprites
		for(int i = 0; i <= 28; i++)
		{
			String frameNumber = "";
			
			if(i < 10)
			{
				frameNumber = "0";
			}
			
			// Pads the index to four digits, so i = 5 queues "frame0005" and i = 28 queues
			// "frame0028", covering frames 0 to 28.
			Asset.queue("gfx/special/lavaSplash/frame00" + frameNumber + i);
		}
	}

	@Override
	public final boolean isReady() 
	{
		return true;
	}

	@Override
	public final ObjectType[] getTargetTypes()
	{
		return new ObjectType[] {ObjectType.ANY};
	}
	
	@Override
	public final void applyEffect()
	{
		// The power needs no target, so it starts at cell 0, 0.
		start(0, 0);
	}
	
	@Override
	public final void deactivate()
	{
		SpecialBar.getInstance().resetEnergy(5);
		super.deactivate();
	}
	
	@Override
	public final void start(int x, int y)
	{
		super.start(x, y);
		// The cursor is reset after the base start. step then waits for Cursor.isAimed before it
		// fires the first shot.
		Cursor.getInstance().reset();
	}

	/*
	 * Handles the events this power sends to itself
	 */
	@Override
	public final void handleMessage(Event event)
	{
		// Only events this power sent to itself are handled here. Every other event, and any event
		// left unconsumed, goes on to the base class.
		if(event.source == this)
		{
			if(event.message.equals("hit_square"))
			{
				// The column index is the one bound into the projectile's trigger when
				// spawnLavaColumn created it.
				int columnPosition = (Integer) event.data;
				GameBoard board = GameBoard.getInstance();
				// The board position of the column's bottom cell anchors the particle burst. The
				// screen-space centre of the same cell places the splash sprite.
				float[] boardPosition = board.getCellPosition(columnPosition, GameBoard.rows - 1);
				float[] screenPosition = GameBoard.cellCenter(columnPosition, GameBoard.rows - 1);
				
				// Lava strike sound
				SoundInstance splashSound = SoundInstance.create("lava", Asset.load("snd/sfx/lava"));
				SoundInstance.play(splashSound);
				
				// A burst of reddish lava particles at the bottom cell, with a base life of 9999
				// and the same 2700 drift on y as the projectile trails.
				ParticleGroup psys = new ParticleGroup("endless_red_psys");
				Engine.activeLayer.add(psys);
				ArrayList<DrawableObject> particles = new ArrayList<DrawableObject>();
				
				DrawableObject object = DrawableObject.obtain("acid_part");
				object.color.set(1, 0.7F, 0.7F, 1);
				object.position.set(0, 0, 30);
				object.sprite.setAsset(Asset.load("gfx/special/lavaBullet"));
				object.rotation.randomStart = true;
				object.scale.set(0.3F, 0.3F);
				object.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
				object.removeWhenCulled = true;
				object.cullable = true;
				object.boundsFixed = true;
				particles.add(object);
				
				ParticleEmitter emitter = new ParticleEmitter("gen", particles);
				emitter.lifeTimer.setValue(0);
				emitter.holdEmission = true;
				emitter.emitRate = 40;
				
				// The low particle setting halves the rate from 40 to 20.
				if(Engine.settings.getData("particle_amount").equals("low"))
				{
					emitter.emitRate /= 2;
				}
				
				emitter.lifeBase = 9999;
				emitter.emitPosition.setXY(600.0F, 0.0F);
				emitter.emitPosition.damping = 0.98F;
				emitter.spreadAngle = 1;
				emitter.spreadJitter = 0.2F;
				emitter.position.set(boardPosition[0], boardPosition[1]);
				psys.addObject(emitter);
				psys.addObject(new Drift("gravity", Velocity.obtainXY(0, 2700)));
				
				DrawableObject lavaSplash = DrawableObject.obtain("lava_splash");
				lavaSplash.sprite.setAsset(Asset.load("gfx/special/lavaSplash"));
				lavaSplash.scale.set(1.0F, 1.3333334F);
				// Moves the splash up by half its bounds height from the cell centre, then back by
				// 59, and puts it at depth -4.
				lavaSplash.position.set(screenPosition[0], screenPosition[1] - lavaSplash.getBoundsHeight() / 2.0F + 59.0F, -4.0F);
				// When the splash animation stops, the board removes it from its extra objects and
				// the splash kills itself. Both steps are needed because the splash is embedded in
				// the board and also listed in board.extraObjects.
				lavaSplash.addTrigger(new Trigger("kill", new Event(lavaSplash, EventType.GAME, "animation_stop"), new Event[] 
				                      {new Event(board, EventType.GAME, "remove_extra", lavaSplash),
				                       new Event(lavaSplash, EventType.GAME, "kill")}, TriggerScope.TARGET));
				
				board.embed(lavaSplash);
				board.extraObjects.add(lavaSplash);
				
				TimerNode timerNode = new TimerNode("board_object_1_kill");
				// The four kill timers end after frames 8, 14, 20 and 26 of the splash animation.
				// At 30 frames per second that is about 0.27, 0.47, 0.67 and 0.87 seconds.
				timerNode.startTimer(8.0F / lavaSplash.sprite.currentSprite.getFrameRate());
				lavaSplash.addChild(timerNode);
				
				timerNode = new TimerNode("board_object_2_kill");
				timerNode.startTimer(14.0F / lavaSplash.sprite.currentSprite.getFrameRate());
				lavaSplash.addChild(timerNode);
				
				timerNode = new TimerNode("board_object_3_kill");
				timerNode.startTimer(20.0F / lavaSplash.sprite.currentSprite.getFrameRate());
				lavaSplash.addChild(timerNode);
				
				timerNode = new TimerNode("board_object_4_kill");
				timerNode.startTimer(26.0F / lavaSplash.sprite.currentSprite.getFrameRate());
				lavaSplash.addChild(timerNode);
				
				// Trigger the correct board objects to die
				lavaSplash.addTrigger(new Trigger("destroy", new Event(lavaSplash, EventType.GAME, "board_object_1_kill_timer_finish"),
						new Event(board, EventType.GAME, "destroy", new int[] {columnPosition, GameBoard.rows - 4}), TriggerScope.TARGET));
				
				// Like the trigger above, each timer's "_timer_finish" event destroys one of the
				// column's bottom four cells. Row rows - 4 goes first, at frame 8, and the bottom
				// row rows - 1 goes last, at frame 26.
				lavaSplash.addTrigger(new Trigger("destroy", new Event(lavaSplash, EventType.GAME, "board_object_2_kill_timer_finish"),
						new Event(board, EventType.GAME, "destroy", new int[] {columnPosition, GameBoard.rows - 3}), TriggerScope.TARGET));
				
				lavaSplash.addTrigger(new Trigger("destroy", new Event(lavaSplash, EventType.GAME, "board_object_3_kill_timer_finish"),
						new Event(board, EventType.GAME, "destroy", new int[] {columnPosition, GameBoard.rows - 2}), TriggerScope.TARGET));
				
				lavaSplash.addTrigger(new Trigger("destroy", new Event(lavaSplash, EventType.GAME, "board_object_4_kill_timer_finish"),
						new Event(board, EventType.GAME, "destroy", new int[] {columnPosition, GameBoard.rows - 1}), TriggerScope.TARGET));
				
				// End the power
				if(columnPosition == GameBoard.columns - 1)
				{
					// Only the last column's splash ends the power, right after its bottom cell is
					// destroyed. Shots leave 0.25 s apart and every projectile lives the same
					// time, so this splash is the last to finish.
					lavaSplash.addTrigger(new Trigger("end_power", new Event(lavaSplash, EventType.GAME, "board_object_4_kill_timer_finish"),
							new Event(this, EventType.GAME, "end_power"), TriggerScope.TARGET));
				}
				
				event.consume();
			}
			// Spawn a new lava bullet
			else if(event.message.equals("shot_timer_finish"))
			{
				// The timer drives the shots after the first, since step already fired column 0.
				// With 8 columns, the timer fires columns 1 to 7 and stops after its seventh
				// event.
				spawnLavaColumn(shotCount);
				shotCount++;
				
				if(shotCount >= GameBoard.columns)
				{
					shotTimer.stop();
				}
				
				event.consume();
			}
			// Send the projectile that left the screen back down into its column
			else if(event.message.equals("flip_projectile"))
			{
				// The projectile carries its column in its data, set by spawnLavaColumn.
				DrawableObject lavaColumn = (DrawableObject) event.data;
				int column = (Integer) lavaColumn.getData("column");
				float[] bottomCell = GameBoard.getInstance().getCellPosition(column, originY);
				// Snaps x over the column and keeps y. It turns the sprite half a turn, drops the
				// horizontal speed and negates the vertical one, so the projectile comes back
				// straight along its column.
				lavaColumn.position.set(bottomCell[0], lavaColumn.position.getY());
				lavaColumn.rotation.addAngle((float) Math.PI);
				lavaColumn.position.velocity.setXY(0.0F, -lavaColumn.position.velocity.getY());
				event.consume();
			}
			// End the power
			else if(event.message.equals("end_power"))
			{
				deactivate();
				event.consume();
			}
		}
		
		if(!event.isConsumed())
		{
			super.handleMessage(event);
		}
	}
	
	@Override
	public final void step(float DT)
	{
		super.step(DT);
		
		// Runs once, on the first step after the cursor is aimed. The non-null shotTimer blocks
		// every later pass.
		if(powerActive && Cursor.getInstance().isAimed() && shotTimer == null)
		{
			spawnLavaColumn(0);
			
			shotTimer = new TimerNode("shot");
			shotTimer.startTimer(0.25F);
			// A repeat count of -1 keeps the timer firing until the handler stops it.
			shotTimer.repeatCount = -1;
			addChild(shotTimer);
			
			// Column 0 has been fired, so the timer's first event fires column 1.
			shotCount++;
		}
	}
	
	/**
	 * Fires one projectile from the cursor along the cursor's current angle and tags it with its
	 * target column. The projectile reports a hit and dies when its countdown empties, and it is
	 * flipped back when it leaves the screen.
	 */
	private void spawnLavaColumn(int startColumn)
	{
		// Slime splash sound
		SoundInstance splashSound = SoundInstance.create("slime", Asset.load("snd/sfx/slime"));
		SoundInstance.play(splashSound);
		
		// Fireball sound
		SoundInstance.play(SoundInstance.create("fireball", Asset.load("snd/sfx/fireball")));
		
		// Create the lava projectile
		Cursor cursor = Cursor.getInstance();
		float[] muzzle = cursor.getPosition();
		float angle = cursor.getAngle();
		
		final float SPEED = 900;
		
		GameBoard board = GameBoard.getInstance();
		board.getCellPosition(originX, GameBoard.rows - 1);
		
		DrawableObject object = DrawableObject.obtain("projectile");
		object.color.set(1, 0.7F, 0.7F, 1);
		object.sprite.setAsset(Asset.load("gfx/special/lavaBullet"));
		object.origin.translate(object.sprite.getWidth() * 0.4F, 0);
		object.position.set(muzzle[0], muzzle[1], 32);
		object.rotation.setAngle(angle);
		object.position.velocity.setXY(SPEED * (float) Math.cos(angle), SPEED * (float) Math.sin(angle));
		
		// The countdown starts at 1900 and falls by SPEED, so it empties after 1900 / 900, about
		// 2.1 seconds. That fixes how long every projectile flies before its hit, whatever path it
		// takes.
		ValueNode valueNode = new ValueNode("hp", 1900.0F, Limit.obtain(0, 1900.0F));
		valueNode.setDelta(-SPEED);
		object.addChild(valueNode);
		
		// Start the board code for destroying board objects
		object.addTrigger(new Trigger("hit_square", new Event(object, EventType.GAME, "hp_minimum_value_reached"),
				new Event(this, EventType.GAME, "hit_square", startColumn), TriggerScope.TARGET));
		
		// Remove this object after it's done falling
		object.addTrigger(new Trigger("kill", new Event(object, EventType.GAME, "hp_minimum_value_reached"), new Event(object, 
				EventType.GAME, "kill"), TriggerScope.LOCAL));
		
		object.cullable = true;
		Engine.activeLayer.add(object);
		
		// When the object leaves the screen, send it back down its column
		object.setData("column", startColumn);
		object.addChild(new VisibilityListenerNode());
		// The flip trigger passes the projectile itself as the event data, so the handler can
		// reposition it.
		object.addTrigger(new Trigger("flip", new Event(object, EventType.GAME, "became_invisible"),
				new Event(this, EventType.GAME, "flip_projectile", object), TriggerScope.TARGET));
		
		// Create the lava particle system
		ParticleGroup psys = new ParticleGroup("endless_red_psys");
		Engine.activeLayer.add(psys);
		ArrayList<DrawableObject> particles = new ArrayList<DrawableObject>();
		
		DrawableObject particle = DrawableObject.obtain("acid_part");
		particle.color.set(1, 0.7F, 0.7F, 1);
		particle.sprite.setAsset(Asset.load("gfx/special/lavaBullet"));
		particle.rotation.randomStart = true;
		particle.scale.set(0.3F, 0.3F);
		particle.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
		particle.removeWhenCulled = true;
		particle.cullable = true;
		particle.boundsFixed = true;
		particles.add(particle);
		
		ParticleEmitter emitter = new ParticleEmitter("gen", particles);
		emitter.lifeTimer.setValue(0);
		emitter.holdEmission = true;
		emitter.emitRate = 40;
		
		if(Engine.settings.getData("particle_amount").equals("low"))
		{
			emitter.emitRate /= 2;
		}
		
		// Trail particles have a base life of 10 and are launched 650 along the cursor angle, so
		// they follow the shot.
		emitter.lifeBase = 10;
		emitter.emitPosition.setXY(650.0F * (float) Math.cos(cursor.getAngle()), 650.0F * (float) Math.sin(cursor.getAngle()));
		emitter.emitPosition.damping = 0.98F;
		emitter.spreadAngle = 0.1F;
		emitter.spreadJitter = 0.2F;
		emitter.position.set(muzzle[0], muzzle[1], 3004);
		psys.addObject(emitter);
		
		psys.addObject(new Drift("gravity", Velocity.obtainXY(0, 2700)));
		
		// Kicks the cursor back by 10 after each shot.
		cursor.recoil(10.0F);
	}
}
