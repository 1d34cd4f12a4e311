/*
 * Builds and drives a menu screen where the player picks a game mode. init wires up the mode
 * buttons and the right-hand description box from the linked layout. handleMessage then runs a
 * two-stage slide. Pressing a mode button slides the main button column off to the left. When the
 * pressed button's slide ends, a per-mode panel slides in from the same off-screen spot. Closing
 * the panel slides it back out, and the panel's arrival on the left triggers the column to slide
 * back in. The fields selectedButton, currentPanel and decoration hold the state of that cycle
 * between messages.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;

/*
 * Represents the mode select screen
 */
public final class ModeSelectScreen extends DrawableObject
{
	/**
	 * starLogo and advertImage share the description box's spot; the screen shows one or the
	 * other, with the logo only while a mode is selected.
	 */
	private DrawableObject starLogo, advertImage;
	private DrawableObject classicDescription, deluxeDescription, endlessDescription, customDescription;
	/**
	 * homeX is the shared x of the main button column, read from classicBtn in init. The
	 * off-screen point for both buttons and panels is homeX - 800, and the Y values are reused as
	 * row positions inside panels.
	 */
	private float homeX, classicY, deluxeY, endlessY, customY, achievementsY;
	//Active button for panels
	private ToggleButton selectedButton;
	/**
	 * Assigned in init from embedded children of the layout, so none of these is usable before
	 * init runs.
	 */
	public ToggleButton classicBtn, deluxeBtn, endlessBtn, customBtn, achievementsBtn, settingsBtn, quitBtn;
	/**
	 * The current fading decoration sprite. fadeOutDecoration clears this reference at once, so a
	 * new decoration can be assigned while the old one is still fading.
	 */
	private DrawableObject decoration;
	/**
	 * Null while the main button column is in use. It is set when a mode panel is built and
	 * cleared again by closePanel.
	 */
	private DrawableObject currentPanel;
	/**
	 * Read once in init from save data. It does not change while the screen is open.
	 */
	private boolean deluxeUnlocked;
	
	/*
	 * Constructor
	 */
	public ModeSelectScreen(String name)
	{
		super(name);
		
		// The linked layout asset must contain the embedded children that init looks up by name,
		// such as classic_btn and quit_btn.
		this.link(Asset.load("dat/mode_select"));
	}//ModeSelectScreen
	
	/*
	 * Returns a deep-copy clone of this object
	 */
	@Override
	public final Copyable copyInto(Copyable c)
	{
		// A null target means a fresh copy. The new instance runs the constructor, which links the
		// layout again, before the superclass copies this object's state into it.
		if(c == null)
			c = new ModeSelectScreen(new String(this.name));
		
		super.copyInto(c);
		return c;
	}//copyInto
	
	/*
	 * Creates a copy of this object
	 */
	@Override
	public final Copyable createCopy()
	{
		// Delegates to copyInto with no target, so a new ModeSelectScreen is created and filled.
		return copyInto(null);
	}//createCopy
	
	/*
	 * Fades out the common decoration
	 */
	private void fadeOutDecoration()
	{
		// Does nothing when no decoration is showing, so calling it twice in a row is harmless.
		if(decoration != null)
		{
			//Fade out target decoration and destroy
			decoration.color.tweenTo(1, 1, 1, 0, 0.25f, Easing.CONSTANT);
			// A local trigger turns the decoration's reached_target_color event into a kill event
			// on itself, so it is removed only after the 0.25 s fade to alpha 0 finishes.
			decoration.addTrigger(new Trigger("kill", new Event(decoration, EventType.GAME, "reached_target_color"), new Event(decoration, EventType.GAME, "kill"), TriggerScope.LOCAL));
			// Dropping the reference here keeps later code from fading or reusing a decoration
			// that is already on its way out.
			decoration = null;
		}//if
	}//fadeOutDecoration
	
	/*
	 * Closes the current panel
	 * Note: Also handles the advert
	 */
	private void closePanel()
	{
		// currentPanel must be non-null here, since it is dereferenced at once. Both callers reach
		// this only while a panel exists.
		ArrayList<DrawableObject> children = currentPanel.getAllEmbeddedRecursive();
		//Disable buttons
		for(DrawableObject curr : children)
		{
			// Every ToggleButton inside the panel has its CButton child disabled, so the panel
			// cannot fire presses while it slides away.
			if(curr instanceof ToggleButton)
			{
				ButtonNode cb = (ButtonNode)curr.getChild("CButton");
				cb.disable();
			}//if
		}//for

		//Move panel off screen
		currentPanel.position.set(homeX - 800, 0, 0);
		// Swaps the description area back to the advert: the star logo fades out over 0.2 s and
		// the advert becomes visible and clickable again.
		starLogo.color.tweenTo(1, 1, 1, 0, 0.2f, Easing.CONSTANT);
		advertImage.color.setWithTween(1, 1, 1, 1);
		ButtonNode cb = (ButtonNode)advertImage.getChild("CButton");
		cb.enable();
		
		//Fade out descriptions
		classicDescription.color.setWithTween(1, 1, 1, 0);
		// The descriptions were given a 0.2 s tween duration in init, so setWithTween fades them
		// rather than hiding them at once.
		deluxeDescription.color.setWithTween(1, 1, 1, 0);
		endlessDescription.color.setWithTween(1, 1, 1, 0);
		customDescription.color.setWithTween(1, 1, 1, 0);
		
		//Fade out decoration
		fadeOutDecoration();

		// From here escape goes back to the title screen, even while the old panel is still
		// sliding out.
		currentPanel = null;
	}//closePanel
	
