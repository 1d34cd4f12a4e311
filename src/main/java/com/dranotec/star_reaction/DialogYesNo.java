package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TagDataReader;

/**
 * A dialog box containing one of two possible options.
 *
 *
 */
public final class DialogYesNo extends Dialog
{
	/**
	 * Yes button.
	 *
	 */
	private ToggleButton yesButton;

	/**
	 * No button.
	 *
	 */
	private ToggleButton noButton;

	/**
	 * Offset for button y-position from the center.
	 */
	private float buttonOffset;

	/**
	 * Dispatched when the no button is pressed.
	 */
	private Event noAction;

	/**
	 * Dispatched when the yes button is pressed.
	 */
	private Event yesAction;

	/**
	 * Determines whether to fade the dialog out if yes is pressed.
	 */
	public boolean playSound;

	/**
	 * Create a knew DialogYesNo instance.
	 *
	 * @param name name of this DialogYesNo instance
	 */
	public DialogYesNo(final String name)
	{
		super(name);
		// At 0 the buttons keep their layout position unless lowerButtons runs before init.
		this.buttonOffset = 0.0f;
		this.noAction = null;
		this.yesAction = null;
		this.playSound = true;
		this.link(Asset.load("dat/dialog_yes_no"));
	}
	/**
	 * Create a DialogYesNo instance based on serialized data.
	 *
	 * @param data serialized data
	 * @return the deserialized data
	 */
	public static DialogYesNo deserialize(final String data)
	{
		final TagDataReader r = new TagDataReader(data);
		// A mismatched root tag is posted as an ERROR event, but parsing still goes on.
		if (!r.getRootTag().equals("<DialogYesNo>")) {
			final GameError err = GameError.fromKey("data_cast_fail");
			err.addDetail(r.getRootTag() + " =/= <DialogYesNo>");
			Event.post(EventType.ERROR, "data_cast_fail", err);
		}
		final DialogYesNo res = new DialogYesNo("obj");
		String key;
		String val;
		while (r.hasNext()) {
			key = r.next();
			if (key.equals("base")) {
				val = r.next();
				Dialog.parseDialog(val, res);
			} else if (key.equals("deserialize_action")) {
				res.addAction("<DialogYesNo>", r.next());
			}
		}
		return res;
	}

	/**
	 * Resets the Y-position of the yes/no buttons.
	 */
	public void layoutButtons()
	{
		// This sets y to 300 and keeps the current x. Unlike lowerButtons, it takes effect after
		// init.
		yesButton.position.set(yesButton.position.getX(),
						300.0f);
		noButton.position.set(noButton.position.getX(),
					      300.0f);
	}

	/**
	 * Perform the Yes button behavior.
	 */
	private void onYes()
	{
		// Disabling both buttons first keeps either one from firing again.
		refresh();
		// Only yes honours playSound. onNo always fades.
		if (playSound) {
			color.setWithTween(1.0f, 1.0f, 1.0f, 0.0f);
		}
		if (yesAction != null) {
			Event.dispatch(yesAction);
		}
	}

	/**
	 * Perform the No button behavior.
	 */
	private void onNo()
	{
		refresh();
		color.setWithTween(1.0f, 1.0f, 1.0f, 0.0f);
		if (noAction != null) {
			Event.dispatch(noAction);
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
			res = new DialogYesNo(new String(name));
		} else {
			res = copy;
		}
		// A destination of another type throws here, before any base state is copied.
		final DialogYesNo dialog = (DialogYesNo) res;
		super.copyInto(res);
		return dialog;
	}
	/**
	 * Handle the Event.
	 *
	 * @param event Event to be handled
	 */
	@Override
	public void handleMessage(final Event event)
	{
		// Keyboard handling. Hitting enter activates yes button;
		// escape activates no button.
		if (event.type == EventType.KEYBOARD) {
			// Both keys act on release and play their sound before the action runs.
			if (event.message.equals("enter_up")) {
				SoundInstance.play(
					    SoundInstance.create("on",
								 Asset.load("snd/sfx/on")));
				onYes();
				event.consume();
			} else if (event.message.equals("escape_up")) {
				SoundInstance.play(
					    SoundInstance.create("off",
							 Asset.load("snd/sfx/off")));
				onNo();
				event.consume();
			}
		}
		// Button handling
		if (event.type == EventType.GUI) {
			if (event.source == yesButton &&
			    event.message.equals("press")) {
				onYes();
				event.consume();
			} else if (event.source == noButton &&
					 event.message.equals("press")) {
				onNo();
				event.consume();
			}
		}
		// This runs for every event, whether or not it was consumed above.
		super.handleMessage(event);
	}

