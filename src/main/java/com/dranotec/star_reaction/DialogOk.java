package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.TagDataReader;

/**
 * A dialog box containing a single ok button.
 *
 *
 */
public final class DialogOk extends Dialog
{
	/**
	 * The Ok button.
	 *
	 */
	private ToggleButton okButton;

	/**
	 * If non-null, this is the event dispatched when the dialog
	 * exits.
	 */
	private Event closeAction;

	/**
	 * If <code>true</code> fade the dialog out when closing, otherwise
	 * do not.
	 */
	public boolean playSound;


	/**
	 * Create a knew DialogOk instance.
	 *
	 * @param name name of this DialogOk instance
	 */
	public DialogOk(final String name)
	{
		super(name);
		// A null closeAction means closing dispatches nothing.
		this.closeAction = null;
		this.playSound = true;
		this.link(Asset.load("dat/dialog_ok"));
	}
	/**
	 * Create a DialogOk instance based on serialized data.
	 *
	 * @param data serialized data
	 * @return the deserialized data
	 */
	public static DialogOk deserialize(final String data)
	{
		final TagDataReader r = new TagDataReader(data);
		// A mismatched root tag is posted as an ERROR event, but parsing still goes on.
		if (!r.getRootTag().equals("<DialogOk>")) {
			final GameError err = GameError.fromKey("data_cast_fail");
			err.addDetail(r.getRootTag() + " =/= <DialogOk>");
			Event.post(EventType.ERROR, "data_cast_fail", err);
		}
		final DialogOk res = new DialogOk("obj");
		String key;
		String val;
		while (r.hasNext()) {
			key = r.next();
			if (key.equals("base")) {
				val = r.next();
				Dialog.parseDialog(val, res);
			} else if (key.equals("deserialize_action")) {
				res.addAction("<DialogOk>", r.next());
			}
		}
		return res;
	}

	/**
	 * Close the dialog.
	 */
	private void close()
	{
		// Disabling Ok first stops the button from firing again while the dialog fades.
		refresh();

		// playSound decides only whether the dialog fades. closeAction is dispatched either way.
		if (playSound) {
			color.setWithTween(1.0f, 1.0f, 1.0f, 0.0f);
		}
		if (closeAction != null) {
			Event.dispatch(closeAction);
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
			res = new DialogOk(new String(name));
		} else {
			res = copy;
		}
		// A destination of another type throws here, before any base state is copied.
		final DialogOk dialog = (DialogOk) res;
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
		// Keyboard handling. Hitting enter or escape activates ok button
		if (event.type == EventType.KEYBOARD && 	(event.message.equals("enter_down")
		  || event.message.equals("escape_down"))) {
			// This acts on key press, not release as the other dialogs do, and plays no sound of
			// its own.
			close();
			event.consume();
		}
		// Button handling
		if (event.type == EventType.GUI && event.source == okButton &&
		    event.message.equals("press")) {
			close();
			event.consume();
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
		if (!initialized) {
			super.init();
			ButtonStyle yesSt;

			// The linked asset must hold a ToggleButton named ok_btn.
			okButton = (ToggleButton) contents.findEmbedded("ok_btn");
			yesSt = new ButtonStyle("default",
						(BoltColor) BoxPresets.tallBox.createCopy(),
						"Ok",
						"snd/sfx/on", "snd/sfx/off");
			okButton.addState(yesSt);
		}
	}

	/**
	 * Set the dialog's close action. Pass null to assign no action.
	 *
	 * @param action the action to dispatch when dialog closes
	 */
	public void setCloseAction(final Event action)
	{
		this.closeAction = action;
	}

	/**
	 * Move the button to a new offset.
	 *
	 * @param yOff y-offset of button
	 */
	public void moveOkButton(final float yOff)
	{
		// The x-position is always reset to 0.
		this.okButton.position.set(0.0f, yOff);
	}
	/**
	 * Create a copy of this instance of DrawableObject.
	 *
	 * @return a copy of this DrawableObject instance
	 */
	@Override
	public Copyable createCopy()
	{
		return this.copyInto(new DialogOk(name));
	}

	/**
	 * Set all buttons in this dialog to disabled. Called automatically
	 * when a button is pressed.
	 */
	@Override
	public void refresh()
	{
		ButtonNode b;
		// This needs init to have run, since okButton is set there.
		b = (ButtonNode) okButton.getChild("CButton");
		b.disable();
	}

	/**
	 * Raise the dialog's text.
	 */
	public void raiseText()
	{
		// This needs an embedded "text" node. Its y is fixed at 60 and its x at 0.
		findEmbedded("text").position.set(0.0f, 60.0f);
	}
}
