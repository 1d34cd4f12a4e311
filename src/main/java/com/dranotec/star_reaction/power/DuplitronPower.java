/*
 * Copies a chosen star into a chosen empty cell using two targeted shots. applyEffect embeds a
 * single-cell free Targeter, and start records the first cell (a colored or colorless star) and
 * then the second (an empty cell); getTargetTypes and getLabel switch on that progress. For the
 * first shot, step draws a timed lightning bolt from the cursor to the star, shakes it and
 * overlays electricity. When the bolt's hp runs out, hit_square calms the shake and leaves a fake
 * targeter marking the star. After the second target, step sends hit_square directly, which places
 * a transparent copy of the star's type and reveals it behind a growing flash; the finish message
 * then settles both stars and ends the power.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.ScalePulse;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.effects.Lightning;

public final class DuplitronPower extends SpecialPower {
	/**
	 * Starting value of the first-shot bolt's hp node; counted down at rate 1, so hit_square fires
	 * after 1.5 of its time units.
	 */
	private final float lightningHp = 1.5f;

	/**
	 * Non-null only while the first-shot bolt is showing; step starts a shot only when this and
	 * starLightning are both null.
	 */
	private Lightning lightning;
	/**
	 * Bolt from the original star to the copy; it is never reset to null once set, which keeps
	 * step from starting another shot.
	 */
	private Lightning starLightning;
	private DrawableObject gunEffect;

	/**
	 * Each stays -1 until start records its target; firstColumn == -1 is what getLabel and start
	 * read as "no star chosen yet".
	 */
	private int secondRow;
	private int secondColumn;
	private int firstRow;
	private int firstColumn;

	/**
	 * Looked up when the copy is made and reused by finish to return both stars to rest.
	 */
	private BoardObject secondStar;
	private BoardObject firstStar;

	/**
	 * Marker left on the first target while the real targeter picks the empty cell; removed by the
	 * second start call.
	 */
	private Targeter fakeCursor;

	public DuplitronPower() {
		super();
		maxShots = 2;
		shotsLeft = 2;
		lightning = null;
		starLightning = null;
		gunEffect = null;
		secondRow = -1;
		secondColumn = -1;
		firstRow = -1;
		firstColumn = -1;
		secondStar = null;
		firstStar = null;
		fakeCursor = null;
	}

	@Override
	public String getKey() {
		return "Duplitron";
	}

	@Override
	public String getPowerId() {
		return "yellow_violet";
	}

	@Override
	public String getName() {
		return "Quantum forces shock a target\n" +
			"star, causing a double to appear\n" +
			"in a target empty space.";
	}

	@Override
	public String getLabel() {
		return (firstColumn == -1 ? "Target a star." : "Target an empty square.");
	}

	@Override
	public boolean isReady() {
		// Needs at least one colored tile to copy and at least one empty cell to receive the copy.
		return (GameBoard.getInstance().countColorTiles() > 0 &&
			GameBoard.getInstance().countEmpty() > 0);
	}

	@Override
	public void onActivate() {
		Asset.queue("gfx/special/rippleball_yellow");
		Asset.queue("snd/sfx/electrocrackle2");
		Asset.queue("gfx/special/lightning_line_yellow");

		Asset.queue("gfx/special/beam/yellow/beam_start");
		Asset.queue("gfx/special/beam/yellow/beam_middle");
		Asset.queue("gfx/special/beam/yellow/beam_end");

		// Pads the index to four digits: i = 5 gives frame0005 and i = 12 gives frame0012,
		// covering frames 0 through 14.
		for (int i = 0; i <= 14; i++) {
			String num = "";
			if (i < 10) num += "0";
			Asset.queue("gfx/special/electricity_overlay_yellow/frame00" + num + i);
		}
	}

	@Override
	public ObjectType[] getTargetTypes() {
		// First shot targets a star, second an empty square.
		return shotsLeft == 2
			? new ObjectType[] {ObjectType.RED, ObjectType.ORANGE, ObjectType.YELLOW, ObjectType.GREEN,
				ObjectType.BLUE, ObjectType.VIOLET, ObjectType.COLORLESS}
			: new ObjectType[] {ObjectType.EMPTY};
	}

	@Override
	public void applyEffect() {
		// A single-cell, free-moving targeter tied back to this power through spell.
		target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
		target.spell = this;
		embed(target);
	}

	@Override
	public void deactivate() {
		super.deactivate();
	}

	@Override
	public void expire() {
		SpecialBar.getInstance().resetEnergy(3);
		SpecialBar.getInstance().resetEnergy(0);
		super.expire();
	}

	@Override
	public void start(int column, int row) {
		super.start(column, row);
		// The first call picks the star and aims the cursor at it; each later call overwrites the
		// empty-cell target and removes the fake cursor.
		if (firstColumn == -1) {
			firstColumn = column;
			firstRow = row;
			Cursor.getInstance().aimAt(column, row);
		}
		else {
			secondColumn = column;
			secondRow = row;
			Engine.activeLayer.remove(fakeCursor);
		}
	}

	@Override
	public void handleMessage(Event e) {
		if (e.source == this) {
			if (e.message.equals("hit_square")) {
				// Clears the first-shot bolt and the muzzle glow; nulling them lets step start the
				// next shot.
				Engine.activeLayer.remove(lightning);
				lightning = null;
				Engine.activeLayer.remove(gunEffect);
				gunEffect = null;

				GameBoard board = GameBoard.getInstance();
				BoardObject obi = board.getObjectAt(originX, originY);
				// After the first shot, the shake is stopped and its scale restored. The overlay
				// is then re-embedded with triggers that give it a fresh random angle each loop
				// and remove it when its animation stops.
				if (shotsLeft == 1) {
					if (obi != null && obi instanceof Star) {
						DrawableObject fx;
						ScalePulse shake = (ScalePulse) obi.getChild("cshake");
						shake.resetScale();
						obi.removeChildByName("cshake");

						fx = obi.findEmbedded("electric_fx");
						fx.rotation.velocity.setX(0);
						fx.addTrigger(new Trigger("rotate",
							new Event(fx, EventType.GAME, "animation_loop"),
							new Event(this, EventType.GAME, "rotate_fx", fx),
							TriggerScope.TARGET));
						fx.addTrigger(new Trigger("kill",
							new Event(fx, EventType.GAME, "animation_stop"),
							new Event(fx, EventType.GAME, "kill"),
							TriggerScope.LOCAL));
						obi.embed(fx);

						obi.setEffect();
					}
					// The fake targeter sits one z step below the real one at the star's spot,
					// marking it while the second cell is picked.
					fakeCursor = Targeter.createFake();
					fakeCursor.position.set(target.position.getX(), target.position.getY(),
						target.position.getZ() - 1);
					Engine.activeLayer.add(fakeCursor);
				}
				// This branch makes the copy; for any other shotsLeft, including right after the
				// shock branch above, the trailing else calls super.deactivate().
				if (shotsLeft == 0) {
					firstStar = board.getObjectAt(firstColumn, firstRow);
					secondStar = board.getObjectAt(secondColumn, secondRow);
					float[] pos = board.getCellPosition(firstColumn, firstRow);
					float[] pos2 = board.getCellPosition(secondColumn, secondRow);
					float[] centerPos = GameBoard.cellCenter(secondColumn, secondRow);

					// A copy is made only when the first cell still holds a star and the second is
					// still empty.
					if (firstStar != null && secondStar == null && firstStar instanceof Star) {
						starLightning = new Lightning("star_lightning", "yellow");
						starLightning.position.set(0, 0, 32);
						starLightning.setEndpoints(pos[0], pos[1], pos2[0], pos2[1]);
						Engine.activeLayer.add(starLightning);

					// Double us!
						secondStar = BoardObject.create(firstStar.getType().getValue());
						// The copy has the same type value, starts fully transparent at z -5 and
						// is revealed by the flash below; inTutorial stays true until finish.
						board.placeObject(secondStar, secondColumn, secondRow);
						secondStar.position.set(centerPos[0], centerPos[1], -5);
						secondStar.color.set(1, 1, 1, 0);
						secondStar.setEffect();
						board.embed(secondStar);
						board.inTutorial = true;

					// Show a star effect.
						DrawableObject effect = DrawableObject.obtain("star_effect");
						// The white star sprite is used when smile_mode is "False", and the shine
						// sprite otherwise.
						if (Engine.settings.getData("smile_mode").equals("False"))
							effect.sprite.setAsset(Asset.load("gfx/stars/star_white"));
						else effect.sprite.setAsset(Asset.load("gfx/stars/sm/shine"));
						effect.position.set(pos2[0], pos2[1], 33);
						effect.scale.set(0.0f, 0.0f);
						// The flash grows from 0 to full scale. On reaching it, the flash fades to
						// alpha 0 over 0.5 while the copy jumps to full alpha with a 0 duration.
						effect.scale.tweenTo(1.0f, 1.0f, 2.0f, Easing.CONSTANT);
						effect.addTrigger(new Trigger("show_star",
							new Event(effect, EventType.GAME, "reached_target_scale"),
							new Event[] {
								new Event(effect, EventType.GAME, "color.tweenTo", new Object[] {
									Float.valueOf(1), Float.valueOf(1), Float.valueOf(1),
									Float.valueOf(0), Float.valueOf(0.5f), Easing.CONSTANT}),
								new Event(secondStar, EventType.GAME, "color.tweenTo",
									new Object[] {
									Float.valueOf(1), Float.valueOf(1), Float.valueOf(1),
									Float.valueOf(1), Float.valueOf(0), Easing.CONSTANT})
							},
							TriggerScope.TARGET));
						// When the fade completes, finish settles both stars and this flash is
						// killed.
						effect.addTrigger(new Trigger("finish",
							new Event(effect, EventType.GAME, "reached_target_color"),
							new Event[] {
								new Event(this, EventType.GAME, "finish"),
								new Event(effect, EventType.GAME, "kill")},
							TriggerScope.TARGET));
						Engine.activeLayer.add(effect);
					}
				}
				else super.deactivate();

				e.consume();
			}
			else if (e.message.equals("rotate_fx")) {
				DrawableObject fx = (DrawableObject) e.data;
				// Scales randomBalanced() by pi to give the overlay a new random angle on each
				// loop.
				fx.rotation.setAngle(MathUtil.randomBalanced()*((float) Math.PI));
				e.consume();
			}
			else if (e.message.equals("finish")) {
				GameBoard board = GameBoard.getInstance();
				DrawableObject fx;
				// Hides the overlay still embedded in the original star; its kill trigger only
				// fires when the animation stops.
				fx = firstStar.findEmbedded("electric_fx");
				fx.sprite.currentSprite.visible = false;
				Engine.activeLayer.remove(starLightning);
				firstStar.setRest();
				secondStar.setRest();
				// Releases the inTutorial flag set when the copy was placed, and marks the board
				// changed now that both stars are at rest.
				board.inTutorial = false;
				board.boardChanged = true;
				super.deactivate();
				e.consume();
			}
		}
		if (!e.isConsumed()) super.handleMessage(e);
	}

	@Override
	public void step(float dt) {
		super.step(dt);
		if (powerActive) {
			Cursor curs = Cursor.getInstance();
			if (curs.isAimed() && lightning == null && starLightning == null) {
				// While shots remain, a timed bolt is fired; with none left, the copy step runs at
				// once through hit_square.
				if (shotsLeft != 0) {
					float[] cPos = curs.getPosition();
					float dir = curs.getAngle();
					float[] targetPos = GameBoard.getInstance().getCellPosition(originX, originY);

					BoardObject target = GameBoard.getInstance().getObjectAt(originX, originY);

					// The bolt and glow start 15 units ahead of the cursor along its angle.
					float sx = cPos[0] + 15*(float)Math.cos(dir);
					float sy = cPos[1] + 15*(float)Math.sin(dir);
					lightning = new Lightning("lightning", "yellow");
					lightning.position.set(0, 0, 30);
					lightning.setEndpoints(sx, sy, targetPos[0], targetPos[1]);
					ValueNode hp = new ValueNode("hp", lightningHp, Limit.obtain(0, lightningHp));
					hp.setDelta(-1);
					lightning.addChild(hp);
					lightning.addTrigger(new Trigger("hit_square",
						new Event(lightning, EventType.GAME, "hp_minimum_value_reached"),
						new Event(this, EventType.GAME, "hit_square"),
						TriggerScope.TARGET));

					Engine.activeLayer.add(lightning);

					DrawableObject fx = DrawableObject.obtain("electric_fx");
					fx.position.set(0, 0, 99);
					fx.sprite.setAsset(Asset.load("gfx/special/electricity_overlay_yellow"));
					fx.rotation.velocity.setX(45);
					fx.rotation.setAngle(MathUtil.randomBalanced()*((float) Math.PI));

					target.embed(fx);
					// The shake and overlay added here are undone by the first-shot branch of
					// hit_square, which finds them by the names cshake and electric_fx.
					target.addChild(new ScalePulse("cshake", 8));
					target.setEffect();

					gunEffect = DrawableObject.obtain("gun_effect");
					gunEffect.position.set(sx, sy, 31);
					gunEffect.scale.set(0.35f, 0.35f);
					gunEffect.sprite.setAsset(Asset.load("gfx/special/rippleball_yellow"));
					gunEffect.rotation.velocity.setX(45);

					DrawableObject gunFx = DrawableObject.obtain("gun_effect_inside");
					gunFx.sprite.setAsset(Asset.load("gfx/special/rippleball_yellow"));
					gunFx.scale.set(0.75f, 0.75f);
					// The inner ripple spins opposite to the outer one at twice its speed: -90
					// against 45.
					gunFx.rotation.velocity.setX(-2*gunEffect.rotation.velocity.getX());

					gunEffect.embed(gunFx);

					Engine.activeLayer.add(gunEffect);
				}
				else handleMessage(new Event(this, EventType.GAME, "hit_square"));
			}
		}
	}
}
