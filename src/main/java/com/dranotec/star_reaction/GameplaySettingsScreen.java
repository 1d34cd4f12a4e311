/*
 * Builds the gameplay tab of the settings screen and maps its toggle buttons onto string flags in
 * Engine.settings, stored as "True" or "False". init reads each flag into its button and adds a
 * smile-mode toggle built in code, which stays hidden unless the save data marks it as found. It
 * also records the colorblind, hints and smile values present when the screen opened. Each button
 * press writes its setting at once. Colorblind, hints and smile presses also report to the parent
 * SettingsScreen whether they now differ from those opening values, so the board can be refreshed
 * on apply. Colorblind and smile are kept mutually exclusive.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.TagDataReader;
import com.dranotec.bolt.TextLabel;

public final class GameplaySettingsScreen extends DrawableObject
{
    private ToggleButton colorblindBtn;
    private ToggleButton hintsBtn;
    private ToggleButton toastsBtn;
    private ToggleButton instructionsBtn;
    private ToggleButton okBtn;

    private boolean colorblindInitial;
    private boolean hintsInitial;
    private boolean smileInitial;

    private GameplaySettingsScreen(String name)
    {
        super(name);
	link(Asset.load("dat/settings_gameplay"));
    }

    public static GameplaySettingsScreen parse(String data)
    {
        TagDataReader reader = new TagDataReader(data);

        if (!reader.getRootTag().equals("<SettingsGameplay>"))
        {
            GameError e = GameError.fromKey("data_cast_fail");
            e.addDetail(reader.getRootTag() + " =/= <SettingsGameplay>");
            Event.post(EventType.ERROR, "data_cast_fail", e);
        }

        GameplaySettingsScreen obj = new GameplaySettingsScreen("obj");

        while (reader.hasNext())
        {
            String fieldKey = reader.next();

            if (fieldKey.equals("base"))
            {
                DrawableObject.fromData(reader.next(), obj);
            }

            if (fieldKey.equals("deserialize_action"))
            {
                obj.addAction("<SettingsGameplay>", reader.next());
            }
        }

        return obj;
    }

    /**
     * Example: colorblind started off and is now on, so boardChanged becomes true; if it is
     * pressed back off, the flag returns to false. The parent must be a SettingsScreen or the cast
     * throws.
     */
    private void applyColorblind()
    {
	if (colorblindBtn.toggleState)
	{
	    Engine.settings.setData("colorblind_mode", "True");
	}
	else
	{
	    Engine.settings.setData("colorblind_mode", "False");
	}

	if (colorblindBtn.toggleState != colorblindInitial)
	{
	    ((SettingsScreen)getParent()).boardChanged = true;
	}
	else
	{
	    ((SettingsScreen)getParent()).boardChanged = false;
	}
    }

    /**
     * Same pattern as applyColorblind, but it drives smile_mode and the parent's smileChanged
     * flag.
     */
    private void applySmileMode()
    {
	if (okBtn.toggleState)
	{
	    Engine.settings.setData("smile_mode", "True");
	}
	else
	{
	    Engine.settings.setData("smile_mode", "False");
	}
	if (okBtn.toggleState != smileInitial)
	{
	    ((SettingsScreen)getParent()).smileChanged = true;
	}
	else
	{
	    ((SettingsScreen)getParent()).smileChanged = false;
	}
    }

    public Copyable copyInto(Copyable c)
    {
        if (c == null)
        {
            c = new GameplaySettingsScreen(new String(name));
        }

        super.copyInto(c);

        return c;
    }

    public void handleMessage(Event e)
    {
	// colorblind and smile mode exclude each other
	if (e.source == colorblindBtn && e.message.equals("press"))
	{
	    // Forcing smile off and applying it first keeps smile_mode and smileChanged consistent
	    // before the colorblind value is written.
	    if (okBtn.toggleState)
	    {
		okBtn.setState("off");
		applySmileMode();
	    }
	    applyColorblind();
	    e.consume();
	}
	else if (e.source == hintsBtn && e.message.equals("press"))
	{
	    e.consume();

	    if (hintsBtn.toggleState)
	    {
		Engine.settings.setData("game_hints", "True");
	    }
	    else
	    {
		Engine.settings.setData("game_hints", "False");
	    }

	    // The flag records only a difference from the opening value, so toggling twice leaves it
	    // false and applyAndClose skips the hint refresh.
	    if (hintsBtn.toggleState != hintsInitial)
	    {
		((SettingsScreen)getParent()).hintsChanged = true;
	    }
	    else
	    {
		((SettingsScreen)getParent()).hintsChanged = false;
	    }
	}
	else if (e.source == toastsBtn && e.message.equals("press"))
	{
	    e.consume();
	    // Unlike colorblind and hints, this setting and show_instructions set no flag on the
	    // parent.
	    if (toastsBtn.toggleState)
	    {
		Engine.settings.setData("achievement_toasts", "True");
	    }
	    else
	    {
		Engine.settings.setData("achievement_toasts", "False");
	    }
	}
	else if (e.source == instructionsBtn && e.message.equals("press"))
	{
	    e.consume();
	    if (instructionsBtn.toggleState)
	    {
		// Turning instructions on also clears every mode's tutorial-shown flag in GameController
		// so each tutorial can appear again; turning it off leaves those flags alone.
		Engine.settings.setData("show_instructions", "True");
		GameController.classicTutorialShown = false;
		GameController.deluxeTutorialShown = false;
		GameController.endlessTutorialShown = false;
		GameController.extraTutorialShown = false;
		GameController.bonusTutorialShown = false;
	    }
	    else
	    {
		Engine.settings.setData("show_instructions", "False");
	    }
	}
	else if (e.source == okBtn && e.message.equals("press"))
	{
	    // The colorblind button is forced off first so the two modes never end up on together.
	    if (colorblindBtn.toggleState)
	    {
		colorblindBtn.setState("off");
		applyColorblind();
	    }
	    applySmileMode();
	    e.consume();
	}
    }

    public void init()
    {
	if (!initialized)
	{
	    super.init();
	    Event.addListener(this, EventType.GUI);

	    colorblindBtn = (ToggleButton)findEmbedded("colorblind_btn");
	    colorblindBtn.toggleable = true;
	    // Any stored value other than exactly "True" starts the button off; the initial values
	    // saved here are what the apply methods compare against.
	    if (((String)Engine.settings.getData("colorblind_mode")).
		equals("True"))
	    {
		colorblindBtn.setState("on");
		colorblindInitial = true;
	    }
	    else
	    {
		colorblindBtn.setState("off");
		colorblindInitial = false;
	    }

	    hintsBtn = (ToggleButton)findEmbedded("hints_btn");
	    hintsBtn.toggleable = true;
	    if (((String)Engine.settings.getData("game_hints")).equals("True"))
	    {
		hintsBtn.setState("on");
		hintsInitial = true;
	    }
	    else
	    {
		hintsBtn.setState("off");
		hintsInitial = false;
	    }

	    toastsBtn = (ToggleButton)findEmbedded("achievement_toasts_btn");
	    toastsBtn.toggleable = true;
	    if (((String)Engine.settings.getData("achievement_toasts")).
		equals("True"))
	    {
		toastsBtn.setState("on");
	    }
	    else
	    {
		toastsBtn.setState("off");
	    }

	    instructionsBtn = (ToggleButton)findEmbedded("instructions_btn");
	    instructionsBtn.toggleable = true;
	    if (((String)Engine.settings.getData("show_instructions")).
		equals("True"))
	    {
		instructionsBtn.setState("on");
	    }
	    else
	    {
		instructionsBtn.setState("off");
	    }

	    // The smile label is a copy of the instructions label with new text; the smile toggle is
	    // built here with its own on and off styles.
	    TextLabel smileText =
		(TextLabel)findEmbedded("instructions_text").createCopy();
	    smileText.setContents("Smile Mode");
	    smileText.invisible = false;
	    embed(smileText);

	    okBtn = new ToggleButton("ok_btn");
	    okBtn.toggleable = true;
	    okBtn.link(Asset.load("dat/button"));
	    ButtonStyle on = new ButtonStyle(
		"on", BoxPresets.largeBlob, ":)", "snd/sfx/on", "snd/sfx/off");
	    okBtn.addState(on);
	    ButtonStyle off = new ButtonStyle(
		"off", BoxPresets.smallBlob, ":(", "snd/sfx/on", "snd/sfx/off");
	    okBtn.addState(off);
	    // The smile toggle takes the instructions button's coordinates, and the loop below shifts
	    // both by the same amount.
	    okBtn.position.set(
		instructionsBtn.position.getX(),
		instructionsBtn.position.getY(),
		instructionsBtn.position.getZ());
	    embed(okBtn);

	    if (((String)Engine.settings.getData("smile_mode")).equals("True"))
	    {
		okBtn.setState("on");
		smileInitial = true;
	    }
	    else
	    {
		okBtn.setState("off");
		smileInitial = false;
	    }

	    // smile mode stays hidden until it has been found
	    if (Engine.getSaveData().getData("smile_mode_found").equals("False"))
	    {
		okBtn.invisible = true;
		smileText.invisible = true;
	    }
	    else
	    {
		okBtn.invisible = false;
		smileText.invisible = false;
	    }

	    // Runs after okBtn and smileText are embedded, so they move too: each child shifts 150 on
	    // y when smile mode is hidden, or 50 when it shows.
	    for (DrawableObject o: getEmbeddedList())
	    {
		if (okBtn.invisible)
		{
		    o.position.translate(0, 150);
		}
		else
		{
		    o.position.translate(0, 50);
		}
	    }
	}
    }

    public Copyable createCopy()
    {
        return copyInto(null);
    }
}
