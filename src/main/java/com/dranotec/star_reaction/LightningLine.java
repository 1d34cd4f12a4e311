/*
 * A half-transparent lightning line sprite whose drawn length follows its speed, and which removes
 * itself once it moves past y 700 or has faded to zero alpha while its fade is still running.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DrawableObject;

public final class LightningLine extends DrawableObject {
	public float thickness;
	private BoltColor material;
	
	/** Simple constructor. */
	public LightningLine(String name, BoltColor material) {
		super(name);
		this.rotation.useAngularVelocity = true;
		this.sprite.setAsset(Asset.load("gfx/special/lightning_line_white"));
		this.thickness = 0.05f;
		this.scale.set(1.0f, 1.0f);
		this.color.alpha = 0.5f;
		this.material = material;
	}
	
	/** Copies one lightning line's data to another. */
	@Override
	public Copyable copyInto(Copyable data) {
		// Create a blank object if one wasn't passed.
		if (data == null) {
			// Copies the name into its own String instance, so the new line never shares the name
			// object with this one.
			data = new LightningLine(new String(this.name), this.material);
		}
		LightningLine line = (LightningLine)data;
		
		super.copyInto(data);
		line.thickness = this.thickness;
		line.material = this.material;
		return data;
	}
	
	/** Inherited methods. */
	@Override
	public void init() {
		if (!this.initialized) {
			// Material colour is applied once, guarded by initialized, so a later init call cannot
			// reset a colour changed while the line is running.
			this.color.setFrom(this.material);
			super.init();
		}
	}
	
	@Override
	public void step(float e) {
		super.step(e);
		// Stretch the line with its speed.
		this.scale.set(this.thickness * (Math.abs(this.position.velocity.getX()) + Math.abs(this.position.velocity.getY())), this.scale.getY());
		if (this.position.getY() > 700 || (this.color.alpha <= 0.00f && this.color.alphaSpeed < 0) || (this.color.alpha <= 0.00f && !this.color.isSettled())) {
			this.remove();
		}
	}
	
	@Override
	public Copyable createCopy() {
		return this.copyInto(new LightningLine(new String(this.name), this.material));
	}
}
