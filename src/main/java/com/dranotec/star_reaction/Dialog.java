package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TagDataReader;
import com.dranotec.bolt.TextLabel;
import java.util.ArrayList;

/**
 * Modal overlay. init moves every embedded child except bg into a contents node, pops it in from
 * scale 0, fades it in, and deactivates other layer objects until dispose.
 */
public class Dialog extends DrawableObject {

	/* Fields */

	protected DrawableObject contents;
	private DrawableObject background;
	public boolean isNested;

	/**
	 * Construct an object init() will work on.
	 */
	public Dialog(final String nameToSet) {
		super(nameToSet);
		// Takes the first free depth from 10000 upward in steps of 10. dispose treats 10000 as the
		// bottom dialog and the current depth minus 10 as the one beneath.
		float depth = 10000;
		while (Engine.activeLayer.getLayer(depth) != null) depth += 10;
		position.set(0, 0, depth);

		color.tween.duration = 0.5f;

		isNested = false;
	}

	/* Static methods */

	/**
	 * Convert data string into dialog, modeled off of DrawableObject's
	 *     deserialization.
	 * @param dat Data to use for deserialization.
	 * @param dlg Dialog to use for deserialized data; may be null.
	 * @return New or reused Dialog with data loaded from input.
	 */
public static Dialog parseDialog(final String dat, Dialog dlg) {
	TagDataReader tdr = new TagDataReader(dat);
	// A wrong root tag posts an error, but parsing still continues.
	if (!tdr.getRootTag().equals("<Dialog>")) {
		GameError fail = GameError.fromKey("data_cast_fail");
		fail.addDetail(tdr.getRootTag() + " =/= <Dialog>");
		Event.post(EventType.ERROR, "data_cast_fail", fail);
	}
	if (dlg == null) dlg = new Dialog("obj");
	while (tdr.hasNext()) {
		String token = tdr.next();
		if (token.equals("base")) {
			DrawableObject.fromData(
			    tdr.next(), dlg);
		}
		else if (token.equals("deserialize_action")) {
			dlg.addAction("<Dialog>", tdr.next());
		}
	}
	return dlg;
}

	/* Methods */

	@Override
	public Copyable copyInto(final Copyable dstIn) {

		// Create Dialog if input is null.
		Copyable dst = (dstIn == null ?
		    new Dialog(new String(name)) :
		        dstIn);
		final Dialog d = (Dialog)dst;
		super.copyInto(dst);
		return d;
	}

	/* Behavior */

	@Override
	public void init() {
		if (!initialized) {

			// Pause sounds
			SoundInstance.pauseSfx();

			// Find background
			background = findEmbedded("bg");
			// Requires an embedded child named bg.
			background.color.alpha = 0.85f;

			// Create Dialog contents embeded.
			contents = DrawableObject.obtain("dialog_contents");

			// Embed all other objects into contents node.
			ArrayList<DrawableObject> allChildren =
			    new ArrayList<DrawableObject>(embedded);
			for (DrawableObject child : allChildren) {
				if (!child.name.equals("bg")) {
					// Cleared around the move so unembedding does not dispose the child, then
					// restored.
					child.disposeOnRemove = false;
					unembed(child);
					contents.embed(child);
					child.disposeOnRemove = true;
				}
			}
			embed(contents);

			// Tween dialog in from scale 0
			contents.scale.set(0, 0);
			contents.scale.tweenTo(1, 1, 1,
			                      Easing.ELASTICOUT);

			// Fade the whole Dialog in if top-level; else fade in only the contents
			if (!isNested) {
				color.alpha = 0;
				color.tweenTo(1, 1, 1, 1, 0.5f,
				              Easing.CONSTANT);
			}
			else {
				contents.color.alpha = 0;
				contents.color.tweenTo(1, 1, 1, 1, 0.5f,
				                       Easing.CONSTANT);
			}

			// Show cursor for selecting
			GameController.setCursor(
			    Asset.load("gfx/ui/cursor_enabled"));
			setCursorVisible(true);

			// Alert object to any GUI and keyboard events.
			Event.addListener(this, EventType.GUI);
			Event.addListener(this, EventType.KEYBOARD);

			// Let superclass handle initialization.
			super.init();

			if (((DrawableObject)parent).isLayer) {

				// Make all other objects in layer passive
				float zPos = position.getZ();
				for (DrawableObject obj :
						(ArrayList<DrawableObject>)Engine.activeLayer.getAll()) {
					float z = obj.position.getZ();
					// Objects at this dialog's depth, or at either of the two fixed depths below,
					// stay active.
					if (z != zPos &&
					    z != 999999 &&
					    z != 10000000000f) {
						obj.active = false;
					}
				}
			}
		}
	}

	@Override
	public final void step(final float timeDelta) {
		super.step(timeDelta);

		// Remove this dialog once it has faded out
		if (color.alpha <= 0 &&
		    color.getTarget() == null &&
		    parent.active) {
			remove();
		}
	}

	@Override
	public final void dispose() {

		// Reactivate all objects in layer
		if (((DrawableObject)parent).isLayer) {

			// Depth 10000 is the first dialog, so closing it resumes sound, hides the cursor and
			// reactivates everything. A stacked dialog reactivates only the one 10 below it.
			if (position.getZ() == 10000) {
				SoundInstance.resumeAll();
				setCursorVisible(false);
				for (DrawableObject obj :
						(ArrayList<DrawableObject>)Engine.activeLayer.getAll()) {
					obj.active = true;
				}
			}
			else {
				DrawableObject activate =
				    Engine.activeLayer.getLayer(
				        position.getZ() - 10);
				if (activate != null) {
					activate.active = true;
					// init made the objects passive, not their layer, so they are woken here.
					for (DrawableObject obj : activate.getEmbeddedList())
						obj.active = true;
				}
			}

			// Remove self from the layer
			Engine.activeLayer.removeLayer(position.getZ());
		}
		super.dispose();
	}

	@Override
	public Copyable createCopy() {
		return copyInto(new Dialog(name));
	}

	/**
	 * Looks in the dialog first, then in contents, since init moves text there.
	 */
	public void setText(final String contentsToSet) {

		TextLabel createContents = (TextLabel)findEmbedded("text");

		// Fall back to the text embedded in the contents node
		if (createContents == null && contents != null)
			createContents = (TextLabel)contents.findEmbedded("text");

		if (createContents != null) {
			createContents.verticalSpacing = 100;
			createContents.setContents(contentsToSet);
			final float maxW = 1900;
			// Shrinks by 0.01 per pass until the label is at most 1900 wide.
			while (createContents.getBoundsWidth() > maxW) {
				createContents.scale.add(-0.01f, -0.01f);
			}
		}
	}

	// Hook for subclasses; does nothing here
	public void refresh() { }

	// Sets the visible flag of the mouse cursor, where there is one (desktop).
	private static void setCursorVisible(final boolean show) {
		DrawableObject cursor = Engine.activeLayer.get("mouse_cursor");
		if (cursor != null) cursor.visible = show;
	}
}
