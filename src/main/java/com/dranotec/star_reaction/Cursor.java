package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.Tween;

/**
 * The player's gun, which the special powers fire from. One instance is shared by every power
 * and added to the active layer by GameController.showResultScreens.
 *
 * The body is this object. Its pointer (the barrel arm) is embedded at the pivot and turns
 * relative to the body's own rotation, so a world angle a is reached with a pointer angle of
 * a - rotation. Shots leave from the muzzle at the barrel's far end, along getAngle().
 */
public final class Cursor extends DrawableObject
{
	private static Cursor instance;

	/**
	 * Rest position in the world, whose view is centred on 0: left of the board (which is centred
	 * at x 70 and about 950 wide), level with its centre.
	 */
	private static final float REST_X = -700.0f;
	private static final float REST_Y = 0.0f;
	private static final float DEPTH = 40.0f;
	/**
	 * World angle the pointer returns to on reset: straight toward -y, the board's top (row 0 has
	 * the smallest y), where the automatic powers shoot out of the screen before dropping into a
	 * column.
	 */
	private static final float REST_ANGLE = -(float)Math.PI / 2.0f;
	/** Seconds the pointer takes to turn onto a new aim. */
	private static final float AIM_TIME = 0.5f;
	/** Seconds the barrel takes to return after a recoil kick. */
	private static final float RECOIL_TIME = 0.2f;

	/** The arm that turns about the pivot; its rotation is relative to the body's. */
	private DrawableObject pointer;
	/** The barrel sprite, embedded in the pointer so that it reaches from the pivot outwards. */
	private DrawableObject barrel;

	/** Vertical slide of the whole cursor; its value is the cursor's y. */
	public final Slide slide;

	/**
	 * True while the targeter rests on a cell the power accepts (showValid); a click on the cannon
	 * then fires ("To fire, click the cannon!"). Cleared by showInvalid, reset and the shot.
	 */
	private boolean aimValid;

	private Cursor()
	{
		super("cursor");
		sprite.setAsset(Asset.load("gfx/ui/gun/gun_body"));

		pointer = DrawableObject.obtain("cursor_pointer");
		pointer.position.set(0.0f, 0.0f, 1.0f);
		embed(pointer);

		barrel = DrawableObject.obtain("cursor_barrel");
		barrel.sprite.setAsset(Asset.load("gfx/ui/gun/gun_barrel"));
		barrel.position.set(getBarrelLength() / 2.0f, 0.0f, 0.0f);
		pointer.embed(barrel);

		slide = new Slide();

		// The cannon is the fire button; its bounding box follows the body's size.
		setSize(sprite.getWidth(), sprite.getHeight());
		useDimensions = true;
		addChild(ButtonNode.createDefault());

		// Waits one screen height (1080) off its rest position until show() slides it in.
		position.set(REST_X, REST_Y + 1080.0f, DEPTH);
		pointer.rotation.setAngle(REST_ANGLE);
	}

	/** The one cursor, created on first use. */
	public static Cursor getInstance()
	{
		if(instance == null)
		{
			instance = new Cursor();
		}
		return instance;
	}

	private float getBarrelLength()
	{
		return barrel.sprite.getWidth();
	}

	/** A disposed cannon (its level's layer is gone) is built anew on the next use, as the special bar is. */
	@Override
	public void dispose()
	{
		instance = null;
		super.dispose();
	}

	/** Slides the cursor in from below to its rest position. */
	public void show()
	{
		invisible = false;
		position.tweenTo(REST_X, REST_Y, DEPTH, 2.5f, Easing.EASEOUT);
	}

	/**
	 * Turns the pointer back to its rest aim, straight up, and brings the cannon back to its rest
	 * position (a power's deactivate may have sent it off its rest height, e.g. off screen).
	 */
	public void reset()
	{
		aimValid = false;
		pointer.rotation.tweenTo(REST_ANGLE - rotation.getAngle(), AIM_TIME, Easing.HERMITE);
		position.tweenTo(REST_X, REST_Y, DEPTH, AIM_TIME, Easing.HERMITE);
	}