	/*
	 * Starts the given mode
	 */
	private static void startMode(GameMode mode)
	{
		// Play and any other non-custom mode always turn edit mode off. CUSTOM keeps whatever
		// editMode the caller set beforehand.
		GameController.gameMode = mode;
		// Endless goes straight to gameplay. Every other mode passed in, AWARDS included, goes to
		// level select.
		if(mode != GameMode.CUSTOM)
			GameController.editMode = false;
		
		//Endless mode skips level select
		if(mode == GameMode.ENDLESS)
			GameController.showScreen(new GameplayScene());
		else
			GameController.showScreen(new LevelSelectScene());
	}//startMode
	
	/*
	 * Returns to the title screen
	 */
	private static void openTitleScreen()
	{
		// Replaces this screen with a new title scene.
		GameController.showScreen(new TitleScene());
	}//openTitleScreen
	
	/*
	 * Slides buttons off screen, for panel transition
	 */
	private void slideButtonsOut()
	{
		// Callers must set each button's tween.duration before calling this, because the slides
		// below reuse those durations. Settings and quit are not moved.
		fadeOutDecoration();
		
		//Disable the buttons
		ButtonNode cb = (ButtonNode)classicBtn.getChild("CButton");
		// Disabling the CButton children stops further presses during the slide. They are enabled
		// again only when a panel finishes sliding out.
		cb.disable();
		cb = (ButtonNode)deluxeBtn.getChild("CButton");
		cb.disable();
		cb = (ButtonNode)endlessBtn.getChild("CButton");
		cb.disable();
		cb = (ButtonNode)customBtn.getChild("CButton");
		cb.disable();
		cb = (ButtonNode)achievementsBtn.getChild("CButton");
		cb.disable();
		
		//Slide the buttons off to the left
		classicBtn.position.tweenTo(homeX - 800, classicY, classicBtn.position.getZ(), classicBtn.position.tween.duration, Easing.EASEIN);
		// Each button tweens to homeX - 800 at its own Y with an ease-in, so the staggered
		// durations make the buttons leave at different speeds.
		deluxeBtn.position.tweenTo(homeX - 800, deluxeY, deluxeBtn.position.getZ(), deluxeBtn.position.tween.duration, Easing.EASEIN);
		endlessBtn.position.tweenTo(homeX - 800, endlessY, endlessBtn.position.getZ(), endlessBtn.position.tween.duration, Easing.EASEIN);
		customBtn.position.tweenTo(homeX - 800, customY, customBtn.position.getZ(), customBtn.position.tween.duration, Easing.EASEIN);
		achievementsBtn.position.tweenTo(homeX - 800, achievementsY, achievementsBtn.position.getZ(), achievementsBtn.position.tween.duration, Easing.EASEIN);
	}//slideButtonsOut
	
