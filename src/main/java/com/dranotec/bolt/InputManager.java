/*
 * Static hub for input state. InputHandler and ControllerManager call its on-methods, which update
 * the shared mouse, key and controller state and dispatch or post Events. initialize must run
 * first, because it creates the lists and installs the handlers; controller lists and the
 * ControllerManager exist only off Android. Mouse state is two Link objects, current and previous:
 * start is the world location, end the screen location, width the running scroll total, and
 * closed, locked and selected record the left, middle and right buttons. update emits key "_hold"
 * events, detects Xbox trigger releases, posts stick moves and reads the accelerometer.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.Controllers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class InputManager
{
    /**
     * update sets this to null once it reports that it is not enabled in its hierarchy.
     */
    public static DrawableObject screen;
    
    public static boolean initialized;

    private static InputHandler inputHandler;
    
    private static ControllerManager controllerManager;
    
    /**
     * heldKeys holds keys that produce "_hold" events; pendingKeys holds keys pressed since the
     * last update. A pressed key gets its first "_hold" on the second update after the press.
     */
    private static List heldKeys;
    private static List pendingKeys;
    
    /**
     * Current mouse state. Most handlers move the current object to lastMouseState and build a new
     * one, but onMouseMove updates both objects in place.
     */
    private static Link mouseState;
    private static Link lastMouseState;
    
    /**
     * Parallel lists indexed by list position. Each snapshot is a copy of the state taken just
     * before that state's latest change.
     */
    private static List controllers;
    private static List controllerSnapshots;
    
    /**
     * Last accelerometer reading that was dispatched; all three start at 0.
     */
    private static float accelX;
    private static float accelY;
    private static float accelZ;
    
    /**
     * Polled in update only on desktop, and only when not null.
     */
    private static XInputXboxController xboxController;
    
    /**
     * x uses the horizontal window-to-view ratio and y the vertical one (the view is stretched over a
     * non-16:9 fullscreen), and y keeps the screen's direction.
     * Example: window 1280, view 640, camera scale 1, x=1000 gives (1000-640)*1/2 = 180 plus the
     * camera x. The result comes from Location.obtain.
     */
    public static Location toWorld(float x, float y, Renderer r)
    {
        float world_w = Engine.mainWorld.getBoundsWidth();
        float window_w = DisplaySettings.getWidth();
        
        // Window pixels per world unit horizontally; toWorld divides by it to go from pixels back
        // to world units.
        float scale = window_w / world_w;
        // The renderer's z position serves as the camera scale applied to both axes.
        float c2w_scale = r.position.getZ();
        
        Location location = Location.obtain(
                ((x - (DisplaySettings.getWidth() * 0.5f)) * c2w_scale / scale) + r.position.getX(),
                (c2w_scale * (y - (DisplaySettings.getHeight() * 0.5f)) / (DisplaySettings.getHeight() / Engine.mainWorld.getBoundsHeight())) + r.position.getY());
        
        // The caller owns the returned Location. onMouseMove releases it, while onMouseDown,
        // onMouseDrag and onMouseUp keep it inside the new Link.
        return location;
    }
    
    public static void initialize()
    {
        screen      = null;

        initialized = false;

        inputHandler        = new InputHandler();
        // Installing the handler replaces any input processor set before.
        Gdx.input           .setInputProcessor(inputHandler);
        heldKeys            = new ArrayList();
        pendingKeys         = new ArrayList();
        // Both states start at the origin with width 0 and no buttons held, so the first delta is
        // measured from zero.
        mouseState          = new Link(Location.obtain(0.0f, 0.0f), Location.obtain(0.0f, 0.0f), 0.0f, false, false, false);
        lastMouseState      = new Link(Location.obtain(0.0f, 0.0f), Location.obtain(0.0f, 0.0f), 0.0f, false, false, false);
        
        if (Engine.platformType != Platform.ANDROID)
        {
            controllers         = new ArrayList();
            controllerSnapshots = new ArrayList();
            
            // controllerManager must exist before pollControllers runs, because
            // onControllerConnected writes into its types array.
            Controllers.addListener(controllerManager = new ControllerManager());

            // For example, a count of 1 logs "1 controller detected." and 0 logs "0 controllers
            // detected."
            Logger.logMessage(Integer.toString(Controllers.getControllers().size) + " controller"
                    + (Controllers.getControllers().size != 1 ? "s" : "") + " detected.");

            ControllerManager.pollControllers();
        }
    }
    
    public static void onScroll(int amount)
    {
        // The previous object becomes the last state without being copied. The new width is the
        // old one plus amount, so a width of 3 scrolled by -1 becomes 2 and the width delta
        // becomes -1.
        lastMouseState = mouseState;
        mouseState = new Link(Location.obtain(lastMouseState.start.getX(), lastMouseState.start.getY()),
                              Location.obtain(lastMouseState.end.getX(), lastMouseState.end.getY()),
                              lastMouseState.width + amount,
                              lastMouseState.closed, lastMouseState.locked,
                              lastMouseState.selected);
        
        // Listeners get a copy of the state rather than the mouseState object itself.
        Event.dispatch(new Event(null, EventType.MOUSE, "mouse_scroll", mouseState.copy()));
    }
    
    public static void onMouseMove(int screenX, int screenY)
    {
        Location worldLoc = toWorld(screenX, screenY, Engine.mainWorld);
        
        Link old        = lastMouseState;
        Link current    = mouseState;
        
        // Copies field by field into the old object instead of swapping references, so neither
        // Link is reallocated on a move.
        old.start.set(current.start.getX(), current.start.getY());
        old.end.set(current.end.getX(), current.end.getY());
        old.width       = current.width;
        old.closed      = current.closed;
        old.locked      = current.locked;
        old.selected    = current.selected;
        
        lastMouseState = old;
        
        // start takes the world location and end the raw screen coordinates.
        mouseState.start.set(worldLoc.getX(), worldLoc.getY());
        mouseState.end.set(screenX, screenY);
        
        // The pooled location is released once its values have been copied into mouseState.
        worldLoc.release();
        
        Event.dispatch(new Event(null, EventType.MOUSE, "mouse_move", mouseState.copy()));
    }
    
    public static void onMouseDown(int screenX, int screenY, char mask)
    {
        lastMouseState      = mouseState;
        
        boolean closed      = lastMouseState.closed;
        boolean locked      = lastMouseState.locked;
        boolean selected    = lastMouseState.selected;
        
        // Only the pressed button's flag changes; the others carry over. With left held, a right
        // press gives closed and selected both true.
        if (mask == 'l')
        {
            closed = true;
        }
        else if (mask == 'm')
        {
            locked = true;
        }
        else if (mask == 'r')
        {
            selected = true;
        }
        
        mouseState = new Link(toWorld(screenX, screenY, Engine.mainWorld),
                              Location.obtain(screenX, screenY),
                              lastMouseState.width, closed, locked, selected);
        
        // This produces "mouse_l_down", "mouse_m_down" or "mouse_r_down".
        Event.dispatch(new Event(null, EventType.MOUSE, "mouse_" +
                                 mask + "_down", mouseState.copy()));
    }
    
    public static void onControllerButtonUp(int controllerID, String code)
    {
        // controllerID is used as a list position, so it must lie within the controllers list.
        ControllerState current = (ControllerState)controllers.get(controllerID);
        
        // The snapshot is taken before the button is cleared, so it keeps the state as it was
        // before the release.
        controllerSnapshots.set(controllerID, current.copy());
        current.setButton(code, false);
        
        Event.post(EventType.CONTROLLER, code + "_up", current);
    }
    
    public static void onKeyDown(String key)
    {
        Event.dispatch(new Event(null, EventType.KEYBOARD, key + "_down"));
        
        // The key becomes held only at the next update.
        pendingKeys.add(key);
    }

    public static void onControllerAxis(String axis, float value)
    {
        // Magnitudes below 0.01 snap to exactly 0, so update's non-zero check stops posting stick
        // events once a stick is centred.
        if (Math.abs(value) < 0.01f)
        {
            value = 0.0f;
        }
        
        ControllerState current = (ControllerState)controllers.get(0);
        
        // The snapshot is refreshed even for an unrecognised axis name, which leaves the state
        // itself unchanged.
        controllerSnapshots.set(0, current.copy());
        
        if (axis.equals("stick_l_x"))
        {
            current.leftStickX  = value;
        }
        else if (axis.equals("stick_l_y"))
        {
            current.leftStickY  = value;
        }
        else if (axis.equals("stick_r_x"))
        {
            current.rightStickX = value;
        }
        else if (axis.equals("stick_r_y"))
        {
            current.rightStickY = value;
        }
    }
    
    public static void onControllerConnected(String name, int controllerID)
    {
        Logger.logMessage("Controller connected. Name: " + name + ". ID: " + controllerID);
        
        String lcName       = name.toLowerCase();
        ControllerType type = ControllerType.UNKNOWN;
        
        // The name is matched case-insensitively in the order ouya, xbox, wireless, so "Xbox
        // Wireless Pad" becomes XBOX360 because xbox is tested first.
        if (lcName.indexOf("ouya") != -1)
        {
            type = ControllerType.OUYA;
        }
        else if (lcName.indexOf("xbox") != -1)
        {
            type = ControllerType.XBOX360;
        }
        else if (lcName.indexOf("wireless") != -1)
        {
            type = ControllerType.PS4;
        }
        
        if (type == ControllerType.UNKNOWN)
        {
            Logger.logMessage("Warning: Controller type unknown.");
        }
        
        // controllerID must be 0–3, because types has four entries.
        controllerManager.types[controllerID] = type;
        
        // States are appended rather than placed at controllerID, so a list position equals the ID
        // only when pads are announced in list order.
        controllers.add(new ControllerState(type, controllerID));
        controllerSnapshots.add(new ControllerState(type, controllerID));
        Event.post(EventType.CONTROLLER, "connect", controllers.get(controllerID));
    }
    
    public static Link getMouseState()
    {
        // Callers get a copy, so changing it does not affect the stored state.
        return mouseState.copy();
    }

    public static void onMouseDrag(int screenX, int screenY)
    {
        lastMouseState      = mouseState;
        // Button flags carry over unchanged; only the position is updated.
        mouseState          = new Link(toWorld(screenX, screenY, Engine.mainWorld),
                                       Location.obtain(screenX, screenY),
                                       lastMouseState.width, lastMouseState.closed,
                                       lastMouseState.locked, lastMouseState.selected);
        
        Event.dispatch(new Event(null, EventType.MOUSE, "mouse_drag", mouseState.copy()));
    }
    
    public static void onMouseUp(int screenX, int screenY, char mask)
    {
        lastMouseState      = mouseState;
        
        boolean closed      = lastMouseState.closed;
        boolean locked      = lastMouseState.locked;
        boolean selected    = lastMouseState.selected;
        
        // Only the released button's flag is cleared, so other held buttons stay set.
        if (mask == 'l')
        {
            closed = false;
        }
        else if (mask == 'm')
        {
            locked = false;
        }
        else if (mask == 'r')
        {
            selected = false;
        }
        
        mouseState          = new Link(toWorld(screenX, screenY, Engine.mainWorld),
                                       Location.obtain(screenX, screenY),
                                       lastMouseState.width, closed, locked, selected);
        
        Event.dispatch(new Event(null, EventType.MOUSE, "mouse_" + mask + "_up",
                       mouseState.copy()));
    }
    
    public static void onKeyUp(String key)
    {
        Event.dispatch(new Event(null, EventType.KEYBOARD, key + "_up"));
        
        // Removing the key from both lists stops its "_hold" events from the next update, and also
        // covers a release that comes before the key became held.
        pendingKeys.remove(key);
        heldKeys.remove(key);
    }
    
    public static Link getLastMouseState()
    {
        return lastMouseState.copy();
    }

    public static void onControllerButtonDown(String code)
    {
        // Every button press goes to the state at position 0, whichever pad sent it.
        ControllerState current = (ControllerState)controllers.get(0);
        
        controllerSnapshots.set(0, current.copy());
        current.setButton(code, true);
        
        Event.post(EventType.CONTROLLER, code + "_down", current);
    }
    
    /**
     * start and end are differences between the current and previous states; width is the scroll
     * change; the flags are current values. For example, a previous start of (2,5) and a current
     * start of (3,1) give (1,-4). The previous state is from just before the latest event, so the
     * delta spans one event.
     */
    public static Link getMouseDelta()
    {
        return new Link(Location.obtain(mouseState.start.getX() - lastMouseState.start.getX(),
                                        mouseState.start.getY() - lastMouseState.start.getY()),
                        Location.obtain(mouseState.end.getX() - lastMouseState.end.getX(),
                                        mouseState.end.getY() - lastMouseState.end.getY()),
                        mouseState.width - lastMouseState.width,
                        mouseState.closed, mouseState.locked, mouseState.selected);
    }
    
    public static void onControllerDisconnected()
    {
        ControllerState current = (ControllerState)controllers.get(0);
        
        // The state and its snapshot at position 0 are removed together, keeping the two lists in
        // step.
        controllers.remove(0);
        controllerSnapshots.remove(0);
        
        Event.post(EventType.CONTROLLER, "disconnect", current);
    }
    
    public static void update()
    {
        if (Engine.platformType == Platform.DESKTOP && xboxController != null)
        {
            xboxController.poll();
        }
        
        boolean eventFired;
        
        if (screen != null)
        {
            // eventFired is used only for this check.
            eventFired = screen.isEnabledInHierarchy();
            
            if (!eventFired)
            {
                screen = null;
            }
        }
        
        // Held keys are dispatched before pending keys are merged in, which is what delays the
        // first "_hold" by one update.
        Iterator keys = heldKeys.iterator();
        String key;
        
        while (keys.hasNext())
        {
            key = (String)keys.next();
            
            Event.dispatch(new Event(null, EventType.KEYBOARD, key + "_hold"));
        }
        
        keys = pendingKeys.iterator();
        
        while (keys.hasNext())
        {
            key = (String)keys.next();
            
            // The contains check keeps a key from appearing twice in the held list.
            if (!heldKeys.contains(key)) heldKeys.add(key);
        }
        
        pendingKeys.clear();
        
        if (controllers != null)
        {
            Iterator it = controllers.iterator();

            ControllerState state;

            while (it.hasNext())
            {
                state = (ControllerState)it.next();
                
                float deadzone;

                // The dead zone depends on the pad type: 0.01 for Ouya, 0.3 for Xbox, and 0 for
                // all others.
                if (state.type == ControllerType.OUYA)
                {
                    deadzone = 0.01f;
                }
                else if (state.type == ControllerType.XBOX360)
                {
                    // The triggers share one axis, so a release is detected from the axis value
                    if (state.l2 || state.r2)
                    {
                        // The axis is read directly from libGDX, using state.index as the position
                        // in libGDX's controller list.
                        float axis = Controllers.getControllers().get(state.index).getAxis(4);
                        
                        // These thresholds mirror axisMoved: l2 is released once the axis drops
                        // below 0.8, and r2 once it rises above -0.8. For example, a value of 0.5
                        // with l2 set sends l2_up.
                        if (axis < 0.8f && state.l2)
                        {
                            onControllerButtonUp(state.index, "l2");
                        }
                        
                        if (axis > -0.8f && state.r2)
                        {
                            onControllerButtonUp(state.index, "r2");
                        }
                    }
                    
                    deadzone = 0.3f;
                }
                else
                {
                    deadzone = 0.0f;
                }

                // A stick posts on every update while it is off-centre, not only when it changes,
                // as long as either axis reaches the dead zone. An Xbox stick at (0.2, 0.1) posts
                // nothing, while at (0.4, 0) it posts.
                if ((state.leftStickX != 0.0f || state.leftStickY != 0.0f)
                    && (Math.abs(state.leftStickX) >= deadzone
                    || Math.abs(state.leftStickY) >= deadzone))
                {
                    Event.post(EventType.CONTROLLER, "stick_l_move", state);
                }

                if ((state.rightStickX != 0.0f || state.rightStickY != 0.0f)
                    && (Math.abs(state.rightStickX) >= deadzone
                    || Math.abs(state.rightStickY) >= deadzone))
                {
                    Event.post(EventType.CONTROLLER, "stick_r_move", state);
                }
            }
        }
        
        // The accelerometer is read only while motion listeners exist, so the stored values can be
        // stale when the first listener registers.
        if (Event.getMotionListenerCount() != 0)
        {
            boolean changed = false;

            float newAccelX = Gdx.input.getAccelerometerX();
            float newAccelY = Gdx.input.getAccelerometerY();
            float newAccelZ = Gdx.input.getAccelerometerZ();

            if (accelX != newAccelX)
            {
                changed = true;
                accelX  = newAccelX;
            }

            if (accelY != newAccelY)
            {
                changed = true;
                accelY  = newAccelY;
            }

            if (accelZ != newAccelZ)
            {
                changed = true;
                accelZ  = newAccelZ;
            }

            if (changed)
            {
                // All three axes are sent together whenever any of them changed since the last
                // dispatch.
                Event.dispatch(new Event(null, EventType.MOTION, "accelerometer_change", new float[] {accelX, accelY, accelZ}));
            }
        }
    }
}
