/*
 * Hosts the settings menu: three tab buttons switch which of the gameplay, video and audio panels
 * is visible, and Apply/Cancel or Enter/Escape close it. init copies Engine.settings into
 * Engine.config as a backup before any panel edits it. Applying saves the settings to settings.dat
 * and, in the gameplay scene, refreshes the board using the boardChanged, hintsChanged and
 * smileChanged flags that GameplaySettingsScreen writes. Cancelling puts the backup back in place.
 * Both paths end by showing a scene through GameController.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Scene;
import com.dranotec.bolt.SoundInstance;

public final class SettingsScreen extends DrawableObject
{
    private ToggleButton gameplayBtn;
    private ToggleButton videoBtn;
    private ToggleButton audioBtn;
    private ToggleButton applyBtn;
    private ToggleButton cancelBtn;

    private GameplaySettingsScreen gameplaySettings;
	private SettingsVideo videoSettings;
    private AudioSettingsScreen audioSettings;

    public boolean boardChanged;
    public boolean hintsChanged;
    public boolean smileChanged;

    /**
     * Settings are saved before any scene switch. Outside SceneGameplay, the flags are ignored and
     * a new ModeSelectScene is shown.
     */
    private void applyAndClose()
    {
	DataFiles.saveObject("settings.dat", Engine.settings);

	if (Engine.currentSceneName.equals("SceneGameplay"))
	{
	    // The board is touched only when some gameplay flag differs from its opening value.
	    if (boardChanged || hintsChanged || smileChanged)
	    {
		Scene scene = Engine.getCurrentScene();

		if (scene != null)
		{
		    // The board came along into this scene as a persistent object, so it is on its layers.
		    GameBoard board = (GameBoard)scene
			.layers.get("board");
		    if (boardChanged || smileChanged)
		    {
			board.updatePieceStyles();
		    }

		    if (hintsChanged)
		    {
			if (Engine.settings.getData("game_hints").
			    equals("True"))
			{
			    board.showHint();
			}
			else
			{
			    board.clearHints();
			}
		    }
		}
	    }

	    // Whether or not the board was refreshed, the gameplay scene is re-enabled and shown
	    // again.
	    Scene prev = Engine.getScene(Engine.currentSceneName);
	    prev.updateEnabled = true;
	    GameController.showScreen(prev);
	}
	else
	{
	    GameController.showScreen(new ModeSelectScene());
	}
    }

    /**
     * Restores the settings copied by init, clears the backup and pauses the engine. Unlike
     * applyAndClose, it returns to the current scene unless that scene is SceneModeSelect, in
     * which case a new ModeSelectScene is shown.
     */
    private static void revertAndClose()
    {
	// restore the settings copied when the screen opened
	Engine.settings = Engine.config;
	Engine.config = null;

	Engine.pauseEngine();

	if (!Engine.currentSceneName.equals("SceneModeSelect"))
	{
	    Scene s = Engine.getScene(Engine.currentSceneName);
	    s.updateEnabled = true;
	    GameController.showScreen(s);
	}
	else
	{
	    GameController.showScreen(new ModeSelectScene());
	}
    }

    public SettingsScreen(String name)
    {
        super(name);
	link(Asset.load("dat/settings_screen"));

	boardChanged = false;
	hintsChanged = false;
	smileChanged = false;
    }

    public void handleMessage(Event e)
    {
	if (e.type == EventType.KEYBOARD)
	{
	    // Escape and Enter mirror Cancel and Apply, and play the jingle_down or jingle_up sound
	    // first.
	    if (e.message.equals("escape_up"))
	    {
		SoundInstance.play(SoundInstance.create(
					"jingle_down",
					Asset.load("snd/sfx/jingle_down")));
		revertAndClose();
		e.consume();
	    }
	    else if (e.message.equals("enter_up"))
	    {
		SoundInstance.play(SoundInstance.create(
					"jingle_up",
					Asset.load("snd/sfx/jingle_up")));
		applyAndClose();
		e.consume();
	    }
	}

        if (e.type == EventType.GUI)
        {
	    // After each tab press, exactly one of the three panels is visible.
	    if (e.source == gameplayBtn && e.message.equals("press"))
	    {
		gameplaySettings.invisible = false;
		videoSettings.invisible = true;
		audioSettings.invisible = true;
		e.consume();
	    }
	    else if (e.source == videoBtn && e.message.equals("press"))
	    {
		gameplaySettings.invisible = true;
		videoSettings.invisible = false;
		audioSettings.invisible = true;
		e.consume();
	    }
	    else if (e.source == audioBtn && e.message.equals("press"))
	    {
		gameplaySettings.invisible = true;
		videoSettings.invisible = true;
		audioSettings.invisible = false;
		e.consume();
	    }
	    else if (e.source == applyBtn && e.message.equals("press"))
	    {
		applyAndClose();
		e.consume();
	    }
	    else if (e.source == cancelBtn && e.message.equals("press"))
	    {
		revertAndClose();
		e.consume();
	    }
        }

        super.handleMessage(e);
    }

    public void init()
    {
        if (!initialized)
        {
            super.init();
	    Event.addListener(this, EventType.GUI);
	    Event.addListener(this, EventType.KEYBOARD);

	    // This is the backup that revertAndClose restores; it must be taken here, before any tab
	    // writes into Engine.settings.
	    Engine.config = (BoltObject)Engine.settings.createCopy();

	    gameplaySettings = (GameplaySettingsScreen)findEmbedded(
		"settings_gameplay");

	    videoSettings = (SettingsVideo)findEmbedded("settings_video");

	    audioSettings = (AudioSettingsScreen)findEmbedded(
		"settings_audio");

	    // The gameplay panel starts visible, matching the gameplay button being set on below.
	    videoSettings.invisible = true;
	    audioSettings.invisible = true;

	    gameplayBtn = (ToggleButton)findEmbedded("gameplay_btn");
	    gameplayBtn.resetOnPress = false;
	    ButtonStyle onLarge = new ButtonStyle(
		"on", (BoltColor)BoxPresets.largeBlob.createCopy(),
		"Gameplay", "snd/sfx/on", "snd/sfx/off");
	    gameplayBtn.addState(onLarge);
	    ButtonStyle offSmall = new ButtonStyle(
		"off", (BoltColor)BoxPresets.smallBlob.createCopy(),
		"Gameplay", "snd/sfx/on", "snd/sfx/off");
	    gameplayBtn.addState(offSmall);
	    gameplayBtn.setState("on");

	    videoBtn = (ToggleButton)findEmbedded("video_btn");
	    videoBtn.resetOnPress = false;
	    onLarge = new ButtonStyle(
		"on", (BoltColor)BoxPresets.largeBlob.createCopy(),
		"Video", "snd/sfx/on", "snd/sfx/off");
	    videoBtn.addState(onLarge);
	    offSmall = new ButtonStyle(
		"off", (BoltColor)BoxPresets.smallBlob.createCopy(),
		"Video", "snd/sfx/on", "snd/sfx/off");
	    videoBtn.addState(offSmall);
	    videoBtn.setState("off");

	    audioBtn = (ToggleButton)findEmbedded("audio_btn");
	    audioBtn.resetOnPress = false;
	    onLarge = new ButtonStyle(
		"on", (BoltColor)BoxPresets.largeBlob.createCopy(),
		"Audio", "snd/sfx/on", "snd/sfx/off");
	    audioBtn.addState(onLarge);
	    offSmall = new ButtonStyle(
		"off", (BoltColor)BoxPresets.smallBlob.createCopy(),
		"Audio", "snd/sfx/on", "snd/sfx/off");
	    audioBtn.addState(offSmall);
	    audioBtn.setState("off");

	    // the three tab buttons act as one radio group
	    ArrayList<ToggleButton> link = new ArrayList<ToggleButton>();
	    link.add(gameplayBtn);
	    link.add(videoBtn);
	    link.add(audioBtn);
	    gameplayBtn.linkedButtons = link;
	    videoBtn.linkedButtons = link;
	    audioBtn.linkedButtons = link;

	    ButtonStyle defaultStyle = new ButtonStyle(
		"default", (BoltColor)BoxPresets.mediumBox.createCopy(),
		"Apply", "snd/sfx/on", "snd/sfx/jingle_up");
	    applyBtn = (ToggleButton)findEmbedded("apply_btn");
	    applyBtn.addState(defaultStyle);

	    defaultStyle = new ButtonStyle(
		"default", (BoltColor)BoxPresets.wideBox.createCopy(),
		"Cancel", "snd/sfx/on", "snd/sfx/jingle_down");
	    cancelBtn = (ToggleButton)findEmbedded("cancel_btn");
	    cancelBtn.addState(defaultStyle);

	    // The tabs stack 285 apart on y starting at -375: gameplay at -375, video at -90 and audio
	    // at 195.
	    gameplayBtn.position.set(gameplayBtn.position.getX(), -375);
	    videoBtn.position.set(
		gameplayBtn.position.getX(), gameplayBtn.position.getY() + 285);
	    audioBtn.position.set(
		gameplayBtn.position.getX(), videoBtn.position.getY() + 285);

	    DrawableObject decoration = obtain("decoration");
	    decoration.sprite.setAsset(Asset.load("gfx/ui/decorationOptions"));
	    decoration.position.set(-450, 14);
	    embed(decoration);
        }
    }
}
