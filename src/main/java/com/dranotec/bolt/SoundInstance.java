package com.dranotec.bolt;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * A playing instance of a sound effect or music asset.
 */
public final class SoundInstance {
    // the master volume
    private static float masterVolume;
    // the music volume
    private static float musicVolume;
    // the sfx volume
    private static float sfxVolume;

    // all of the current sound instances
    private static HashMap instances;
    // a list of all currently paused sounds
    private static ArrayList pausedSounds;

    // the name of this instance for lookup
    private String name;
    // the reference asset from the sound
    private Asset asset;
    // check if the sound should loop
    public boolean looping;
    // checks if the sound is music or a sound effect
    private SoundKind kind;
    // the sound's current state
    private SoundState state;
    // the timestamp the sound was started at
    private float startTime;
    // the duration of this sound
    private float duration;

    // the volume of the sound
    private ValueNode volume;
    // the pitch of the sound
    public float pitch;
    // the speed of the sound
    private float speed;

    // the ID that is assigned to this instance after being played
    private long soundId;
    // whether or not the volume is dirty
    private boolean volumeDirty;
    // whether or not a stop event should be notified
    public boolean notifyOnStop;

    /** Make the default constructor private. */
    private SoundInstance() {
        // A soundId of -1 marks an instance that has never been played. play, stop, pauseSfx and
        // resumeAll all test for it.
        volume = new ValueNode("volume", 1.0f, null);
        pitch = 1.0f;
        speed = 1.0f;
        volumeDirty = false;
        soundId = -1;
        notifyOnStop = false;
    }
    
    /**
     * Returns the sound of the given name.
     * 
     * @param label The sound to retrieve.
     * 
     * @return The sound.
     */
    public static SoundInstance get(String label) {
        // Returns null for unknown labels. Only instances that have been played are registered.
        return (SoundInstance) instances.get(label);
    }

    /**
     * Creates a new sound instance.
     *
     * @param name The name of the sound instance for lookup.
     * @param asset The asset to use for the sound.
     * 
     * @return The newly created sound instance.
     */
    public static SoundInstance create(String name, Asset asset) {
        // Only MUSIC and SFX assets are accepted, and failed assets are rejected. Both cases
        // dispatch an error and return null.
        if (asset.getType() != AssetType.MUSIC &&
                asset.getType() != AssetType.SFX) {
            Event.dispatch(new Event(null, EventType.ERROR, "bad_sound_asset_type",
                                     GameError.fromKey("bad_sound_asset_type")));
            return null;
        } else if (asset.isFailed()) {
            Event.dispatch(new Event(null, EventType.ERROR, "bad_sound_asset",
                                     GameError.fromKey("bad_sound_asset")));
            return null;
        }
        SoundInstance instance = new SoundInstance();
        instance.name = name;
        
        if (asset.getType() == AssetType.SFX) {
            instance.kind = SoundKind.SFX;
        } else {
            instance.kind = SoundKind.MUSIC;
        }
        
        instance.asset = asset;
        // Item 1 of a sound asset holds its duration as a Float. Item 0 holds the Sound or Music
        // object.
        instance.duration = (Float) asset.getItem(1);
        
        // Music loops by default and SFX does not. The looping field is public, so it can be
        // changed before play.
        if (instance.kind == SoundKind.MUSIC) instance.looping = true;
        else instance.looping = false;
        
        return instance;
    }
    
