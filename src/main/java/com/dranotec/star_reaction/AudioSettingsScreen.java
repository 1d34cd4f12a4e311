/*
 * Builds the audio tab of the settings screen from the dat/settings_audio asset and keeps three
 * volume sliders in step with the sound system and the settings store. init finds the embedded
 * master, music and sfx sliders, loads their values from Engine.settings and registers for GUI
 * events. After that, each slider "change" message sets the matching SoundInstance volume and
 * writes the value back into the settings as text.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TagDataReader;

public final class AudioSettingsScreen extends DrawableObject
{
    private Slider masterSlider;
    private Slider musicSlider;
    private Slider sfxSlider;

    private AudioSettingsScreen(String name)
    {
        super(name);
	link(Asset.load("dat/settings_audio"));
    }

    /**
     * Reads alternating key and value tokens: a "base" value fills the inherited drawable state,
     * and each "deserialize_action" value is added as an action. A wrong root tag only posts an
     * error event; parsing still continues and an object is returned.
     */
    public static AudioSettingsScreen parse(String data)
    {
        TagDataReader reader = new TagDataReader(data);

        if (!reader.getRootTag().equals("<SettingsAudio>"))
        {
            GameError e = GameError.fromKey("data_cast_fail");
            e.addDetail(reader.getRootTag() + " =/= <SettingsAudio>");
            Event.post(EventType.ERROR, "data_cast_fail", e);
        }

        AudioSettingsScreen obj = new AudioSettingsScreen("obj");

        while (reader.hasNext())
        {
            String fieldKey = reader.next();

            if (fieldKey.equals("base"))
            {
                DrawableObject.fromData(reader.next(), obj);
            }

            if (fieldKey.equals("deserialize_action"))
            {
                obj.addAction("<SettingsAudio>", reader.next());
            }
        }

        return obj;
    }

    /**
     * With a null target, a new screen with this name is made, which loads the asset again; the
     * base class then copies its state into that screen.
     */
    public Copyable copyInto(Copyable c)
    {
        if (c == null)
        {
            c = new AudioSettingsScreen(new String(name));
        }

        super.copyInto(c);

        return c;
    }

    public void handleMessage(Event e)
    {
	if (e.source == masterSlider && e.message.equals("change"))
	{
	    SoundInstance.setMasterVolume(masterSlider.getValue());
	    // The float is stored in its string form, so 0.75f becomes "0.75", which init later reads
	    // back with Float.parseFloat.
	    Engine.settings.setData("master_volume",""+masterSlider.getValue());
	    e.consume();
	}
	else if (e.source == musicSlider && e.message.equals("change"))
	{
	    SoundInstance.setMusicVolume(musicSlider.getValue());
	    Engine.settings.setData("music_volume",""+musicSlider.getValue());
	    e.consume();
	}
	else if (e.source == sfxSlider && e.message.equals("change"))
	{
	    SoundInstance.setSfxVolume(sfxSlider.getValue());
	    Engine.settings.setData("sfx_volume",""+sfxSlider.getValue());
	    e.consume();
	}

	super.handleMessage(e);
    }

    public void init()
    {
	if (!initialized)
	{
	    super.init();
	    Event.addListener(this, EventType.GUI);

	    masterSlider = (Slider)findEmbedded("master_slider");
	    musicSlider = (Slider)findEmbedded("music_slider");
	    sfxSlider = (Slider)findEmbedded("sfx_slider");

	    // Each stored volume must be a String that parses as a float, or the cast or the parse
	    // throws.
	    masterSlider.setValue(Float.parseFloat((String)Engine.settings.
						   getData("master_volume")));
	    musicSlider.setValue(Float.parseFloat((String)Engine.settings.
						  getData("music_volume")));
	    sfxSlider.setValue(Float.parseFloat((String)Engine.settings.
						getData("sfx_volume")));

	    // The initialized guard keeps this 150-unit shift on y from being applied a second time.
	    for (DrawableObject child: getEmbeddedList())
	    {
		child.position.translate(0, 150);
	    }
	}
    }

    public Copyable createCopy()
    {
        return copyInto(null);
    }
}
