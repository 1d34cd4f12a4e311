/*
 * Title screen menu with Play and Quit buttons. In debug builds its layout comes from the
 * dat/title_screen asset linked in the constructor, and init adjusts the loaded buttons and adds a
 * Credits button; other builds create both buttons in code during init. parseTitleScreen builds an
 * instance from tag data, and createCopy and copyInto duplicate one through the base class copy.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.TagDataReader;

/**
 * The StarReactionGame title screen menu.
 */
public final class TitleScreen extends DrawableObject {

	private ToggleButton playButton;
	private ToggleButton quitButton;

	/**
	 * Create a new TitleScreen; with the debug flag set, its layout is loaded
	 * from data.
	 */
	public TitleScreen(final String name) {
		super(name);

		// Only debug builds link the layout data that init later searches for play_btn and
		// quit_btn.
		if (BuildFlags.debugMode) {
			this.link(Asset.load("dat/title_screen"));
		}
	}

	/**
	 * Builds a title screen menu from serialized tag data.
	 */
	public static TitleScreen parseTitleScreen(final String serial) {
		TagDataReader reader = new TagDataReader(serial);
		String tag;

		// A wrong root tag posts a data_cast_fail error event with both tags in its detail, and
		// parsing then continues.
		if (!reader.getRootTag().equals("<TitleScreenMenu>")) {
			GameError error = GameError.fromKey("data_cast_fail");
			error.addDetail(reader.getRootTag() +
			        " =/= <TitleScreenMenu>");
			Event.post(EventType.ERROR, "data_cast_fail", error);
		}

		TitleScreen output = new TitleScreen("obj");

		// A base tag passes the next token to DrawableObject.fromData to fill the new object,
		// deserialize_action registers the next token as an action under the menu tag, and other
		// tags are skipped.
		while (reader.hasNext()) {
			tag = reader.next();
			if (tag.equals("base")) {
				DrawableObject.fromData(reader.next(), output);
			} else if (tag.equals("deserialize_action")) {
				output.addAction("<TitleScreenMenu>", reader.next());
			}
		}

		return output;
	}

	//--------------------------------------------------------------------------

	@Override
	public Copyable copyInto(Copyable output) {
		// A null output gets a fresh TitleScreen with the same name before the base class copies
		// the rest of the state into it.
		if (output == null) {
			output = new TitleScreen(new String(this.name));
		}

		super.copyInto(output);

		return output;
	}

	//--------------------------------------------------------------------------

	@Override
	public void init() {
		super.init();

		if (!BuildFlags.debugMode) {
			playButton = new ToggleButton("play_btn");
			playButton.link(Asset.load("dat/button_big"));
			ButtonStyle playStyle = new ButtonStyle(
					"default",
					(BoltColor) BoxPresets.tallBox.createCopy(),
					"Play",
					"snd/sfx/on",
					"snd/sfx/jingle_up");
			playButton.addState(playStyle);
			playButton.position.set(450f, 350f, 1.0f);
			this.embed(playButton);

			quitButton = new ToggleButton("quit_btn");
			quitButton.link(Asset.load("dat/button_big"));
			ButtonStyle quitStyle = new ButtonStyle(
					"default",
					(BoltColor) BoxPresets.wideBox.createCopy(),
					"Quit",
					"snd/sfx/on",
					"snd/sfx/jingle_down");
			quitButton.addState(quitStyle);
			quitButton.position.set(-450f, 350f, 1.0f);
			this.embed(quitButton);
		} else {
			// The debug layout must hold play_btn and quit_btn as ToggleButtons; play moves by -50
			// in y and quit by +50.
			playButton = (ToggleButton) this.findEmbedded("play_btn");
			playButton.position.translate(0, -50);
			ButtonStyle playStyle = new ButtonStyle(
					"default",
					BoxPresets.tallBox,
					"Play",
					"snd/sfx/on",
					"snd/sfx/jingle_up");
			playButton.addState(playStyle);

			quitButton = (ToggleButton) this.findEmbedded("quit_btn");
			quitButton.position.translate(0, 50);
			ButtonStyle quitStyle = new ButtonStyle(
					"default",
					BoxPresets.wideBox,
					"Quit",
					"snd/sfx/on",
					"snd/sfx/jingle_down");
			quitButton.addState(quitStyle);

			ToggleButton creditsButton = new ToggleButton("credits_btn");
			creditsButton.link(Asset.load("dat/button"));
			creditsButton.setAllLabels("Credits");
			creditsButton.getState("default")
			        .setLabel(
			                "default",
			                (BoltColor) BoxPresets.mediumBox.createCopy(),
			                "Credits");
			// Credits takes play's x and sits halfway between the two buttons in y, so play at y
			// 300 and quit at y 500 put it at 400, with z 10.
			creditsButton.position.set(
					playButton.position.getX(),
					(playButton.position.getY() + quitButton.position.getY()) / 2.0f,
					10.0f);
			this.embed(creditsButton);
		}
	}

	//--------------------------------------------------------------------------

	@Override
	public Copyable createCopy() {
		DrawableObject output;

		// Built through the constructor, so in debug builds the copy also links the layout asset
		// before copyInto fills it in.
		output = new TitleScreen(new String(this.name));
		return this.copyInto(output);
	}

}
