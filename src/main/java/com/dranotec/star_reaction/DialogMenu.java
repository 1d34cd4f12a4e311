package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TagDataReader;

/**
 * A dialog box containing buttons for commonly accessed parts of menu
 * screens.
 *
 *
 */
public final class DialogMenu extends Dialog
{
	/**
	 * Quit button.
	 *
	 *
	 */
	private ToggleButton quitButton;

	/**
	 * Return button.
	 *
	 */
	private ToggleButton returnButton;

	/**
	 * Settings button.
	 *
	 *
	 */
	private ToggleButton settingsButton;

	/**
	 * Retry button.
	 *
	 */
	private ToggleButton retryButton;


	/**
	 * Create a knew DialogMenu instance.
	 *
	 * @param name name of this DialogMenu instance
	 */
	public DialogMenu(final String name)
	{
		super(name);
		// The layout comes from this asset, including the four embedded buttons that init looks up
		// by name.
		this.link(Asset.load("dat/dialog_menu"));
	}
	/**
	 * Create a DialogMenu instance based on serialized data.
	 *
	 * @param data serialized data
	 * @return the deserialized data
	 */
	public static DialogMenu deserialize(final String data)
	{
		final TagDataReader r = new TagDataReader(data);
		// A mismatched root tag is posted as an ERROR event, but parsing still goes on and a
		// DialogMenu is returned.
		if (!r.getRootTag().equals("<DialogMenu>")) {
			final GameError err = GameError.fromKey("data_cast_fail");
			err.addDetail(r.getRootTag() + " =/= <DialogMenu>");
			Event.post(EventType.ERROR, "data_cast_fail", err);
		}
		// A deserialized menu is always named "obj".
		final DialogMenu res = new DialogMenu("obj");
		String key;
		String val;
		while (r.hasNext()) {
			key = r.next();
			if (key.equals("base")) {
				val = r.next();
				Dialog.parseDialog(val, res);
			} else if (key.equals("deserialize_action")) {
				res.addAction("<DialogMenu>", r.next());
			}
		}
		return res;
	}

	/**
	 * Perform the necessary juggling to hide menu as appropriate.
	 */
	private void hideMenu()
	{
		// Disabling every button first keeps a second press from acting while the menu fades out.
		refresh();
		color.setWithTween(1.0f, 1.0f, 1.0f, 0.0f);
		// The targeted flag is set only when the active layer holds a "targeter" object.
		if (Engine.activeLayer.get("targeter") != null) {
			Engine.activeLayer.get("targeter").targeted =
				true;
		}
	}

	/**
	 * Copy this Copyable into another one. If the copy Copyable is null,
	 * the method will create an appropriate instance. Otherwise, the
	 * reference must be to an instance of the same type as the calling
	 * Copyable.
	 *
	 * @param copy copy's destination
	 * @return copy of this instance
	 */
	@Override
	public Copyable copyInto(final Copyable copy) {
		Copyable res;
		if (copy == null) {
			res = new DialogMenu(new String(name));
		} else {
			res = copy;
		}
		// A destination of another type throws here, before any base state is copied. The button
		// fields are not copied; the copy finds its own buttons in init.
		final DialogMenu menu = (DialogMenu) res;
		super.copyInto(res);
		return menu;
	}
	/**
	 * Handle the Event.
	 *
	 * @param event Event to be handled
	 */
	@Override
	public void handleMessage(final Event event)
	{
		// Escape acts on key release and does what Return does, plus the "off" sound.
		if (event.type == EventType.KEYBOARD && event.message.equals(
			    "escape_up")) {
			SoundInstance.play(
				    SoundInstance.create("off",
							 Asset.load("snd/sfx/off")));
			hideMenu();
			event.consume();
		}
		// Button handling
		if (event.type == EventType.GUI) {
			if (event.source == settingsButton
			    && event.message.equals("press")) {
				// Updates of the current scene are turned off before the settings screen is shown.
				Engine.getCurrentScene().updateEnabled = false;
				GameController.showScreen(new SettingsScene());
				event.consume();
			} else if (event.source == retryButton &&
				   event.message.equals("press")) {
				// Retry and Quit only post a request as a GAME event. The menu does not hide
				// itself here.
				Event.dispatch(new Event(this, EventType.GAME,
							 "attempt_retry_gameplay"));
				event.consume();
			} else if (event.source == quitButton &&
				   event.message.equals("press")) {
				Event.dispatch(new Event(this, EventType.GAME,
							 "attempt_quit_gameplay"));
				event.consume();
			} else if (event.source == returnButton &&
				   event.message.equals("press")) {
				hideMenu();
				event.consume();
			}
		}
		// This runs for every event, whether or not it was consumed above.
		super.handleMessage(event);
	}

