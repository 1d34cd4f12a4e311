/*
 * Builds the full-screen backdrop for one star colour. The constructor picks a texture path by
 * colour, then takes one of three paths. TITLE and MENU get two half-transparent side gradients.
 * Other colours in desktop mode get colour-specific particle groups (emitters, wind, attractors)
 * embedded as children. Other colours outside desktop mode are only marked static. The constructor
 * sets a prewarm flag that init reads, so the particle simulation is run ahead by 300 fixed 1/60 s
 * steps before the first frame.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.LoopMode;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.a.Attractor;
import com.dranotec.bolt.a.AxisForce;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;

import java.util.ArrayList;

public final class Background extends DrawableObject {

	/** True when init should run the particles ahead of time (see init). */
	private boolean prewarm;

	/**
	 * Background constructor.
	 * Generates the background with a given star color.
	 * @param name of the background
	 * @param color star color of the background
	 */
	public Background(String name, StarColor color) {
		super(name);
		// Starts false and is only switched on in the desktop, non-gradient path, so title and
		// menu backgrounds never prewarm.
		prewarm = false;

		this.position.set(0f, 0f, -10f);

		String path = "";
		boolean gradient = false;
		// Each case sets the texture path; only TITLE and MENU also set gradient, which also keeps
		// those two out of the particle branch below.
		switch (color) {
			case TITLE:
				path = "gfx/bg/bg_menu";
				gradient = true;
				break;
			case MENU:
				path = "gfx/bg/bg_menu2";
				gradient = true;
				break;
			case RED:
				path = "gfx/bg/bg_red";
				break;
			case ORANGE:
				path = "gfx/bg/bg_orange";
				break;
			case YELLOW:
				path = "gfx/bg/bg_yellow";
				break;
			case GREEN:
				path = "gfx/bg/bg_green";
				break;
			case BLUE:
				path = "gfx/bg/bg_blue";
				break;
			case VIOLET:
				path = "gfx/bg/bg_violet";
				break;
			default:
				break;
		}
		if (gradient) {
			//add 2 gradients
			DrawableObject gradient_left = DrawableObject.obtain("gradient_left");
			gradient_left.sprite.setAsset(Asset.load("gfx/bg/bg_gradient"));
			gradient_left.scale.set(0.5f, Engine.mainWorld.getHeight());
			// With x scale 0.5 the drawn gradient is half its texture width, so its centre goes a
			// quarter texture width in from the left world edge; for a 1920 wide world and a 200
			// wide texture, x = -960 + 50 = -910.
			gradient_left.position.set(-Engine.mainWorld.getWidth() / 2 + (gradient_left.sprite.getWidth() / 2) / 2, 0f);
			// Both gradients are drawn at half opacity over the background texture.
			gradient_left.color.alpha = 0.5f;
			this.embed(gradient_left);
			DrawableObject gradient_right = DrawableObject.obtain("gradient_right");
			gradient_right.sprite.setAsset(Asset.load("gfx/bg/bg_gradient"));
			// The negative x scale mirrors the same texture, so the right gradient faces the
			// opposite way to the left one.
			gradient_right.scale.set(-0.5f, Engine.mainWorld.getHeight());
			// Mirror of the left placement: the centre sits a quarter texture width in from the
			// right world edge.
			gradient_right.position.set(Engine.mainWorld.getWidth() / 2 - (gradient_right.sprite.getWidth() / 2) / 2, 0f);
			gradient_right.color.alpha = 0.5f;
			this.embed(gradient_right);
		} else {
			// Particle effects are only built in desktop mode; elsewhere the background is made
			// static further down.
			if (StarReactionGame.desktopMode) {
				prewarm = true;
				//generate particles
				if (color == StarColor.RED) {
					ParticleGroup effects = new ParticleGroup("psys");
					this.embed(effects);
					ArrayList<DrawableObject> particles = new ArrayList<DrawableObject>();
					// Template for each emitted flame particle: it shrinks from 0.15 to 0.05 and
					// fades to alpha 0 over 3.5 s, the same span as the emitter's lifeBase below.
					DrawableObject p1 = DrawableObject.obtain("bg_part");
					p1.sprite.setAsset(Asset.load("gfx/special/fireParticle/frame0004"));
					p1.position.set(0f, 0f, 32f);
					p1.scale.set(0.15f, 0.15f);
					p1.scale.tweenTo(0.05f, 0.05f, 3.5f, Easing.EASEIN);
					p1.color.set(1f, 0.8f, 0.8f, 1f);
					p1.color.tweenTo(1f, 0.8f, 0.8f, 0f, 3.5f, Easing.EXPOIN);
					// Each emitted particle gets a random starting rotation.
					p1.rotation.randomStart = true;
					p1.isStatic = true;
					particles.add(p1);
					ParticleEmitter pe = new ParticleEmitter("gen", particles);
					pe.lifeTimer.setLimit(Limit.obtain(0f, 10f));
					pe.lifeTimer.setValue(10f);
					// With a delta of 0 the life timer stays at its value of 10 instead of running
					// down; every emitter, wind force and attractor in this constructor is set up
					// this way.
					pe.lifeTimer.setDelta(0f);
					// A 1470 by 1 area with useArea set makes particles spawn along a thin
					// horizontal line rather than at a single point.
					pe.setSize(1470f, 1f);
					pe.useArea = true;
					pe.areaMinScale = 1f;
					pe.emitRate = 1f;
					pe.lifeBase = 3.5f;
					pe.emitPosition.setXY(-150f, 150f);
					pe.position.set(-450f, -570f);
					// Emitted particles are placed in this background object, not in the effects
					// group that holds the emitter.
					pe.targetGroup = this;
					effects.addObject(pe);
					//embers blown by the wind
					if (!Engine.settings.getData("particle_amount").equals("low")) {
						ParticleGroup effects2 = new ParticleGroup("psys2");
						this.embed(effects2);
						ArrayList<DrawableObject> particles2 = new ArrayList<DrawableObject>();
						DrawableObject p2 = DrawableObject.obtain("bg_part");
						p2.sprite.setAsset(Asset.load("gfx/special/white_particle"));
						p2.position.set(0f, 0f, 32f);
						p2.color.set(1f, 0.25f, 0f, 0.5f);
						p2.scale.set(0.15f, 0.15f);
						p2.scale.tweenTo(0f, 0f, 7f, Easing.EASEIN);
						// Embers start at alpha 0.5 and fade to 0 over 7 s while shrinking to
						// nothing over the same time.
						p2.color.tweenTo(1f, 0.25f, 0f, 0f, 7f, Easing.CONSTANT);
						p2.isStatic = true;
						particles2.add(p2);
						DrawableObject p3 = DrawableObject.obtain("bg_part");
						p3.sprite.setAsset(Asset.load("gfx/special/white_particle"));
						p3.position.set(0f, 0f, 32f);
						p3.color.set(1f, 0.35f, 0.05f, 0.75f);
						p3.scale.set(0.175f, 0.175f);
						p3.scale.tweenTo(0f, 0f, 7f, Easing.EASEIN);
						p3.color.tweenTo(1f, 0.5f, 0.05f, 0f, 7f, Easing.CONSTANT);
						p3.isStatic = true;
						particles2.add(p3);
						// Each of the two templates in particles2 gives a differently tinted and
						// sized ember from this one emitter.
						ParticleEmitter pe2 = new ParticleEmitter("gen", particles2);
						pe2.lifeTimer.setLimit(Limit.obtain(0f, 10f));
						pe2.lifeTimer.setValue(10f);
						pe2.lifeTimer.setDelta(0f);
						pe2.setSize(1920f, 1f);
						pe2.useArea = true;
						pe2.areaMinScale = 1f;
						pe2.emitRate = 6f;
						pe2.lifeBase = 10f;
						pe2.emitPosition.setXY(0f, 200f);
						pe2.spreadJitter = 0.5f;
						pe2.position.set(500f, -540f);
						pe2.targetGroup = this;
						effects2.addObject(pe2);
						// The x force starts at 100 within a limit spanning 100 and -700; the y
						// force is 0 with no limit, so the wind only pushes sideways.
						AxisForce wind = new AxisForce("wind", new ValueNode("x_force", 100f, Limit.obtain(100f, -700f)), new ValueNode("y_force", 0f, null));
						wind.xForce.tweenTo(-700f, 4f, Easing.HERMITE);
						// REVERSE looping sweeps the x force from 100 to -700 over 4 s and back,
						// so the embers drift one way and then the other.
						wind.xForce.tween.loopMode = LoopMode.REVERSE;
						wind.lifeTimer.setDelta(0f);
						effects2.addObject(wind);
					}
				} else {
					if (color == StarColor.ORANGE) {
						// Each row is x, y and scale of one ring; the 18 rows trace an arc whose
						// rings shrink towards the middle.
						float[][] ring_position = {
								{-794f, -17f, 0.6f},
								{-531f, 78f, 0.3f},
								{-308f, 138f, 0.2f},
								{-209f, 173f, 0.15f},
								{-135f, 191f, 0.1f},
								{-72f, 216f, 0.075f},
								{-28f, 234f, 0.05f},
								{3f, 242f, 0.04f},
								{30f, 247f, 0.03f},
								{77f, 246f, 0.03f},
								{89f, 242f, 0.04f},
								{118f, 233f, 0.075f},
								{162f, 223f, 0.1f},
								{228f, 208f, 0.15f},
								{295f, 179f, 0.2f},
								{385f, 151f, 0.3f},
								{538f, 91f, 0.35f},
								{756f, -18f, 0.6f}};
						//rings with embers
						ParticleGroup effects2 = new ParticleGroup("psys2");
						// Ember emitters for all rings share this one group, while the rings
						// themselves are embedded straight into this background.
						this.embed(effects2);
						for (int i = 0; i < ring_position.length; ++i) {
							//ring effect
							DrawableObject peff = DrawableObject.obtain("effect" + i);
							peff.sprite.setAsset(Asset.load("gfx/special/ring_particle"));
							peff.position.set(ring_position[i][0], ring_position[i][1]);
							peff.scale.set(ring_position[i][2], ring_position[i][2]);
							peff.color.set(1f, 1f, 1f, 0.15f);
							// Alpha pulses between 0.15 and 0 every 3 s, and the scale pulses from
							// the row's scale to half of it on the same period.
							peff.color.tweenTo(1f, 1f, 1f, 0f, 3f, Easing.HERMITE);
							peff.color.tween.loopMode = LoopMode.REVERSE;
							peff.scale.tweenTo(ring_position[i][2] * 0.5f, ring_position[i][2] * 0.5f, 3f, Easing.HERMITE);
							peff.scale.tween.loopMode = LoopMode.REVERSE;
							peff.isStatic = true;
							this.embed(peff);
							// Only rings of scale 0.15 or more get embers, which is 9 of the 18
							// rows; the float 0.15f widens to a double just above 0.15, so the
							// 0.15 rows pass.
							if (!Engine.settings.getData("particle_amount").equals("low") &&
									ring_position[i][2] >= 0.15) {
								//embers
								ArrayList<DrawableObject> particles2 = new ArrayList<DrawableObject>();
								DrawableObject p2 = DrawableObject.obtain("bg_part");
								p2.sprite.setAsset(Asset.load("gfx/special/white_particle"));
								p2.position.set(0f, 0f, 32f);
								p2.color.set(1f, 1f, 1f, 1f);
								// Embers scale with their ring: a 0.6 ring gives 0.18, a 0.15 ring
								// gives 0.045.
								p2.scale.set(0.3f * ring_position[i][2], 0.3f * ring_position[i][2]);
								p2.color.tweenTo(1f, 0.75f, 0.25f, 0f, 9f, Easing.CONSTANT);
								p2.isStatic = true;
								particles2.add(p2);
								ParticleEmitter pe2 = new ParticleEmitter("gen", particles2);
								pe2.lifeTimer.setLimit(Limit.obtain(0f, 10f));
								pe2.lifeTimer.setValue(10f);
								pe2.lifeTimer.setDelta(0f);
								// The spawn area is a third of the ring object's width and height,
								// centred on the ring by the position set below.
								pe2.setSize(peff.getWidth()/3f, peff.getHeight()/3f);
								pe2.useArea = true;
								pe2.emitRate = 3f;
								pe2.lifeBase = 9f;
								// The emit vector also scales with the ring: for scale 0.6 it is
								// (24, -18).
								pe2.emitPosition.setXY(40f * ring_position[i][2], -30f * ring_position[i][2]);
								pe2.spreadJitter = 0.2f;
								pe2.position.set(ring_position[i][0], ring_position[i][1]);
								pe2.targetGroup = this;
								effects2.addObject(pe2);
							}
						}
						//beam particles
						ParticleGroup effects = new ParticleGroup("psys");
						this.embed(effects);
						ArrayList<DrawableObject> particles = new ArrayList<DrawableObject>();
						DrawableObject p = DrawableObject.obtain("bg_part");
						p.sprite.setAsset(Asset.load("gfx/special/beam/orange/beam_particle"));
						p.position.set(0f, 0f, 32f);
						p.scale.set(0.4f, 0.4f);
						p.scale.tweenTo(0f, 0f, 10f, Easing.CONSTANT);
						p.isStatic = true;
						particles.add(p);
						ParticleEmitter pe = new ParticleEmitter("gen", particles);
						pe.lifeTimer.setLimit(Limit.obtain(0f, 10f));
						pe.lifeTimer.setValue(10f);
						pe.lifeTimer.setDelta(0f);
						pe.setSize(1920f, 1f);
						pe.useArea = true;
						pe.areaMinScale = 1f;
						pe.emitRate = 1f;
						pe.lifeBase = 10f;
						// This beam emitter spans a 1920 wide line at y 540 and is created
						// whatever the particle_amount setting is.
						pe.emitPosition.setXY(200f, -100f);
						pe.spreadJitter = 0.5f;
						pe.position.set(-500f, 540f);
						pe.targetGroup = this;
						effects.addObject(pe);
					} else if (color == StarColor.YELLOW) {
						// With a "low" particle_amount, yellow keeps only the beam particles; the
						// scattered particles and their vortex are both skipped.
						if (!Engine.settings.getData("particle_amount").equals("low")) {
							ParticleGroup effects = new ParticleGroup("psys");
							this.embed(effects);
							//scattered particles
							ArrayList<DrawableObject> particles = new ArrayList<DrawableObject>();
							DrawableObject p = DrawableObject.obtain("bg_part");
							p.sprite.setAsset(Asset.load("gfx/special/white_particle"));
							p.position.set(0f, 0f, 32f);
							p.color.set(1f, 1f, 1f, 0f);
							// Particles fade in from alpha 0 to 0.5 over 3 s while the blue
							// channel drops from 1 to 0.1.
							p.color.tweenTo(1f, 1f, 0.1f, 0.5f, 3f, Easing.CONSTANT);
							p.scale.set(0.4f, 0.4f);
							p.scale.tweenTo(0f, 0f, 9f, Easing.EASEIN);
							p.isStatic = true;
							particles.add(p);
							ParticleEmitter pe = new ParticleEmitter("gen", particles);
							pe.lifeTimer.setLimit(Limit.obtain(0f, 10f));
							pe.lifeTimer.setValue(10f);
							pe.lifeTimer.setDelta(0f);
							pe.setSize(100f, 100f);
							pe.useArea = true;
							pe.areaMinScale = 1f;
							pe.emitRate = 6f;
							pe.lifeBase = 9f;
							pe.emitPosition.setXY(50f, 0f);
							pe.spreadJitter = 0.4f;
							pe.spreadAngle = 1f;
							pe.emitPosition.damping = 0.995f;
							// The emitter sits at the same point as the vortex row below, so
							// particles are born inside its pull.
							pe.position.set(24f, -304f);
							pe.targetGroup = this;
							effects.addObject(pe);
							//vortex
							float[][] vortex_position = {
									{24f, -304f, 0.1f}
							};
							for (int i = 0; i < vortex_position.length; ++i) {
								// The third column sets range and spin direction: range is 200
								// times its absolute value (20 for 0.1), and a positive value
								// gives rotation 8.5, a negative one -8.5.
								Attractor vortex = new Attractor("vortex" + i, -20.0f);
								// Particles that reach the attractor are kept, and the attractor
								// itself takes no part in collisions.
								vortex.killOnContact = false;
								vortex.collidable = false;
								vortex.maxRange = 200f * Math.abs(vortex_position[i][2]);
								if (vortex_position[i][2] > 0) {
									vortex.rotation = 8.5f;
								} else {
									vortex.rotation = -8.5f;
								}
								vortex.lifeTimer.setDelta(0f);
								vortex.setSize(20f, 20f);
								vortex.position.set(vortex_position[i][0], vortex_position[i][1]);
								effects.addObject(vortex);
							}
						}
						//beam particles
						ParticleGroup effects2 = new ParticleGroup("psys2");
						this.embed(effects2);
						ArrayList<DrawableObject> particles2 = new ArrayList<DrawableObject>();
						DrawableObject p2 = DrawableObject.obtain("bg_part");
						p2.sprite.setAsset(Asset.load("gfx/special/beam/yellow/beam_particle"));
						p2.position.set(0f, 0f, 32f);
						p2.color.set(1f, 1f, 1f, 0f);
						// Beam particles fade in to alpha 0.2 over 2 s while shrinking to nothing
						// over 10 s.
						p2.color.tweenTo(1f, 1f, 1f, 0.2f, 2f, Easing.CONSTANT);
						p2.scale.set(0.4f, 0.4f);
						p2.scale.tweenTo(0f, 0f, 10f, Easing.CONSTANT);
						p2.isStatic = true;
						particles2.add(p2);
						ParticleEmitter pe2 = new ParticleEmitter("gen", particles2);
						pe2.lifeTimer.setLimit(Limit.obtain(0f, 10f));
						pe2.lifeTimer.setValue(10f);
						pe2.lifeTimer.setDelta(0f);
						pe2.setSize(1920f, 1f);
						pe2.useArea = true;
						pe2.areaMinScale = 1f;
						pe2.emitRate = 2f;
						pe2.lifeBase = 10f;
						pe2.emitPosition.setXY(0f, -100f);
						pe2.spreadJitter = 0.5f;
						pe2.position.set(0f, 540f);
						pe2.targetGroup = this;
						effects2.addObject(pe2);
					} else if (color == StarColor.GREEN) {
						//leaf generator
						ParticleGroup effects = new ParticleGroup("psys");
						this.embed(effects);
						ArrayList<DrawableObject> particles = new ArrayList<DrawableObject>();
						DrawableObject p = DrawableObject.obtain("bg_part");
						p.sprite.setAsset(Asset.load("gfx/special/leaf"));
						p.position.set(0f, 0f, 32f);
						p.color.set(0.6f, 0.6f, 0.6f, 1f);
						p.scale.set(0.75f, 0.75f);
						// The y scale tweens from 0.75 to -0.75 and back every second, flipping
						// the leaf to look like it flutters; it also spins with a rotation
						// velocity of 0.5.
						p.scale.tweenTo(0.75f, -0.75f, 1f, Easing.HERMITE);
						p.scale.tween.loopMode = LoopMode.REVERSE;
						p.rotation.velocity.setX(0.5f);
						p.isStatic = true;
						particles.add(p);
						ParticleEmitter pe = new ParticleEmitter("gen", particles);
						pe.lifeTimer.setLimit(Limit.obtain(0f, 10f));
						pe.lifeTimer.setValue(10f);
						pe.lifeTimer.setDelta(0f);
						pe.setSize(1920f, 1f);
						pe.useArea = true;
						pe.areaMinScale = 1f;
						pe.emitRate = 1f;
						pe.lifeBase = 15f;
						pe.emitPosition.setXY(-200f, 100f);
						pe.spreadJitter = 0.5f;
						pe.position.set(500f, -540f);
						pe.targetGroup = this;
						effects.addObject(pe);
						//small white particles
						if (!Engine.settings.getData("particle_amount").equals("low")) {
							ParticleGroup effects2 = new ParticleGroup("psys2");
							this.embed(effects2);
							ArrayList<DrawableObject> particles2 = new ArrayList<DrawableObject>();
							DrawableObject p2 = DrawableObject.obtain("bg_part");
							p2.sprite.setAsset(Asset.load("gfx/special/white_particle"));
							p2.position.set(0f, 0f, 32f);
							p2.color.set(0.9f, 1f, 1f, 0f);
							p2.color.tweenTo(0.9f, 1f, 1f, 0.25f, 1.5f, Easing.CONSTANT);
							p2.scale.set(0.1f, 0.1f);
							p2.scale.tweenTo(0f, 0f, 9f, Easing.EASEIN);
							p2.isStatic = true;
							particles2.add(p2);
							ParticleEmitter pe2 = new ParticleEmitter("gen", particles2);
							pe2.lifeTimer.setLimit(Limit.obtain(0f, 10f));
							pe2.lifeTimer.setValue(10f);
							pe2.lifeTimer.setDelta(0f);
							pe2.setSize(500f, 10f);
							pe2.useArea = true;
							pe2.areaMinScale = 1f;
							// Emits 27 per unit rate, far denser than the other emitters, but each
							// particle only reaches alpha 0.25.
							pe2.emitRate = 27f;
							pe2.lifeBase = 9f;
							pe2.emitPosition.setXY(80f, -120f);
							pe2.spreadJitter = 0.3f;
							pe2.spreadAngle = 0.05f;
							pe2.emitPosition.damping = 0.9915f;
							pe2.position.set(303f, 399f);
							pe2.targetGroup = this;
							effects2.addObject(pe2);
						}
					} else if (color == StarColor.BLUE) {
						ParticleGroup effects = new ParticleGroup("psys");
						this.embed(effects);
						ArrayList<DrawableObject> particles = new ArrayList<DrawableObject>();
						DrawableObject p = DrawableObject.obtain("bg_part");
						p.sprite.setAsset(Asset.load("gfx/special/white_particle"));
						p.position.set(0f, 0f, 32f);
						p.color.set(0.8f, 0.9f, 1f, 0f);
						p.color.tweenTo(0.8f, 0.9f, 1f, 0.75f, 1.5f, Easing.CONSTANT);
						p.scale.set(0.4f, 0.4f);
						p.scale.tweenTo(0f, 0f, 9f, Easing.EASEIN);
						p.isStatic = true;
						particles.add(p);
						// The second template is smaller and bluer and fades in faster, so the
						// snow mixes two kinds of flake.
						DrawableObject p2 = DrawableObject.obtain("bg_part");
						p2.sprite.setAsset(Asset.load("gfx/special/white_particle"));
						p2.position.set(0f, 0f, 32f);
						p2.color.set(0.65f, 0.8f, 1f, 0f);
						p2.color.tweenTo(0.65f, 0.8f, 1f, 0.5f, 1f, Easing.CONSTANT);
						p2.scale.set(0.3f, 0.3f);
						p2.scale.tweenTo(0f, 0f, 9f, Easing.EXPOIN);
						p2.isStatic = true;
						particles.add(p2);
						//left-side snow falling
						ParticleEmitter pe = new ParticleEmitter("gen", particles);
						pe.lifeTimer.setLimit(Limit.obtain(0f, 10f));
						pe.lifeTimer.setValue(10f);
						pe.lifeTimer.setDelta(0f);
						pe.setSize(200f, 1f);
						pe.useArea = true;
						pe.areaMinScale = 1f;
						pe.emitRate = 6f;
						// A "low" setting halves the rate, 6 to 3; the right-side emitter and
						// violet do the same.
						if (Engine.settings.getData("particle_amount").equals("low")) {
							pe.emitRate = pe.emitRate / 2.0f;
						}
						pe.lifeBase = 9f;
						pe.emitPosition.setXY(-200f, -100f);
						pe.spreadJitter = 0.6f;
						pe.emitPosition.damping = 0.998f;
						pe.position.set(-822f, 540f);
						pe.targetGroup = this;
						effects.addObject(pe);
						//right-side snowfall
						ParticleGroup effects2 = new ParticleGroup("psys2");
						this.embed(effects2);
						// Uses the same particles list as the left emitter, so both snowfalls
						// share the two flake templates.
						ParticleEmitter pe2 = new ParticleEmitter("gen", particles);
						pe2.lifeTimer.setLimit(Limit.obtain(0f, 10f));
						pe2.lifeTimer.setValue(10f);
						pe2.lifeTimer.setDelta(0f);
						pe2.setSize(200f, 1f);
						pe2.useArea = true;
						pe2.areaMinScale = 1f;
						pe2.emitRate = 6f;
						if (Engine.settings.getData("particle_amount").equals("low")) {
							pe2.emitRate = pe2.emitRate / 2.0f;
						}
						pe2.lifeBase = 9f;
						pe2.emitPosition.setXY(200f, 100f);
						pe2.spreadJitter = 0.6f;
						pe2.emitPosition.damping = 0.998f;
						// The position and emit vector are the left emitter's mirrored through the
						// centre, so this snow enters from the opposite corner.
						pe2.position.set(822f, -540f);
						pe2.targetGroup = this;
						effects2.addObject(pe2);
						//vortices affecting the snow
						float[][] vortex_position = {
								{-714f, 282f, 1.5f},
								{-388f, 196f, -0.5f},
								{-408f, 352f, -1f},
								{0f, 300f, -1.5f},
								{106f, 306f, -1f},
								{114f, 170f, -1f},
								{194f, -64f, 1.75f},
								{0f, -364f, -0.05f},
								{466f, -110f, -1.25f},
								{756f, -312f, 1f}
						};
						// Range is 200 times the absolute third column, e.g. 350 for 1.75 and 10
						// for -0.05; the sign picks the spin direction.
						for (int i = 0; i < vortex_position.length; ++i) {
							Attractor vortex = new Attractor("vortex" + i, -100.0f);
							vortex.killOnContact = false;
							vortex.collidable = false;
							vortex.maxRange = 200f * Math.abs(vortex_position[i][2]);
							if (vortex_position[i][2] > 0) {
								vortex.rotation = 8.5f;
							} else {
								vortex.rotation = -8.5f;
							}
							// Indices 8 and 7 replace the sign-based setup with a stronger pull
							// (-200 and -400) and a slow -0.5 spin.
							if (i == 8) {
								vortex.strength = -200f;
								vortex.rotation = -0.5f;
							} else if (i == 7) {
								vortex.strength = -400f;
								vortex.rotation = -0.5f;
							}
							vortex.lifeTimer.setDelta(0f);
							vortex.setSize(20f, 20f);
							vortex.position.set(vortex_position[i][0], vortex_position[i][1]);
							// Vortices 0 to 6 go into the left emitter's group and 7 to 9 into the
							// right one's.
							if (i <= 6) {
								effects.addObject(vortex);
							} else {
								effects2.addObject(vortex);
							}
						}
					} else if (color == StarColor.VIOLET) {
						//floating particle generator
						ParticleGroup effects = new ParticleGroup("psys");
						this.embed(effects);
						ArrayList<DrawableObject> particles = new ArrayList<DrawableObject>();
						DrawableObject p = DrawableObject.obtain("bg_part");
						p.sprite.setAsset(Asset.load("gfx/special/white_particle"));
						p.position.set(0f, 0f, 32f);
						p.color.set(1f, 0.6f, 1f, 0.35f);
						p.scale.set(0.4f, 0.4f);
						p.scale.tweenTo(0f, 0f, 10f, Easing.CONSTANT);
						p.isStatic = true;
						particles.add(p);
						DrawableObject p2 = DrawableObject.obtain("bg_part");
						p2.sprite.setAsset(Asset.load("gfx/special/white_particle"));
						p2.position.set(0f, 0f, 32f);
						p2.color.set(1f, 0.8f, 1f, 0.5f);
						p2.scale.set(0.3f, 0.3f);
						p2.scale.tweenTo(0f, 0f, 10f, Easing.CONSTANT);
						p2.isStatic = true;
						particles.add(p2);
						// Both violet templates share one emitter along the top edge, and each
						// fades only by shrinking to nothing over 10 s.
						ParticleEmitter pe = new ParticleEmitter("gen", particles);
						pe.lifeTimer.setLimit(Limit.obtain(0f, 10f));
						pe.lifeTimer.setValue(10f);
						pe.lifeTimer.setDelta(0f);
						pe.setSize(1920f, 1f);
						pe.useArea = true;
						pe.areaMinScale = 1f;
						pe.emitRate = 6f;
						if (Engine.settings.getData("particle_amount").equals("low")) {
							pe.emitRate = pe.emitRate / 2.0f;
						}
						pe.lifeBase = 10f;
						pe.emitPosition.setXY(200f, -150f);
						pe.spreadJitter = 0.6f;
						pe.emitPosition.damping = 0.998f;
						pe.position.set(-500f, 540f);
						pe.targetGroup = this;
						effects.addObject(pe);
					}
				}
			} else {
				// Marking the background static also stops init from prewarming, since prewarm
				// stays false on this path.
				this.isStatic = true; //no pre compute animations
			}
		}
		//background texture
		this.sprite.setAsset(Asset.load(path));
	}

	/**
	 * Initializer.
	 * Calls {@link DrawableObject#init()} and pre computes the particle system if particles were generated.
	 */
	@Override
	public final void init() {
		// The initialized guard makes repeat calls do nothing, so the prewarm runs at most once.
		if (!this.initialized) {
			super.init();
			// Only backgrounds that built particles in desktop mode and are not static are run
			// ahead.
			if (this.prewarm && !this.isStatic) {
				//pre compute
				for (int i = 0; i < 300; ++i) {
					// 300 steps of 1/60 s simulate 5 s: long enough for the 3.5 s flame particles
					// to cycle, but shorter than the 10 s and 15 s lifetimes of other emitters.
					this.step(0.016666668f);
				}
			}
		}
	}
}
