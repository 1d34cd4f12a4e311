/*
 * Strikes three distinct random columns in turn and clears every cell in each. pickStrikeColumn
 * chooses a column not yet struck and turns the cursor's pointer toward it. Once the cursor is
 * aimed, step spawns a bolt from the cursor to a point above that column, plus a marker there,
 * each with its own countdown. The bolt's 0.5 s countdown sends "fire", which removes the bolt and
 * picks the next column so that step can spawn the next strike. The marker's 2 s countdown sends
 * "hit", which clears the column and plays the strike effect. The hit on the third chosen column
 * ends the power.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FinishPolicy;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.LoopMode;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.effects.Lightning;

import java.util.ArrayList;

public final class LightningStormPower extends SpecialPower
{
	/**
	 * The bolt currently drawn. step only spawns a strike while this is null, so clearing it in
	 * the "fire" handler is what lets the next strike start.
	 */
	private Lightning bolt;
	/**
	 * Seconds the bolt stays on screen before "fire" is sent.
	 */
	private final float strikeDelay = 0.5F;
	private DrawableObject gunEffect;
	/**
	 * Strikes spawned so far. Both step and pickStrikeColumn stop at 3.
	 */
	private int strikeCount;
	
	private float strikeTimer;
	/**
	 * The column being aimed at; -1 means none has been chosen yet.
	 */
	private int currentColumn;
	/**
	 * The three chosen columns in pick order, each -1 until filled. first and second are used to
	 * exclude repeats, and third marks the strike that ends the power.
	 */
	private int thirdColumn;
	private int secondColumn;
	private int firstColumn;
	
	public LightningStormPower()
	{
		this.maxShots = 1;
		this.shotsLeft = 1;
		this.gunEffect = null;
		this.strikeCount = 0;
		
		this.strikeTimer = 0.0F;
		this.currentColumn = -1;
		this.thirdColumn = -1;
		this.secondColumn = -1;
		this.firstColumn = -1;
	}
	
	@Override
	public final String getKey()
	{
		return "Lightning Storm";
	}
	
	@Override
	public final String getPowerId()
	{
		return "endless_violet";
	}
	
	@Override
	public final String getName()
	{
		return "Supercharged lightning strikes\nthree random columns, entirely\ndecimating their contents.";
	}
	
	@Override
	public final String getLabel()
	{
		return "Press \"Activate\"!\nNo targeting necessary.";
	}
	
	@Override
	public final void onActivate()
	{
		// Bullet sprite
		Asset.queue("gfx/special/rippleball_purple");
		
		// Strike sound
		Asset.queue("snd/sfx/lightning_strike");
		
		// Strike bolt sprite
		Asset.queue("gfx/special/lightning_strike_violet");
		
		// Particle sprite
		Asset.queue("gfx/special/white_particle");
		
		// Lightning crackle sound
		Asset.queue("snd/sfx/electrocrackle2");
		
		// Line sprite
		Asset.queue("gfx/special/lightning_line_violet");
		
		// Beam sprites
		Asset.queue("gfx/special/beam/violet/beam_start");
		Asset.queue("gfx/special/beam/violet/beam_middle");
		Asset.queue("gfx/special/beam/violet/beam_end");
		
		// Electricity overlay sprites
		for(int i = 0; i <= 14; i++)
		{
			String frameNumber = "";
			
			if(i < 10)
			{
				frameNumber = "0";
			}
			
			// Pads the index to two digits, so i = 3 queues "frame0003" and i = 14 queues
			// "frame0014".
			Asset.queue("gfx/special/electricity_overlay/frame00" + frameNumber + i);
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
		start(0, 0);
	}
	
	@Override
	public final void deactivate()
	{
		super.deactivate();
	}
	
	@Override
	public final void expire()
	{
		SpecialBar.getInstance().resetEnergy(0);
		super.expire();
	}
	
	@Override
	public final void start(int x, int y)
	{
		super.start(x, y);
		// The first column is picked as soon as the power starts, before the cursor is aimed, so
		// step already has a target for its first bolt.
		pickStrikeColumn();
	}
	
	@Override
	public final void handleMessage(Event event)
	{
		if(event.source == this)
		{
			// Remove the bolt and the gun effect, then aim at the next column
			if(event.message.equals("fire"))
			{
				// Clears the current bolt and muzzle effect. The hit still arrives later from the
				// marker, which is a separate object.
				Engine.activeLayer.remove(bolt);
				
				Engine.activeLayer.remove(gunEffect);
				Engine.activeLayer.refresh();
				
				bolt = null;
				gunEffect = null;
				
				// With strikeCount below 3 this picks the next column. After the third strike it
				// does nothing, and step spawns no more strikes.
				pickStrikeColumn();
				
				event.consume();
			}
			// Destroy the entire column of board objects
			else if(event.message.equals("hit"))
			{
				DrawableObject lightningBolt = (DrawableObject) event.data;
				// The column comes from the marker, not from currentColumn, because currentColumn
				// has already moved on. The marker hits 2 s after it spawns, but the next column
				// is picked after only 0.5 s.
				int columnPosition = (Integer) lightningBolt.getData("target_column");
				GameBoard board = GameBoard.getInstance();
				
				for(int i = 0; i < GameBoard.rows; i++)
				{
					board.removeAt(columnPosition, i);
				}
				
				SoundInstance lightningSound = SoundInstance.create("lightning_strike", Asset.load("snd/sfx/lightning_strike"));
				lightningSound.setVolume(0.8F);
				SoundInstance.play(lightningSound);
				
				DrawableObject lightningStrike = DrawableObject.obtain("lightning_bolt");
				lightningStrike.sprite.setAsset(Asset.load("gfx/special/lightning_strike_violet"));
				lightningStrike.origin.set(-30, 490);
				lightningStrike.scale.set(0, 0);
				// Scales the strike in over 0.15 s. Reaching full scale fires a trigger that fades
				// the alpha to 0 and squeezes the sprite to 0.1 by 0.9 over 0.25 s. Reaching the
				// target colour then kills it.
				lightningStrike.scale.tweenTo(1, 1, 0.15F, Easing.ELASTICOUT);
				Trigger trigger = new Trigger("scaledown", new Event(lightningStrike, EventType.GAME, "reached_target_scale"),
						new Event[] {new Event(lightningStrike, EventType.GAME, "color.tweenTo",
						new Object[] {Float.valueOf(1.0F), Float.valueOf(1.0F), Float.valueOf(1.0F), Float.valueOf(0.0F), Float.valueOf(0.25F), Easing.CONSTANT}),
						new Event(lightningStrike, EventType.GAME, "scale.tweenTo", new Object[] {Float.valueOf(0.1F), Float.valueOf(0.9F), Float.valueOf(0.25F), Easing.EXPOINOUT})},
						TriggerScope.LOCAL);
				trigger.finishPolicy = FinishPolicy.KILL;
				lightningStrike.addTrigger(trigger);
				lightningStrike.addTrigger(new Trigger("kill", new Event(lightningStrike, EventType.GAME, "reached_target_color"),
						new Event(lightningStrike, EventType.GAME, "kill"), TriggerScope.LOCAL));
				Engine.activeLayer.add(lightningStrike);
				// Places the strike at the marker's x, at the bottom row's y, and one step in
				// front of the marker in depth. The marker is then removed, since the strike
				// replaces it.
				lightningStrike.position.set(lightningBolt.position.getX(), board.getCellPosition(originX, GameBoard.rows - 1)[1], lightningBolt.position.getZ() + 1);
				Engine.activeLayer.remove(lightningBolt);
				
				ParticleGroup psys = new ParticleGroup("lightning_strike_psys");
				Engine.activeLayer.add(psys);
				ArrayList<DrawableObject> particles = new ArrayList<DrawableObject>();
				
				DrawableObject object = DrawableObject.obtain("lightning_part");
				object.position.set(0, 0, 30);
				object.sprite.setAsset(Asset.load("gfx/special/white_particle"));
				object.scale.set(0.3F, 0.3F);
				object.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
				object.boundsFixed = true;
				object.registerByName = false;
				object.drawingSubtree = true;
				particles.add(object);
				
				DrawableObject object2 = DrawableObject.obtain("lightning_part");
				object2.position.set(0, 0, 30);
				object2.sprite.setAsset(Asset.load("gfx/special/electricity_overlay"));
				object2.scale.set(1, 1);
				object2.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
				object2.rotation.randomStart = true;
				object2.boundsFixed = true;
				object2.registerByName = false;
				object2.drawingSubtree = true;
				particles.add(object2);
				
				ParticleEmitter emitter = new ParticleEmitter("gen", particles);
				emitter.lifeTimer.setValue(0);
				emitter.holdEmission = true;
				emitter.emitRate = 40.0F;
				
				if(Engine.settings.getData("particle_amount").equals("low"))
				{
					emitter.emitRate /= 2.0F;
				}
				
				emitter.lifeBase = 1;
				emitter.emitPosition.setXY(350, 0);
				emitter.emitPosition.damping = 0.9F;
				emitter.spreadAngle = 0.125F;
				emitter.spreadJitter = 0.75F;
				emitter.useArea = true;
				// Subtracting the origin gives the sprite's corner, so each emitter's 30-wide area
				// runs the full height of the strike.
				emitter.position.set(lightningStrike.position.getX() - lightningStrike.origin.getX(), lightningStrike.position.getY() - lightningStrike.origin.getY());
				emitter.setSize(30.0F, lightningStrike.sprite.getHeight());
				psys.addObject(emitter);
				
				// The second emitter copies the first but mirrors its horizontal emit offset, from
				// 350 to -350, so sparks fly to both sides. Both emitters share one particle
				// template list.
				ParticleEmitter emitter2 = new ParticleEmitter("gen2", particles);
				emitter2.lifeTimer.setValue(emitter.lifeTimer.getValue());
				emitter2.holdEmission = emitter.holdEmission;
				emitter2.emitRate = emitter.emitRate;
				emitter2.lifeBase = emitter.lifeBase;
				emitter2.emitPosition.setXY(-emitter.emitPosition.getX(), emitter.emitPosition.getY());
				emitter2.emitPosition.damping = emitter.emitPosition.damping;
				emitter2.spreadAngle = emitter.spreadAngle;
				emitter2.spreadJitter = emitter.spreadJitter;
				emitter2.useArea = true;
				emitter2.position.set(emitter.position.getX(), emitter.position.getY());
				emitter2.setSize(30.0F, lightningStrike.sprite.getHeight());
				psys.addObject(emitter2);
				
				// The last strike ends the power
				if(columnPosition == thirdColumn)
				{
					// Only the third column's hit ends the power, because the three columns are
					// distinct. Picks happen at about 0, 0.5 and 1.0 s and hits at about 2.0, 2.5
					// and 3.0 s, so thirdColumn is always set before the first hit is checked.
					super.deactivate();
				}
				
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
		
		if(powerActive)
		{
			Cursor cursor = Cursor.getInstance();
			
			if(cursor.isAimed())
			{
				// A new strike needs the previous bolt cleared and fewer than three strikes so
				// far.
				if(bolt == null && strikeCount < 3)
				{
					float[] startPosition = cursor.getPosition();
					float angle = cursor.getAngle();
					// The bolt ends above the chosen column
					float[] endPosition = {GameBoard.getInstance().getCellPosition(currentColumn, GameBoard.rows - 1)[0], Engine.mainWorld.getHeight()};
					// The bolt starts 15 units ahead of the cursor along its angle and ends at the
					// top of the world, above currentColumn.
					float endX = startPosition[0] + 15 * (float) Math.cos(angle);
					float endY = startPosition[1] + 15 * (float) Math.sin(angle);
					bolt = new Lightning("lightning", "violet");
					bolt.position.set(0, 0, 30);
					bolt.setEndpoints(endX, endY, endPosition[0], endPosition[1]);
					// The bolt's countdown starts at strikeDelay and falls by 1 a second, so
					// "fire" arrives after 0.5 s.
					ValueNode valueNode = new ValueNode("hp", strikeDelay, Limit.obtain(0, strikeDelay));
					valueNode.setDelta(-1);
					bolt.addChild(valueNode);
					bolt.addTrigger(new Trigger("fire", new Event(bolt, EventType.GAME, "hp_minimum_value_reached"),
							new Event(this, EventType.GAME, "fire"), TriggerScope.TARGET));
					Engine.activeLayer.add(bolt);
					
					// A spinning ball at the bolt's start, with an inner ball that turns twice as
					// fast the other way.
					gunEffect = DrawableObject.obtain("gun_effect");
					gunEffect.position.set(endX, endY, 31);
					gunEffect.scale.set(0.35F, 0.35F);
					gunEffect.sprite.setAsset(Asset.load("gfx/special/rippleball_purple"));
					gunEffect.rotation.velocity.setX(45.0F);
					
					DrawableObject gunEffectInside = DrawableObject.obtain("gun_effect_inside");
					gunEffectInside.sprite.setAsset(Asset.load("gfx/special/rippleball_purple"));
					gunEffectInside.scale.set(0.75F, 0.75F);
					gunEffectInside.rotation.velocity.setX(-2 * gunEffect.rotation.velocity.getX());
					gunEffect.embed(gunEffectInside);
					
					Engine.activeLayer.add(gunEffect);
					
					// A marker at the bolt's top end. It grows from 0.1 to full scale over 2 s,
					// while its inner ball pulses to 0.7 in a repeating loop.
					DrawableObject lightning = DrawableObject.obtain("top_effect");
					lightning.position.set(endPosition[0], endPosition[1], 31);
					lightning.scale.set(0.1F, 0.1F);
					lightning.scale.tweenTo(1, 1, 2, Easing.CONSTANT);
					
					DrawableObject lightningA = DrawableObject.obtain("top_effect_a");
					lightningA.sprite.setAsset(Asset.load("gfx/special/rippleball_purple"));
					lightningA.rotation.velocity.setX(45.0F);
					lightning.embed(lightningA);
					
					DrawableObject lightningInside = DrawableObject.obtain("top_effect_inside");
					lightningInside.sprite.setAsset(Asset.load("gfx/special/rippleball_purple"));
					lightningInside.scale.set(0.75F, 0.75F);
					lightningInside.rotation.velocity.setX(-2 * lightningA.rotation.velocity.getX());
					lightningA.embed(lightningInside);
					
					lightningA.scale.tweenTo(0.7F, 0.7F, 0.15F, Easing.CONSTANT);
					lightningA.scale.tween.loopMode = LoopMode.REPEAT;
					
					// Stores the column on the marker for the later hit.
					lightning.setData("target_column", Integer.valueOf(currentColumn));
					// The marker's countdown starts at 2 and falls by 1 a second. It sends "hit",
					// with the marker as data, about 2 s after spawning, matching the 2 s growth.
					valueNode = new ValueNode("hp", 2, Limit.obtain(0, 2));
					valueNode.setDelta(-1);
					lightning.addChild(valueNode);
					lightning.addTrigger(new Trigger("hit", new Event(lightning, EventType.GAME, "hp_minimum_value_reached"),
							new Event(this, EventType.GAME, "hit", lightning), TriggerScope.TARGET));
					Engine.activeLayer.add(lightning);
					
					// Counting strikes at spawn, not at hit, caps the spawned strikes at three
					// even while earlier hits are still pending.
					strikeCount++;
				}
			}
		}
	}
	
	private void pickStrikeColumn()
	{
		// Once three strikes are spawned the pick is skipped, and the chosen columns keep their
		// values.
		if(strikeCount < 3)
		{
			currentColumn = -1;
			
			// Pick a column that hasn't been struck yet
			while(currentColumn == -1 || currentColumn == firstColumn || currentColumn == secondColumn)
			{
				// Redraws until the column is set and differs from the first two. thirdColumn
				// needs no check, because only this third pick sets it.
				currentColumn = MathUtil.randomInt(0, 7);
			}
			
			// Stores the pick in the first unset slot, so the slots hold the columns in strike
			// order.
			if(firstColumn == -1)
			{
				firstColumn = currentColumn;
			}
			else if(secondColumn == -1)
			{
				secondColumn = currentColumn;
			}
			else if(thirdColumn == -1)
			{
				thirdColumn = currentColumn;
			}
			
			// Aim the cursor's barrel at the chosen column
			Cursor cursor = Cursor.getInstance();
			DrawableObject object = cursor.getPointerObject();
			float[] pivot = cursor.getPointerPosition();
			// Turns the pointer toward the column's x at the top of the world. The cursor's own
			// rotation is subtracted, so the pointer's angle is taken relative to the cursor.
			object.rotation.setAngle(-cursor.rotation.getAngle() + MathUtil.angle(pivot[0], pivot[1], GameBoard.getInstance().getCellPosition(currentColumn, 0)[0], Engine.mainWorld.getHeight()));
		}
	}
}