    /**
     * Plays a sound instance. An instance can only be played once.
     *
     * @param instance The instance of the sound to play.
     */
    public static void play(SoundInstance instance) {
        if (instance == null) {
            Logger.logMessage("Warning: attempt to play null sound.");
        } else if (instance.soundId == -1) { // don't replay an instance
            // look for duplicate keys to prevent overwrites
            String name = instance.name;
            // Tries the plain name, then name_1 through name_8, and stops at the first free one.
            // Up to nine playing instances can share a base name.
            int offset = 1;
            
            do {
                if (!instances.containsKey(name)) {
                    instance.name = name;
                    break;
                } else {
                    name = instance.name + "_" + offset;
                }
            } while (++offset != 10);
            
            // All nine names are taken. The instance is neither played nor registered, and its
            // soundId stays -1.
            if (offset == 10) return; // fail fast check
            
            // update measures expiry from this start time.
            instance.startTime = Engine.elapsedTime;
            instance.state = SoundState.PLAYING;
            
            if (instance.kind == SoundKind.SFX) {
                if (!instance.looping) {
                    // Effective volume is own × master × sfx, e.g. 0.5 × 0.8 × 0.5 = 0.2. A pan of
                    // 0 centres the sound.
                    instance.soundId = ((Sound) instance.asset.getItem(0))
                                       .play(instance.volume.getValue() *
                                                 masterVolume * sfxVolume,
                                               instance.pitch, 0f);
                } else {
                    instance.soundId = ((Sound) instance.asset.getItem(0))
                                       .loop(instance.volume.getValue() *
                                                 masterVolume * sfxVolume,
                                               instance.pitch, 0f);
                }
            } else {
                // Music has no per-play id. Any value other than -1 marks the instance as played,
                // and music calls never read it.
                instance.soundId = 0;
                ((Music) instance.asset.getItem(0))
                    .setVolume(instance.volume.getValue() * masterVolume *
                               musicVolume);
                ((Music) instance.asset.getItem(0)).setLooping(instance.looping);
                ((Music) instance.asset.getItem(0)).play();
            }
            
            // instance.name already holds this de-duplicated key, so stop removes the right entry.
            instances.put(name, instance);
        } else {
            System.err.println("Warning: can't play a sound " +
                               "that's already been used!");
        }
    }
    
    /**
     * Sets the master volume.
     *
     * @param vol The new master volume.
     */
    public static void setMasterVolume(float vol) {
        // Pushes the new product to every live instance. Music takes master × music, SFX takes
        // master × sfx.
        masterVolume = vol;
        float sfxMaster = vol * sfxVolume;
        float musicMaster = vol * musicVolume;
        for (SoundInstance instance : (Collection<SoundInstance>) instances
            .values()) {
            if (instance.kind == SoundKind.SFX) {
                ((Sound) instance.asset.getItem(0)).setVolume(instance.soundId,
                                                              instance.volume.getValue() * sfxMaster);
            } else {
                ((Music) instance.asset.getItem(0))
                    .setVolume(instance.volume.getValue() * musicMaster);
            }
        }
    }
    
    /**
     * Stops a specific instance of a sound.
     * 
     * @param instance The instance of the sound to stop.
     */
    public static void stop(SoundInstance instance) {
        if (instance == null) {
            Logger.logMessage("Warning: attempt to stop null sound.");
        } else if (instance.soundId == -1) { // the sound was never played
            System.err.println("Warning: can't stop a sound " +
                               "that hasn't been started!");
        } else {
            instance.state = SoundState.STOPPED;
            
            if (instance.kind == SoundKind.SFX) {
                ((Sound) instance.asset.getItem(0)).stop(instance.soundId);
            } else {
                ((Music) instance.asset.getItem(0)).stop();
            }
            
            // Removing the entry frees the name for reuse. The stopped instance cannot be replayed
            // because its soundId is no longer -1.
            instances.remove(instance.name);
        }
    }
    
    /**
     * Returns whether a sound is playing.
     *
     * @param name The name of the sound to check.
     *
     * @return True if the sound is playing, false if it is not.
     */
    public static boolean isPlaying(String name) {
        SoundInstance instance = (SoundInstance) instances.get(name);
        
        // Unregistered names, including stopped or expired sounds, report false.
        if (instance == null) return false;
        
        return (instance.state == SoundState.PLAYING);
    }
    
    /**
     * Sets the master volume of all sound effects.
     *
     * @param vol The volume of all sound effects.
     */
    public static void setSfxVolume(float vol) {
        sfxVolume = vol;
        float sfxMaster = masterVolume * vol;
        for (SoundInstance instance : (Collection<SoundInstance>) instances
            .values()) {
            if (instance.kind == SoundKind.SFX) {
                ((Sound) instance.asset.getItem(0)).setVolume(instance.soundId,
                                                              instance.volume.getValue() * sfxMaster);
            }
        }
    }

