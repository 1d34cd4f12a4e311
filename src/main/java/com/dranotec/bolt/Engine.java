/*
 * Runs a game's global lifecycle from one set of static state. initialize() detects the OS and
 * Java version, builds the libgdx camera, sprite batch and shape renderer, starts the engine
 * modules in a fixed order, loads and migrates settings, and may run a self-update check. Each
 * frame the host calls update(), which clamps and scales the delta and steps input, sound, the
 * main world, the current scene and collisions; it then calls render(), which rebuilds every
 * world's view around the scene's draw. setScene swaps scenes and carries selected objects across,
 * while handleEvent either logs error events or shuts the game down, and drives the updater flow
 * on network events.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.dranotec.bolt.platform.AesCrypto;
import com.dranotec.bolt.platform.DesktopPlatform;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.swing.JOptionPane;

/**
 * The core of Bolt Game Engine. Handles the engine loop and initializes the engine.
 */
public class Engine {
	/**
	 * Stamped into settings as bolt_version; stored settings with a lower number get missing
	 * default keys filled in during initialize.
	 */
	public static float boltVersion = 2.1f;
	/**
	 * Parsed from java.version in initialize; set to 1.6 on non-desktop platforms or when parsing
	 * throws.
	 */
	public static double javaVersion = 0.0d;
	/**
	 * Desktop runs below this stop initialize early after an error dialog.
	 */
	public static double minJavaVersion = 1.6d;
	public static BoltObject settings;
	public static BoltObject config;
	public static float rawDeltaTime;
	
	public static Platform platformType = Platform.DESKTOP;
	public static OperatingSystem osFamily = OperatingSystem.UNKNOWN;
	public static String osName = "";
	
	public static String gameId = "";
	/**
	 * When set, checkForUpdates logs and returns without contacting the server at all.
	 */
	public static boolean updateDeferred = false;
	/**
	 * Unlike updateDeferred, this lets the check run and set updateAvailable, but stops before the
	 * updater is launched; it also skips the updater md5 step.
	 */
	public static boolean deferUpdate = false;
	public static boolean updateAvailable = false;
	public static boolean updatesEnabled = true;
	public static boolean updateFailed = false;
	/**
	 * Set when the settings still hold a dirty_update_version equal to the running version; while
	 * set, the "update" network event no longer re-runs the check.
	 */
	public static boolean dirtyUpdate = false;
	/**
	 * Set once the local updater.jar is missing or fails its md5 comparison; later checks skip the
	 * md5 step and go straight to version parsing.
	 */
	public static boolean updaterRequired = false;
	/**
	 * Filled from the argument after -upath with a slash appended, and inserted between
	 * Registry.name and each update file name.
	 */
	public static String updateExtraPath = "";
	
	/**
	 * When false, settings come only from the bundled dat/settings and migrated settings are never
	 * written back.
	 */
	public static boolean useExternalSettings = true;
	
	/**
	 * Multiplies the clamped frame delta; 1.0 leaves it untouched.
	 */
	public static float  timeScale = 1.0f;
	
	/**
	 * The world registered under id 0; getWorld copies its name and bounds for new worlds, and
	 * update steps it while it is active.
	 */
	public static Renderer mainWorld;
	/**
	 * Gates all stepping in update and all drawing in render; input, sound and listener sorting
	 * still run while it is false.
	 */
	private static boolean engineRunning;
	/**
	 * Counted in render, not update, and read by update to pace Asset.processQueue.
	 */
	private static int frameCount;
	private static List scenes;
	private static Scene currentScene;
	private static OrthographicCamera camera;
	private static boolean shapeFilled;
	private static float lastDelta;
	/**
	 * When set, the next render call clears it and draws nothing, without counting a frame.
	 */
	private static boolean skipNextDraw;
	/**
	 * Set by markSaveDirty; update writes save.dat and keeps it set while the write reports
	 * failure.
	 */
	private static boolean saveDirty;
	/**
	 * Maps integer ids to Renderer instances; created partway through initialize, so getWorld and
	 * setWorld need initialize to have reached the Display step.
	 */
	private static HashMap worlds;
	
	/**
	 * Consumed by the next update, which then uses a delta of zero.
	 */
	private static boolean resetDelta;
	/**
	 * Loaded lazily by getSaveData and written from update when saveDirty is set.
	 */
	private static BoltObject saveData = null;
	/**
	 * Error keys that handleEvent logs and drops instead of warning or shutting down; the list is
	 * created on the first ignoreError call.
	 */
	private static ArrayList ignoredErrors;
	public static com.dranotec.bolt.platform.Platform platform;
	public static boolean coreReady;
	
	/** Public. */
	public static String currentSceneName;
	/**
	 * Set to the layers of each scene passed to setScene; the update dialog is added here.
	 */
	public static LayerStack activeLayer;
	public static SpriteBatch spriteBatch;
	public static ShapeRenderer shapeRenderer;
	/**
	 * batchActive and shapeActive track which libgdx renderer is between begin and end; the begin
	 * helpers end the other one first, so at most one is open.
	 */
	public static boolean batchActive;
	public static boolean shapeActive;
	/**
	 * Sum of scaled deltas, so it stops advancing on a reset frame and slows with timeScale.
	 */
	public static float elapsedTime;
	/**
	 * Stays null until initialize, which swaps in an empty list if the host set none.
	 */
	public static ArrayList launchArgs = null;
	
