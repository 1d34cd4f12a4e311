/*
 * Wraps another board piece in a block of ice that takes three hits to break and can later hand
 * that piece back to the board. The constructor takes the wrapped piece off the board and embeds
 * it as a child. markFinished counts damage unless the block is frozen or a skip is pending.
 * release returns the piece to the block's cell, and stop shatters the block into particles and
 * also stops the wrapped piece.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.ValueNode;

public final class IceBlockPiece extends BoardObject {
	
	// Particle drawing limit
	private final int particleLimit = 20;

	// BoardObject attached
	private BoardObject attachedPiece;
	
	// Piece health
	public ValueNode health;
	
	// Frozen piece?
	public boolean frozen;
	
	// Skips one health decrement when set
	public boolean skipNextTick;
	
	public IceBlockPiece(BoardObject b) {
		// Constructor
		super("iceblock");
		
		// Attached piece
		this.attachedPiece = b;
		
		objectType = ObjectType.ICE;
		
		// Behavior
		behavior.disable();
		
		// Health
		health = new ValueNode("hp", 3, Limit.obtain(0, 3));
		
		// Freeze
		frozen = false;
		
		// Skip guard
		skipNextTick = false;
		
		// Shadow
		DrawableObject shadow = DrawableObject.obtain("shadow");
		shadow.color.set(0, 0, 0, 0.65f);
		shadow.position.set(8, 8, -2);
		embed(shadow);
		
		// Graphic
		sprite.setAsset(Asset.load("gfx/special/iceblock"));
		shadow.sprite.setAsset(Asset.load("gfx/special/iceblock/frame0000"));
		
		// Attach the given piece (if it exists)
		if (b != null) {
			// The piece is unembedded only when it currently sits under the object named "board".
			// disposeOnRemove is cleared around the unembed so that leaving the board does not
			// dispose the piece being wrapped, and it is set again afterwards.
			if (b.getParent() != null && b.getParent().name.equals("board")) {
				b.disposeOnRemove = false;
				GameBoard.getInstance().unembed(b);
				b.behavior.disable();
				b.disposeOnRemove = true;
			}
			
			b.active = false;
			// Clearing both position limits lets the piece rest at the block's local origin, at z
			// -1, without board limits applying to it.
			b.position.xLimit = null;
			b.position.yLimit = null;
			b.position.set(0, 0, -1);
			embed(b);
		}
	}
	
	public final boolean isFrozen() {
		return frozen;
	}
	
	public final BoardObject getAttachedPiece() {
		return attachedPiece;
	}
	
	public final void release() {
		// Release attached piece
		GameBoard grid = GameBoard.getInstance();
		
		// attachedPiece is cleared before the move, so getAttachedPiece and stop no longer see the
		// piece. The same disposeOnRemove guard used in the constructor keeps the piece alive
		// through the unembed.
		if (attachedPiece != null) {
			BoardObject p = attachedPiece;
			attachedPiece = null;
			
			// Unlink from board
			p.disposeOnRemove = false;
			unembed(p);
			p.disposeOnRemove = true;
			
			p.active = true;
			
			// Attach to board object layer
			grid.embed((DrawableObject) p);
			p.position.tweenTo(position.getX(), position.getY(), -5, 0, Easing.CONSTANT);
			
			// Attach to self's position
			grid.removeAt(column, row);
			grid.placeObject(p, column, row);
			
			// Behavior
			p.behavior.enable();
			
		} else {
			grid.removeAt(column, row);
		}
	}

	/**
	 * Behavior is disabled on every step before the base step runs, so enabling it elsewhere lasts
	 * at most until the next step.
	 */
	@Override
	public final void step(float timeStep) {
		// Behavior
		behavior.disable();
		
		super.step(timeStep);
	}
	
	@Override
	public final void markFinished() {
		// Step down piece
		if (!frozen) {
			// Health starts at 3, so three counted hits take it 3→2→1→0, and the third hit removes
			// the block. A set skipNextTick instead absorbs one hit and flips back to false,
			// because it is true in this branch.
			if (!skipNextTick) {
				// Decrement health
				health.decrement();
				sprite.currentSprite.stopAtFrame(sprite.currentSprite.getCurrentFrameIndex() + 1); // Next damage frame
				
				// Event reaction
				if (health.getValue() <= 0) {
					// Destroy
					GameBoard.getInstance().removeAt(column, row);
				}
			} else {
				skipNextTick = !skipNextTick;
			}
		} else {
			// A frozen block takes no damage and resets the board's settleTimer to 0 instead.
			GameBoard.getInstance().settleTimer = 0;
		}
		
		super.markFinished();
	}
	
	@Override
	public final void stop() {
		// Stop attached piece
		if (attachedPiece != null) {
			attachedPiece.stop();
		}
		
		// Create break effect
		int particleCount = particleLimit;
		
		// The 20 fragments drop to 10 when the particle_amount setting is "low".
		if (Engine.settings.getData("particle_amount").equals("low")) {
			particleCount /= 2;
		}
		
		float[] destroyPos = position.getWorldXY();
		
		for (int i = 0; i < particleCount; i++) {
			// Create particle
			DrawableObject particle = DrawableObject.obtain("part");
			particle.sprite.setAsset(Asset.load("gfx/special/iceblock/frame0000"));
			particle.position.set(destroyPos[0], destroyPos[1], 32);
			
			float trajX = MathUtil.randomBalanced() * 13332.0f;
			// Vertical velocity is always negative, between -13332 and just above -39996, because
			// Math.random lies in [0, 1).
			float trajY = -13332.0f - (float)Math.random() * 26664.0f;
			float rotForce = MathUtil.randomBalanced() * 1111.0f;
			
			// Simulate movement/rotation
			particle.position.velocity.setXY(trajX, trajY);
			particle.position.velocity.setChildY(2000);
			particle.rotation.velocity.setX(rotForce);
			
			// Size
			float scale = 0.25f + ((float)Math.random() * 0.1f);
			particle.scale.set(scale, scale);
			
			// Add
			Engine.activeLayer.add(particle);
		}
	}
}
