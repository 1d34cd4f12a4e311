/*
 * Works out a window size and orientation from the monitor's current display mode and the engine's
 * settings, applies it through libGDX, and keeps the result in static fields that the getters
 * read. initialize resets the fields to defaults and calls chooseResolution. chooseResolution
 * picks up to three preset sizes that fit the desktop, resolves the stored "fullscreen" and
 * "window_size" settings into one size (falling back from large to medium to small), and passes it
 * to applyDisplayMode. applyDisplayMode switches the window, derives the screen scale and installs
 * a world renderer and camera projection, so Engine.spriteBatch and Engine.shapeRenderer must
 * exist before a resolution is chosen.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;

/**
 * Display settings: resolution, orientation and window setup.
 * */
public final class DisplaySettings
{	
	/** True if this class has run its initialization process. */
	public static boolean initialized = false;
	
	/** True if display settings are loaded, but the rest of the engine is not yet loaded. */
	public static boolean loaded = false;
	
	/** Did setup happen yet? */
	private static boolean started = false;
	
	/** Text displayed in window title bar. */
	private static String title;

	/** Display width. */
    private static int width;

    /** Display height. */
    private static int height;

    /** User zoom setting. */
    public static float zoom = 1f;

    /** Screen scale. */
    private static float scale;

    /** Screen vertical scale. */
    private static float scaleY;

    /** Is display fullscreen? */
    private static boolean fullscreen;

    /** Can the window be resized? */
    private static boolean resizable;

    /** Is vsync on? */
    private static boolean vsync;

    /** Cursor hidden flag. */
    private static boolean cursorHidden;

    /** Display orientation mode. */
    private static Orientation orientation;

    /** Large resolution preset. */
    private static int[] largeResolution;
    
    /** Medium resolution preset. */
    private static int[] mediumResolution;
    
    /** Small resolution preset. */
    private static int[] smallResolution;
    
    /** Preset resolutions. */
    private static int[][] presetResolutions = new int[][] { {640,360},{960,540},{1280,720},{1920,1080},{2560,1440},{2880,1620} };
    
    /**
     * Setup default settings.
     * */
    public final static void initialize()
    {
    	// started is cleared before chooseResolution and set only after it returns, so the Mac
    	// fullscreen override in chooseResolution runs on this call but not on later direct calls.
    	started = false;
    	title = "Game";
    	width = 640;
    	height = 360;
    	scale = 1f;
    	scaleY = 1f;
    	fullscreen = false;
    	resizable = true;
    	vsync = true;
    	cursorHidden = false;
    	orientation = Orientation.LANDSCAPE;
    	initialized = false;
    	loaded = false;
    	largeResolution = null;
       	mediumResolution = null;
       	smallResolution = null;
    	// Reads the desktop size and the settings and applies a display mode at once, so
    	// Gdx.graphics must already be available.
    	chooseResolution();
    	started = true;
    }
    
