/*
 * Builds one page of an instructions sequence: a Dialog with an image, a title and contents linked
 * from dialog data, optionally chained to further pages. chainNext links the pages and stacks
 * their depths. init must run after chainNext, because it labels the OK button "Next" or "Play!"
 * from that link. Enter, Escape or the OK press runs dismiss, which fades this page and then
 * either shows the next page or, on the last page, posts resume_title_card.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.TagDataReader;
import com.dranotec.bolt.TextLabel;
import java.util.ArrayList;

public final class DialogInstructionsBuilder extends Dialog {

	/* Fields */

	private ToggleButton okButton;
	private DrawableObject image;
	private TextLabel titleText;
	private DialogInstructionsBuilder nextDialog;

	/**
	 * Construct an object init() will work on.
	 */
	public DialogInstructionsBuilder(final String nameToSet) {
		super(nameToSet);

		image = DrawableObject.obtain("image");
		image.position.translate(0, 20);
		embed(image);

		titleText = new TextLabel("title_text", Asset.load("fnt/xolonium"));
		titleText.setContents(" ");
		titleText.scale.set(0.5f, 0.5f);
		titleText.position.set(
		    0,
		    -Engine.mainWorld.getBoundsHeight()/2 + titleText.getBoundsHeight()/2 + 5);
		embed(titleText);

		link(Asset.load("dat/dialog_instructions"));

		nextDialog = null;
	}

	/* Static methods */

	/**
	 * Convert data string into dialog, modeled off of DrawableObject's
	 *     deserialization.
	 * @param dat Data to use for deserialization.
	 * @return New DialogInstructionsBuilder with data loaded from input.
	 */
	public static DialogInstructionsBuilder parseInstructions(
			final String dat) {
		TagDataReader tdr = new TagDataReader(dat);
		// A wrong root tag posts an error event, but parsing still goes on into a new instance.
		if (!tdr.getRootTag().equals("<DialogInstructions>")) {
			GameError fail = GameError.fromKey("data_cast_fail");
			fail.addDetail(tdr.getRootTag() + " =/= <DialogInstructions>");
			Event.post(EventType.ERROR, "data_cast_fail", fail);
		}
		DialogInstructionsBuilder dlg = new DialogInstructionsBuilder("obj");
		while (tdr.hasNext()) {
			String token = tdr.next();
			if (token.equals("base")) {
				// Base data is loaded by Dialog.parseDialog into this same instance rather than
				// into a new Dialog.
				Dialog.parseDialog(
				    tdr.next(), dlg);
			}
			else if (token.equals("deserialize_action")) {
				dlg.addAction("<DialogInstructions>", tdr.next());
			}
		}
		return dlg;
	}

	/* Methods */

	@Override
	public final Copyable copyInto(final Copyable dstIn) {

		// Create Dialog if input is null.
		Copyable dst = (dstIn == null ?
		    new DialogInstructionsBuilder(new String(name)) :
		        dstIn);
		final DialogInstructionsBuilder d = (DialogInstructionsBuilder)dst;
		// The next page is shared by reference, so a copy continues into the same chain.
		d.nextDialog = nextDialog;
		super.copyInto(dst);
		return d;
	}

	/* Events */

	@Override
	public final void handleMessage(final Event evt) {
		if (evt.type == EventType.KEYBOARD &&
		    (evt.message.equals("enter_down") ||
		     evt.message.equals("escape_down"))) {
			dismiss();
			evt.consume();
		}

		if (evt.type == EventType.GUI &&
		    evt.source == okButton &&
		    evt.message.equals("press")) {
			dismiss();
			evt.consume();
		}

		// The superclass receives the event even when it was consumed above.
		super.handleMessage(evt);
	}

	/* Methods */

	public final void chainNext(final DialogInstructionsBuilder dialog) {

		// Link the given dialog, and the chain behind it, after this one
		DialogInstructionsBuilder lastDialog = this;
		DialogInstructionsBuilder next = dialog;
		while (true) {
			lastDialog.nextDialog = next;
			next.isNested = true;
			// Each page sits 10 above the one before it, matching Dialog.dispose, which
			// reactivates the layer at its own depth minus 10.
			next.position.set(0, 0, lastDialog.position.getZ() + 10);
			// Stops at the end of the given dialog's own chain, so a chain that is already linked
			// is appended whole and renumbered.
			if (next.nextDialog == null) {
				break;
			}
			lastDialog = next;
			next = next.nextDialog;
		}
	}

	/* Behavior */

	@Override
	public final void init() {
		if (!initialized) {
			// Must run first, because Dialog.init moves the embedded children, ok_btn included,
			// into contents, where the lookup below finds it.
			super.init();

			String emblem = (nextDialog != null ? "Next" : "Play!");

			// Find OK button and set its label
			okButton = (ToggleButton)contents.findEmbedded("ok_btn");
			ButtonStyle okStyle = new ButtonStyle("default",
			    (BoltColor)BoxPresets.tallBox.createCopy(),
			    emblem,
			    "snd/sfx/on",
			    "snd/sfx/off");
			okButton.addState(okStyle);
		}
	}

	// Set image to display with instructions
	public final void setImage(final Asset img) {
		image.sprite.setAsset(img);
	}

	@Override
	public final Copyable createCopy() {
		return copyInto(new DialogInstructionsBuilder(name));
	}

	// Set title
	public final void setTitle(final String title) {
		titleText.setContents(title);
	}

	// Disable the OK button
	@Override
	public final void refresh() {
		((ButtonNode)okButton.getChild("CButton")).disable();
	}

	private void dismiss() {

		// Disables the OK button before the page goes away.
		refresh();

		if (nextDialog == null) {

			// Dismiss Dialog
			color.setWithTween(1, 1, 1, 0);
			// On the last page the color tween fades it using the 0.5 duration that Dialog sets,
			// and Dialog.step removes it once faded.
			Event.dispatch(new Event(null, EventType.GAME, "resume_title_card"));
		}
		else {
			// A zero-duration tween hides this page at once while it stays in place under the next
			// one.
			color.tweenTo(1, 1, 1, 0, 0,
			              Easing.CONSTANT);
			invisible = true;
			if (((DrawableObject)parent).isLayer) {

				// Add next dialog to layer
				Engine.activeLayer.add(nextDialog);
				Engine.activeLayer.refresh();
			}
			else {
				// Outside a layer, the next page is embedded 100 above in the same parent, and it
				// and everything below it are marked standalone.
				nextDialog.position.set(0, 0, position.getZ() + 100);
				((DrawableObject)parent).embed(nextDialog);
				nextDialog.standalone = true;
				for (DrawableObject child :
						nextDialog.getAllEmbeddedRecursive()) {
					child.standalone = true;
					for (Object desc : child.getAllDescendants()) {
						((BoltObject)desc).standalone = true;
					}
				}
			}
		}
	}
}