    /**
     * Stops a sound with a given name.
     *
     * @param name The name of the sound to stop.
     */
    public static void stopByName(String name) {
        SoundInstance instance = (SoundInstance) instances.get(name);
        
        if (instance != null) {
            stop(instance);
        }
    }

    /**
     * Initializes class variables and settings.
     */
    public static void init() {
        // start with everything up
        masterVolume = 1.0f;
        musicVolume = 1.0f;
        sfxVolume = 1.0f;
        
        // create necessary data structures
        instances = new HashMap();
        pausedSounds = new ArrayList();
        
        reloadSettings();
    }
    
    /**
     * Sets the master volume of all music.
     * 
     * @param vol What the music's volume should be set to.
     */
    public static void setMusicVolume(float vol) {
        musicVolume = vol;
        float musicMaster = masterVolume * vol;
        for (SoundInstance instance : (Collection<SoundInstance>) instances
            .values()) {
            if (instance.kind == SoundKind.MUSIC) {
                ((Music) instance.asset.getItem(0))
                    .setVolume(instance.volume.getValue() * musicMaster);
            }
        }
    }

    /**
     * Reloads the sound settings from the engine settings.
     */
    public static void reloadSettings() {
        // check if settings exist first
        if (Engine.settings != null) {
            // parse the actual settings
            masterVolume =
                Float.parseFloat(((String) Engine.settings.getData("master_volume")));
            // Settings hold strings. A missing key or a malformed number makes parseFloat throw.
            sfxVolume = Float.parseFloat(((String) Engine.settings
                .getData("sfx_volume")));
            musicVolume = Float.parseFloat(((String) Engine.settings
                .getData("music_volume")));
            
            // apply settings
            setMasterVolume(masterVolume);
            // Reapplies each category so instances already playing pick up the loaded levels.
            setSfxVolume(sfxVolume);
            setMusicVolume(musicVolume);
        } else {
            // log this for debug or for the desktop version to catch
            if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
                Logger.log(LogLevel.MAJOR,
                           "No settings file detected. Using default sound settings.");
            }
            
            // reset everything to 1 to be safe
            masterVolume = 1.0f;
            // Without settings, all three levels fall back to full volume.
            musicVolume = 1.0f;
            sfxVolume = 1.0f;
        }
    }

    /**
     * Updates all the sound states.
     *
     * @param t The delta time from the last update.
     */
    public static void update(float t) {
        // Expired instances are collected first because removing from the map during iteration
        // would throw ConcurrentModificationException.
        ArrayList<SoundInstance> toRemove = new ArrayList();
        
        for (SoundInstance instance : (Collection<SoundInstance>) instances
            .values()) {
            // check for paused tween first
            boolean update = true;
            // While a tween is running, the dirty flag stays set, so the volume is pushed every
            // frame. It is cleared after the first push once the tween has finished.
            if ((instance.volume.tween != null)
                && (!instance.volume.tween.isFinished())) {
                update = false;
            }
            
            // now update the instance
            instance.volume.step(t);
            
            if (instance.volumeDirty) {
                if (instance.soundId != -1) {
                    if (instance.kind == SoundKind.SFX) {
                        ((Sound) instance.asset.getItem(0)).setVolume(
                                                                      instance.soundId, instance.computeVolume());
                    } else {
                        ((Music) instance.asset.getItem(0))
                            .setVolume(instance.computeVolume());
                    }
                }
                
                if (update == true) {
                    instance.volumeDirty = false;
                }
            }
            
            // Expiry time is start + duration / pitch. For example, a 2 s sound at
            // pitch 1 is removed 2 s after it starts. Looping sounds never expire here.
            if ((Engine.elapsedTime > instance.startTime +
                                      instance.duration / instance.pitch)
                && (instance.looping == false)) {
                // clean up the sound -- not looping and should be dead now
                toRemove.add(instance);
            }
        }
        
        // remove any necessary sounds after iterating through them
        for (SoundInstance instance : toRemove) {
            if (instance.notifyOnStop) { // notify of the stop event if necessary
                // sound_stop is posted only when an instance expires here. stop() never posts it.
                Event.post(EventType.GAME, "sound_stop", instance);
            }
            
            // remove the actual sound instance
            instances.remove(instance.name);
            instance.state = SoundState.STOPPED;
            
            if (instance.kind == SoundKind.SFX) {
                ((Sound) instance.asset.getItem(0)).stop(instance.soundId);
            } else {
                ((Music) instance.asset.getItem(0)).stop();
            }
        }
    }
    
    /**
     * Pauses all looped sound effects that are currently playing.
     */
    public static void pauseSfx() {
        for (SoundInstance instance : (Collection<SoundInstance>) instances
            .values()) {
            // Only playing, looping SFX are paused. Music and one-shot effects continue.
            if ((instance.kind == SoundKind.SFX) && (instance.looping) &&
                (instance.state == SoundState.PLAYING)) {
                if (instance == null) {
                    Logger.logMessage("Warning: attempt to pause null sound.");
                } else if (instance.soundId == -1) { // the sound was never played
                    System.err.println("Warning: can't pause a sound "
                                       + "that hasn't been started!");
                } else {
                    instance.state = SoundState.PAUSED;
                    
                    if (instance.kind == SoundKind.SFX) {
                        ((Sound) instance.asset.getItem(0)).pause(instance.soundId);
                    } else {
                        ((Music) instance.asset.getItem(0)).pause();
                    }
                }
                
                pausedSounds.add(instance);
            }
        }
    }
    
    /**
     * Resumes all paused sound effects.
     */
    public static void resumeAll() {
        // Resumes only what pauseSfx collected. The list is cleared afterwards, so a second call
        // does nothing.
        for (SoundInstance instance : (ArrayList<SoundInstance>) pausedSounds) {
            if (instance == null) {
                Logger.logMessage("Warning: attempt to resume null sound.");
            } else if (instance.soundId == -1) { // the sound was never played
                System.err.println("Warning: can't resume a sound "
                                   + "that hasn't been started!");
            } else {
                instance.state = SoundState.PLAYING;
                
                if (instance.kind == SoundKind.SFX) {
                    ((Sound) instance.asset.getItem(0)).resume();
                } else {
                    ((Music) instance.asset.getItem(0)).play();
                }
            }
        }
        
        pausedSounds.clear();
    }
    
    /**
     * Returns the volume of the sound scaled by its category and master volumes.
     * 
     * @return The sound volume
     */
    private float computeVolume() {
        // Same product as play uses: own volume × category volume × master volume.
        if (kind == SoundKind.MUSIC)
            return volume.getValue() * musicVolume * masterVolume;
        return volume.getValue() * sfxVolume * masterVolume;
    }
    
    /**
     * Gets the name of the instance.
     * 
     * @return The name of the instance.
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Sets the volume of the sound, in a range from 0.0 to 1.0.
     * 
     * @param value The new volume.
     */
    public final void setVolume(float value) {
        // Clamped to 0..1. The dirty flag is set only on a real change, and the new level reaches
        // playback on the next update.
        if (value < 0) {
            value = 0;
        }
        if (value > 1f) {
            value = 1f;
        }
        
        if (value != volume.getValue()) {
            volumeDirty = true;
            volume.setValue(value);
        }
    }
    
    /**
     * Fades into the given volume level, in a range 0.0 to 1.0.
     * 
     * @param value The value to fade in to.
     * @param duration The duration of the fade.
     * @param easing The type of easing to use for the fade.
     */
    public final void fadeTo(float value, float duration, Easing easing) {
        if (value < 0) {
            value = 0;
        }
        if (value > 1f) {
            value = 1f;
        }
        
        // Always marked dirty so update keeps pushing the volume while the tween runs.
        volumeDirty = true;
        volume.tweenTo(value, duration, easing);
    }
    
    /**
     * Gets the {@link #volume} tween.
     * 
     * @return The volume tween.
     */
    public final Tween getVolumeEnvelope() {
        // The tween is created on first request, so callers never receive null.
        if (volume.tween == null) {
            volume.tween = new Tween();
        }
        
        return volume.tween;
    }
    
    /**
     * Gets the current volume of the sound.
     * 
     * @return The current value of the volume.
     */
    public final float getVolume() {
        return volume.getValue();
    }
}
