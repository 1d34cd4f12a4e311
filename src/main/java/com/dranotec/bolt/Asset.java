/*
 * Loads game resources by path and caches them in one shared static AssetGroup that also records a
 * load state for each name. load() picks a loader by substrings of the name: "gfx/" gives
 * textures, atlas sub-textures or sprites, falling back to "gfx/missing"; "snd/" gives sound
 * effects or music; "fnt/" gives fonts; "dat/", "lvl/" and "EXTERNAL::" give deserialized objects.
 * loadGeneric() reads a whole file as text, and load() uses it for atlas descriptions, sprite
 * data, volume files and data files. init() must run before any other static method, since it
 * creates the group and the queue and sets basePath and defaultFileMode. queue() and
 * processQueue() defer loads, and reloadTextures() rebuilds cached textures in place.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.dranotec.bolt.platform.AesCrypto;
import com.dranotec.bolt.platform.Tokenizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A loadable asset, for sound effects, graphics, or data files.
 */
public final class Asset {
	/**
	 * The base file path, leave empty to use any path.
	 */
	public static String basePath = "";
	/**
	 * The default file location mode for any asset loaded automatically through load().
	 */
	public static CoordinateMode defaultFileMode;
	
	// The asset collection
	private static AssetGroup assets;
	/**
	 * Map of named asset groups; init() puts the default group under the key "default".
	 */
	private static HashMap assetCollections;
	/**
	 * FIFO of asset names added by queue() and drained by processQueue(); null until init() runs.
	 */
	private static Queue pendingLoads;
	// The item list
	private List items;
	// Name
	private String name;
	// Path
	private String path;
	// Type
	private AssetType type;
	// If set, this asset failed to load 
	private boolean failed;
	// If set, this asset was loaded from a pre-packed atlas 
	private boolean fromAtlas;
	// The atlas asset this sub-asset was packed in
	private Asset parent;
	
	/**
	 * @return The item at the specified index.
	 */
	public final Object getItem(int index) {
		Object item = null;
		// Out-of-range indexes give null instead of throwing; for example, index 2 on a sound
		// effect asset, which holds only the sound and its volume, returns null.
		if (index >= 0 && index < items.size()) {
			item = items.get(index);
		}
		return item;
	}
	
	/**
	 * @return The name of this asset.
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * @return The type of this asset.
	 */
	public final AssetType getType() {
		return type;
	}
	
	/**
	 * @return If this asset is marked as failed.
	 */
	public final boolean isFailed() {
		return failed;
	}
	
	/**
	 * @return The number of items in this asset.
	 */
	public final int getItemCount() {
		return items.size();
	}
	
	/**
	 * @return The name of this asset.
	 */
	@Override
	public final String toString() {
		return name;
	}
	
	// Constructor
	private Asset(String _name, String _path, AssetType _type) {
		// Only load() and loadGeneric() create assets; each starts with an empty item list, not
		// failed and not from an atlas.
		name = _name;
		path = _path;
		type = _type;
		items = new ArrayList();
		failed = false;
		fromAtlas = false;
	}
	