	/** Turns the pointer toward the centre of a board cell; isAimed() is false until it gets there. */
	public void aimAt(int column, int row)
	{
		float[] pivot = getPointerPosition();
		float[] cell = GameBoard.getInstance().getCellPosition(column, row);
		float angle = MathUtil.angle(pivot[0], pivot[1], cell[0], cell[1]);
		pointer.rotation.tweenTo(angle - rotation.getAngle(), AIM_TIME, Easing.HERMITE);
	}

	/** True once the pointer has stopped turning onto its aim. */
	public boolean isAimed()
	{
		return pointer.rotation.isIdle();
	}

	/** World angle of the barrel, in radians. */
	public float getAngle()
	{
		return rotation.getAngle() + pointer.rotation.getAngle();
	}

	/** The arm that turns about the pivot. */
	public DrawableObject getPointerObject()
	{
		return pointer;
	}

	/** World position of the pivot the pointer turns about. */
	public float[] getPointerPosition()
	{
		float angle = rotation.getAngle();
		float x = pointer.position.getX();
		float y = pointer.position.getY();
		return new float[] {
			position.getX() + x * (float)Math.cos(angle) - y * (float)Math.sin(angle),
			position.getY() + x * (float)Math.sin(angle) + y * (float)Math.cos(angle)};
	}

	/** World position of the muzzle, at the far end of the barrel, where shots leave. */
	public float[] getPosition()
	{
		float[] pivot = getPointerPosition();
		float length = barrel.position.getX() + getBarrelLength() / 2.0f;
		float angle = getAngle();
		return new float[] {
			pivot[0] + length * (float)Math.cos(angle),
			pivot[1] + length * (float)Math.sin(angle)};
	}

	/** Kicks the barrel back by amount units along its axis; it eases back into place. */
	public void recoil(float amount)
	{
		float rest = getBarrelLength() / 2.0f;
		barrel.position.set(rest - amount, 0.0f, 0.0f);
		barrel.position.tweenTo(rest, 0.0f, 0.0f, RECOIL_TIME, Easing.EASEOUT);
	}

	/** Targeter feedback: the pointer is over a cell the power accepts. */
	public void showValid()
	{
		aimValid = true;
		barrel.color.set(1.0f, 1.0f, 1.0f, 1.0f);
	}

	/** Targeter feedback: the pointer is over a cell the power refuses. */
	public void showInvalid()
	{
		aimValid = false;
		barrel.color.set(1.0f, 0.4f, 0.4f, 1.0f);
	}

	/** A click on the cannon fires the waiting power at the targeter's cell (Targeter hears use_power). */
	@Override
	public void handleMessage(Event event)
	{
		if(event.source == this && event.type == EventType.GUI && event.message.equals("press"))
		{
			if(aimValid)
			{
				aimValid = false;
				Event.dispatch(new Event(this, EventType.GAME, "use_power"));
			}
			event.consume();
		}
		if(!event.isConsumed())
			super.handleMessage(event);
	}

	@Override
	public void step(float secs)
	{
		// The cannon takes clicks only while a shot waits on it; otherwise the HUD buttons it covers take them.
		if(aimValid) ((ButtonNode)getChild("CButton")).enable(); else ((ButtonNode)getChild("CButton")).disable();
		if(!slide.isFinished())
		{
			slide.update(secs);
			position.set(position.getX(), slide.value);
		}
		super.step(secs);
	}

	/**
	 * A tweened value for the cursor's vertical slide. While it runs, the cursor's y follows it;
	 * at rest its value is the cursor's current y.
	 */
	public final class Slide
	{
		private float value;
		private float delay;
		private final Tween tween = new Tween();

		/** Current value: the cursor's y. */
		public float getValue()
		{
			return isFinished() ? position.getY() : value;
		}

		/** True when no slide is running. */
		public boolean isFinished()
		{
			return tween.isFinished();
		}

		/** Slides from one value to another after delay seconds, over duration seconds. */
		public void animate(float from, float to, float delay, float duration, Easing easing)
		{
			value = from;
			this.delay = delay;
			tween.setValuesAndEasing(new float[] {from}, new float[] {to}, duration, easing);
		}

		/** Slides by delta from the current value, over duration seconds. */
		public void animateBy(float delta, float duration, Easing easing)
		{
			float from = getValue();
			animate(from, from + delta, 0.0f, duration, easing);
		}

		private void update(float secs)
		{
			if(delay > 0.0f)
			{
				delay -= secs;
				return;
			}
			value = tween.update(secs)[0];
		}
	}
}