	/**
	 * Returns the world for id, creating and registering one on first use with mainWorld's name
	 * and bounds, so mainWorld must already be set.
	 */
	public static Renderer getWorld(int id) {
		Renderer world = (Renderer)worlds.get(id);
		
		if (world == null) {
			world = new Renderer(mainWorld.name, mainWorld.getBoundsWidth(), mainWorld.getBoundsHeight());
			setWorld(id, world);
		}
		
		return world;
	}
	
	/**
	 * A null world is ignored; id 0 also replaces mainWorld, and an existing entry for the id is
	 * overwritten.
	 */
	public static void setWorld(int id, Renderer world) {
		if (world != null) {
			if (id == 0) {
				mainWorld = world;
			}
			
			worlds.put(id, world);
		}
	}
	
	/**
	 * Must run before the other engine methods, since it creates the renderers, the worlds map and
	 * the scene list. Any exception or error in the sequence is caught, logged to the log and
	 * stderr, and not rethrown, leaving the later steps undone.
	 */
	public static void initialize() { //deals with platform-specific quirks and inits libgdx
		if (launchArgs == null) {
			launchArgs = new ArrayList();
		}
		
		//load the custom update path
		if (launchArgs.indexOf("-upath") != -1) {
			try {
				// "-upath dir" gives "dir/"; if -upath is the last argument, get throws and only a
				// log line results.
				updateExtraPath = ((String)launchArgs.get(launchArgs.indexOf("-upath") + 1)) + "/";
			} catch (Exception e) {
				Logger.log(LogLevel.MAJOR, "Missing upath parameter.");
			}
		}
		
		elapsedTime = 0.0f;
		lastDelta = 0.0f;
		coreReady = false;
		
		try {
			osName = System.getProperty("os.name"); //getProperty throws security exception
			if (osName != null) {
				osName = osName.toLowerCase();
				// Matched by substring on the lowercased name, so "Windows 10" gives WINDOWS and
				// "Linux" matches "nux".
				if (osName.indexOf("win") != -1) {
					osFamily = OperatingSystem.WINDOWS;
				} else if (osName.indexOf("mac") != -1) {
					osFamily = OperatingSystem.MAC;
				} else if (osName.indexOf("nix") != -1 || osName.indexOf("nux") != -1) {
					osFamily = OperatingSystem.LINUX;
				} else {
					osFamily = OperatingSystem.UNKNOWN;
				}
			}
			
			// A platform set before initialize is kept.
			if (platform == null) {
				platform = new DesktopPlatform();
			}
					
			// Only the first matching flag counts, checked in the order major, minor, verbose.
			if (launchArgs.indexOf("-logmajor") != -1) {
				Logger.level = LogLevel.MAJOR;
			} else if (launchArgs.indexOf("-logminor") != -1) {
				Logger.level = LogLevel.MINOR;
			} else if (launchArgs.indexOf("-logverbose") != -1) {
				Logger.level = LogLevel.VERBOSE;
			}
			
			
			Logger.initialize();
			Logger.log(LogLevel.MAJOR, "Working directory: " + System.getProperty("user.dir"));
			Logger.log(LogLevel.MAJOR, "Home directory: " + System.getProperty("user.home"));
			Logger.log(LogLevel.MAJOR, "Java version: " + System.getProperty("java.version"));
			Logger.log(LogLevel.MAJOR, "Platform: " + platformType);
			Logger.log(LogLevel.MAJOR, "OS Family: " + osFamily);
			Logger.log(LogLevel.MAJOR, "OS Flavor: " + osName);
			
			if (platformType == Platform.DESKTOP) {
				//check java version
				try {
					String sVersion = System.getProperty("java.version");
					int numDot = 0;
					
					int i;
					
					// The loop stops on the second dot, leaving i at that dot, so "1.8.0_201"
					// parses as 1.8 and "11.0.2" as 11.0; a version with fewer than two dots, such
					// as "17", runs to the end and parses whole.
					for (i = 0; i < sVersion.length(); ++i) {
						if (sVersion.charAt(i) == '.') {
							++numDot;
						}
						
						if (numDot == 2) {
							break;
						}
					}
					
					javaVersion = Double.parseDouble(sVersion.substring(0, i));
					
					if (javaVersion < minJavaVersion) {
						Logger.logMessage("Java is not up-to-date.");
						
						JOptionPane.showMessageDialog(null, "Java is not up-to-date. Java " + minJavaVersion + " is required to play this game.\nYour version: " + sVersion + "\n" +
								"You can get the latest version of Java from www.java.com.", "Please update Java", JOptionPane.ERROR_MESSAGE);
						
						// Returns before any renderer, module or scene list is created.
						return;
					}
				} catch (Exception e) {
					Logger.logMessage("Exception while getting Java version.");
					javaVersion = 1.6d;
				}
			} else {
				javaVersion = 1.6d;
			}
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Initializing libgdx.");
			
			// A fixed 1920 by 1080 view whose combined matrix is shared by both renderers.
			camera = new OrthographicCamera(1920.0f, 1080.0f);
			
			spriteBatch = new SpriteBatch();
			spriteBatch.setProjectionMatrix(camera.combined);
			batchActive = false;
			
			shapeRenderer = new ShapeRenderer();
			shapeRenderer.setProjectionMatrix(camera.combined);
			shapeActive = false;
			shapeFilled = false;
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Initializing Bolt.");
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MINOR, "Initilizing Event module.");
			// Modules start in this order: events, assets, pools, then settings, which are loaded
			// through Asset.load.
			Event.init();
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MINOR, "Initializing Asset module.");
			Asset.init();
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Initializing PoolManager.");
			PoolRegistry.initialize();
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Loading settings.");
			Asset settingsAsset;
			// The external copy is tried first; a missing or failed one falls back to the bundled
			// dat/settings, and if that also fails, settings keeps its previous value.
			if (useExternalSettings) {
				settingsAsset = Asset.load("EXTERNAL::settings");
			} else {
				settingsAsset = null;
			}
			
