/*
 * Singleton drawable object that, once init registers it for keyboard events, reacts to the F12
 * key-release message by taking a screenshot. It reads the framebuffer, flips the rows and forces
 * full alpha, then writes a PNG to the user's home directory, named from the log name and a
 * timestamp. It then adds a fading confirmation label, with an embedded location label, to the
 * active layer. Any exception is posted as an error event, and the key event is consumed either
 * way.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ScreenshotListener extends DrawableObject
{
	private static ScreenshotListener INSTANCE;
	
	private ScreenshotListener()
	{
		super("screenshot_listener");
		alwaysActive = true;
	}
	
	public static ScreenshotListener getInstance()
	{
		if(INSTANCE==null) INSTANCE = new ScreenshotListener();
		return INSTANCE;
	}

	@Override
	public final void handleMessage(Event e)
	{
		if(e.type == EventType.KEYBOARD && e.message.equals("f12_up"))
	    {
	        try
	        {
	        	// A leftover confirmation label is removed and the frame re-rendered first, so the
	        	// label does not show up in the new capture.
	        	DrawableObject o = Engine.activeLayer.get("screenshot_taken_text");
	    		if(o!=null)
	    		{
	    			Engine.activeLayer.remove(o);
	    			Engine.activeLayer.refresh();
	    			Engine.render();
	    		}
	    		
        		int w = DisplaySettings.getWidth();
        		int h = DisplaySettings.getHeight();
	            Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, w, h);
	            
	            //flip the rows bottom to top and set alpha to full
	            ByteBuffer pixels = pixmap.getPixels();
	            // Four bytes per pixel, so a 1920x1080 capture needs 8,294,400 bytes.
	            int size = w * h * 4;
	            byte[] lines = new byte[size];
	            int numBytes = w * 4;
	            // Framebuffer rows come bottom-up, so output row i copies source row h-i-1; with
	            // h=3, row 0 takes source row 2.
	            for (int i = 0; i < h; i++) {
	                ((Buffer) pixels).position((h - i - 1) * numBytes);
	                pixels.get(lines, i * numBytes, numBytes);
	            }
	            // Byte 3 of each four-byte pixel is alpha; setting it to 255 makes the saved PNG
	            // fully opaque.
	            for (int i = 3; i < size; i += 4) {
	                lines[i] = (byte) 255;
	            }
	            ((Buffer) pixels).clear();
	            pixels.put(lines);
	            
	            String loc = System.getProperty("user.home").replace("\\", "/");
	    		// Guarantees a trailing slash, so the file name can be appended directly.
	    		if(loc.charAt(loc.length()-1) != '/') loc += "/";
	    		String name = Logger.logName + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + ".png";
	    		try
	    		{
	    			PixmapIO.writePNG(new FileHandle(loc+name), pixmap);
	    		}
	    		finally
	    		{
	    			// The pixmap is disposed even if writing fails; the exception still reaches
	    			// the outer catch.
	    			pixmap.dispose();
	    		}
	    		Logger.logMessage("Screenshot saved to " + loc+name);
	            
	            //create a confirmation message
	            TextLabel c = new TextLabel("screenshot_taken_text", Asset.load("fnt/default_ui"));
	            c.position.set(0, 0, 10000000000f);
	            c.alwaysActive = true;
	            c.setContents("Screenshot taken.");
	            c.color.set(1.0f, 1.0f, 0, 1.0f);
	            // Fades alpha to 0 over 2.5 seconds; the trigger below then answers
	            // reached_target_color with a kill event on the label.
	            c.color.tweenTo(1.0f, 1.0f, 0, 0, 2.5f, Easing.EXPOIN);
	            c.addTrigger(new Trigger("kill",
	                        new Event(c, EventType.GAME, "reached_target_color"), 
	                        new Event(c, EventType.GAME, "kill"),
	                        TriggerScope.LOCAL));
	            Engine.activeLayer.add(c);

	            
	            //queue up a reminder on where to go find it
	            TextLabel s = new TextLabel("screenshot_loc_text", Asset.load("fnt/default_ui"));
	            s.setContents("(Screenshot location: "+loc+")");
	            //downsize it if it's hanging off the ends of the screen
	    		s.scale.set(0.5f, 0.5f);
	    		while(s.getBoundsWidth() > 1536) s.scale.add(-0.01f, -0.01f);
			    //position is below main text excerpt
			    s.position.set(0, c.getBoundsHeight()/2.0f + s.getBoundsHeight()/2.0f + 10);
                c.embed(s);
	            
	            Engine.activeLayer.refresh();
	        }
	        catch(Exception ex)
	        {
	            GameError ge = GameError.fromKey("screenshot_write_fail");
	            ge.addDetail(GameError.stackTraceToString(ex));
	            Event.post(EventType.ERROR, "screenshot_write_fail", ge);
	        }
	        e.consume();
	    }
	}

	@Override
	public final boolean canStep()
	{
		return true;
	}

	@Override
	public final void init()
	{
		// The guard stops repeated init calls from registering the keyboard listener twice.
		if(initialized) return;
		super.init();
		
		Event.addListener(this, EventType.KEYBOARD);
	}
}