	/**
	 * Routes keyboard, game and GUI events. Keyboard escape and enter act on the panel. GAME
	 * events from a finished tween build a panel or restore the column. GUI presses select a mode,
	 * open other screens or press the advert. Each handled branch consumes the message.
	 */
	@Override
	public final void handleMessage(Event message)
	{
		//Call superclass
		super.handleMessage(message);

		//KEYBOARD
		if(message.type == EventType.KEYBOARD)
		{
			//escape up
			if(message.message.equals("escape_up"))
			{
				// With no panel open, escape leaves for the title screen.
				if(currentPanel == null)
				{
					SoundInstance.play(SoundInstance.create("jingle_down", Asset.load("snd/sfx/jingle_down")));
					openTitleScreen();
				}//if
				else if(currentPanel.position.isStationary())
				{
					// With a panel open, escape closes it only once the panel has stopped moving,
					// so a half-finished slide is not interrupted.
					SoundInstance.play(SoundInstance.create("jingle_down", Asset.load("snd/sfx/jingle_down")));
					closePanel();
				}//else if
				
				//Skip other handlers
				message.consume();
			}//if
			//enter up
			else if(message.message.equals("enter_up"))
			{
				// Enter starts the open panel's mode only when the panel is at rest. A deluxe
				// panel also needs deluxeUnlocked. The mode comes from the panel's gamemode data,
				// set when the panel was built.
				if(currentPanel != null && currentPanel.position.isStationary() && (currentPanel.getData("gamemode") != GameMode.DELUXE || deluxeUnlocked))
				{
					SoundInstance.play(SoundInstance.create("jingle_up", Asset.load("snd/sfx/jingle_up")));
					//Play levels rather than create them
					GameController.editMode = false;
					//Start game
					startMode((GameMode)currentPanel.getData("gamemode"));
					//Skip other handlers
					message.consume();
				}//if
			}//else if
		}//if

		//GAME
		if(message.type == EventType.GAME)
		{
			// Only GAME events from the button most recently pressed count here. Its x being left
			// of homeX shows it has left the column.
			if(message.source == selectedButton)
			{
				//End of Transition off screen
				if(selectedButton.position.getX() < homeX)
				{
					// The advert stays hidden while a panel is open, so its button is disabled
					// too.
					ButtonNode cb = (ButtonNode)advertImage.getChild("CButton");
					cb.disable();
					// Cleared before the source checks below, which compare against the mode
					// fields instead. This means a later event from the same button will not match
					// this branch again.
					selectedButton = null;
					// The four branches below differ only in the gamemode stored, the button names
					// and rows, and the header and decoration assets.
					if(message.source == classicBtn)
					{
						// Only the end of the position tween builds the panel. Other GAME events
						// from the button fall through without consuming.
						if(message.message.equals("reached_target_location"))
						{
							//Create panel
							currentPanel = DrawableObject.obtain("current_panel");
							// This gamemode data is what the enter-key handler reads to decide
							// which mode to start.
							currentPanel.setData("gamemode", GameMode.CLASSIC);
							currentPanel.position.set(homeX - 800, 0, 0);
							// The panel starts at the same off-screen x the buttons slid to and
							// eases in to homeX over 0.5 s. Its children are positioned at x 0,
							// relative to the panel.
							currentPanel.position.tweenTo(homeX, 0, 0, 0.5f, Easing.EASEOUT);
							//Play button
							ToggleButton b = new ToggleButton("classic_play_btn");
							b.link(Asset.load("dat/button_big"));
							b.addState(new ButtonStyle("default", BoxPresets.tallBox, "Play", "snd/sfx/on", "snd/sfx/jingle_up"));
							// Panel rows reuse the main column's Y values: play on the deluxe row
							// and back on the endless row.
							b.position.set(0, deluxeY, 0);
							currentPanel.embed(b);
							//Back button
							b = new ToggleButton("panel_back_btn");
							b.link(Asset.load("dat/button_big"));
							b.addState(new ButtonStyle("default", BoxPresets.wideBox, "Back", "snd/sfx/on", "snd/sfx/jingle_down"));
							b.position.set(0, endlessY, 0);
							currentPanel.embed(b);
							//Embed panel in this screen
							embed(currentPanel);
							//Add decoration
							decoration = DrawableObject.obtain("decoration");
							// The decoration is added to the active layer rather than embedded in
							// the panel, so it stays put while the panel slides. It fades in from
							// alpha 0 over 0.5 s.
							decoration.sprite.setAsset(Asset.load("gfx/ui/decorationLonger"));
							// translate shifts the newly obtained object from its starting
							// position by (-150, 7) and one step back in depth.
							decoration.position.translate(-150, 7, -1);
							decoration.color.alpha = 0;
							decoration.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
							// The header is embedded in the decoration, so its position (-450,
							// 430) is relative to the decoration.
							Engine.activeLayer.add(decoration);
							//Add header
							DrawableObject tc = DrawableObject.obtain("header");
							tc.sprite.setAsset(Asset.load("gfx/ui/classic_new_header"));
							tc.position.set(-450, 430, 1);
							decoration.embed(tc);
							//Skip other handlers
							message.consume();
						}//if
					}//if
					else if(message.source == deluxeBtn)
					{
						// Deluxe builds the same panel as classic, but its play button has a
						// second "disabled" state.
						if(message.message.equals("reached_target_location"))
						{
							//Create panel
							currentPanel = DrawableObject.obtain("current_panel");
							currentPanel.setData("gamemode", GameMode.DELUXE);
							currentPanel.position.set(homeX - 800, 0, 0);
							currentPanel.position.tweenTo(homeX, 0, 0, 0.5f, Easing.EASEOUT);
							//Play button
							ToggleButton playBtn = new ToggleButton("deluxe_play_btn");
							playBtn.link(Asset.load("dat/button_big"));
							ButtonStyle bs1 = new ButtonStyle("default", BoxPresets.tallBox, "Play", "snd/sfx/on", "snd/sfx/jingle_up");
							// The locked state has no sounds and uses the cube box. The branch
							// after the embeds picks between the two states using deluxeUnlocked.
							ButtonStyle bs2 = new ButtonStyle("disabled", BoxPresets.cube, "Locked", null, null);
							playBtn.addState(bs1);
							playBtn.addState(bs2);
							playBtn.position.set(0, deluxeY, 0);
							currentPanel.embed(playBtn);
							//Back button
							ToggleButton b = new ToggleButton("panel_back_btn");
							b.link(Asset.load("dat/button_big"));
							b.addState(new ButtonStyle("default", BoxPresets.wideBox, "Back", "snd/sfx/on", "snd/sfx/jingle_down"));
							b.position.set(0, endlessY, 0);
							currentPanel.embed(b);
							//Embed panel in this screen
							embed(currentPanel);
							//Enable or disable play button as appropriate
							if(deluxeUnlocked)
								playBtn.setState("default");
							else
								playBtn.setState("disabled");
							//Add decoration
							decoration = DrawableObject.obtain("decoration");
							decoration.sprite.setAsset(Asset.load("gfx/ui/decorationLonger"));
							decoration.position.translate(-150, 7, -1);
							decoration.color.alpha = 0;
							decoration.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
							Engine.activeLayer.add(decoration);
							//Add header
							DrawableObject tc = DrawableObject.obtain("header");
							tc.sprite.setAsset(Asset.load("gfx/ui/deluxe_new_header"));
							tc.position.set(-450, 430, 1);
							decoration.embed(tc);
							//Skip other handlers
							message.consume();
						}//if
					}//else if
					else if(message.source == endlessBtn)
					{
						if(message.message.equals("reached_target_location"))
						{
							//Create panel
							currentPanel = DrawableObject.obtain("current_panel");
							currentPanel.setData("gamemode", GameMode.ENDLESS);
							currentPanel.position.set(homeX - 800, 0, 0);
							currentPanel.position.tweenTo(homeX, 0, 0, 0.5f, Easing.EASEOUT);
							//Play button
							ToggleButton b = new ToggleButton("endless_play_btn");
							b.link(Asset.load("dat/button_big"));
							b.addState(new ButtonStyle("default", BoxPresets.tallBox, "Play", "snd/sfx/on", "snd/sfx/jingle_up"));
							b.position.set(0, deluxeY, 0);
							currentPanel.embed(b);
							//Back button
							b = new ToggleButton("panel_back_btn");
							b.link(Asset.load("dat/button_big"));
							b.addState(new ButtonStyle("default", BoxPresets.wideBox, "Back", "snd/sfx/on", "snd/sfx/jingle_down"));
							b.position.set(0, endlessY, 0);
							currentPanel.embed(b);
							//Embed panel in this screen
							embed(currentPanel);
							//Add decoration
							decoration = DrawableObject.obtain("decoration");
							decoration.sprite.setAsset(Asset.load("gfx/ui/decorationLonger"));
							decoration.position.translate(-150, 7, -1);
							decoration.color.alpha = 0;
							decoration.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
							Engine.activeLayer.add(decoration);
							//Add header
							DrawableObject tc = DrawableObject.obtain("header");
							tc.sprite.setAsset(Asset.load("gfx/ui/endless_new_header"));
							// The endless header sits 20 units further left (-470) than the
							// others.
							tc.position.set(-470, 430, 1);
							decoration.embed(tc);
							//Skip other handlers
							message.consume();
						}//if
					}//else if
					else if(message.source == customBtn)
					{
						// Custom has three rows: play on the deluxe row, create on the endless row
						// and back on the custom row.
						if(message.message.equals("reached_target_location"))
						{
							//Create panel
							currentPanel = DrawableObject.obtain("current_panel");
							currentPanel.setData("gamemode", GameMode.CUSTOM);
							currentPanel.position.set(homeX - 800, 0, 0);
							currentPanel.position.tweenTo(homeX, 0, 0, 0.5f, Easing.EASEOUT);
							//Play button
							ToggleButton b = new ToggleButton("custom_play_btn");
							b.link(Asset.load("dat/button_big"));
							b.addState(new ButtonStyle("default", BoxPresets.tallBox, "Play", "snd/sfx/on", "snd/sfx/jingle_up"));
							b.position.set(0, deluxeY, 0);
							currentPanel.embed(b);
							//Create button
							b = new ToggleButton("custom_create_btn");
							b.link(Asset.load("dat/button_big"));
							b.addState(new ButtonStyle("default", BoxPresets.mediumBox, "Create", "snd/sfx/on", "snd/sfx/jingle_up"));
							b.position.set(0, endlessY, 0);
							currentPanel.embed(b);
							//Back button
							b = new ToggleButton("panel_back_btn");
							b.link(Asset.load("dat/button_big"));
							b.addState(new ButtonStyle("default", BoxPresets.wideBox, "Back", "snd/sfx/on", "snd/sfx/jingle_down"));
							b.position.set(0, customY, 0);
							currentPanel.embed(b);
							//Embed panel in this screen
							embed(currentPanel);
							//Add decoration
							decoration = DrawableObject.obtain("decoration");
							// Custom uses the shorter decoration asset with a smaller y offset
							// (5), to match its taller button stack.
							decoration.sprite.setAsset(Asset.load("gfx/ui/decorationShorter"));
							decoration.position.translate(-150, 5, -1);
							decoration.color.alpha = 0;
							decoration.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
							Engine.activeLayer.add(decoration);
							//Add header
							DrawableObject tc = DrawableObject.obtain("header");
							tc.sprite.setAsset(Asset.load("gfx/ui/custom_new_header"));
							tc.position.set(-450, 430, 1);
							decoration.embed(tc);
							//Skip other handlers
							message.consume();
						}//if
					}//else if
				}//if
			}//if
			else
			{
				// This matches any source whose name contains "panel". That includes the panel
				// itself, named current_panel, and the panel_back_btn children.
				if(message.source.name.indexOf("panel") != -1)
				{
					if(message.message.equals("reached_target_location"))
					{
						// closePanel places the panel at homeX - 800. A position event left of
						// homeX therefore marks the end of the panel's exit, which is when the
						// column returns.
						if(((DrawableObject)message.source).position.getX() < homeX)
						{
							//Unembed panel
							unembed(((DrawableObject)message.source));
							//Slide buttons in
							selectedButton = null;
							// The column buttons are enabled again before they slide back. This is
							// the counterpart of the disabling in slideButtonsOut.
							ButtonNode cb = (ButtonNode)classicBtn.getChild("CButton");
							cb.enable();
							cb = (ButtonNode)deluxeBtn.getChild("CButton");
							cb.enable();
							cb = (ButtonNode)endlessBtn.getChild("CButton");
							cb.enable();
							cb = (ButtonNode)customBtn.getChild("CButton");
							cb.enable();
							cb = (ButtonNode)achievementsBtn.getChild("CButton");
							cb.enable();
							// Each button eases back to homeX on its own row. It reuses the
							// staggered durations set by the last press, so the stagger plays in
							// reverse.
							classicBtn.position.tweenTo(homeX, classicY, classicBtn.position.getZ(), classicBtn.position.tween.duration, Easing.EASEOUT);
							deluxeBtn.position.tweenTo(homeX, deluxeY, deluxeBtn.position.getZ(), deluxeBtn.position.tween.duration, Easing.EASEOUT);
							endlessBtn.position.tweenTo(homeX, endlessY, endlessBtn.position.getZ(), endlessBtn.position.tween.duration, Easing.EASEOUT);
							customBtn.position.tweenTo(homeX, customY, customBtn.position.getZ(), customBtn.position.tween.duration, Easing.EASEOUT);
							achievementsBtn.position.tweenTo(homeX, achievementsY, achievementsBtn.position.getZ(), achievementsBtn.position.tween.duration, Easing.EASEOUT);
							//Add decoration
							decoration = DrawableObject.obtain("decoration");
							// This recreates the main-menu decoration with the same asset and
							// offset that init uses.
							decoration.sprite.setAsset(Asset.load("gfx/ui/decorationMainMenu"));
							decoration.position.translate(110, 10, -1);
							decoration.color.alpha = 0;
							decoration.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
							Engine.activeLayer.add(decoration);
							//Skip other handlers
							message.consume();
						}//if
					}//if
				}//if
			}//else
			
			//Catch a full purchase
			if(message.message.equals("purchased_com.dranotec.star_reaction.fullgame"))
			{
				// After the full-game purchase event, the custom/shop button is hidden and a
				// thank-you is shown.
				customBtn.invisible = true;
				GameController.showPurchaseThanks();
				message.consume();
			}//if
			
		}//if
		
		//GUI
		if(message.type == EventType.GUI)
		{
			// This GUI message unlocks an achievement. It comes from outside the buttons on this
			// screen.
			if(message.message.equals("acquire_supporter_award"))
			{
				//Unlock supporter award
				Achievements.unlock("Supporter");
				message.consume();
			}//if
			
			//Select classic
			if(message.source == classicBtn)
			{
				// The pressed button is stored so the GAME branch can tell when its slide-out ends
				// and which panel to build.
				if(message.message.equals("press"))
				{
					//Set selected button
					selectedButton = classicBtn;
					//Adjust looks
					classicBtn.position.tween.duration = 0.4f;
					// Durations shrink by a factor of 0.9 for each row away from the pressed
					// button. For example, classic gets 0.4, then 0.36, 0.324, 0.2916 and 0.26244
					// going down, so farther buttons leave sooner.
					deluxeBtn.position.tween.duration = 0.36f;
					endlessBtn.position.tween.duration = 0.324f;
					customBtn.position.tween.duration = 0.2916f;
					achievementsBtn.position.tween.duration = 0.26244f;
					//Slide buttons out
					slideButtonsOut();
					//Show descriptions
					starLogo.color.tweenTo(1, 1, 1, 1, 0.2f, Easing.CONSTANT);
					// The advert is hidden and the selected mode's description fades in, with the
					// star logo, in the same box.
					advertImage.color.setWithTween(1, 1, 1, 0);
					classicDescription.color.setWithTween(1, 1, 1, 1);
					message.consume();
				}//if
			}//if
			//Select deluxe
			else if(message.source == deluxeBtn)
			{
				if(message.message.equals("press"))
				{
					//Set selected button
					selectedButton = deluxeBtn;
					//Adjust looks
					classicBtn.position.tween.duration = 0.36f;
					// With deluxe pressed, the stagger is centred on row two: 0.36, 0.4, 0.36,
					// 0.324, 0.2916.
					deluxeBtn.position.tween.duration = 0.4f;
					endlessBtn.position.tween.duration = 0.36f;
					customBtn.position.tween.duration = 0.324f;
					achievementsBtn.position.tween.duration = 0.2916f;
					//Slide buttons out
					slideButtonsOut();
					//Show descriptions
					starLogo.color.tweenTo(1, 1, 1, 1, 0.2f, Easing.CONSTANT);
					advertImage.color.setWithTween(1, 1, 1, 0);
					deluxeDescription.color.setWithTween(1, 1, 1, 1);
					message.consume();
				}//if
			}//if
			//Select endless
			else if(message.source == endlessBtn)
			{
				if(message.message.equals("press"))
				{
					//Set selected button
					selectedButton = endlessBtn;
					//Adjust looks
					classicBtn.position.tween.duration = 0.324f;
					// With endless pressed, the stagger is symmetric around the middle row: 0.324,
					// 0.36, 0.4, 0.36, 0.324.
					deluxeBtn.position.tween.duration = 0.36f;
					endlessBtn.position.tween.duration = 0.4f;
					customBtn.position.tween.duration = 0.36f;
					achievementsBtn.position.tween.duration = 0.324f;
					//Slide buttons out
					slideButtonsOut();
					//Show descriptions
					starLogo.color.tweenTo(1, 1, 1, 1, 0.2f, Easing.CONSTANT);
					advertImage.color.setWithTween(1, 1, 1, 0);
					endlessDescription.color.setWithTween(1, 1, 1, 1);
					message.consume();
				}//if
			}//if
			//Select custom
			else if(message.source == customBtn)
			{
				if(message.message.equals("press"))
				{
					// Only in debug mode does this button open the custom panel. Otherwise it is
					// the shop button from init and switches to the shop scene.
					if(StarReactionGame.debugMode)
					{
						//Set selected button
						selectedButton = customBtn;
						//Adjust looks
						classicBtn.position.tween.duration = 0.2916f;
						deluxeBtn.position.tween.duration = 0.324f;
						endlessBtn.position.tween.duration = 0.36f;
						customBtn.position.tween.duration = 0.4f;
						achievementsBtn.position.tween.duration = 0.36f;
						//Slide buttons out
						slideButtonsOut();
						//Show descriptions
						starLogo.color.tweenTo(1, 1, 1, 1, 0.2f, Easing.CONSTANT);
						advertImage.color.setWithTween(1, 1, 1, 0);
						customDescription.color.setWithTween(1, 1, 1, 1);
					}//if
					else
						GameController.showScreen(new ShopScene());
					// The press is consumed on both paths, so no later handler sees it.
					message.consume();
				}//if
			}//if
			//Select achievements
			else if(message.source == achievementsBtn)
			{
				if(message.message.equals("press"))
				{
					// Awards is started as a game mode. Through startMode it goes to the level
					// select scene with edit mode off.
					startMode(GameMode.AWARDS);
					message.consume();
				}//if
			}//if
			//Select settings
			else if(message.source == settingsBtn)
			{
				if(message.message.equals("press"))
				{
					// Settings and quit are never moved by the slides, so they stay clickable
					// while a panel is open.
					GameController.showScreen(new SettingsScene());
					message.consume();
				}//if
			}//if
			else if(message.source == quitBtn)
			{
				if(message.message.equals("press"))
				{
					openTitleScreen();
					message.consume();
				}//if
			}//else if
			//Select classic mode
			else if(message.source.name.equals("classic_play_btn"))
			{
				if(message.message.equals("press"))
				{
					startMode(GameMode.CLASSIC);
					message.consume();
				}//if
			}//else if
			//Select deluxe mode
			else if(message.source.name.equals("deluxe_play_btn"))
			{
				if(message.message.equals("press"))
				{
					startMode(GameMode.DELUXE);
					message.consume();
				}//if
			}//else if
			//Select endless mode
			else if(message.source.name.equals("endless_play_btn"))
			{
				if(message.message.equals("press"))
				{
					startMode(GameMode.ENDLESS);
					message.consume();
				}//if
			}//else if
			//Select custom mode
			else if(message.source.name.equals("custom_play_btn"))
			{
				if(message.message.equals("press"))
				{
					// The custom mode is started only when this check returns true. Otherwise a
					// dialog explains where custom levels are looked for.
					if(GameController.hasBadCustomLevels())
					{
						GameController.editMode = false;
						startMode(GameMode.CUSTOM);
					}//if
					else
					{
						//Pull up notification dialog
						DialogOk d = new DialogOk("dialog");
						// The text uses "\n \n" (a line holding one space) to leave blank lines
						// between paragraphs.
						d.setText("No custom levels found!\n \nMake some levels first, or get some\nfrom a friend!\n \n(Place them in a folder called \"custom\".)");
						Engine.activeLayer.add(d);
						Engine.activeLayer.refresh();
						// The layer is refreshed before the OK button is moved, so the dialog has
						// been laid out when its button is placed.
						d.moveOkButton(300);
					}//else
					message.consume();
				}//if
			}//else if
			//Select custom mode to create
			else if(message.source.name.equals("custom_create_btn"))
			{
				if(message.message.equals("press"))
				{
					// Edit mode must be set before startMode, because startMode leaves editMode
					// alone only for CUSTOM.
					GameController.editMode = true;
					startMode(GameMode.CUSTOM);
					message.consume();
				}//if
			}//else if
			//Select panel back
			else if(message.source.name.equals("panel_back_btn"))
			{
				if(message.message.equals("press"))
				{
					closePanel();
					message.consume();
				}//if
			}//else if
			else if(message.source.equals(advertImage))
			{
				if(message.message.equals("press"))
				{
					//Play jingle, then open site when done
					SoundInstance si = SoundInstance.create("advert_jingle_up", Asset.load("snd/sfx/jingle_up"));
					// notifyOnStop makes the sound raise a sound_stop GAME event when it ends. The
					// handler below waits for that event before leaving the game, so the jingle
					// finishes first.
					si.notifyOnStop = true;
					SoundInstance.play(si);
					//Tween advert
					advertImage.scale.tweenTo(0.6f, 0.5f, 0, Easing.CONSTANT);
					// The first tween takes zero time and squashes the advert to (0.6, 0.5). This
					// one then springs it back to full size over 0.5 s with elastic easing.
					advertImage.scale.tweenTo(1, 1, 0.5f, Easing.ELASTICOUT);
					//Consume
					message.consume();
				}//if
			}//else if
		}//if
		
		//GAME
		if(message.type == EventType.GAME)
		{
			// The sound name is compared so that only the advert jingle, and no other stopping
			// sound, opens the web page.
			if(message.message.equals("sound_stop"))
			{
				// message.data is cast to SoundInstance, so sound_stop events are expected to
				// carry the stopping sound as their data.
				if(((SoundInstance)message.data).getName().equals("advert_jingle_up"))
				{
					//Open link
					Engine.platform.openUrl("http://studio.example/game");
					message.consume();
				}//if
			}//if
		}//if
		
		//Call superclass
		if(!message.isConsumed())
			super.handleMessage(message);
	}//handleMessage
	