			if (settingsAsset == null || settingsAsset.isFailed()) {
				if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
					Logger.log(LogLevel.MINOR, "Problem while loading settings.");
				if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
					Logger.log(LogLevel.MINOR, "Loading settings from jar.");
				settingsAsset = Asset.load("dat/settings");
				if (settingsAsset.isFailed()) {
					if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
						Logger.log(LogLevel.MAJOR, "Failed to load settings from jar.");
				} else {
					settings = (BoltObject)settingsAsset.getItem(0);
				}
			} else {
				settings = (BoltObject)settingsAsset.getItem(0);
				if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
					Logger.log(LogLevel.MINOR, "Settings loaded successfully.");
			}
					
			Logger.log(LogLevel.MAJOR, "Verifying settings.");
			if (settings == null) {
				Logger.log(LogLevel.MAJOR, "Unable to verify null settings!");
			} else {
				boolean write = false;
				
				// A missing bolt_version gives -1, so such settings always get the defaults below.
				float sVersion = -1.0f;
				if (settings.hasData("bolt_version")) {
					sVersion = Float.parseFloat((String)settings.getData("bolt_version"));
				}
				// Only missing keys get defaults; values already stored are kept, and the version
				// stamp is raised to boltVersion.
				if (sVersion < boltVersion) {
					if (!settings.hasData("fullscreen")) {
						settings.setData("fullscreen", "True");
					}
					
					if (!settings.hasData("window_size")) {
						settings.setData("window_size", "medium");
					}
					
					if (!settings.hasData("music_volume")) {
						settings.setData("music_volume", "1.0");
					}
					
					if (!settings.hasData("sfx_volume")) {
						settings.setData("sfx_volume", "1.0");
					}
					
					if (!settings.hasData("master_volume")) {
						settings.setData("master_volume", "1.0");
					}
					
					if (!settings.hasData("particle_amount")) {
						settings.setData("particle_amount", "high");
					}
					
					if (!settings.hasData("achievement_toasts")) {
						settings.setData("achievement_toasts", "True");
					}
					
					settings.setData("bolt_version", "" + boltVersion);
					
					write = true;
				}
				
				// A non-empty data registry also forces a write of settings.dat.
				if (DataFiles.dataRegistry != null && !DataFiles.dataRegistry.isEmpty()) {
					write = true;
				}
				
				if (write && useExternalSettings) {
					DataFiles.saveObject("settings.dat", settings);
				}
				
				if (DataFiles.dataRegistry != null) {
					Logger.log(LogLevel.MAJOR, "Game version: " + DataFiles.dataRegistry.value);
					
					// Runs only when a data registry exists, since the check compares against its
					// value; exceptions here are logged and do not abort initialize.
					if (updatesEnabled) {
						try {
							checkForUpdates();
						} catch (Exception e) {
							StringWriter sWriter = new StringWriter();
							e.printStackTrace(new PrintWriter(sWriter));
							Logger.log(LogLevel.MAJOR, "Exception while checking for updates:");
							Logger.log(LogLevel.MAJOR, sWriter.toString());
						}
					}
				}
			}
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Initializing Display module.");
			worlds = new HashMap();
			DisplaySettings.initialize();
			
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Initializing Sound module.");
			SoundInstance.init();
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Initializing Input module.");
			InputManager.initialize();
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Initializing Collision module.");
			CollisionManager.reset();
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Initializing Core.");
			// Scene state is reset last, so addScene and setScene need the whole sequence to have
			// completed.
			saveDirty = false;
			scenes = new ArrayList();
			currentSceneName = "";
			
			engineRunning = false;
			frameCount = 0;
			
