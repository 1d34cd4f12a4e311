/*
 * Shows the end of an endless run in stages, timed by step. When scoreDelay runs out, step flashes
 * the effects and swaps the over-par overlay for the score label and a quip. It also keeps the
 * best endless score in the save data. After buttonDelay more, the panel slides up, and then the
 * Play again and Quit buttons fade in and are enabled; init left them transparent and disabled.
 * handleMessage starts a new GameplayScene for Play again and dispatches quit_gameplay for Quit.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.TextLabel;

/**
 * Panel shown at the end of an endless game, with the score and buttons
 * to play again or quit.
 */
public final class GameOverPanel extends SpecialMessage
{

	private DrawableObject overParOverlay;

	private float scoreDelay;

	private float buttonDelay;

	private boolean scoreShown;

	private boolean buttonsShown;

	/**
	 * Starts false by Java default and is set once the buttons begin fading in, so the fade and
	 * the state change happen only once.
	 */
	private boolean buttonsEnabled;

	private ToggleButton retryButton;

	private ToggleButton quitButton;

	public GameOverPanel(final String name)
	{
		super(name);
		label.invisible = true;

		// overParOverlay sits at z 10 and is hidden when the score appears.
		overParOverlay = DrawableObject.obtain("overlay2");
		overParOverlay.position.set(0.0f, 0.0f, 10.0f);
		overParOverlay.sprite.setAsset(Asset.load("gfx/ui/overlay_over_par"));
		overParOverlay.color.alpha = 0.75f;
		embed(overParOverlay);

		effectFirst.color.set(80.0f, 0.0f, 120.0f, 1.0f);
		effectSecond.color.set(80.0f, 0.0f, 120.0f, 1.0f);

		// Seconds before the score appears. buttonDelay only starts counting after that, so with
		// 0.5-second steps the score shows on the 8th step and the panel starts moving on the
		// 14th.
		this.scoreDelay = 3.5f;
		this.buttonDelay = 2.5f;
		this.scoreShown = false;
		this.buttonsShown = false;

		// Create buttons
		ButtonStyle style;

		retryButton = new ToggleButton("retry_btn");
		retryButton.link(Asset.load("dat/button_big"));
		style = new ButtonStyle("default",
			 (BoltColor) BoxPresets.tallBox.createCopy(),
			 "Play again!",
			 "snd/sfx/on",
			 "snd/sfx/jingle_up");
		retryButton.addState(style);
		retryButton.position.set(0.0f, 350.0f, 1.0f);
		embed(retryButton);

		quitButton = new ToggleButton("quit_btn");
		quitButton.link(Asset.load("dat/button_big"));
		style = new ButtonStyle("default",
			 (BoltColor) BoxPresets.wideBox.createCopy(),
			 "Quit",
			 "snd/sfx/on",
			 "snd/sfx/jingle_down");
		quitButton.addState(style);
		quitButton.position.set(0.0f, 600.0f, 1.0f);
		embed(quitButton);
	}

	@Override
	public void handleMessage(final Event event)
	{
		if (event.type == EventType.GUI) {
			if (event.source == retryButton &&
			    event.message.equals("press")) {
				GameController.showScreen(new GameplayScene());
				event.consume();
			} else if (event.source == quitButton &&
					 event.message.equals("press")) {
				Event.dispatch(new Event(this, EventType.GAME,
							 "quit_gameplay"));
				event.consume();
			}
		}
		super.handleMessage(event);
	}

	@Override
	public void init()
	{
		if (!initialized) {
			super.init();

			Event.addListener(this, EventType.GUI);

			retryButton.color.alpha = 0.0f;
			retryButton.setState("disabled");
			quitButton.color.alpha = 0.0f;
			quitButton.setState("disabled");
		}
	}

	@Override
	public void step(final float timeDelta)
	{
		if (scoreDelay <= 0.0f) {
			if (!scoreShown) {
				scoreShown = true;
				effectFirst.color.set(1.0f, 1.0f, 1.0f, 1.0f);
				// Each effect is drawn once at the full 1920×1080 size, then shrunk back to the
				// pattern's height and faded to transparent.
				effectFirst.scale.set(1920.0f, 1080.0f);
				effectFirst.drawIgnoringColor();
				effectFirst.scale.set(1920.0f, pattern.sprite.getHeight());
				effectFirst.color.setWithTween(1.0f, 1.0f, 1.0f, 0.0f);
				effectSecond.color.set(1.0f, 1.0f, 1.0f, 1.0f);
				effectSecond.scale.set(1920.0f, 1080.0f);
				effectSecond.drawIgnoringColor();
				effectSecond.scale.set(1920.0f, pattern.sprite.getHeight());
				effectSecond.color.setWithTween(1.0f, 1.0f, 1.0f, 0.0f);
				overParOverlay.invisible = true;
				label.invisible = false;

				int score = ParBoxScreen.getInstance().scoreMeter.getTargetValue();
				this.setMessage("Score: " + score);

				TextLabel quip = new TextLabel("quip_text",
															  Asset.load("fnt/xolonium"));
				// Line breaks in the quip are replaced with spaces so it renders as a single line
				// below the score.
				quip.setContents(ReactionMessages.messageForScore(score).replace("\n", " "));
				quip.scale.set(0.5f, 0.5f);
				quip.position.set(0.0f, 75.0f, 99.0f);
				this.embed(quip);
				// Keep the best endless score
				BoltObject data = Engine.getSaveData();
				// The best score is stored as a decimal string. It is written only when no endless
				// entry exists or the new score is strictly higher, so a tie keeps the stored
				// value.
				if (data.hasData("endless") == false ||
					 score > Integer.parseInt(
						 (String) data.getData("endless")
					 )) {
					data.setData("endless", (Object) ("" + score));
					Engine.markSaveDirty();
				}
			} else if (buttonDelay <= 0.0f) {
				if (!buttonsShown) {
					buttonsShown = true;
					position.tween.duration = 1.0f;
					// Slides the panel to y -300 over one second; the buttons are enabled in a
					// later step, once isStationary reports that the move has finished.
					position.set(0.0f, -300.0f);
				}
				if (buttonsShown && position.isStationary() && !buttonsEnabled) {
					buttonsEnabled = true;
					retryButton.color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f,
								  0.5f, Easing.CONSTANT);
					retryButton.setState("default");
					quitButton.color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f,
								 0.5f, Easing.CONSTANT);
					quitButton.setState("default");
				}
			} else {
				buttonDelay -= timeDelta;
			}
		} else {
			scoreDelay -= timeDelta;
		}
		super.step(timeDelta);
	}
}
