/*
 * Shows one tour step: a Dialog whose background is four black strips framing an open rectangle,
 * with text and an OK button. Enter, Escape or the OK press runs dismiss once. dismiss fades this
 * step, brings in the next step if chainNext linked one, and then dispatches the close action set
 * by setCloseAction. Chained steps are stacked 10 depth units apart and marked nested.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.TextLabel;
import java.util.ArrayList;

public final class TourDialog extends Dialog {

	/* Fields */

	private TourDialog nextDialog;
	/**
	 * Used as the left x edge of the open rectangle; the left strip ends here.
	 */
	private float panelWidth;
	private float panelBottom;
	private float panelRight;
	private float panelTop;
	private ToggleButton okButton;
	private TextLabel text;
	private Event closeAction;
	private boolean dismissed;

	/* Constructors */

	public TourDialog(final String nameToSet,
	                  final float panelWidthToSet,
	                  final float panelBottomToSet,
	                  final float panelRightToSet,
	                  final float panelTopToSet) {
		super(nameToSet);

		panelWidth  = panelWidthToSet;
		panelBottom = panelBottomToSet;
		panelRight  = panelRightToSet;
		panelTop    = panelTopToSet;

		DrawableObject bg = DrawableObject.obtain("bg");
		bg.setSize(
		    Engine.mainWorld.getBoundsWidth(),
		    Engine.mainWorld.getBoundsHeight());
		bg.addChild(ButtonNode.createDefault());
		embed(bg);

		// Strip from the world's bottom bound up to panelBottom, centred on its own height; y grows
		// down, so e.g. bottom 540 and panelBottom 200 give height -340 at y 370.
		DrawableObject top = DrawableObject.obtain("top");
		top.sprite.setAsset(Asset.load("gfx/pixel"));
		top.color.set(0, 0, 0, 1);
		top.scale.set(
		    Engine.mainWorld.getBoundsWidth(),
		    panelBottom - Engine.mainWorld.getBoundsBottom());
		top.position.set(0,
		    Engine.mainWorld.getBoundsBottom() +
		    top.scale.getY() / 2);
		bg.embed(top);

		// Covers from panelTop to the world's top bound, centred half its height below that bound.
		DrawableObject bottom = DrawableObject.obtain("bottom");
		bottom.sprite.setAsset(Asset.load("gfx/pixel"));
		bottom.color.set(0, 0, 0, 1);
		bottom.scale.set(
		    Engine.mainWorld.getBoundsWidth(),
		    Engine.mainWorld.getBoundsTop() - panelTop);
		bottom.position.set(
		    0,
		    Engine.mainWorld.getBoundsTop() -
		    bottom.scale.getY() / 2);
		bg.embed(bottom);

		DrawableObject left = DrawableObject.obtain("left");
		left.sprite.setAsset(Asset.load("gfx/pixel"));
		left.color.set(0, 0, 0, 1);
		// Spans the panel's height from the world's left bound to panelWidth; e.g. left bound -960
		// and panelWidth -200 give width 760 centred at x -580.
		left.scale.set(
		    panelWidth - Engine.mainWorld.getBoundsLeft(),
		    panelTop - panelBottom);
		left.position.set(
		    Engine.mainWorld.getBoundsLeft() + left.scale.getX() / 2,
		    (panelBottom + panelTop) / 2);
		bg.embed(left);

		DrawableObject right = DrawableObject.obtain("right");
		right.sprite.setAsset(Asset.load("gfx/pixel"));
		right.color.set(0, 0, 0, 1);
		// Has the same height and y as the left strip and runs from panelRight to the world's
		// right bound.
		right.scale.set(
		    Engine.mainWorld.getBoundsRight() - panelRight,
		    left.scale.getY());
		right.position.set(
		    Engine.mainWorld.getBoundsRight() - right.scale.getX() / 2,
		    left.position.getY());
		bg.embed(right);

		// The button is built here with the label "OK"; Dialog.init later moves it into contents,
		// and this field still points at it.
		okButton = new ToggleButton("ok_btn");
		okButton.link(Asset.load("dat/button"));
		okButton.addState(new ButtonStyle("default",
		    (BoltColor)BoxPresets.tallBox.createCopy(),
		    "OK",
		    "snd/sfx/on",
		    "snd/sfx/off"));
		okButton.position.set(0, 350, 1);
		embed(okButton);

		text = new TextLabel("text", Asset.load("fnt/xolonium"));
		embed(text);

		closeAction = null;
	}

	/* Events */

	private void dismiss() {
		// The flag makes dismiss run only once, so repeated keys or presses neither chain again
		// nor dispatch the close action again.
		if (dismissed) {
			return;
		}
		dismissed = true;

		refresh();

		// The last step fades out through the color tween and is removed by Dialog.step; nothing
		// else is posted here.
		if (nextDialog == null) {

			// Dismiss Dialog
			color.setWithTween(1, 1, 1, 0);
		}
		else {
			// A zero-duration tween hides this step at once, before the next one is shown.
			color.tweenTo(1, 1, 1, 0, 0,
			              Easing.CONSTANT);
			invisible = true;
			if (((DrawableObject)parent).isLayer) {

				// Add next dialog to layer
				Engine.activeLayer.add(nextDialog);
				Engine.activeLayer.refresh();
			}
			else {
				// Outside a layer, the next step is embedded 100 above in the same parent, and it
				// and all its nested objects are marked standalone.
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

		// Dispatched by every dismissed step that has a close action, whether or not another step
		// follows.
		if (closeAction != null) {
			Event.dispatch(closeAction);
		}
	}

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

		super.handleMessage(evt);
	}

	/* Methods */

	public final void chainNext(final TourDialog dialog) {

		// Link the given dialog, and the chain behind it, after this one
		TourDialog lastDialog = this;
		TourDialog next = dialog;
		while (true) {
			lastDialog.nextDialog = next;
			next.isNested = true;
			// Each step sits 10 above its predecessor, matching Dialog.dispose, which reactivates
			// the layer 10 below.
			next.position.set(0, 0, lastDialog.position.getZ() + 10);
			if (next.nextDialog == null)
				break;
			lastDialog = next;
			next = next.nextDialog;
		}
	}

	public final void setCloseAction(final Event evt) {
		closeAction = evt;
	}

	public final void setTextY(final float yPos) {
		// The two-argument set puts the label at x 0; setButtonY does the same for the button.
		text.position.set(0, yPos);
	}

	public final void setButtonY(final float yPos) {
		okButton.position.set(0, yPos);
	}

	// Disable the OK button
	@Override
	public final void refresh() {
		((ButtonNode)okButton.getChild("CButton")).disable();
	}
}