	/**
	 * Loads and returns a predefined asset of the specified type.
	 */
	public final static Asset load(String asset_name) {
		Asset asset;
		// The loop restarts only when a graphics load fails and the name has been replaced with
		// "gfx/missing"; every other path leaves by return or by the break for non-graphics names.
		while (true) {
			// Backslashes become slashes, so "gfx\hero" and "gfx/hero" share one cache key.
			asset_name = asset_name.replace("\\", "/");
			if (assets == null) {
				Logger.logMessage("No asset collection set!");
				return null;
			}
			if (assets.hasAsset(asset_name)) {
				return assets.getAsset(asset_name);
			}
			LoadState state = assets.getState(asset_name);
			// PARTIAL is set while a data file is being deserialized, so a nested load of the same
			// name gets null instead of recursing.
			if (state == LoadState.PARTIAL) {
				return null;
			}
			// A name can be LOADED without an entry when a failed load marked it but stored no
			// asset; it is then loaded again below.
			if (state == LoadState.LOADED) {
				System.err.println("Warning: Asset should be loaded but isn't in asset collection! (" + asset_name + ")");
			}
			Engine.requestFrameReset();
			// Anything but graphics is loaded below
			if (asset_name.indexOf("gfx/") == -1) {
				// Leaves the outer loop for the sound, font and data branches after it.
				break;
			}
			// Load a sprite atlas
			if (asset_name.indexOf("packed.txt") != -1) {
				// Loads the atlas image through the texture branch by cutting the extension, e.g.
				// "gfx/ui/packed.txt" becomes "gfx/ui/packed", which reads "gfx/ui/packed.png".
				asset = load(asset_name.substring(0, asset_name.lastIndexOf(".")));
				Asset atlasAsset = asset;
				Texture texture = ((TextureHolder)asset.items.get(0)).getTexture();
				// loadGeneric() registers the description text under the same extension-less name,
				// replacing the image asset in the group.
				asset = loadGeneric(asset_name, defaultFileMode);
				String atlasData = (String)asset.getItem(0);
				// Puts the image asset back under its name after loadGeneric() replaced it.
				assets.addAsset(atlasAsset.name, atlasAsset);
				Tokenizer tr = new Tokenizer(atlasData);
				tr.setDelimiter("\r\n");
				while (tr.hasMore()) {
					String sheet_name;
					String atlasLine = tr.next();
					Tokenizer tk = new Tokenizer(atlasLine);
					tk.setDelimiter(" ");
					// Each line holds a sub-texture name, a skipped token, then four integers,
					// e.g. "hero x 0 0 32 32" gives "hero" with channel 0, depth 0, width 32 and
					// height 32.
					sheet_name = tk.next();
					tk.next();
					TextureHolder holder = new TextureHolder(sheet_name, texture);
					holder.channel = tk.nextInt();
					holder.depth = tk.nextInt();
					holder.width = tk.nextInt();
					holder.height = tk.nextInt();
					asset = new Asset(sheet_name, sheet_name + ".png", AssetType.TEXTURE);
					// The flag and parent let reloadTextures() give this sub-texture its atlas's
					// new texture instead of reading a file.
					asset.fromAtlas = true;
					asset.parent = atlasAsset;
					assets.setState(sheet_name, LoadState.LOADED);
					asset.items.add(holder);
					assets.addAsset(sheet_name, asset);
					if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
						Logger.log(LogLevel.MINOR, "Loaded packed texture asset: " + asset_name + "::" + sheet_name);
					}
				}
				assets.setState(asset_name, LoadState.LOADED);
				// Also maps the description file's own name to the image asset, so a later load of
				// "...packed.txt" returns it from the cache.
				assets.addAsset(asset_name, atlasAsset);
				asset = atlasAsset;
				return asset;
			}
			// Load a texture or sprite; if both fail, the missing texture is loaded instead
			else {
				// Attempt 0 reads ".png", attempt 1 reads ".jpg", then "sprite.dat" is tried, and
				// last "gfx/missing".
				int attempt = 0;
				String path = asset_name + ".png";
				while (true) {
					try {
						Texture texture = null;;
						// Mobile and web builds read packaged internal files; desktop resolves the
						// path through defaultFileMode.
						if (Engine.platformType == Platform.ANDROID || Engine.platformType == Platform.OUYA || Engine.platformType == Platform.HTML5) {
							texture = new Texture(Gdx.files.internal(path));
						}
						else if (Engine.platformType == Platform.DESKTOP) {
							texture = new Texture(resolveFile(path));
						}
						if(!asset_name.equals("gfx/pixel")) {
							// Smooth filtering for everything but the pixel texture
							texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
						}
						// Apply the nearest filter for pixel games
						if (DisplaySettings.isResizable() == false) {
							// Set after the linear filter so that, when the display is not
							// resizable, nearest filtering wins for every texture, "gfx/pixel"
							// included.
							texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
						}
						asset = new Asset(asset_name, path, AssetType.TEXTURE);
						asset.items.add(new TextureHolder(asset_name, texture));
						assets.addAsset(asset_name, asset);
						if (asset_name.equals("gfx/missing")) {
							// The placeholder is flagged failed even when it loads, so callers can
							// tell it apart through isFailed().
							asset.failed = true;
						}
						assets.setState(asset_name, LoadState.LOADED);
						if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
							Logger.log(LogLevel.MINOR, "Loaded texture asset: " + asset_name);
						}
						return asset;
					}
					catch(Exception ex2) {
						// The first failure retries once with the ".jpg" extension.
						if (attempt == 0) {
							path = asset_name + ".jpg";
							attempt = 1;
							continue;
						}
						// Try loading the file as an animated sequence
						try {
							// Reads "<name>/sprite.dat", e.g. "gfx/hero/sprite.dat"; a failed read
							// throws into the handler below.
							asset = loadGeneric(asset_name + "/sprite.dat", defaultFileMode);
							if (asset.failed) {
								throw new Exception();
							}
							else {
								Sprite newSprite = Sprite.parse((String)asset.getItem(0));
								asset = new Asset(asset_name, asset_name, AssetType.SPRITE);
								asset.items.add(newSprite);
								newSprite.setAsset(asset);
								if(newSprite == null) {
									throw new Exception();
								}
								else {
									assets.addAsset(asset_name, asset);
									assets.setState(asset_name, LoadState.LOADED);
									if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
										Logger.log(LogLevel.MINOR, "Loaded animation asset: " + asset_name);
									}
									return asset;
								}
							}
						}
						catch(Exception ex) {
							if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
								Logger.log(LogLevel.MAJOR, "Failed to load graphics asset: " + asset_name + ", default_file_mode = " + defaultFileMode);
							}
							// Both stack traces are printed: the sprite failure first, then the
							// image failure.
							System.err.println("ERROR 2 DATA");
							ex.printStackTrace();
							System.err.println("ERROR 1 DATA");
							ex2.printStackTrace();
							Event.dispatch(new Event(null, EventType.ERROR, "graphics_load_fail", GameError.fromKey("graphics_load_fail")));
							// The requested name is marked LOADED with no entry stored, so a later
							// load of it warns and tries again.
							assets.setState(asset_name, LoadState.LOADED);
							// If the placeholder itself cannot load, an empty failed texture asset
							// is returned and not stored, which ends the retries.
							if (asset_name.equals("gfx/missing")) {
								asset = new Asset(asset_name, asset_name, AssetType.TEXTURE);
								asset.failed = true;
								return asset;
							}
							// The outer loop runs again for "gfx/missing", so the asset returned
							// is cached under "gfx/missing", not under the requested name.
							asset_name = "gfx/missing";
							break;
						}
					}
				}
			}
		}
		// Load a sound
		if (asset_name.indexOf("snd/") != -1) {
			String path = asset_name + ".ogg";
			// Sound effect
			if (asset_name.indexOf("snd/sfx/") != -1) {
				Sound sfx = null;
				try {
					if (Engine.platformType == Platform.ANDROID || Engine.platformType == Platform.OUYA || Engine.platformType == Platform.HTML5) {
						sfx = Gdx.audio.newSound(Gdx.files.internal(path));
					}
					else if (Engine.platformType == Platform.DESKTOP) {
						sfx = Gdx.audio.newSound(resolveFile(path));
					}
					// Probe playback until the sound is ready
					if (Engine.platformType == Platform.ANDROID || Engine.platformType == Platform.OUYA) {
						// On Android and Ouya the sound is played at volume 0.01 until play()
						// returns an id other than -1, up to 10 tries 50 ms apart (about half a
						// second); after 10 failures it is logged and kept anyway.
						int i = 0;
						while (true) {
							if (sfx.play(0.01f) == -1) {
								i++;
								if (i >= 10) {
									Logger.log(LogLevel.MAJOR, "Reached retry threshold for loading sound " + asset_name + ", aborting.");
									break;
								}
							}
							else {
								sfx.stop();
								break;
							}
							try {
								Thread.sleep(50);
							}
							catch (Exception ex) {}
						}
					}
					asset = new Asset(asset_name, path, AssetType.SFX);
					asset.items.add(sfx);
					// Volume comes from "<name>.txt", e.g. "snd/sfx/jump.txt" holding "0.8" gives
					// the items [sound, 0.8f]; if that file is missing, loadGeneric() returns "BAD
					// ASSET!", parseFloat throws and the failure branch runs.
					float vol = Float.parseFloat((String)loadGeneric(asset_name + ".txt", defaultFileMode).getItem(0));
					asset.items.add(vol);
					// Replaces the DATA entry that loadGeneric() stored under this same name for
					// the volume text.
					assets.addAsset(asset_name, asset);
					assets.setState(asset_name, LoadState.LOADED);
					if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
						Logger.log(LogLevel.MINOR, "Loaded sound effect asset: " + asset_name);
					}
				}
				catch(Exception ex) {
					if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
						Logger.log(LogLevel.MAJOR, "Failed to load sound effect asset: " + asset_name + ", default_file_mode = " + defaultFileMode);
					}
					ex.printStackTrace();
					Event.dispatch(new Event(null, EventType.ERROR, "sound_load_fail", GameError.fromKey("sound_load_fail")));
					if (sfx != null) {
						sfx.dispose();
					}
					// The placeholder is returned. It replaces a failed volume file registered
					// under the sound's name, while the real name is marked LOADED.
					asset = new Asset("bad_snd", "bad_snd", AssetType.SFX);
					if (assets.hasAsset(asset_name)) {
						assets.addAsset(asset_name, asset);
					}
					// If no entry existed, the placeholder is returned without being cached, so a
					// later load retries.
					assets.setState(asset_name, LoadState.LOADED);
					asset.failed = true;
				}
			}
			// Music
			else {
				Music music = null;
				try {
					if (Engine.platformType == Platform.ANDROID || Engine.platformType == Platform.OUYA || Engine.platformType == Platform.HTML5) {
						music = Gdx.audio.newMusic(Gdx.files.internal(path));
					}
					else if (Engine.platformType == Platform.DESKTOP) {
						music = Gdx.audio.newMusic(resolveFile(path));
					}
					asset = new Asset(asset_name, path, AssetType.MUSIC);
					asset.items.add(music);
					// Same volume file rule as for sound effects, e.g. "snd/music/theme.txt" for
					// "snd/music/theme".
					float vol = Float.parseFloat((String)loadGeneric(asset_name + ".txt", defaultFileMode).getItem(0));
					asset.items.add(vol);
					assets.addAsset(asset_name, asset);
					assets.setState(asset_name, LoadState.LOADED);
					if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
						Logger.log(LogLevel.MINOR, "Loaded music asset: " + asset_name);
					}
				}
				catch(Exception ex) {
					if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
						Logger.log(LogLevel.MAJOR, "Failed to load music asset: " + asset_name + ", default_file_mode = " + defaultFileMode);
					}
					ex.printStackTrace();
					Event.dispatch(new Event(null, EventType.ERROR, "sound_load_fail", GameError.fromKey("sound_load_fail")));
					if (music != null) {
						music.dispose();
					}
					asset = new Asset("bad_snd", "bad_snd", AssetType.MUSIC);
					if (assets.hasAsset(asset_name)) {
						assets.addAsset(asset_name, asset);
					}
					assets.setState(asset_name, LoadState.LOADED);
					asset.failed = true;
				}

			}
		}
		else {
			// Load a font
			if (asset_name.indexOf("fnt/") != -1) {
				// A font needs "<name>.fnt" and its page image "<name>.png"; the image becomes the
				// only texture region given to BitmapFont.
				Texture texture = null;
				try {
					String path = asset_name + ".fnt";
					if (Engine.platformType == Platform.ANDROID || Engine.platformType == Platform.OUYA || Engine.platformType == Platform.HTML5) {
						texture = new Texture(Gdx.files.internal(asset_name + ".png"));
					}
					else if (Engine.platformType == Platform.DESKTOP) {
						texture = new Texture(resolveFile(asset_name + ".png"));
					}
					// Use nearest or linear depending on the window resizability
					texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
					// Apply the nearest filter for pixel fonts
					if (DisplaySettings.isResizable() == false) {
						texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
					}
					BitmapFont bf = null;
					if (Engine.platformType == Platform.ANDROID || Engine.platformType == Platform.OUYA || Engine.platformType == Platform.HTML5) {
						bf = new BitmapFont(Gdx.files.internal(path), new TextureRegion(texture), false);
					}
					else if (Engine.platformType == Platform.DESKTOP) {
						bf = new BitmapFont(resolveFile(path), new TextureRegion(texture), false);
					}
					FontRenderer fr = new FontRenderer(bf);
					asset = new Asset(asset_name, path, AssetType.FONT);
					asset.items.add(fr);
					assets.addAsset(asset_name, asset);
					assets.setState(asset_name, LoadState.LOADED);
					if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
						Logger.log(LogLevel.MINOR, "Loaded font asset: " + asset_name);
					}
					return asset;
				}
				catch(Exception ex) {
					if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
						Logger.log(LogLevel.MAJOR, "Failed to load font asset: " + asset_name + ", default_file_mode = " + defaultFileMode);
					}
					if (texture != null) {
						texture.dispose();
					}
					// Unlike the other branches, failure here returns nothing; control goes on to
					// the data check below, and unless the name also contains "dat/", "lvl/" or
					// "EXTERNAL::", it ends in the bad-path branch and returns null.
					Event.post(EventType.ERROR, "font_load_fail", GameError.fromKey("font_load_fail"));
				}
			}
			// Load an external or data file
			if (asset_name.indexOf("dat/") != -1 || asset_name.indexOf("lvl/") != -1 || asset_name.indexOf("EXTERNAL::") != -1) {
				// The marker is removed before loading; Android reads the file relative to local
				// storage, and other platforms read it as an absolute path.
				if (asset_name.indexOf("EXTERNAL::") != -1) {
					asset_name = asset_name.replace("EXTERNAL::", "");
					if (Engine.platformType == Platform.ANDROID) {
						asset = loadGeneric(asset_name + ".dat", CoordinateMode.RELATIVE);
					}
					else {
						asset = loadGeneric(asset_name + ".dat", CoordinateMode.ABSOLUTE);
					}
				}
				else {
					asset = loadGeneric(asset_name + ".dat", defaultFileMode);
				}
				// loadGeneric() already cached this same object under the name without ".dat", so
				// the changes below, including the type set to OBJECT, also update the cached
				// entry; a failed read keeps its "BAD ASSET!" item.
				if (asset.failed == false) {
					String data = (String)asset.items.get(0);
					// Extract the data and key, and decrypt
					if (data.length() > 4 && data.substring(0, 3).equals("E&*")) {
						int cutPos = data.lastIndexOf('D');
						String encrypted_data = data.substring(4, cutPos);
						String key_data = data.substring(cutPos + 1, data.length());
						key_data = new StringBuilder(key_data).reverse().toString();
						data = AesCrypto.decrypt(encrypted_data, key_data);
					}
					// Wraps the text in one outer N element for TagDataReader; each string it
					// returns is deserialized into one item.
					data = "<N> " + data + " </N>";
					asset.items.clear();
					TagDataReader tdr = new TagDataReader(data);
					assets.setState(asset_name, LoadState.PARTIAL);
					while(tdr.hasNext()) {
						data = tdr.next();
						BoltObject object = null;
						Logger.log(LogLevel.VERBOSE, "Deserializing item " + 0 + " in asset " + asset_name);
						object = DataFiles.loadObject(data);
						asset.items.add(DataFiles.loadObject(data));
						// A null result marks the whole asset failed, but the remaining items are
						// still read.
						if(object == null) {
							asset.failed = true;
							Logger.logMessage("Asset: problem deserializing data. (" + asset_name + ")");
						}
					}
				}
				asset.type = AssetType.OBJECT;
				assets.setState(asset_name, LoadState.LOADED);
				if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
					Logger.log(LogLevel.MINOR, "Loaded object asset: " + asset_name);
				}
			}
			// Unknown asset path
			else {
				// No known prefix matched, so the result is null.
				System.err.println("Bad asset path: " + asset_name + ", default_file_mode = " + defaultFileMode);
				Logger.logMessage("Bad asset path: " + asset_name + ", default_file_mode = " + defaultFileMode);
				Event.dispatch(new Event(null, EventType.ERROR, "bad_asset_path", GameError.fromKey("bad_asset_path")));
				asset = null;
			}
		}
		return asset;
	}
	
	/**
	 * Loads and returns an uninterpreted, generic file, which can be then read as a string.
	 */
	public final static Asset loadGeneric(String name, CoordinateMode mode) {
		// The name must contain a dot; the asset is named by cutting at the last one, e.g.
		// "dat/level1.dat" is stored as "dat/level1".
		Asset asset = null;
		String old_path = basePath;
		try {
			String new_name = name;
			new_name = new_name.substring(0, new_name.lastIndexOf("."));
			// basePath is cleared so that ABSOLUTE mode uses the name as given; it is restored on
			// both the success and the failure path.
			basePath = "";
			FileHandle handle = null;
			switch(mode) {
			case ABSOLUTE:
				handle = Gdx.files.absolute(basePath + name);
				break;
			case RELATIVE:
				handle = Gdx.files.local(name);
				break;
			case INTERNAL:
				handle = Gdx.files.internal(name);
				break;
			}
			String data = handle.readString();
			basePath = old_path;
			asset = new Asset(new_name, name, AssetType.DATA);
			asset.items.add(data);
			assets.addAsset(asset.name, asset);
			assets.setState(asset.name, LoadState.LOADED);
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
				Logger.log(LogLevel.MINOR, "Loaded generic asset: " + name);
			}
		}
		catch(Exception ex) {
			basePath = old_path;
			ex.printStackTrace();
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
				Logger.log(LogLevel.MAJOR, "Failed to load generic asset: " + name);
			}
			Event.post(EventType.ERROR, "external_data_load_fail", GameError.fromKey("external_data_load_fail"));
			// The failed asset is still registered and marked LOADED, so later lookups of that
			// name return it from the cache.
			asset = new Asset(name.substring(0, name.lastIndexOf(".")), name, AssetType.DATA);
			asset.items.add("BAD ASSET!");
			asset.failed = true;
			assets.addAsset(asset.name, asset);
			assets.setState(asset.name, LoadState.LOADED);
		}
		return asset;
	}
	
	/**
	 * Queues an asset to be loaded later by processQueue().
	 */
	public final static void queue(String asset) {
		// Names are not checked here; entries already LOADED are discarded when processQueue()
		// reaches them.
		pendingLoads.add(asset);
	}
	
	/**
	 * Unloads the named asset.
	 */
	public final static void unload(String asset) {
		assets.unloadAsset(asset);
	}
	
	// Resolves the file path using the default file mode
	private final static FileHandle resolveFile(String name) {
		// ABSOLUTE prefixes basePath, RELATIVE uses local storage and INTERNAL uses packaged
		// files, all chosen by defaultFileMode.
		FileHandle handle = null;
		switch(defaultFileMode) {
		case ABSOLUTE:
			handle = Gdx.files.absolute(basePath + name);
			break;
		case RELATIVE:
			handle = Gdx.files.local(name);
			break;
		case INTERNAL:
			handle = Gdx.files.internal(name);
			break;
		}
		return handle;
	}
	
	/**
	 * Initializes the asset system.
	 */
	public static void init() {
		// Replaces any earlier group, so assets cached before a second call are no longer
		// reachable through it.
		assets = new AssetGroup("default");
		assetCollections = new HashMap();
		assetCollections.put("default", assets);
		if (Engine.platformType == Platform.ANDROID) {
			basePath = "resources/";
		}
		else {
			try {
				// Off Android the base is the working directory with forward slashes, e.g.
				// "C:\game" becomes "C:/game/"; if reading the property throws, the base is empty.
				String dir = System.getProperty("user.dir").replace("\\", "/");
				basePath = dir + "/";
			}
			catch(Exception ex) {
				basePath = "";
			}
		}
		// Initialize the default file mode
		defaultFileMode = CoordinateMode.RELATIVE;
		if (Engine.platformType == Platform.ANDROID) {
			defaultFileMode = CoordinateMode.INTERNAL;
		}
		// Initialize the pending loads list
		pendingLoads = new LinkedList();
	}
	
	/**
	 * Reloads all loaded textures.
	 */
	public final static void reloadTextures() {
		// Mark every loaded texture for reloading
		ArrayList to_remove = new ArrayList();
		// Each listed name normally hits the cache in load(); failed is reused as the "needs
		// reload" flag, so textures already failed, such as "gfx/missing", are skipped.
		for (String name: (ArrayList<String>)assets.getNames()) {
			Asset asset = load(name);
			if (asset.type == AssetType.TEXTURE && asset.failed == false) {
				asset.failed = true;
				to_remove.add(asset);
			}
		}
		// Reload textures
		ArrayList tempList = new ArrayList();
		// Starts at -1 so the first pass always runs; a later pass that reloaded nothing ends the
		// loop.
		int oldCount = -1;
		while (to_remove.size() > 0) {
			System.err.println("TO RELOAD: " + to_remove.size());
			// Items left after a pass that reloaded nothing, such as sub-textures whose atlas
			// stayed failed, can never finish, so they are printed and skipped.
			if (oldCount == 0) {
				// Nothing reloaded
				System.err.println("NOTHING WAS RELOADED! CONTENTS OF to_remove:");
				for (int index = 0; index < to_remove.size(); index++) {
					System.err.println(to_remove.get(index));
				}
				// Nothing reloaded, escape loop to avoid infinite loop
				break;
			}
			else {
				for (Asset asset: (ArrayList<Asset>)to_remove) {
					if (asset.failed) {
						if (asset.fromAtlas == true) {
							// A sub-texture waits until its atlas image is reloaded; if it comes
							// before the atlas in the list, it is handled on the next pass.
							if (asset.parent.failed == false) {
								((TextureHolder)asset.getItem(0)).setTexture(((TextureHolder)asset.parent.getItem(0)).getTexture());
								asset.failed = false;
								tempList.add(asset);
							}
						}
						else {
							String name = asset.name;
							TextureHolder holder = (TextureHolder)asset.getItem(0);
							String cPath = asset.path;
							Texture texture = null;
							if (Engine.platformType == Platform.ANDROID || Engine.platformType == Platform.OUYA || Engine.platformType == Platform.HTML5) {
								texture = new Texture(Gdx.files.internal(cPath));
							}
							else if (Engine.platformType == Platform.DESKTOP) {
								texture = new Texture(resolveFile(cPath));
							}
							if(name.equals("gfx/pixel") == false) {
								texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
							}
							if (DisplaySettings.isResizable() == false) {
								texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
							}
							// The old GPU resources are released before the holder takes the new
							// texture.
							holder.disposeResources();
							holder.setTexture(texture);
							if (name.equals("gfx/missing")) {
								asset.failed = true;
							}
							else {
								asset.failed = false;
							}
							Logger.log(LogLevel.MAJOR, "Reloaded texture asset: " + name);
							tempList.add(asset);
						}
					}
				}
				// Removal happens after the loop, since removing from to_remove while iterating it
				// would throw ConcurrentModificationException.
				for (Asset asset: (ArrayList<Asset>)tempList) {
					to_remove.remove(asset);
				}
				oldCount = tempList.size();
				tempList.clear();
			}
		}
	}
	
	/**
	 * Processes the asset deferred load queue.
	 */
	public final static void processQueue() {
		// Loads at most one asset per call: entries already LOADED are polled and dropped until
		// one needs loading; e.g. [a loaded, b, c] drops a, loads b and leaves c queued.
		String queued = (String)pendingLoads.poll();
		if (queued != null) {
			while(true) {
				if (assets.getState(queued) != LoadState.LOADED) {
					load(queued);
					break;
				}
				queued = (String)pendingLoads.poll();
				if (queued == null) {
					break;
				}
			}
		}
	}
	
	/**
	 * @return All asset names in the collection.
	 */
	public final static ArrayList getAll() {
		// Returns whatever list the group hands back.
		return assets.getNames();
	}
}