	/**
	 * Render the No button in a color other than the default.
	 *
	 * @param color color of No button
	 */
	public void setNoGraphic(final BoltColor color)
	{
		noButton.setBackgroundColor(color);
	}

	/**
	 * Initialize this DrawableObject. Called automatically as needed by
	 * the SceneLayer class.
	 */
	@Override
	public void init()
	{
		if (!initialized) {
			super.init();
			ButtonStyle yesSt;
			ButtonStyle noSt;

			// The linked asset must hold ToggleButtons named yes_btn and no_btn.
			yesButton = (ToggleButton) contents.findEmbedded("yes_btn");
			yesSt = new ButtonStyle("default",
						(BoltColor) BoxPresets.tallBox.createCopy(),
						"Yes",
						"snd/sfx/on", "snd/sfx/off");
			yesButton.addState(yesSt);
			// buttonOffset is read only here, once, when init runs.
			yesButton.position.translate(0.0f, buttonOffset);

			noButton = (ToggleButton) contents.findEmbedded("no_btn");
			noSt = new ButtonStyle("default",
						(BoltColor) BoxPresets.wideBox.createCopy(),
						"No",
						"snd/sfx/on", "snd/sfx/off");
			noButton.addState(noSt);
			noButton.position.translate(0.0f, buttonOffset);
		}
	}

	/**
	 * Set the yes action.
	 *
	 * @param event event to be dispatched when yes button is pressed
	 */
	public void setYesAction(final Event event)
	{
		yesAction = event;
	}

	/**
	 * Set the no action.
	 *
	 * @param event event to be dispatched when no button is pressed
	 */
	public void setNoAction(final Event event)
	{
		noAction = event;
	}
	/**
	 * Create a copy of this instance of DrawableObject.
	 *
	 * @return a copy of this DrawableObject instance
	 */
	@Override
	public Copyable createCopy()
	{
		return this.copyInto(new DialogYesNo(name));
	}

	/**
	 * Set the yes button text.
	 * @param text text on the yes button
	 */
	public void setYesText(final String text)
	{
		// This writes the label node's text directly and leaves the button's state alone.
		// setYesLabel instead relabels every state and resets the state to default.
		yesButton.getLabelNode().setContents(text);
	}

	/**
	 * Set the sound the yes button plays when pressed.
	 * @param sound asset name of the sound
	 */
	public void setYesSound(final String sound)
	{
		yesButton.getState("default").pressSound = sound;
	}

	/**
	 * Set the no button text.
	 * @param text text on the no button
	 */
	public void setNoText(final String text)
	{
		noButton.getLabelNode().setContents(text);
	}

	/**
	 * Set the sound the no button plays when pressed.
	 * @param sound asset name of the sound
	 */
	public void setNoSound(final String sound)
	{
		noButton.getState("default").pressSound = sound;
	}

	/**
	 * Set the yes button text.
	 * @param text text on the yes button
	 */
	public void setYesLabel(final String text)
	{
		// After relabelling, the state returns to "default".
		yesButton.setAllLabels(text);
		yesButton.setState("default");
	}

	/**
	 * Set the no button text.
	 * @param text text on the no button
	 */
	public void setNoLabel(final String text)
	{
		noButton.setAllLabels(text);
		noButton.setState("default");
	}

	/**
	 * Lower the dialog buttons.
	 */
	public void lowerButtons()
	{
		// This has an effect only if called before init, since init reads buttonOffset once. For
		// example, 230 shifts both buttons down by 230 units.
		buttonOffset = 230.0f;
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
		b = (ButtonNode) yesButton.getChild("CButton");
		b.disable();
		b = (ButtonNode) noButton.getChild("CButton");
		b.disable();
	}
}
