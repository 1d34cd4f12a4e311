/*
 * Fires one acid projectile per board column, left to right, and turns the star each one lands on
 * colorless. No target is picked: applyEffect calls start(0, 0), and once the cursor reports it is
 * aimed, step fires column 0 and starts a repeating 0.25 s timer whose finish messages fire the
 * remaining columns in order, tracked by shotCount. Each projectile flies up along the cursor
 * angle and is flipped above its column when it leaves view. It then falls until its hp counter
 * runs out, which sends hit_square back here with the column and row. The splash and the colorless
 * change happen in hit_square, and the power ends on the last column's hit or, if the last column
 * is empty, when that projectile vanishes.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FinishPolicy;
import com.dranotec.bolt.HandlePolicy;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TimerNode;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.VisibilityListenerNode;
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
import com.dranotec.star_reaction.Star;

import java.util.ArrayList;

public final class AcidBurstPower extends SpecialPower {
	/**
	 * Created in step on the first shot; being non-null from then on keeps step from firing column
	 * 0 again.
	 */
	private TimerNode shotTimer;
	/**
	 * Index of the next column to fire, incremented after every spawn, so it equals the number of
	 * projectiles launched so far.
	 */
	private int shotCount;

	public AcidBurstPower() {
		super();
		maxShots = 1;
		shotsLeft = 1;
		shotTimer = null;
		shotCount = 0;
	}

	@Override
	public String getKey() {
		return "Acid Burst";
	}

	@Override
	public String getPowerId() {
		return "yellow_green";
	}

	@Override
	public String getName() {
		return "Acid rains on every column, turning the\ntopmost stars colorless. " +
			"(Colorless stars\ncan be matched with any color.)";
	}

	@Override
	public String getLabel() {
		return "Press \"Activate\"!\nNo targeting necessary.";
	}

	@Override
	public boolean isReady() {
		return true;
	}

	/**
	 * Queues both sounds and every frame of the two acid animations; hit_square and
	 * spawnAcidColumn later load the animations by their folder names.
	 */
	@Override
	public void onActivate() {
		Asset.queue("snd/sfx/slime");

		Asset.queue("gfx/special/acidBulletYellow/frame0000");
		Asset.queue("gfx/special/acidBulletYellow/frame0001");
		Asset.queue("gfx/special/acidBulletYellow/frame0002");
		Asset.queue("gfx/special/acidBulletYellow/frame0003");
		Asset.queue("gfx/special/acidBulletYellow/frame0004");
		Asset.queue("gfx/special/acidBulletYellow/frame0005");

		Asset.queue("gfx/special/acidSingleYellow/frame0000");
		Asset.queue("gfx/special/acidSingleYellow/frame0001");
		Asset.queue("gfx/special/acidSingleYellow/frame0002");
		Asset.queue("gfx/special/acidSingleYellow/frame0003");
		Asset.queue("gfx/special/acidSingleYellow/frame0004");
		Asset.queue("gfx/special/acidSingleYellow/frame0005");
		Asset.queue("gfx/special/acidSingleYellow/frame0006");
		Asset.queue("gfx/special/acidSingleYellow/frame0007");
		Asset.queue("gfx/special/acidSingleYellow/frame0008");
		Asset.queue("gfx/special/acidSingleYellow/frame0009");
		Asset.queue("gfx/special/acidSingleYellow/frame0010");
		Asset.queue("gfx/special/acidSingleYellow/frame0011");
		Asset.queue("gfx/special/acidSingleYellow/frame0012");
		Asset.queue("gfx/special/acidSingleYellow/frame0013");
		Asset.queue("gfx/special/acidSingleYellow/frame0014");
		Asset.queue("gfx/special/acidSingleYellow/frame0015");
		Asset.queue("gfx/special/acidSingleYellow/frame0016");
		Asset.queue("gfx/special/acidSingleYellow/frame0017");
		Asset.queue("gfx/special/acidSingleYellow/frame0018");
		Asset.queue("gfx/special/acidSingleYellow/frame0019");
		Asset.queue("gfx/special/acidSingleYellow/frame0020");

		Asset.queue("snd/sfx/sploosh");
	}

	@Override
	public ObjectType[] getTargetTypes() {
		return new ObjectType[] {ObjectType.ANY};
	}

	/**
	 * Skips targeting by starting at the fixed cell (0, 0); the columns hit are chosen by
	 * shotCount, not by this cell.
	 */
	@Override
	public void applyEffect() {
		start(0, 0);
	}

	@Override
	public void deactivate() {
		super.deactivate();
	}

	@Override
	public void expire() {
		SpecialBar.getInstance().resetEnergy(3);
		SpecialBar.getInstance().resetEnergy(2);
		super.expire();
	}

	@Override
	public void start(int column, int row) {
		super.start(column, row);
		// The cursor is reset after the base start, and step waits for it to report isAimed()
		// before the first shot.
		Cursor.getInstance().reset();
	}

	@Override
	public void handleMessage(Event e) {
		// Only messages this power addressed to itself are handled here; anything left unconsumed
		// falls through to the base handler at the end.
		if (e.source == this) {
			if (e.message.equals("hit_square")) {
				// The {column, row} pair packed by the projectile's hit_square trigger in
				// spawnAcidColumn.
				int[] args = (int[]) e.data;
				int column = args[0];
				int row = args[1];

				GameBoard board = GameBoard.getInstance();
				// Two positions are used: getCellPosition places the droplet burst and cellCenter
				// places the splash animation.
				float[] cellEffectPos = board.getCellPosition(column, row);
				float[] cellPos = GameBoard.cellCenter(column, row);

				SoundInstance.play(SoundInstance.create("sploosh", Asset.load("snd/sfx/sploosh")));
				DrawableObject acidSingle = DrawableObject.obtain("acid_single");
				acidSingle.sprite.setAsset(Asset.load("gfx/special/acidSingleYellow"));
				acidSingle.position.set(cellPos[0], cellPos[1], 99);
				// When its animation stops, the splash asks the board to drop it from the extra
				// objects and kills itself, so nothing else has to clean it up.
				acidSingle.addTrigger(new Trigger("kill",
						new Event(acidSingle, EventType.GAME, "animation_stop"),
						new Event[] {
							new Event(board, EventType.GAME, "remove_extra", acidSingle),
							new Event(acidSingle, EventType.GAME, "kill")}, TriggerScope.TARGET));

				board.embed(acidSingle);
				// Registered in extraObjects, the list the trigger's remove_extra event is aimed
				// at.
				board.extraObjects.add(acidSingle);

			// This is a particle effect.
				ParticleGroup pgroup = new ParticleGroup("endless_red_psys");
				Engine.activeLayer.add(pgroup);

				ArrayList<DrawableObject> parts = new ArrayList<DrawableObject>();
				DrawableObject obj;

				obj = DrawableObject.obtain("acid_part");
				obj.position.set(0, 0, 30);
				obj.sprite.setAsset(Asset.load("gfx/special/acidBulletYellow"));
				obj.rotation.randomStart = true;
				obj.scale.set(0.3f, 0.3f);
				obj.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
				obj.removeWhenCulled = true;
				obj.cullable = true;
				obj.boundsFixed = true;
				parts.add(obj);

				ParticleEmitter pemit = new ParticleEmitter("gen", parts);
				// Same droplet template as the muzzle spray, but emitted along +x with a wide 1.0
				// spread so drops fan out from the hit cell; emitRate 40 drops to 20 when
				// particle_amount is low.
				pemit.lifeTimer.setValue(0);
				pemit.holdEmission = true;
				pemit.emitRate = 40;
				if (Engine.settings.getData("particle_amount").equals("low")) pemit.emitRate /= 2;
				pemit.lifeBase = 9999;
				pemit.emitPosition.setXY(600, 0);
				pemit.emitPosition.damping = 0.98f;
				pemit.spreadAngle = 1.0f;
				pemit.spreadJitter = 0.2f;
				pemit.position.set(cellEffectPos[0], cellEffectPos[1]);
				pgroup.addObject(pemit);

				// A strong downward pull of 2700 makes the droplets arc down.
				pgroup.addObject(new Drift("gravity", Velocity.obtainXY(0, 2700)));

				// The last column's hit ends the power, but the colorless change below still runs
				// because this branch does not return.
				if (column == GameBoard.columns - 1)
					handleMessage(new Event(this, EventType.GAME, "end_power"));
				BoardObject obi = board.getObjectAt(column, row);
				// Only stars change; any other object at the hit cell is left as is, yet the board
				// is still marked changed.
				if (obi instanceof Star) ((Star) obi).setColorless();
				board.boardChanged = true;
				e.consume();
			}
			else if (e.message.equals("shot_timer_finish")) {
				// Column 0 was fired from step, so the first timer message fires column 1.
				spawnAcidColumn(shotCount);
				shotCount++;
				// With 8 columns, for example, step fires column 0 and seven timer messages fire
				// columns 1 to 7; after the seventh, shotCount is 8 and the timer is stopped.
				if (shotCount >= GameBoard.columns) {
					shotTimer.stop();
				}
				e.consume();
			}
			else if (e.message.equals("flip_projectile")) {
				// Sent when a projectile first leaves view. It is moved to its own column's x with
				// its y kept, turned 180 degrees, and sent straight back with its vertical speed
				// negated and no horizontal speed.
				DrawableObject obj = (DrawableObject) e.data;

				int column = ((Integer) obj.getData("column")).intValue();
				float[] cellPos = GameBoard.getInstance().getCellPosition(column, originY);
				obj.position.set(cellPos[0], obj.position.getY());

				obj.rotation.addAngle((float) Math.PI);
				obj.position.velocity.setXY(0, -obj.position.velocity.getY());
				e.consume();
			}
			else if (e.message.equals("end_power")) {
				// Reached from the last column's hit or from the last empty-column projectile
				// vanishing.
				super.deactivate();
				e.consume();
			}
		}

		if (!e.isConsumed()) super.handleMessage(e);
	}

	/**
	 * Launches the projectile for one column and the muzzle spray at the cursor; the projectile's
	 * own triggers report back through hit_square, flip_projectile and end_power.
	 */
	private void spawnAcidColumn(int column) {
		SoundInstance.play(SoundInstance.create("slime", Asset.load("snd/sfx/slime")));
		Cursor cursor = Cursor.getInstance();
		GameBoard board = GameBoard.getInstance();

		float[] cPos = cursor.getPosition();
		float dir = cursor.getAngle();

		// Scans up from row rows-1 past occupied cells, then steps back one, giving the topmost
		// star of the stack that starts at rows-1. With rows 10 and rows 9, 8 and 7 filled, the
		// loop stops at 6 and toFillY becomes 7. An empty cell at rows-1 gives rows, the
		// empty-column marker tested below.
		int toFillY = GameBoard.rows - 1;
		while (board.getObjectAt(column, toFillY) != null) toFillY--;
		toFillY++;

		// Only the y of this position is used, to size the fall back down to the row.
		float[] fillCPos = board.getCellPosition(originX, toFillY);

	// Create the projectile object.
		DrawableObject obj = DrawableObject.obtain("projectile");
		obj.sprite.setAsset(Asset.load("gfx/special/acidBulletYellow"));
		obj.origin.translate(obj.sprite.getWidth()*0.55f, 0);
		obj.position.set(cPos[0], cPos[1], 32);
		obj.rotation.setAngle(dir);
		obj.position.velocity.setXY(900*(float)Math.cos(dir), 900*(float)Math.sin(dir));

		// hp is the climb from the cursor to the world top plus 1.25 sprite widths beyond it, and
		// endHp adds the fall from the world top to the target row. Draining at 900, the same
		// figure as the launch speed, the counter reaches 0 at about the time the projectile
		// reaches the cell.
		float hp = cPos[1] - Engine.mainWorld.getBoundsTop()+obj.sprite.getWidth()*1.25f;
		float endHp = fillCPos[1] - Engine.mainWorld.getBoundsTop() + hp;
		// An empty column never gets a hit: the counter is set out of reach, and empty_column_kill
		// removes the projectile instead.
		if (toFillY == GameBoard.rows) endHp = 999999;
		ValueNode health = new ValueNode("hp", endHp, Limit.obtain(0, endHp));
		health.setDelta(-900);
		obj.addChild(health);

	// When hp reaches 0, do the acid and delete the projectile.
		obj.addTrigger(new Trigger("hit_square",
			new Event(obj, EventType.GAME, "hp_minimum_value_reached"),
			new Event(this, EventType.GAME, "hit_square", new int[] {column, toFillY}),
			TriggerScope.TARGET));
		obj.addTrigger(new Trigger("kill",
			new Event(obj, EventType.GAME, "hp_minimum_value_reached"),
			new Event(obj, EventType.GAME, "kill"),
			TriggerScope.LOCAL));
		obj.cullable = true;
		Engine.activeLayer.add(obj);

		// column is read back by flip_projectile to find the x to drop into.
		obj.setData("column", Integer.valueOf(column));
		obj.setData("row", Integer.valueOf(toFillY));

	// When projectile vanishes, turn around.
		obj.addChild(new VisibilityListenerNode());
		// Besides flipping, this enables empty_column_kill, so that trigger only matters after the
		// projectile has turned around.
		Trigger trig = new Trigger("flip",
			new Event(obj, EventType.GAME, "became_invisible"),
			new Event[] {
				new Event(this, EventType.GAME, "flip_projectile", obj),
				new Event(obj, EventType.GAME, "enable_trigger", "empty_column_kill") },
			TriggerScope.TARGET);
		trig.finishPolicy = FinishPolicy.TOGGLE;
		trig.handlePolicy = HandlePolicy.CATCH;
		obj.addTrigger(trig);

	// If the column is empty, delete the projectile when it vanishes.
		if (toFillY == GameBoard.rows) {
			if (column < GameBoard.columns-1) {
				trig = new Trigger("empty_column_kill",
					new Event(obj, EventType.GAME, "became_invisible"),
					new Event(obj, EventType.GAME, "kill"),
					TriggerScope.TARGET);
			}
			else {
				// The last column also ends the power here, since an empty last column never
				// reaches hit_square.
				trig = new Trigger("empty_column_kill",
					new Event(obj, EventType.GAME, "became_invisible"),
					new Event[] {
						new Event(this, EventType.GAME, "end_power"),
						new Event(obj, EventType.GAME, "kill"),},
					TriggerScope.TARGET);
			}
			// Disabled until the flip, so the first disappearance above the board turns the
			// projectile around instead of killing it.
			trig.enabled = false;
			obj.addTrigger(trig);
		}

	// This is a particle effect.
		ParticleGroup pgroup = new ParticleGroup("yellow_green_psys");
		Engine.activeLayer.add(pgroup);

		ArrayList<DrawableObject> parts = new ArrayList<DrawableObject>();
		DrawableObject part;

		part = DrawableObject.obtain("acid_part");
		part.sprite.setAsset(Asset.load("gfx/special/acidBulletYellow"));
		part.rotation.randomStart = true;
		part.scale.set(0.3f, 0.3f);
		part.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
		part.removeWhenCulled = true;
		part.cullable = true;
		part.boundsFixed = true;
		parts.add(part);

		ParticleEmitter pemit = new ParticleEmitter("gen", parts);
		pemit.lifeTimer.setValue(0);
		pemit.holdEmission = true;
		pemit.emitRate = 40;
		if (Engine.settings.getData("particle_amount").equals("low")) pemit.emitRate /= 2;
		pemit.lifeBase = 9999;
		// Sprays along the cursor angle with a tight 0.1 spread, unlike the wide fan at the hit
		// cell.
		pemit.emitPosition.setXY(650*(float)Math.cos(cursor.getAngle()), 650*(float)Math.sin(cursor.getAngle()));
		pemit.emitPosition.damping = 0.98f;
		pemit.spreadAngle = 0.1f;
		pemit.spreadJitter = 0.2f;
		pemit.position.set(cPos[0], cPos[1], 34);
		pgroup.addObject(pemit);

		pgroup.addObject(new Drift("gravity", Velocity.obtainXY(0, 2700)));

		cursor.recoil(8);
	}

	@Override
	public void step(float dt) {
		super.step(dt);

		// Runs once per activation, because shotTimer is non-null afterwards; column 0 fires at
		// once instead of after the first 0.25 s.
		if (powerActive && Cursor.getInstance().isAimed() && shotTimer == null) {
			spawnAcidColumn(0);
			shotTimer = new TimerNode("shot");
			shotTimer.startTimer(0.25f);
			// The timer is stopped explicitly in shot_timer_finish once every column has fired.
			shotTimer.repeatCount = -1;
			addChild(shotTimer);
			shotCount++;
		}
	}
}
