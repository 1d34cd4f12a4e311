/*
 * A board rock that shows one of three randomly chosen rock images. When stop() runs, it plays a
 * crumble sound and throws pieces of the same image out as particles.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;

public final class RockStar extends BoardObject
{
	private Asset rockImage;
	
	public RockStar()
	{
		super("rock");
		objectType = ObjectType.ROCK;
		
		// Math.random() stays below 1, so multiplying by 3 and truncating gives 0, 1 or 2 with
		// equal odds.
		int rockType = (int)((float)(Math.random()) * 3.0f);
		switch (rockType)
		{
		case 0:
			rockImage = Asset.load("gfx/stars/rock_small");
			break;
		case 1:
			rockImage = Asset.load("gfx/stars/rock_medium");
			break;
		case 2:
			rockImage = Asset.load("gfx/stars/rock_large");
			break;
		default:
			break;
		}
		
		sprite.setAsset(rockImage);
	}
	
	@Override
	public final void stop()
	{
		// Plays only when no rockCrumble sound is already playing, so rocks stopping together
		// share one sound, chosen by coin flip.
		if (!SoundInstance.isPlaying("rockCrumble"))
		{
			if (MathUtil.coinFlip())
			{
				SoundInstance.play(SoundInstance.create("rockCrumble", Asset.load("snd/sfx/rockCrumble")));
			}
			else
			{
				SoundInstance.play(SoundInstance.create("rockCrumble", Asset.load("snd/sfx/rockCrumble2")));
			}
		}
		
		DrawableObject part;
		float[] pos;
		float velocityX;
		float velocityY;
		float spinSpeed;
		float size;
		int amount;
		
		// Twenty pieces normally, ten on the low particle setting.
		amount = 20;
		if (Engine.settings.getData("particle_amount").equals("low"))
		{
			amount = 10;
		}
		
		pos = position.getWorldXY();
		
		for (int i = 0; i < amount; ++i)
		{
			part = DrawableObject.obtain("part");
			part.sprite.setAsset(rockImage);
			// Each piece starts at the rock's world position, not its local one, with Z 32.
			part.position.set(pos[0],pos[1],32);
			
			velocityX = MathUtil.randomBalanced() * 250.0f;
			// Vertical speed falls between -250 and -750, while sideways speed and spin are
			// randomBalanced values scaled by 250 and 100.
			velocityY = -250.0f - (float)(Math.random()) * 500.0f;
			spinSpeed = MathUtil.randomBalanced() * 100.0f;
			part.position.velocity.setXY(velocityX, velocityY);
			part.position.velocity.setChildY(2000);
			part.rotation.velocity.setX(spinSpeed);
			
			// Each piece is scaled to between 0.25 and 0.35.
			size = 0.25f + (float)(Math.random()) * 0.1f;
			part.scale.set(size, size);
			
			// Pieces go into the active layer rather than under the rock, and removeWhenCulled
			// with cullable lets the engine drop each one once it is culled.
			part.removeWhenCulled = true;
			part.cullable = true;
			part.boundsFixed = true;
			part.interactive = false;
			Engine.activeLayer.add(part);
		}
	}
}
