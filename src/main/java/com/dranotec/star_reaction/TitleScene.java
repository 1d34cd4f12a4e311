/*
 * Runs the title menu and the credits sequence. onStart shows the splash logo on the first start
 * and otherwise calls setupTitleScene directly; a GAME "delayed_init" message also calls it.
 * setupTitleScene sets menuReady, which gates all menu input. Credits form an event chain:
 * credits_btn slides the menu out, dim_bg parses the credits once into parallel lists, and each
 * credits_advance shows one entry at creditIndex. Label triggers fire the next advance, and the
 * last entry leads to undim_bg and then credits_finish, which brings the menu back.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.DisplaySettings;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.HandlePolicy;
import com.dranotec.bolt.HorizontalAlign;
import com.dranotec.bolt.MouseCursor;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.Scene;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.SplashLogo;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.VerticalAlign;
import com.dranotec.bolt.platform.Tokenizer;

public final class TitleScene extends Scene
{
	/**
	 * Static, so the update check runs at most once per process even though new TitleScene
	 * instances are created.
	 */
	public static boolean updateChecked = false;

	/**
	 * Index of the next credits entry; it is reset to 0 by credits_btn and incremented by each
	 * credits_advance.
	 */
	private int creditIndex;
	/**
	 * Stays null until the first dim_bg; after that it is non-null, so this instance parses the
	 * credits only once.
	 */
	private Asset creditsData;
	/**
	 * This list and the six below are parallel, with one element per credits line at the same
	 * index; the numeric lists hold boxed Floats.
	 */
	private ArrayList<Object> topTexts;
	private ArrayList<Object> bottomTexts;
	private ArrayList<Object> yModOffsets;
	private ArrayList<Object> bottomOffsets;
	private ArrayList<Object> creditImages;
	private ArrayList<Object> imageOffsets;
	private ArrayList<Object> imageScales;

	/**
	 * False until setupTitleScene runs; until then GUI and keyboard messages get no menu handling.
	 */
	private boolean menuReady;

	DrawableObject rootScreen;

	public TitleScene()
	{
		super("SceneTitle");

		startRequested = true;
		clearScreen = false;
		menuReady = false;
	}
	
	/**
	 * Sets up the title menu: cursor, music, background, logo, menu, credits button, version label
	 * and the once-only update check.
	 */
	private void setupTitleScene()
	{
		menuReady = true;

		if(Engine.platformType == Platform.DESKTOP)
		{
			// Checked by name so that re-entering the title does not add a second cursor.
			if(Engine.activeLayer.get("mouse_cursor") == null)
			{
				MouseCursor cursor = new MouseCursor();
				cursor.sprite.setAsset(Asset.load("gfx/ui/cursor_enabled"));
				// Offsets the origin by half the cursor's size; a 32x32 cursor gets origin (-16,
				// -16).
				cursor.origin.set(-cursor.getBoundsWidth()/2f, -cursor.getBoundsHeight()/2f);
				Engine.activeLayer.add(cursor);
			}
		}

		SoundInstance.stopByName("menu_bgm");
		// The title music starts only if it is not already playing, so returning from another menu
		// does not restart it.
		if(!SoundInstance.isPlaying("title_bgm")) SoundInstance.play(SoundInstance.create("title_bgm", Asset.load("snd/music/4_unused")));

		// The saved "last_bg" name goes through StarColor.valueOf, which throws
		// IllegalArgumentException for a name that is not a constant.
		if(!Engine.getSaveData().hasData("last_bg")) Engine.activeLayer.add(new Background("bg", StarColor.TITLE));
		else Engine.activeLayer.add(new Background("bg", StarColor.valueOf((String)Engine.getSaveData().getData("last_bg"))));

		ShimmerLogo logo = new ShimmerLogo("logo");
		Engine.activeLayer.add(logo);

		TitleScreen title = new TitleScreen("tsm");
		Engine.activeLayer.add(title);

		Engine.activeLayer.refresh();

		// Credits button is only shown outside debug mode
		if(!StarReactionGame.debugMode)
		{
			ToggleButton creditsButton = new ToggleButton("credits_btn");
			creditsButton.link(Asset.load("dat/button"));
			creditsButton.setAllLabels("Credits");
			creditsButton.getState("default").setLabel("default", (BoltColor)BoxPresets.mediumBox.createCopy(), "Credits");
			// Placed by its centre, so half its size plus 20 keeps it 20 units in from the left
			// and bottom bounds (y grows down, so up from the bottom).
			creditsButton.position.set(Engine.mainWorld.getBoundsLeft() + creditsButton.getBoundsWidth()/2f + 20, Engine.mainWorld.getBoundsBottom() - creditsButton.getBoundsHeight()/2f - 20, 10);
			Engine.activeLayer.add(creditsButton);
		}

		TextLabel version = new TextLabel("version", Asset.load("fnt/xolonium"));
		version.setContents("Version " + DataFiles.dataRegistry.getValue());
		version.setAlign(HorizontalAlign.LEFT, VerticalAlign.BOTTOM);
		// Left- and bottom-aligned at (-width/2, +height/2); a 1920x1080 world puts the label at
		// (-960, 540), its bottom-left corner.
		version.position.set(-Engine.mainWorld.getBoundsWidth()/2f, Engine.mainWorld.getBoundsHeight()/2f);
		if(Engine.platformType == Platform.ANDROID) version.scale.set(0.333f, 0.333f);
		else version.scale.set(0.25f, 0.25f);
		Engine.activeLayer.add(version);

		// Check for updates once per run
		if(!updateChecked)
		{
			// The flag is set before checking, so the check is not repeated on later visits
			// whatever its outcome.
			updateChecked = true;
			// With a dirty update pending, the check is skipped and a NETWORK "update" event is
			// sent straight away.
			if(!Engine.dirtyUpdate)
			{
				Engine.updateDeferred = false;
				// deferUpdate stays true through the check and is cleared only when an update is
				// reported.
				Engine.deferUpdate = true;
				Engine.checkForUpdates();

				if(Engine.updateAvailable)
				{
					Engine.deferUpdate = false;

					DialogYesNo updateDialog = new DialogYesNo("update_dialog");
					updateDialog.playSound = false;
					updateDialog.setText("An update is available!\nUpdate now?");
					// Choosing yes sends the same NETWORK "update" event that the dirty-update
					// branch sends.
					updateDialog.setYesAction(new Event(updateDialog, EventType.NETWORK, "update"));
					Engine.activeLayer.add(updateDialog);
					Engine.activeLayer.refresh();
					updateDialog.setYesSound("snd/sfx/jingle_up");
					updateDialog.setNoSound("snd/sfx/jingle_down");
				}
			}
			else
			{
				Engine.handleEvent(new Event(null, EventType.NETWORK, "update"));
			}
		}
	}

	@Override
	public final void handleMessage(Event message)
	{
		// Unhandled updater problem
		if(message.type == EventType.ERROR && message.message.equals("update_fail"))
		{
			// Drops any open update dialog before the failure dialog replaces it.
			Engine.activeLayer.remove("update_dialog");
			DialogOk replyDialog = new DialogOk("dialog");
			replyDialog.setText("We ran into a problem while updating, sorry!\nTry running the updater manually,\ntry again later, or check\nthe Star Reaction website.");
			Engine.activeLayer.add(replyDialog);

			message.consume();
		}

		// Game messages
		if(message.type ==  EventType.GAME)
		{
			// Setup menu
			if(message.message.equals("delayed_init"))
			{
				setupTitleScene();
				message.consume();
			}

			// Update messages need no handling here
			else if(message.message.equals("update"))
			{
			}

			// Preload some required resources
			else if(message.message.equals("game_preload"))
			{
				// Do a little preloading
				Engine.getSaveData();
				Achievements.initialize();
				Asset asset = Asset.load("gfx/ui/ui_packed.txt");
				asset = Asset.load("gfx/stars/stars_packed.txt");
				asset = Asset.load("gfx/ui/gameplay_stuff_packed.txt");
				asset = Asset.load("gfx/special/explosion");
				GameController.showScreen(new TitleScene());
			}

			// Credits start
			else if(message.message.equals("dim_bg"))
			{
				SoundInstance.get("title_bgm").fadeTo(0, 1, Easing.CONSTANT);

				// Fades the version label's alpha to 0 while the credits run; undim_bg tweens it
				// back to 1.
				Engine.activeLayer.get("version").color.tweenTo(1, 1, 1, 0, 1, Easing.CONSTANT);

				if(creditsData == null)
				{
					topTexts = new ArrayList<Object>();
					bottomTexts = new ArrayList<Object>();
					yModOffsets = new ArrayList<Object>();
					bottomOffsets = new ArrayList<Object>();
					creditImages = new ArrayList<Object>();
					imageOffsets = new ArrayList<Object>();
					imageScales = new ArrayList<Object>();

					creditsData = Asset.load("dat/accols");
					BoltObject root = (BoltObject)creditsData.getItem(0);
					int line = 0;

					// Reads data keys line0, line1, ... until one is missing. The post-increment
					// moves to the next key even on the last read.
					while(true)
					{
						String event = (String)root.getData("line" + (line++));

						if(event != null)
						{
							// Each line is "top|bottom" followed by optional "flag:value"
							// sections; for example "A|B|y_mod:20|img_scale:0.5" gives yMod 20 and
							// imgScale 0.5. Unknown flags are ignored.
							Tokenizer tokens = new Tokenizer(event, "|");

							String topText = DataFiles.unescape(tokens.next());
							String bottomText = DataFiles.unescape(tokens.next());

							float yMod = 0f;
							float bottomOffset = 0f;
							String img = null;
							float imgYMod = 0f;
							float imgScale = 1f;

							// Parse any extra flags in the remaining string sections
							while(tokens.hasMore())
							{
								// All extra flags are separated by colons
								Tokenizer moreTokens = new Tokenizer(tokens.next(), ":");

								String flag = moreTokens.next();

								// Vertical offsets for the bottom text
								if(flag.equals("y_mod")) yMod = moreTokens.nextFloat();
								else if(flag.equals("bottom_offset")) bottomOffset = moreTokens.nextFloat();

								// Contains a Bolt asset path
								else if(flag.equals("img")) img = moreTokens.next();

								// Contains the offset value for the image component
								else if(flag.equals("img_offset")) imgYMod = moreTokens.nextFloat();

								// Contains the scale value for the image component
								else if(flag.equals("img_scale")) imgScale = moreTokens.nextFloat();
							}

							topTexts.add(topText);
							bottomTexts.add(bottomText);
							yModOffsets.add(yMod);
							bottomOffsets.add(bottomOffset);
							// A null is stored when there is no image, so every list keeps the
							// same index per entry.
							if(img == null) creditImages.add(null);
							else creditImages.add(Asset.load(img));
							imageOffsets.add(imgYMod);
							imageScales.add(imgScale);
						}
						else break;
					}
				}

				DrawableObject bg = Engine.activeLayer.get("bg");
				bg.dimmed = true;
				bg.color.tweenTo(0.5f, 0.5f, 0.5f, 1, 1, Easing.CONSTANT);
				// When the background reaches its dimmed colour, this trigger sends
				// credits_advance to the scene, which shows the first entry.
				bg.addTrigger(new Trigger("credits_advance", new Event(bg, EventType.GAME, "reached_target_color"), new Event(this, EventType.GAME, "credits_advance"), TriggerScope.TARGET));

				message.consume();
			}

			// Credits finish
			else if(message.message.equals("undim_bg"))
			{
				SoundInstance.get("credits_bgm").fadeTo(0, 1, Easing.CONSTANT);
				Engine.activeLayer.get("version").color.tweenTo(1, 1, 1, 1, 1, Easing.CONSTANT);

				DrawableObject bg = Engine.activeLayer.get("bg");
				bg.dimmed = true;
				bg.color.tweenTo(1, 1, 1, 1, 1, Easing.CONSTANT);
				// The "credits_finish" message is sent only after the background has tweened back
				// to full brightness.
				bg.addTrigger(new Trigger("credits_finish", new Event(bg, EventType.GAME, "reached_target_color"), new Event(this, EventType.GAME, "credits_finish"), TriggerScope.TARGET));

				message.consume();
			}

			// Credits done, bring the menu back
			else if(message.message.equals("credits_finish"))
			{
				SoundInstance.get("title_bgm").fadeTo(1, 1, Easing.CONSTANT);
				SoundInstance.stopByName("credits_bgm");

				// Kill every credits label
				for(DrawableObject item : (ArrayList<DrawableObject>)Engine.activeLayer.getAll()) if(item.hasTag("credits")) Engine.activeLayer.remove(item);

				DrawableObject logo = Engine.activeLayer.get("logo");
				// The zero-duration tween places the logo at y 1920, and the second tween slides
				// it back to the origin over 2 with ease-out; the menu below does the same.
				logo.position.tweenTo(0, 1920, 0, 0, Easing.CONSTANT);
				logo.position.tweenTo(0, 0, 0, 2, Easing.EXPOOUT);

				DrawableObject menu = Engine.activeLayer.get("tsm");
				menu.position.tweenTo(0, 1920, 0, 0, Easing.CONSTANT);
				menu.position.tweenTo(0, 0, 0, 2, Easing.EXPOOUT);

				// Re-enables the button nodes that credits_btn disabled.
				for(DrawableObject item : menu.getEmbeddedList())
				{
					if(item instanceof ToggleButton)
					{
						((ButtonNode)item.getChild("CButton")).enable();
					}
				}

				message.consume();
			}

			// Credits advance
			else if(message.message.equals("credits_advance"))
			{
				// The entry is read before creditIndex is incremented, so the first advance shows
				// entry 0.
				String topText = (String)topTexts.get(creditIndex);
				String bottomText = (String)bottomTexts.get(creditIndex);
				float ySpacer = (Float)yModOffsets.get(creditIndex);
				float ySpacer2 = (Float)bottomOffsets.get(creditIndex);
				Asset img = (Asset)creditImages.get(creditIndex);
				float imgY = (Float)imageOffsets.get(creditIndex);
				float imgS = (Float)imageScales.get(creditIndex);

				// Credits music starts only with the first entry.
				if(creditIndex == 0) SoundInstance.play(SoundInstance.create("credits_bgm", Asset.load("snd/music/4")));

				creditIndex++;

				// Top text
				TextLabel topLabel = new TextLabel("credits_top_text", Asset.load("fnt/xolonium"));
				topLabel.setContents(topText);
				while(topLabel.getBoundsWidth() > Engine.mainWorld.getBoundsWidth() * 0.8f) topLabel.scale.add(-0.01f, -0.01f);
				// Slides in from x -1920 to 0; on arrival, its local trigger sends it on to x
				// 1920.
				topLabel.position.set(-1920, -100, 100);
				topLabel.position.tweenTo(0, -100, 100, 2, Easing.EXPOOUT);
				topLabel.addTrigger(new Trigger
				(
					"tween_out",
					new Event(topLabel, EventType.GAME, "reached_target_location"),
					new Event(topLabel, EventType.GAME, "location.tweenTo", new Object[] {1920f, -100f, 100f, 2f, Easing.EXPOIN}),
					TriggerScope.LOCAL
				));
				topLabel.addTag("credits");
				Engine.activeLayer.add(topLabel);

				// Bottom text
				float bottomY = ySpacer + 100;
				TextLabel bottomLabel = new TextLabel("credits_bottom_text", Asset.load("fnt/xolonium"));
				bottomLabel.setContents(bottomText);
				while(bottomLabel.getBoundsWidth() > Engine.mainWorld.getBoundsWidth() * 0.8f) bottomLabel.scale.add(-0.01f, -0.01f);
				bottomLabel.position.set(1920, bottomY + ySpacer2, 100);
				bottomLabel.position.tweenTo(0, bottomY + ySpacer2, 100, 2, Easing.EXPOOUT);
				bottomLabel.addTag("credits");
				if(img != null)
				{
					// The optional image is embedded in the bottom label, so it moves and is
					// removed with that label.
					DrawableObject imgObject = DrawableObject.obtain("img");
					imgObject.sprite.setAsset(img);
					imgObject.position.set(0, imgY);
					imgObject.scale.set(imgS, imgS);
					bottomLabel.embed(imgObject);
				}
				// When more entries remain, arriving at centre tweens the label out and enables
				// "advance", whose next arrival sends credits_advance. After the last entry,
				// "finish" sends undim_bg instead.
				if(creditIndex < topTexts.size())
				{
					Trigger exitTrigger = new Trigger
					(
						"tween_out",
						new Event(bottomLabel, EventType.GAME, "reached_target_location"),
						new Event[]
						{
							new Event(bottomLabel, EventType.GAME, "location.tweenTo", new Object[] {-1920f, bottomY + ySpacer2, 100f, 2f, Easing.EXPOIN}),
							new Event(bottomLabel, EventType.GAME, "enable_trigger", "advance")
						},
						TriggerScope.LOCAL
					);
					exitTrigger.handlePolicy = HandlePolicy.CATCH;
					bottomLabel.addTrigger(exitTrigger);
					bottomLabel.addTrigger(new Trigger("advance", new Event(bottomLabel, EventType.GAME, "reached_target_location"), new Event(this, EventType.GAME, "credits_advance"), TriggerScope.TARGET));
				}
				else
				{
					Trigger exitTrigger = new Trigger
					(
						"tween_out",
						new Event(bottomLabel, EventType.GAME, "reached_target_location"),
						new Event[]
						{
							new Event(bottomLabel, EventType.GAME, "location.tweenTo", new Object[] {-1920f, bottomY + ySpacer2, 100f, 2f, Easing.EXPOIN}),
							new Event(bottomLabel, EventType.GAME, "enable_trigger", "finish")
						},
						TriggerScope.LOCAL
					);
					exitTrigger.handlePolicy = HandlePolicy.CATCH;
					bottomLabel.addTrigger(exitTrigger);
					bottomLabel.addTrigger(new Trigger("finish", new Event(bottomLabel, EventType.GAME, "reached_target_location"), new Event(this, EventType.GAME, "undim_bg"), TriggerScope.TARGET));
				}
				Engine.activeLayer.add(bottomLabel);
			}
		}

		// Handle menu interactions if available
		if(menuReady)
		{
			// GUI messages
			if(message.type == EventType.GUI)
			{
				// Switches to mode select screen
				if(message.source.name.equals("play_btn") && message.message.equals("press"))
				{
					GameController.showScreen(new ModeSelectScene());
					message.consume();
				}
				// End the game
				else if(message.source.name.equals("quit_btn") && message.message.equals("press"))
				{
					Engine.shutdownEngine();
					message.consume();
				}
				// Shows credits
				else if(message.source.name.equals("credits_btn") && message.message.equals("press"))
				{
					// Restarts the credits from the first entry on every press.
					creditIndex = 0;
					
					DrawableObject logo = Engine.activeLayer.get("logo");
					logo.position.tweenBy(-1920, 2, Easing.EXPOIN);
					// dim_bg is sent only once the logo has finished sliding off.
					logo.addTrigger(new Trigger("dim_bg", new Event(logo, EventType.GAME, "reached_target_location"), new Event(this, EventType.GAME, "dim_bg"), TriggerScope.TARGET));

					DrawableObject menu = Engine.activeLayer.get("tsm");
					menu.position.tweenBy(-1920, 2, Easing.EXPOIN);

					for(DrawableObject item : menu.getEmbeddedList())
					{
						if(item instanceof ToggleButton)
						{
							((ButtonNode)item.getChild("CButton")).disable();
						}
					}

					message.consume();
				}
			}

			// Keyboard messages
			if(message.type == EventType.KEYBOARD)
			{
				// Esc quits, and Enter opens mode select, but only once menuReady is set.
				if(message.message.equals("escape_up"))
				{
					SoundInstance.play(SoundInstance.create("jingle_down", Asset.load("snd/sfx/jingle_down")));
					Engine.shutdownEngine();
					message.consume();
				}
				else if(message.message.equals("enter_up"))
				{
					SoundInstance.play(SoundInstance.create("jingle_up", Asset.load("snd/sfx/jingle_up")));
					GameController.showScreen(new ModeSelectScene());
					message.consume();
				}
			}
		}
	}

	@Override
	public final void onStart()
	{
		rootScreen = null;
		DisplaySettings.hideCursor();
		// SplashLogo.started is static; the first onStart adds the splash logo, and later starts
		// go straight to setupTitleScene.
		if(!SplashLogo.started)
		{
			// Show the splash logo on first start; otherwise set up the title menu directly
			SplashLogo logo = new SplashLogo("utglogo");
			Engine.activeLayer.add(logo);
		}
		else setupTitleScene();
	}
}