    private static void applyDisplayMode(int realWidth,int realHeight,int orthoWidth,int orthoHeight,boolean fullscreen)
    {
    	// The fullscreen parameter shadows the field, so only the local copy is turned off here;
    	// the field is written from it at the end.
    	if (fullscreen && Engine.osFamily == OperatingSystem.MAC)
		{
			Logger.log(LogLevel.MAJOR,"Fullscreen temporarily not supported on Mac due to retina display issue. Turning fullscreen off.");
			Event.dispatch(new Event(null,EventType.ERROR,"mac_fullscreen_fail",GameError.fromKey("mac_fullscreen_fail")));
			fullscreen = false;
		}
    	if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) Logger.log(LogLevel.MAJOR,"Setting resolution: " + realWidth + "x" + realHeight + ", Fullscreen: " + fullscreen);
		try
		{
			// In fullscreen the monitor's current display mode is used, so realWidth and
			// realHeight only feed the scale and the stored size below. A failure here is reported
			// as an event and the rest of the method still runs.
			if (fullscreen) Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode()); else Gdx.graphics.setWindowedMode(realWidth,realHeight);
			Gdx.graphics.setVSync(vsync);
		} catch (Exception e) {
			Event.dispatch(new Event(null,EventType.ERROR,"display_resolution_fail",GameError.fromKey("display_resolution_fail")));
		}
		// Scale is the window width over the desktop width; for example, a 1280-wide window on a
		// 1920 desktop gives 0.6667. MouseCursor divides 1 by this value to size the cursor.
		scale = (float)realWidth / (float)getDesktopWidth();
		scaleY = (float)realHeight / (float)getDesktopHeight();
		// scaleY is forced to match scale, so a window whose proportions differ from the desktop's
		// scales by width only: 1280x720 on a 1280x1024 desktop gives 1, not 0.70.
		if (scaleY != scale)
		{
			scaleY = scale;
			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) Logger.log(LogLevel.MAJOR,"Display is not 16:9. Screen scale set to " + scale + "x" + scaleY);
		}
		// The world renderer in slot 0 and the camera both use the ortho size, not the window
		// size, so drawing coordinates stay in that fixed space whatever the window size.
		Engine.setWorld(0, new Renderer("cam",orthoWidth,orthoHeight));
		OrthographicCamera orthoCam = new OrthographicCamera(orthoWidth, orthoHeight);
		Engine.spriteBatch.setProjectionMatrix(orthoCam.combined);
		Engine.shapeRenderer.setProjectionMatrix(orthoCam.combined);
		// Stored last, so getWidth, getHeight and isFullscreen report the requested size and the
		// possibly overridden fullscreen flag, even when the Gdx call above failed.
		DisplaySettings.width = realWidth;
		DisplaySettings.height = realHeight;
		DisplaySettings.fullscreen = fullscreen;
    }

    /**
     * Set the window title bar to some text.
     * @param title Window title.
     * */
    public final static void setTitle(String title)
    {
    	DisplaySettings.title = title;
    	// Updates both the stored copy, which getTitle returns, and the live window title.
    	Gdx.graphics.setTitle(title);
    }
    
    /**
     * Choose a resolution setting based on user settings.
     * */
    public final static void chooseResolution()
    {
    	//fullscreen and mac = BAD, do not use
    	if (Engine.settings != null && Engine.platformType == Platform.DESKTOP && !started && Engine.osFamily == OperatingSystem.MAC)
		{
    		// Runs only while started is false, with settings loaded, on desktop Mac. It rewrites
    		// the stored setting so the loop below does not take the fullscreen branch there.
    		Logger.log(LogLevel.MAJOR,"Running on Mac, turning off fullscreen to avoid retina display glitch.");
    		Engine.settings.setData("fullscreen", (Object)"False");
		}
    	// maxX and maxY start as the desktop width and height. In landscape they are swapped
    	// below, so from then on maxY holds the side that is compared with preset widths and
    	// logged first.
    	int maxX = getDesktopWidth();
    	int maxY = getDesktopHeight();
    	boolean portraitMode = false;
    	//setup orientation
    	if (Engine.settings != null && Engine.settings.hasData("display_orientation") && (orientation = Orientation.valueOf((String)Engine.settings.getData("display_orientation"))) == Orientation.PORTRAIT)
    	{
    		// orientation is reassigned only when the setting exists. An unknown name makes
    		// Orientation.valueOf throw IllegalArgumentException, which is outside the try below
    		// and leaves this method.
    		Logger.log(LogLevel.MAJOR,"Orientation set to portrait.");
    		if (Engine.platformType == Platform.DESKTOP)
    		{
    			Logger.log(LogLevel.MAJOR,"Running in portrait mode on desktop, turning off fullscreen.");
        		Engine.settings.setData("fullscreen", (Object)"False");
    		}
    		// Portrait keeps the desktop width in maxX and the height in maxY, so preset widths
    		// are matched against the desktop height.
    		portraitMode = true;
    	}
    	else
    	{
    		// Landscape swaps the pair: for a 1920x1080 desktop, maxX becomes 1080 and maxY
    		// becomes 1920.
    		int temp = maxX;
    		maxX = maxY;
    		maxY = temp;
    	}
        //GCD
        int n1;
        int n2;
        // Euclid's algorithm with the smaller side first; n1 ends as the greatest common divisor
        // of the two sides.
        if (maxY < maxX)
        {
            n1 = maxY;
            n2 = maxX;
        }
        else
        {
            n1 = maxX;
            n2 = maxY;
        }
        while (true)
        {
            int n3 = n2 % n1;
            if (n3 == 0)
                break;
            n2 = n1;
            n1 = n3;
        }
        // For 1920x1080 the remainders are 840, 240, 120, 0, leaving n1 = 120, so the ratio is
        // 1920/120 : 1080/120 = 16:9. The ratio is only used in the log.
        int ratioX = maxY / n1;
        int ratioY = maxX / n1;
        int presetIndex = 0;
        // Advances to the first preset whose first value reaches maxY, or stops on the last preset
        // when maxY is larger than all of them.
        while (presetResolutions[presetIndex][0] < maxY)
        {
            if (++presetIndex >= presetResolutions.length)
            {
                presetIndex--;
                break;
            }
        }
        // Steps back one when that preset is wider than maxY: maxY 1920 keeps index 3 (1920x1080),
        // while maxY 1366 stops at 1920 and drops to index 2 (1280x720).
        if (presetResolutions[presetIndex][0] > maxY)
        {
            presetIndex--;
        }
        // Large, medium and small take the chosen preset and the two below it; for index 3 that is
        // 1920x1080, 1280x720 and 960x540.
        largeResolution = presetResolutions[presetIndex];
        if (presetIndex - 1 >= 0)
        {
            mediumResolution = presetResolutions[presetIndex - 1];
            if (presetIndex - 2 >= 0)
            {
                smallResolution = presetResolutions[presetIndex - 2];
            }
            else
            {
                //only two presets fit, so shift them down to medium and small
                smallResolution = mediumResolution;
                // With index 1, small becomes 640x360 and medium 960x540, leaving no large size.
                mediumResolution = largeResolution;
                largeResolution = null;
            }
        }
        else
        {
            // With index 0 only small (640x360) is set, so large and medium requests fall back to
            // it.
            smallResolution = largeResolution;
            largeResolution = null;
            mediumResolution = null;
        }
        if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
        {
        	// maxY is printed first, which in landscape is the desktop width.
        	Logger.log(LogLevel.MAJOR,"User's desktop resolution detected as " + maxY + "x" + maxX + ".");
            Logger.log(LogLevel.MAJOR,"Aspect ratio: " + ratioX + ":" + ratioY);
            if (largeResolution != null) Logger.log(LogLevel.MAJOR,"Large resolution set to " + largeResolution[0] + "x" + largeResolution[1]);
            else Logger.log(LogLevel.MAJOR,"Large resolution not supported.");
            if (mediumResolution != null) Logger.log(LogLevel.MAJOR,"Medium resolution set to " + mediumResolution[0] + "x" + mediumResolution[1]);
            else Logger.log(LogLevel.MAJOR,"Medium resolution not supported.");
            if (smallResolution != null) Logger.log(LogLevel.MAJOR,"Small resolution set to " + smallResolution[0] + "x" + smallResolution[1]);
            else Logger.log(LogLevel.MAJOR,"Small resolution not supported.");
            if (Engine.settings != null) Logger.log(LogLevel.MAJOR,"Settings: window_size = " + Engine.settings.getData("window_size") + ", fullscreen = " + Engine.settings.getData("fullscreen"));
        }
        // A non-zero width on a later pass of the loop forces windowed mode; with no settings
        // the loop is skipped and the default size is applied windowed.
        float realWidth1 = 0;
    	float realHeight1 = 0;
    	// Without settings the loop below is skipped and 1920x1080 is applied windowed in
    	// landscape, since portrait can only be chosen from settings.
    	if (Engine.settings == null)
    	{
    		if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) Logger.log(LogLevel.MAJOR,"No settings file detected. Using recommended graphics settings.");
    		realWidth1 = 1920;
    		realHeight1 = 1080;
    	}
    	// Android always ends in the fullscreen branch, which sizes the display to the full
    	// desktop.
    	if (Engine.settings != null && Engine.platformType == Platform.ANDROID)
    	{
    		if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) Logger.log(LogLevel.MAJOR,"Running on Android, setting display to fullscreen.");
    		Engine.settings.setData("fullscreen", (Object)"True");
    	}
        try
        {
        	int orthoHeight1 = 1080;
        	int orthoWidth1 = 1920;
        	boolean fullscreen = false;
        	boolean done = Engine.settings == null;
        	boolean fellBack = false;
        	while (!done)
        	{
        		if (realWidth1 != 0)
        		{
        			Engine.settings.setData("fullscreen", (Object)"False");
        			fullscreen = false;
        		}
        		
        		//fullscreen override
        		if (Engine.settings.getData("fullscreen").equals("True"))
        		{
        			Logger.log(LogLevel.MAJOR,"Attempting to set fullscreen resolution.");
        			// Fullscreen takes the whole desktop in the swapped orientation, so after the
        			// swaps further down, applyDisplayMode receives the desktop's own width and
        			// height.
        			realWidth1 = maxY;
        			realHeight1 = maxX;
        			done = true;
        			fullscreen = true;
        		}
        		//no fullscreen, so we figure res setting out based on window size
        		else if (Engine.settings.getData("window_size").equals("small"))
        		{
        			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) Logger.log(LogLevel.MAJOR,"Attempting to set small window size.");
        			if (smallResolution != null)
        			{
                        realWidth1 = smallResolution[0];
                        realHeight1 = smallResolution[1];
        			}
                    // A preset is rejected when it is missing or is wider or taller than the
                    // desktop in this orientation. Small has no lower fallback, so a rejected
                    // small size only raises display_resolution_impossible.
                    if (smallResolution == null || realWidth1 > maxY || realHeight1 > maxX)
                        Event.dispatch(new Event(null,EventType.ERROR,"display_resolution_impossible",GameError.fromKey("display_resolution_impossible")));
                    else
                    	done = true;
                    // Leaves the loop whether or not small fit; when it did not, done stays false
                    // and no display mode is applied.
                    break;
        		}
        		else if (Engine.settings.getData("window_size").equals("medium"))
        		{
        			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) Logger.log(LogLevel.MAJOR,"Attempting to set medium window size.");
        			if (mediumResolution != null)
                    {
                        realWidth1 = mediumResolution[0];
                        realHeight1 = mediumResolution[1];
                    }
                    // A rejected medium size rewrites the stored window_size to small and loops
                    // again; fellBack later raises display_resolution_low.
                    if (mediumResolution == null || realWidth1 > maxY || realHeight1 > maxX)
                    {
                        Engine.settings.setData("window_size", (Object)"small");
                        fellBack = true;
                    }
                    else
                    	done = true;
        		}
        		else if (Engine.settings.getData("window_size").equals("large"))
        		{
        			if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) Logger.log(LogLevel.MAJOR,"Attempting to set large window size.");
        			if (largeResolution != null)
        			{
        				realWidth1 = largeResolution[0];
        				realHeight1 = largeResolution[1];
        			}
        			// A rejected large size steps down to medium on the next pass, which may in
        			// turn step down to small.
        			if (largeResolution == null || realWidth1 > maxY || realHeight1 > maxX)
        			{
        				Engine.settings.setData("window_size", (Object)"medium");
        				fellBack = true;
        			}
        			else
        				done = true;
        		}
        	}
        	if (done)
        	{
                // Presets and the fullscreen size hold the long side first. Landscape swaps them
                // here and the call below swaps again, so a 1280x720 preset yields a 1280x720
                // window in landscape, but a 720x1280 window with a 1080x1920 ortho space in
                // portrait.
                if (portraitMode)
                {
                    orthoWidth1 = 1080;
                    orthoHeight1 = 1920;
                }
                else
                {
                    //swap, so the window is in right orientation
                    float temp = realHeight1;
                    realHeight1 = realWidth1;
                    realWidth1 = temp;
                }
                // When fullscreen is turned off here, applyDisplayMode receives false, so its own
                // Mac check does not fire a second event.
                if (fullscreen && Engine.osFamily == OperatingSystem.MAC)
        		{
        			fullscreen = false;
        			Logger.log(LogLevel.MAJOR,"Fullscreen temporarily not supported on Mac due to retina display issue. Turning fullscreen off.");
        			Event.dispatch(new Event(null,EventType.ERROR,"mac_fullscreen_fail",GameError.fromKey("mac_fullscreen_fail")));
        		}
                applyDisplayMode((int)realHeight1, (int)realWidth1, orthoWidth1, orthoHeight1, fullscreen);
        	}
        	// Fires after the smaller size has been applied; if small also failed, it fires
        	// alongside display_resolution_impossible with nothing applied.
        	if (fellBack)
        	{
        		Event.dispatch(new Event(null,EventType.ERROR,"display_resolution_low",GameError.fromKey("display_resolution_low")));
        	}
        }
        catch (Exception e)
        {
            // Any exception from the settings lookups, the loop or applyDisplayMode ends the
            // choice here and is reported as display_resolution_fail.
            e.printStackTrace();
            Event.dispatch(new Event(null,EventType.ERROR,"display_resolution_fail",GameError.fromKey("display_resolution_fail")));
        }
    }

    /**
     * Retrieve the window title.
     * @return The window title.
     * */
    public final static String getTitle()
    {
    	return title;
    }
    
    /**
     * Use default resolution settings (640x480).
     * */
    public final static void setDefaultMode()
    {
    	// Sets a 640x480 window with the landscape ortho size 1920x1080, bypassing the presets and
    	// the settings.
    	applyDisplayMode(640, 480, 1920, 1080, false);
    }

    /**
     * Get the display width.
     * */
    public final static int getWidth()
    {
    	return width;
    }

    /**
     * Retrieve the current display resolution height.
     * @return The height.
     * */
    public final static int getHeight()
    {
    	return height;
    }

    /**
     * Is the display fullscreen?
     * @return True if true.
     * */
    public final static boolean isFullscreen()
    {
    	return fullscreen;
    }

    /**
     * Retrieve the current scale.
     * */
    public final static float getScale()
    {
    	return scale;
    }

    /**
     * Can the user resize the window?
     * */
    public final static boolean isResizable()
    {
    	
    	return resizable;
    }
    
    /**
     * Hide the mouse cursor by setting a fully transparent cursor image.
     * */
    public final static void hideCursor()
    {
    	cursorHidden = true;
        // A 16x16 image filled with zero alpha makes an invisible cursor whose hotspot is the
        // top-left pixel.
        Pixmap img = new Pixmap(16, 16, Pixmap.Format.RGBA8888);
        img.setColor(0f, 0f, 0f, 0f);
        img.fill();
        Gdx.graphics.setCursor(Gdx.graphics.newCursor(img, 0, 0));
        img.dispose();
    }
    
    /**
     * Get orientation.
     * @return Orientation enum value.
     * */
    public final static Orientation getOrientation()
    {
    	return orientation;
    }
    
    /**
     * Get the width of the entire desktop.
     * @return Width in pixels.
     * */
    private static int getDesktopWidth()
    {
    	// Reads the monitor's current display mode on each call, so chooseResolution and
    	// applyDisplayMode see the desktop size at that moment.
    	return Gdx.graphics.getDisplayMode().width;
    }
    
    /**
     * Get the height of the entire desktop.
     * @return Height in pixels.
     * */
    private static int getDesktopHeight()
    {
    	return Gdx.graphics.getDisplayMode().height;
    }
}
