package com.dranotec.bolt;

/**
 * Untied logo animation.
 */
public final class SplashLogo extends DrawableObject {

/* public */

	/** {@code true} if untied logo has been started. */
	public static boolean started = false;

/* private */

	/** {@code true} if final position is reached. */
	private boolean targetReached = false;

	/** Animation duration per letter. */
	private float letterDuration = 0.75f;

	/** Easing mode for letter animation. */
	private Easing letterEasing = Easing.ELASTICOUT;

	/** Letter interval timer. */
	private float letterTimer = letterDuration / 4;

	/** Letter interval time. */
	private float letterInterval = letterTimer;

	/** Index of letter that is animating. */
	private int letterIndex = 0;

	/** {@code true} if letter animation has started. */
	private boolean letterStarted = false;

	/** Delay in seconds before animation begins. */
	private float startDelay = 0.25f;

	/** Time to hold logo on screen. */
	private float holdTime = 1.4f;

	/** Background image. */
	private DrawableObject bg;

	/** Drawables of letters. */
	private DrawableObject[] letters;

	/** Letter slide sound. */
	private Asset letterSound;

	/** Logo appears against black background sound. */
	private Asset voopSound;

/* public */

	/**
	 * Constructor.
	 * @param name Instance name
	 */
	public SplashLogo(final String name) {
		super(name);

		bg = DrawableObject.obtain("bg");
		bg.sprite.setAsset(Asset.load("gfx/pixel"));
		bg.scale.set(1920.0f, 1080.0f);
		bg.color.set(0.0f, 0.0f, 0.0f, 1.0f);
		bg.position.set(0.0f, 0.0f, -300.0f);
		embed(bg);

		// Six letter sprites plus one caption sprite. The last one's arrival drives the next
		// stage.
		letters = new DrawableObject[7];
		for (int i = 0; i < 7; i++) {
			DrawableObject letter = DrawableObject.obtain("letter");
			// Letters start offset and black, then tween to the origin and to white.
			letter.position.set(60.0f, 120.0f);
			letter.color.set(0.0f, 0.0f, 0.0f, 1.0f);
			embed(letter);
			letters[i] = letter;
		}

		letters[0].sprite.setAsset(Asset.load("gfx/utglogo/untied/U"));
		letters[1].sprite.setAsset(Asset.load("gfx/utglogo/untied/N"));
		letters[2].sprite.setAsset(Asset.load("gfx/utglogo/untied/T"));
		letters[3].sprite.setAsset(Asset.load("gfx/utglogo/untied/I"));
		letters[4].sprite.setAsset(Asset.load("gfx/utglogo/untied/E"));
		letters[5].sprite.setAsset(Asset.load("gfx/utglogo/untied/D"));

		letters[6].sprite.setAsset(Asset.load("gfx/utglogo/games_static"));

		letterSound = Asset.load("snd/sfx/untied_letter");
		voopSound = Asset.load("snd/sfx/voop");
	}

/* Parent */

	/**
	 * Handle system events.
	 * @param event Event to handle
	 */
	@Override
	public void handleMessage(final Event event) {
		super.handleMessage(event);

		if (event.type == EventType.GAME) {
			if (event.message.equals("reached_target_location")) {
				// Only the last letter's arrival ends the letter phase. All letters are then
				// replaced by the full animation.
				if (event.source == letters[letters.length - 1]) {
					for (int i = 0; i < letters.length; i++) {
						unembed(letters[i]);
					}
					DrawableObject fullAnim = DrawableObject.obtain("full_anim");
					fullAnim.sprite.setAsset(Asset.load("gfx/utglogo/full"));
					embed(fullAnim);
					SoundInstance.play(SoundInstance.create("voop", voopSound));
					targetReached = true;
				}
			} else if (event.message.equals("animation_stop")) {
				// When the full animation stops it is swapped for the static image.
				if (event.source.name.equals("full_anim")) {
					unembed((DrawableObject)event.source);
					DrawableObject fullStatic = DrawableObject.obtain("full_static");
					fullStatic.sprite.setAsset(Asset.load("gfx/utglogo/full_static"));
					embed(fullStatic);
				}
			}
		}
	}

	/** Initialize the object. */
	@Override
	public void init() {
		// The initialized guard keeps setup to a single run.
		if (!initialized) {
			super.init();
				
			started = true;

			if (DisplaySettings.getOrientation() == Orientation.PORTRAIT) {
				scale.set(0.5625f, 0.5625f);
				// The background height is divided by the scale so it still covers after scaling.
				// 1920 / 0.5625 is about 3413.
				bg.scale.set(1920, 1920.0f / scale.getY());
			}

			Event.addListener(this, EventType.GAME);
		}
	}

	/**
	 * Step the object state.
	 * @param dt Frame delta in seconds
	 */
	@Override
	public void step(final float dt) {
		super.step(dt);

		startDelay -= dt;
		// letterStarted makes the first letter start only once, after the delay.
		if ((startDelay <= 0.0f) && !letterStarted) {
			letterStarted = true;
			letters[0].position.tweenTo(0.0f, 0.0f, 0.0f, letterDuration, letterEasing);
			letters[0].color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, letterDuration, Easing.EXPOOUT);
			SoundInstance.play(SoundInstance.create("untied_letter", letterSound));
		}

		if (letterStarted) {
			if (targetReached) {
				holdTime -= dt;
				if (holdTime <= 0.0f) {
					Event.dispatch(new Event(null, EventType.GAME, "game_preload"));
				}
			} else {
				letterTimer -= dt;
				if (letterTimer <= 0.0f) {
					// Adding the interval instead of resetting keeps the 0.1875 s cadence (0.75 /
					// 4) steady under uneven frames.
					letterTimer += letterInterval;
					letterIndex++;

					// After the last letter the timer keeps running, but no further tweens start.
					if (letterIndex < letters.length) {
						letters[letterIndex].position.tweenTo(0.0f, 0.0f, 0.0f, letterDuration, letterEasing);
						letters[letterIndex].color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, letterDuration, Easing.EXPOOUT);
						SoundInstance.play(SoundInstance.create("untied_letter", letterSound));
					}
				}
			}
		}
	}

	/** Dispose of the object. */
	@Override
	public void dispose() {
		Asset.unload("gfx/utglogo/untied/U");
		Asset.unload("gfx/utglogo/untied/N");
		Asset.unload("gfx/utglogo/untied/T");
		Asset.unload("gfx/utglogo/untied/I");
		Asset.unload("gfx/utglogo/untied/E");
		Asset.unload("gfx/utglogo/untied/D");

		Asset.unload("gfx/utglogo/games_static");
		Asset.unload("gfx/utglogo/full");
		Asset.unload("gfx/utglogo/full_static");

		super.dispose();
	}
}