	/**
	 * Completes setup once the layout is linked. It reads the deluxe unlock flag, registers for
	 * events, styles the buttons, saves the column positions, and then builds the description box,
	 * logo, advert, descriptions and decoration in order.
	 */
	@Override
	public final void init()
	{
		//Call superclass
		super.init();
		
		//See if deluxe mode is unlocked
		deluxeUnlocked = Engine.getSaveData().hasData("CLASSIC|Big Bangs|Spire, then Fire");
		
		//Add listeners
		Event.addListener(this, EventType.GAME);
		// Without these listeners, handleMessage would get none of the key, button or tween events
		// that drive the screen.
		Event.addListener(this, EventType.GUI);
		Event.addListener(this, EventType.KEYBOARD);
		
		//Set up buttons
		classicBtn = ((ToggleButton)this.findEmbedded("classic_btn"));
		ButtonStyle bs1 = new ButtonStyle("default", new BoltColor(195, 105, 15, 1), "Classic", "snd/sfx/on", "snd/sfx/off");
		classicBtn.addState(bs1);
		// Each mode button's disabled state keeps its default colour and label but has no sounds.
		ButtonStyle bs2 = new ButtonStyle("disabled", bs1.color, "Classic", null, null);
		classicBtn.addState(bs2);
		
		deluxeBtn = ((ToggleButton)this.findEmbedded("deluxe_btn"));
		bs1 = new ButtonStyle("default", new BoltColor(195, 195, 15, 1), "Deluxe", "snd/sfx/on", "snd/sfx/off");
		deluxeBtn.addState(bs1);
		bs2 = new ButtonStyle("disabled", bs1.color, "Deluxe", null, null);
		deluxeBtn.addState(bs2);
		
		endlessBtn = ((ToggleButton)this.findEmbedded("endless_btn"));
		bs1 = new ButtonStyle("default", new BoltColor(105, 195, 15, 1), "Endless", "snd/sfx/on", "snd/sfx/off");
		endlessBtn.addState(bs1);
		bs2 = new ButtonStyle("disabled", bs1.color, "Endless", null, null);
		endlessBtn.addState(bs2);
		
		customBtn = ((ToggleButton)this.findEmbedded("custom_btn"));
		if(StarReactionGame.debugMode)
		{
			bs1 = new ButtonStyle("default", new BoltColor(15, 105, 195, 1), "Custom", "snd/sfx/on", "snd/sfx/off");
			customBtn.addState(bs1);
			bs2 = new ButtonStyle("disabled", bs1.color, "Custom", null, null);
			customBtn.addState(bs2);
		}//if
		else
		{
			bs1 = new ButtonStyle("default", new BoltColor(15, 105, 195, 1), "Star Shop", "snd/sfx/on", "snd/sfx/jingle_up");
			customBtn.addState(bs1);
			bs2 = new ButtonStyle("disabled", bs1.color, "Star Shop", null, null);
			customBtn.addState(bs2);
		}//else
		
		achievementsBtn = ((ToggleButton)this.findEmbedded("achievements_btn"));
		bs1 = new ButtonStyle("default", new BoltColor(195, 15, 195, 1), "Awards", "snd/sfx/on", "snd/sfx/jingle_up");
		achievementsBtn.addState(bs1);
		
		settingsBtn = ((ToggleButton)this.findEmbedded("settings_btn"));
		bs1 = new ButtonStyle("default", BoxPresets.tallBox, "Settings", "snd/sfx/on", "snd/sfx/off");
		settingsBtn.addState(bs1);
		
		quitBtn = ((ToggleButton)this.findEmbedded("quit_btn"));
		bs1 = new ButtonStyle("default", BoxPresets.wideBox, "Quit", "snd/sfx/on", "snd/sfx/jingle_down");
		quitBtn.addState(bs1);
		
		//Save positions
		homeX = classicBtn.position.getX();
		// The row Ys are saved before anything moves. The slides and the panel layouts both depend
		// on these resting positions.
		classicY = classicBtn.position.getY();
		deluxeY = deluxeBtn.position.getY();
		endlessY = endlessBtn.position.getY();
		customY = customBtn.position.getY();
		achievementsY = achievementsBtn.position.getY();
		
		//Create text background
		DrawableObject dtb = DrawableObject.obtain("description_box");
		// The box sits 32 units in from the right and top bounds of the main world. For example, a
		// 400-wide sprite with a right bound of 1280 gives x = 1280 - 200 - 32 = 1048.
		dtb.sprite.setAsset(Asset.load("gfx/ui/mode_select_text_bg"));
		dtb.color.set(0, 0, 0, 0.5f);
		dtb.position.set(Engine.mainWorld.getBoundsRight() - (dtb.sprite.getWidth() / 2) - 32, Engine.mainWorld.getBoundsTop() + (dtb.sprite.getHeight() / 2) + 32, 0);
		embed(dtb);
		
		//Create star logo
		starLogo = DrawableObject.obtain("star");
		starLogo.sprite.setAsset(Asset.load("gfx/ui/logo2/star"));
		// The logo shares the box's centre at depth -2, scaled to 0.6 and fully transparent until
		// a mode is pressed.
		starLogo.position.set(dtb.position.getX(), dtb.position.getY(), -2);
		starLogo.scale.set(0.6f, 0.6f);
		starLogo.color.set(1, 1, 1, 0);
		embed(starLogo);
		
		//Create advert
		advertImage = DrawableObject.obtain("advert");
		advertImage.sprite.setAsset(Asset.load("gfx/ui/adverts/advert_0"));
		advertImage.position.set(dtb.position.getX(), dtb.position.getY(), 0);
		// The ButtonNode child is what makes the advert send press events and respond to enable
		// and disable.
		advertImage.addChild(ButtonNode.createDefault());
		embed(advertImage);
		
		//Create descriptions
		classicDescription = DrawableObject.obtain("classic_description");
		// Each description is centred on the box and starts hidden. Its 0.2 s colour tween makes
		// setWithTween fade it in and out.
		classicDescription.sprite.setAsset(Asset.load("gfx/ui/classic_description"));
		classicDescription.position.set(dtb.position.getX(), dtb.position.getY(), 0);
		classicDescription.color.alpha = 0;
		classicDescription.color.tween.duration = 0.2f;
		embed(classicDescription);
		
		deluxeDescription = DrawableObject.obtain("deluxe_description");
		// When deluxe is locked, the image is replaced by a scaled text label saying how to unlock
		// it.
		if(deluxeUnlocked)
			deluxeDescription.sprite.setAsset(Asset.load("gfx/ui/deluxe_description"));
		else
		{
			TextLabel tl = new TextLabel("text", Asset.load("fnt/xolonium"));
			tl.setContents("Deluxe Mode is locked until\nyou beat the Classic Mode\ntutorial levels!");
			tl.scale.set(0.6f, 0.6f);
			deluxeDescription.embed(tl);
		}//else
		// setTo copies the classic description's position, so all four descriptions share one
		// spot.
		deluxeDescription.position.setTo(classicDescription.position);
		deluxeDescription.color.alpha = 0;
		deluxeDescription.scale.set(0.95f, 0.95f);
		deluxeDescription.color.tween.duration = 0.2f;
		embed(deluxeDescription);
		
		endlessDescription = DrawableObject.obtain("endless_description");
		endlessDescription.sprite.setAsset(Asset.load("gfx/ui/endless_description"));
		//Create high score label
		if(Engine.getSaveData().hasData("endless"))
		{
			// The stored best score is text. It is parsed as a float and truncated, so "1200.0"
			// gives 1200. A value of -1 means no score yet.
			int score = (int)Float.parseFloat((String)Engine.getSaveData().getData("endless"));
			if(score != -1)
			{
				//Clear asset to add text
				endlessDescription.sprite.clear();
				TextLabel scoreLabel = new TextLabel("your_score_text", Asset.load("fnt/xolonium"));
				scoreLabel.setContents("Your best score:");
				scoreLabel.scale.set(0.75f, 0.75f);
				// Labels are stacked by offset from the description's centre: the heading at -60,
				// the number at 35 and the quip at 200.
				scoreLabel.position.translate(0, -60);
				endlessDescription.embed(scoreLabel);
				scoreLabel = new TextLabel("score_value_text", Asset.load("fnt/xolonium"));
				scoreLabel.setContents(score + "");
				scoreLabel.scale.set(1, 1);
				scoreLabel.position.translate(0, 35);
				endlessDescription.embed(scoreLabel);
				//Add quip at bottom
				scoreLabel = new TextLabel("quip_text", Asset.load("fnt/xolonium"));
				scoreLabel.setContents(ReactionMessages.messageForScore(score));
				scoreLabel.scale.set(0.5f, 0.5f);
				scoreLabel.position.translate(0, 200);
				// The quip shrinks by 0.01 in scale until it fits 30 units inside the box. For
				// example, a 400-wide box allows labels up to 370 wide.
				while(scoreLabel.getBoundsWidth() > dtb.getBoundsWidth() - 30)
					scoreLabel.scale.add(-0.01f, -0.01f);
				endlessDescription.embed(scoreLabel);
			}//if
		}//if
		endlessDescription.position.setTo(classicDescription.position);
		endlessDescription.color.alpha = 0;
		// The 0.95 scale is applied only when the description image was kept. When the sprite was
		// cleared for score text, the labels keep their own scales.
		if(endlessDescription.sprite.currentSprite != null)
			endlessDescription.scale.set(0.95f, 0.95f);
		endlessDescription.color.tween.duration = 0.2f;
		embed(endlessDescription);
		
		customDescription = DrawableObject.obtain("custom_description");
		customDescription.sprite.setAsset(Asset.load("gfx/ui/custom_description"));
		customDescription.position.setTo(classicDescription.position);
		customDescription.color.alpha = 0;
		customDescription.scale.set(0.95f, 0.95f);
		customDescription.color.tween.duration = 0.2f;
		embed(customDescription);

		//Add background decoration
		decoration = DrawableObject.obtain("decoration");
		// Unlike later decorations added to the active layer, this first one is embedded in the
		// screen. fadeOutDecoration still fades and kills it the same way.
		decoration.sprite.setAsset(Asset.load("gfx/ui/decorationMainMenu"));
		decoration.position.translate(110, 10, -1);
		embed(decoration);

		// The screen starts with the button column showing and no panel, so escape returns to the
		// title.
		currentPanel = null;
	}//init
}//ModeSelectScreen