	/**
	 * Initialize this DrawableObject. Called automatically as needed by
	 * the SceneLayer class.
	 */
	@Override
	public void init()
	{
		// This runs once. The linked asset must hold ToggleButtons named settings_btn, retry_btn,
		// quit_btn and return_btn.
		if (!initialized) {
			super.init();
			ButtonStyle style;

			settingsButton = (ToggleButton) contents.findEmbedded("settings_btn");
			style = new ButtonStyle("default",
						(BoltColor) BoxPresets.tallBox.createCopy(),
						"Settings",
						"snd/sfx/on", "snd/sfx/off");
			settingsButton.addState(style);

			retryButton = (ToggleButton) contents.findEmbedded("retry_btn");
			style = new ButtonStyle("default",
						(BoltColor) BoxPresets.mediumBox.createCopy(),
						"Retry",
						"snd/sfx/on", "snd/sfx/off");
			retryButton.addState(style);

			quitButton = (ToggleButton) contents.findEmbedded("quit_btn");
			style = new ButtonStyle("default",
						(BoltColor) BoxPresets.wideBox.createCopy(),
						"Quit",
						"snd/sfx/on", "snd/sfx/off");
			quitButton.addState(style);

			returnButton = (ToggleButton) contents.findEmbedded("return_btn");
			style = new ButtonStyle("default",
						(BoltColor) BoxPresets.tallBox.createCopy(),
						"Return",
						"snd/sfx/on", "snd/sfx/off");
			returnButton.addState(style);

			// In editor mode the quit label gets a "Quit to editor" default state. In endless mode
			// the retry label gets "Restart".
			if (GameController.editorMode) {
				quitButton.addState("default",
							(BoltColor)
							BoxPresets.wideBox.createCopy(),
							"Quit to editor",
							"snd/sfx/on",
							"snd/sfx/off");
			}
			if (GameController.gameMode == GameMode.ENDLESS) {
				retryButton.addState("default",
							(BoltColor)
							BoxPresets.mediumBox.createCopy(),
							"Restart",
							"snd/sfx/on",
							"snd/sfx/off");
			}
		}
	}
	/**
	 * Create a copy of this instance of DrawableObject.
	 *
	 * @return a copy of this DrawableObject instance
	 */
	@Override
	public Copyable createCopy()
	{
		return this.copyInto(new DialogMenu(name));
	}

	/**
	 * Set the text for this dialog.
	 *
	 * @param text the text
	 */
	@Override
	public void setText(final String text)
	{
		// Does not support the text label
	}

	/**
	 * Set all buttons in this dialog to disabled. Called automatically
	 * when a button is pressed.
	 */
	@Override
	public void refresh()
	{
		ButtonNode b;
		// This needs init to have run, since the button fields are set there.
		b = (ButtonNode) settingsButton.getChild("CButton");
		b.disable();
		b = (ButtonNode) retryButton.getChild("CButton");
		b.disable();
		b = (ButtonNode) quitButton.getChild("CButton");
		b.disable();
		b = (ButtonNode) returnButton.getChild("CButton");
		b.disable();
	}
}