			resetDelta = false;
			skipNextDraw = false;
		} catch (Exception e) {
			StringWriter sWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(sWriter));
			Logger.log(LogLevel.MAJOR, "Critical exception while initializing Core:");
			Logger.log(LogLevel.MAJOR, sWriter.toString());
			System.err.println("Critical exception while initializing Core:");
			System.err.println(sWriter.toString());
		} catch (Error e) {
			StringWriter sWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(sWriter));
			Logger.log(LogLevel.MAJOR, "Critical error while initializing Core:");
			Logger.log(LogLevel.MAJOR, sWriter.toString());
			System.err.println("Critical error while initializing Core:");
			System.err.println(sWriter.toString());
		}
	}
	
	/**
	 * Handles ERROR and NETWORK events; other types are ignored.
	 */
	public static void handleEvent(Event e) {
		if (e.type == EventType.ERROR) {
			String errorName = e.message;
			GameError error = (GameError)e.data;
			
			// Ignored keys are matched against the event message, not the error's own key.
			if (ignoredErrors != null) {
				for (String ignoredError : (ArrayList<String>)ignoredErrors) {
					if (errorName.equals(ignoredError)) {
						Logger.log(LogLevel.MAJOR, "Ignoring error: " + ignoredError);
						
						return;
					}
				}
			}
			
			String sMessage = error.getMessage();
			
			// When the error's message is just its key, the user sees "General exception" instead.
			if (sMessage.equals(errorName)) {
				sMessage = "General exception";
			}
				
			if (error.getSeverity() == Severity.WARNING) {
				Logger.log(LogLevel.MAJOR, "Warning: " + errorName + "\r\nWarning data follows.\r\n" + sMessage);
				
				if (error.getDetails().size() > 0) {
					Logger.log(LogLevel.MAJOR, "Details:");
					
					for (String detail : (ArrayList<String>)error.getDetails()) {
						Logger.log(LogLevel.MAJOR, detail);
					}
				}
				
				System.err.println("///////////////////");
				System.err.println("//WARNING LOGGED!//");
				System.err.println("///////////////////");
			} else {
				// Any severity other than WARNING is treated as fatal.
				if (platformType == Platform.DESKTOP) {
					// Fullscreen is dropped first so the dialog is visible, unless the error key
					// contains "display", in which case the display mode is left alone.
					if (DisplaySettings.isFullscreen() && error.getKey().indexOf("display") == -1) {
						DisplaySettings.setDefaultMode();
					}
					
					JOptionPane.showMessageDialog(null, "The game has encountered a problem and needs to shut down.\nReason:\n" + sMessage + "\n" +
							"Please send the log file at " + Logger.getLogPath() + " to bugs@gamestudio.example.\n\nSorry for the inconvenience!", "Error", JOptionPane.ERROR_MESSAGE);
				}
				
				if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
					Logger.logMessage("Error: " + errorName + "\r\nError data follows.\r\n" + sMessage);
				
				if (error.getDetails().size() > 0) {
					Logger.log(LogLevel.MAJOR, "Details:");
					
					for (String detail : (ArrayList<String>)error.getDetails()) {
						Logger.log(LogLevel.MAJOR, detail);
					}
				}
				
				//ignore failed write errors on android
				if (platformType != Platform.ANDROID || !errorName.equals("file_write_fail")) {
					if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
						Logger.log(LogLevel.MAJOR, "The game has crashed unexpectedly. Please send this log file to bugs@gamestudio.example.");
					System.err.println("The game has crashed unexpectedly.");
					System.err.println("Error code: " + errorName);
					// Shuts down libgdx, then exits the process with status 0, so nothing after a
					// fatal error runs.
					shutdownEngine();
					System.exit(0);
				}
			}
		} else if (e.type == EventType.NETWORK) {
			// The "update" message re-runs the check, unless a dirty update was already found, and
			// covers the screen with a progress dialog once an updater download is required.
			if (e.message.equals("update")) {
				if (!dirtyUpdate) {
					checkForUpdates();
				}
				
				if (updaterRequired) {
					if (e.source != null && e.source instanceof DrawableObject) {
						// The object that sent the event is taken off the layer before the dialog
						// appears.
						activeLayer.remove((DrawableObject)e.source);
					}
					
					DrawableObject dialog = DrawableObject.obtain("update_dialog");
					DrawableObject bg = DrawableObject.obtain("bg");
					bg.sprite.setAsset(Asset.load("gfx/pixel"));
					// The one-pixel sprite, scaled to 1920 by 1080 at 75% black, sits at z -1
					// behind the text and the loading sprite.
					bg.position.set(0.0f, 0.0f, -1.0f);
					bg.scale.set(1920.0f, 1080.0f);
					bg.color.set(0.0f, 0.0f, 0.0f, 0.75f);
					dialog.embed(bg);
					
					TextLabel text = new TextLabel("text", Asset.load("fnt/default_ui"));
					text.setContents("Getting ready...");
					dialog.embed(text);
					
					DrawableObject loading = DrawableObject.obtain("loading");
					loading.sprite.setAsset(Asset.load("gfx/ui/loading"));
					loading.position.set(0.0f, 150.0f);
					dialog.embed(loading);
					
					// The very large z keeps the dialog above every other object on the layer.
					dialog.position.set(0.0f, 0.0f, 1.0E8f);
					activeLayer.add(dialog);
					activeLayer.refresh();
				}
				updateFailure();
				
				e.consume();
			} else if (e.message.equals("download_complete")) {
				File f = ((DownloadThread)e.data).getFile();
				
				// Only the updater download restarts the check; because updaterRequired is now
				// set, that pass skips the md5 step and goes straight to the version file.
				if (f != null && f.getName().equals("updater.jar")) {
					checkForUpdates();
					
					updateFailure();
					
					e.consume();
				}
			}
		}
	}
	
	public static void addScene(Scene scene) {
		// Null and duplicate scenes are not added.
		if (!scenes.contains(scene) && scene != null) {
			scenes.add(scene);
		}
		
		if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
			Logger.log(LogLevel.MAJOR, "Added scene " + scene.name + " (" + scene + ")");
	}
	
	/**
	 * Each key is stored once.
	 */
	public static void ignoreError(String error) {
		if (ignoredErrors == null) {
			ignoredErrors = new ArrayList();
		}
		
		if (!ignoredErrors.contains(error)) {
			ignoredErrors.add(error);
		}
	}
	
	/**
	 * Restarts the shape renderer only when it is idle or the fill mode changes, ending any open
	 * sprite batch first. A current scene is required, and its transition buffer is opened so the
	 * shapes draw into it.
	 */
	public static void beginShapes(boolean shapeFilled) {
		if (!shapeActive || Engine.shapeFilled != shapeFilled) {
			endRender();
			
			Engine.shapeFilled = shapeFilled;
			
			TextureHolder transition = currentScene.getTransition();
			if (transition != null) {
				transition.beginBuffer();
			}
			
			if (shapeFilled) {
				shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			} else {
				shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
			}
			shapeActive = true;
		}
	}
	
	/**
	 * Linear search by name that returns the first match, or null.
	 */
	public static Scene getScene(String name) {
		Scene result = null;
		
		for (Object o : scenes) {
			if (((Scene)o).name.equals(name)) {
				result = (Scene)o;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Leaves engineRunning unchanged; it only reapplies the display resolution and sound settings.
	 */
	public static void pauseEngine() {
		DisplaySettings.chooseResolution();
		SoundInstance.reloadSettings();
	}
	
	/**
	 * A null scene is only logged.
	 */
	public static void setScene(Scene scene) {
		Scene prev = currentScene;
		
		if (scene == null) {
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Failed to set scene: Next scene was null.");
		} else {
			DrawableObject mo;
			
			if (prev != null) {
				// currentSceneName ends up holding the name of the scene being left, not the new
				// one.
				currentSceneName = prev.name;
				
				// The objects listed here move to the next scene. disposeOnRemove is cleared while
				// they leave, so removal does not dispose them, and set again once they join the
				// new scene.
				List persistentObjects = prev.layers.getTouchableObjects();
				
				if (persistentObjects.size() > 0) {
					if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
						Logger.log(LogLevel.VERBOSE, "Moving persistent objects to next scene.");
					
					for (Object o : persistentObjects) {
						mo = (DrawableObject)o;
						
						if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
							Logger.log(LogLevel.VERBOSE, "Removing " + mo + " as persistent object");
						mo.disposeOnRemove = false;
						prev.layers.remove(mo);
					}
					
					prev.layers.refresh();
					
					for (Object o : persistentObjects) {
						mo = (DrawableObject)o;
						
						if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
							Logger.log(LogLevel.VERBOSE, "Adding " + mo + " as persistent object");
						mo.disposeOnRemove = true;
						scene.layers.add(mo);
					}
					
					scene.layers.refresh();
				}
				
				// A scene with updateEnabled is removed and disposed; otherwise it stays in the
				// list behind the new one.
				if (prev.updateEnabled) {
					if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
						Logger.log(LogLevel.MAJOR, "Removing previous scene: " + prev.name + " (" + prev + ")");
					
					if (prev != null) {
						scenes.remove(prev);
						
						if (prev == currentScene) {
							currentScene = null;
						}
						
						if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
							Logger.log(LogLevel.MAJOR, "Removed scene " + prev.name + " (" + prev + ")");
						
						prev.dispose();
					}
				}
			} else {
				// Only the first scene set gets the screenshot listener added here.
				scene.layers.add(ScreenshotListener.getInstance());
			}
			
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Setting current scene: " + scene.name + " (" + scene + ")");
			
			// A button of a scene kept paused behind this one no longer steps, so it would never
			// roll out and give up the mouse focus.
			InputManager.screen = null;
			currentScene = scene;
			activeLayer = scene.layers;
			
			try {
				// init runs once per scene; start runs once and is held back while the scene is
				// paused.
				if (!currentScene.isInitialized()) {
					currentScene.init();
				}
				
				if (!currentScene.isStarted() && !currentScene.paused) {
					currentScene.start();
				}
			} catch (Exception e) {
				StringWriter sWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(sWriter));
				GameError error = GameError.fromKey("scene_init_fail");
				error.addDetail(sWriter.toString());
				// Init and start failures become a scene_init_fail error event rather than
				// propagating.
				Event.dispatch(new Event(null, EventType.ERROR, "scene_init_fail", error));
			}
		}
	}
	
	/**
	 * Compares the running version with the server's list. When the server's is newer, it writes
	 * update_config.dat, marks the settings with the current version as dirty, launches
	 * updater.jar and shuts down. On the next launch, a dirty marker equal to the running version
	 * means the update did not take. Most exit paths reset the default Authenticator.
	 */
	public static void checkForUpdates() {
		if (Engine.platformType == Platform.ANDROID)
			return;
		
		if (!updatesEnabled) {
			Logger.log(LogLevel.MINOR, "Updates not enabled.");
		} else if (updateDeferred) {
			Logger.log(LogLevel.MINOR, "Update check deferred.");
		} else {
			try {
				updateAvailable = false;
				
				Logger.log(LogLevel.MAJOR, "Checking for updates.");
				
				// A marker equal to the running version means the last update run left the version
				// unchanged; this flags failure and stops.
				if (settings.hasData("dirty_update_version")) {
					if (Float.parseFloat((String)settings.getData("dirty_update_version")) == DataFiles.dataRegistry.value) {
						Logger.log(LogLevel.MAJOR, "Dirty update detected.");
						updateFailed = true;
						dirtyUpdate = true;
						updateFailure();
						
						return;
					}
				}
				
				String p = "0m7yAFOEWQd/RfFM7dWwBfsttJNNZ3pX+tDIJyBspzs0J83RRDPXZWnRDD0XkARV";
				String k = "8jOS/lqVas2QyCOT1H3pnzm5/gjFOohJmQgaN47OSGmN";
				
				DownloadThread download;
				
				try {
					// The decrypted string is used as the download location, and the two values
					// read from the downloaded object replace p and k as credentials.
					download = Downloader.downloadTemp(AesCrypto.decrypt(p, new StringBuilder(k).reverse().toString()), "etadpu", ".dat", DownloadMode.SYNCHRONOUS);
					File uCFile = download.getFile();
					
					Asset uCAsset = Asset.load("EXTERNAL::" + DataFiles.stripExtension(uCFile.getAbsolutePath()));
					
					if (uCAsset.isFailed()) {
						Logger.logMessage("Unable to load file at " + uCFile.getAbsolutePath());
					}
					
					BoltObject uC = (BoltObject)uCAsset.getItem(0);
					
					p = (String)uC.getData("un");
					k = (String)uC.getData("pw");
				} catch (Exception e) {
					StringWriter sWriter = new StringWriter();
					e.printStackTrace(new PrintWriter(sWriter));
					Logger.log(LogLevel.MAJOR, "Exception while getting update data:");
					Logger.log(LogLevel.MAJOR, sWriter.toString());
					Authenticator.setDefault(null);
					
					return;
				}
				
				ProxyAuthenticator auth = new ProxyAuthenticator();
				auth.setCredentials(p, k);
				// Installed JVM-wide, so later connections in the process can use it until it is
				// reset to null.
				Authenticator.setDefault(auth);
				
				File uV;
				
				try {
					Logger.log(LogLevel.MINOR, "Attempting to retrieve info from server.");
					// The version file is read from Registry.name, then updateExtraPath, then
					// version.txt.
					download = Downloader.downloadTemp(Registry.name + updateExtraPath + "version.txt", "version", ".txt", DownloadMode.SYNCHRONOUS);
					uV = download.getFile();
				} catch (Exception e) {
					StringWriter sWriter = new StringWriter();
					e.printStackTrace(new PrintWriter(sWriter));
					Logger.log(LogLevel.MAJOR, "Exception while checking update version:");
					Logger.log(LogLevel.MAJOR, sWriter.toString());
					Authenticator.setDefault(null);
					
					return;
				}
				
				if (uV == null) {
					Logger.log(LogLevel.MAJOR, "Unable to retrieve update version from server.");
					Authenticator.setDefault(null);
					
					return;
				}
				
				Scanner scanner = null;
				try {
					scanner = new Scanner(uV);
					
					// The updater is checked only when no update is deferred and no updater
					// download has been started.
					boolean download_updater = (deferUpdate || updaterRequired) ? false : true;
					
					if (download_updater) {
						Logger.log(LogLevel.MINOR, "Retrieving md5.");
						boolean invalid_download = false;
						
						String md5 = "";
						
						// A relative path, so updater.jar is looked up in the working directory.
						File f = new File("updater.jar");
						
						if (!f.exists()) {
							invalid_download = true; //file doesn't exist - download it
						} else {
							md5 = FileUtil.computeMd5("updater.jar");
						}
						
						Logger.log(LogLevel.MINOR, "md5sum: " + md5);
						
						if (!invalid_download) {
							DownloadThread updaterMd5 = Downloader.downloadTemp(Registry.name + updateExtraPath + "updater_md5.txt", "updater_md5", ".txt", DownloadMode.SYNCHRONOUS);
							File updaterMd5File = updaterMd5.getFile();
							
							if (updaterMd5File != null) {
								Scanner updaterMd5Scanner = null;
								try {
									updaterMd5Scanner = new Scanner(updaterMd5File);
									String probableMd5 = updaterMd5Scanner.next();
									updaterMd5Scanner.close();
									
									updaterMd5File.delete();
									
									// A missing updater or a server digest that differs from the
									// local one forces a fresh download; an exception while
									// reading the digest leaves the local updater accepted.
									if (!probableMd5.equals(md5)) {
										invalid_download = true;
									}
								} catch (Exception ex) {
									if (updaterMd5Scanner != null) {
										updaterMd5Scanner.close();
									}
									Logger.log(LogLevel.MAJOR, "Problem encountered while getting md5 from server.");
									Logger.log(LogLevel.MAJOR, GameError.stackTraceToString(ex));
								}
							} else {
								invalid_download = true;
							}
						}
						
						if (invalid_download) {
							updaterRequired = true;
							Logger.log(LogLevel.MAJOR, "Updater requires updating.");
							
							if (f.exists()) {
								f.delete();
							}
							
							// Downloaded asynchronously; the download_complete event for
							// updater.jar re-runs this check.
							DownloadThread downloadUpdate = Downloader.download(Registry.name + updateExtraPath + "updater.jar", "updater.jar", DownloadMode.ASYNCHRONOUS);
							Logger.log(LogLevel.MAJOR, "Downloading updater.");
							downloadUpdate.start();
							
							scanner.close();
							Authenticator.setDefault(null);
							
							return;
						}
					}
					
					Logger.log(LogLevel.MINOR, "Parsing version info.");
					// The first number in version.txt is the latest version, and the numbers after
					// it are used as traced below.
					float serverVersion = scanner.nextFloat();
					Logger.log(LogLevel.MINOR, "Update version: " + serverVersion);
					
					if (DataFiles.dataRegistry.value < serverVersion) {
						updateAvailable = true;
						Logger.log(LogLevel.MAJOR, "Update detected.");
						
						if (deferUpdate) {
							Logger.log(LogLevel.MAJOR, "Deferring update.");
							scanner.close();
							Authenticator.setDefault(null);
							
							return;
						} else {
							boolean sufficientVersion = false;
							float curVer;
							
							// Consumes tokens up to and including the running version. With "1.3
							// 1.0 1.1 1.2 1.3" and running 1.1, this stops after 1.1, and the loop
							// further down writes patch_0 = 1.2 and patch_1 = 1.3.
							while (scanner.hasNext()) {
								curVer = scanner.nextFloat();
								
								if (curVer == DataFiles.dataRegistry.value) {
									sufficientVersion = true;
									break;
								}
							}
							
							// If the running version is not in the list, no patch path exists, so
							// the update is marked failed.
							if (!sufficientVersion) {
								scanner.close();
								Logger.log(LogLevel.MAJOR, "Failed to find update version.");
								updateFailed = true;
								Authenticator.setDefault(null);
								
								return;
							}
							
							File f;
							
							try {
								// The location of the running code must be a .jar path; when the
								// code runs from class folders, the update stops here.
								f = new File(Engine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
								
								if (f.getAbsolutePath().indexOf(".jar") == -1) {
									Logger.log(LogLevel.MAJOR, "Not running JAR. Detected path: " + f.getAbsolutePath());
									scanner.close();
									
									return;
								}
							} catch (SecurityException e) {
								Logger.log(LogLevel.MAJOR, "Encountered security exception while attempting to find location of the game JAR:");
								StringWriter sWriter = new StringWriter();
								e.printStackTrace(new PrintWriter(sWriter));
								Logger.log(LogLevel.MAJOR, sWriter.toString());
								Logger.log(LogLevel.MAJOR, "Attempting to locate the game JAR through other means.");
								// The fallback looks for the window title plus .jar in the working
								// directory.
								f = new File(new File(".").getAbsolutePath() + "/" + DisplaySettings.getTitle() + ".jar");
								
								if (!f.exists()) {
									Logger.logMessage("Unable to locate JAR at " + f.getAbsolutePath() + ".");
									updateFailed = true;
									Authenticator.setDefault(null);
									
									return;
								}
							}
							
							Logger.log(LogLevel.MAJOR, "Making update config file.");
							BoltObject cfg = new BoltObject("update_config");
							
							cfg.setData("game_id", gameId);
							if (updateExtraPath.length() > 0) {
								cfg.setData("update_extra_path", updateExtraPath);
							}
							cfg.setData("target", DataFiles.escape(f.getAbsolutePath()));
							
							//the remaining versions in the file are the patches to apply
							int curPatch = 0;
							while (scanner.hasNext()) {
								float patchVer = scanner.nextFloat();
								cfg.setData("patch_" + curPatch, patchVer + "");
								++curPatch;
							}
							
							DataFiles.saveObject("update_config.dat", cfg);
							Logger.log(LogLevel.MAJOR, "Finished writing update config file.");
							
							//possible exceptions below
							try {
								// Saved before the updater starts, so the next launch can tell
								// whether the version changed.
								settings.setData("dirty_update_version", DataFiles.dataRegistry.value);
								DataFiles.saveObject("settings.dat", settings);
								
								Logger.log(LogLevel.MAJOR, "Attempting to run updater.");
								// Starts the updater as a separate process, then shuts this engine
								// down.
								Runtime.getRuntime().exec(new String[]{"java", "-jar", "updater.jar"});
								
								shutdownEngine();
							} catch (SecurityException e) {
								Logger.log(LogLevel.MAJOR, "Encountered security exception:");
								StringWriter sWriter = new StringWriter();
								e.printStackTrace(new PrintWriter(sWriter));
								Logger.log(LogLevel.MAJOR, sWriter.toString());
								updateFailed = true;
								Authenticator.setDefault(null);
								
								return;
							}
						}
					} else {
						// Up to date, so any leftover dirty marker is cleared.
						if (settings.hasData("dirty_update_version")) {
							settings.removeData("dirty_update_version");
							DataFiles.saveObject("settings.dat", settings);
						}
					}
					
					scanner.close();
				} catch (Exception e) {
					StringWriter sWriter = new StringWriter();
					e.printStackTrace(new PrintWriter(sWriter));
					if (scanner != null) {
						scanner.close();
					}
					Logger.log(LogLevel.MAJOR, "Exception while updating:");
					Logger.log(LogLevel.MAJOR, sWriter.toString());
					updateFailed = true;
					Authenticator.setDefault(null);
					
					return;
				}
				
				// Removes the downloaded version file once parsing has finished.
				if (uV != null) {
					uV.delete();
				}
			} catch (Error e) {
				StringWriter sWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(sWriter));
				Logger.log(LogLevel.MAJOR, "Error while checking for updates:");
				Logger.log(LogLevel.MAJOR, sWriter.toString());
				updateFailed = true;
				Authenticator.setDefault(null);
				
				return;
			}
			
			Authenticator.setDefault(null);
		}
	}
	
	/**
	 * Logs and does nothing when no scene has that name.
	 */
	public static void setSceneByName(String name) {
		Scene scene = getScene(name);
		if (scene == null) {
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
				Logger.log(LogLevel.MAJOR, "Failed to set scene: No such scene (" + name + ")");
		} else {
			setScene(getScene(name));
		}
	}
	
	/**
	 * Loads once, trying the external save first, then the bundled dat/save, then a new empty
	 * object. A result not taken from the external save, or one for which the data registry's
	 * store returns false, is marked dirty, so the next update writes save.dat.
	 */
	public static BoltObject getSaveData() {
		if (saveData == null) {
			Asset saveAsset = Asset.load("EXTERNAL::save");
			boolean saveLoaded = true;
			
			if (saveAsset.isFailed()) {
				saveLoaded = false;
				// Drops the failed external entry before the bundled copy is loaded.
				Asset.unload("save");
				
				saveAsset = Asset.load("dat/save");
				
				if (saveAsset.isFailed()) {
					System.err.println("Couldn't load save data!");
					
					saveData = new BoltObject("save_data");
				}
			}
			
			if (saveData == null) {
				saveData = (BoltObject)saveAsset.getItem(0);
			}
			
			boolean dirty = false;
			
			if (DataFiles.dataRegistry != null && !DataFiles.dataRegistry.store(saveData)) {
				dirty = true;
			}
			
			if (!saveLoaded || dirty) {
				markSaveDirty();
			}
		}
		return saveData;
	}
	
	/**
	 * Has effect only after getSaveData has loaded something; otherwise it prints to stderr.
	 */
	public static void markSaveDirty() {
		if (saveData == null) {
			System.err.println("Can't save save data when save data wasn't loaded!");
		} else {
			saveDirty = true;
		}
	}
	
	public static void startEngine() {
		if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
			Logger.log(LogLevel.MAJOR, "Engine started.");
		engineRunning = true;
	}
	
	/**
	 * Closes the log before asking libgdx to exit, so the log ends with the shutdown line.
	 */
	public static void shutdownEngine() {
		if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
			Logger.log(LogLevel.MAJOR, "Engine shut down.");
		Logger.close();
		engineRunning = false;
		Gdx.app.exit();
	}
	
	/**
	 * Stops stepping and drawing without releasing anything.
	 */
	public static void suspendEngine() {
		engineRunning = false;
	}
	
	public static void resumeEngine() {
		engineRunning = true;
		
		// On Android, textures are reloaded on resume.
		if (Engine.platformType == Platform.ANDROID) {
			Asset.reloadTextures();
		}
	}
	
	/**
	 * Ending and restarting an active batch flushes what it has queued.
	 */
	public static void refreshBatch() {
		if (batchActive) {
			endRender();
			beginBatch();
		}
	}
	
	/**
	 * Ends any shape drawing first and opens the current scene's transition buffer before the
	 * batch, so sprites draw into it.
	 */
	public static void beginBatch() {
		if (!batchActive) {
			endRender();
			
			TextureHolder transition = currentScene.getTransition();
			if (transition != null) {
				transition.beginBuffer();
			}
			
			spriteBatch.begin();
			batchActive = true;
		}
	}
	
	/**
	 * Can be called when nothing is active; it still closes the current scene's transition buffer,
	 * so a current scene is required.
	 */
	public static void endRender() {
		if (batchActive) {
			spriteBatch.end();
			batchActive = false;
		}
		
		if (shapeActive) {
			shapeRenderer.end();
			shapeActive = false;
		}
		
		TextureHolder transition = currentScene.getTransition();
		if (transition != null) {
			transition.endBuffer();
		}
	}
	
	public static void requestFrameReset() {
		resetDelta = true;
	}
	
	public static void update() {
		//run engine update
		float delta = Gdx.graphics.getDeltaTime(); //0.016666... (at 60 FPS)
		
		rawDeltaTime = delta;
		// Clamped to 1/12 s: a 0.25 s stall gives 0.0833, and with timeScale 0.5 that becomes
		// about 0.0417.
		delta = (delta > (1.0f / 12.0f) ? (1.0f / 12.0f) : delta); //limit delta, avoids stalls and other weird stuff
		
		if (timeScale != 1.0f) {
			delta *= timeScale;
		}
		
		// Applied after scaling, so the reset frame advances nothing, including elapsedTime.
		if (resetDelta) {
			resetDelta = false;
			delta = 0.0f;
		}
		elapsedTime += delta;
		
		InputManager.update();
		SoundInstance.update(delta);
		Event.sortListeners();
		
		if (engineRunning) {
			try {
				// Stepped in order: main world, scene, collisions, then a pending save, so
				// collisions see positions after both steps.
				if (mainWorld.active) {
					mainWorld.step(delta);
				}
				
				if (currentScene != null) {
					currentScene.step(delta);
				}
				
				CollisionManager.checkAll();
				
				if (saveDirty) {
					// saveObject's result is negated, so a failed write keeps saveDirty set and
					// retries on the next update.
					saveDirty = !DataFiles.saveObject("save.dat", saveData);
				}
			} catch (Exception e) {
				StringWriter sWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(sWriter));
				GameError error = GameError.fromKey("logic_fail");
				error.addDetail(sWriter.toString());
				Event.dispatch(new Event(null, EventType.ERROR, "logic_fail", error));
			}
			
			//process the asset queue every 6 frames
			if (frameCount % 6 == 0) {
				Asset.processQueue();
			}
			
			lastDelta = delta;
		}
	}
	
	public static void render() {
		if (engineRunning) {
			if (skipNextDraw) {
				skipNextDraw = false;
			} else {
				++frameCount;
				
				try {
					if (currentScene != null) {
						//render
						Collection allWorlds = worlds.values();
						for (Iterator it = allWorlds.iterator(); it.hasNext();) {
							((Renderer)it.next()).rebuildView();
						}
						
						currentScene.render();
						
						for (Iterator it = allWorlds.iterator(); it.hasNext();) {
							((Renderer)it.next()).view.updateAll();
						}
					}
				} catch (Exception e) {
					StringWriter sWriter = new StringWriter();
					e.printStackTrace(new PrintWriter(sWriter));
					GameError error = GameError.fromKey("draw_fail");
					error.addDetail(sWriter.toString());
					Event.dispatch(new Event(null, EventType.ERROR, "draw_fail", error));
				}
			}
		}
	}
	
	public static int getFrameCount() {
		return frameCount;
	}
	
	public static Scene getCurrentScene() {
		return currentScene;
	}

	/**
	 * Writes the settings to settings.dat.
	 */
	public static void saveSettings() {
		DataFiles.saveObject("settings.dat", settings);
	}
	
	/**
	 * Does nothing unless a failure or dirty update was recorded. The marker is then cleared and
	 * saved, so the next launch does not report it again, and an update_fail error event is
	 * dispatched.
	 */
	private static void updateFailure() {
		if (updateFailed || dirtyUpdate) {
			settings.removeData("dirty_update_version");
			DataFiles.saveObject("settings.dat", settings);
			
			Event.dispatch(new Event(null, EventType.ERROR, "update_fail"));
		}
	}
}
