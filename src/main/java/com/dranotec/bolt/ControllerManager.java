/*
 * Turns libGDX controller callbacks into named buttons and stick axes and passes them to
 * InputManager's static handlers. A pad's slot is its index in Controllers.getControllers(). The
 * name tables used are chosen by the ControllerType stored in types for that slot, which
 * InputManager.onControllerConnected writes when pollControllers or connected announces the pad.
 * Slots never announced stay NONE and use the numeric fallback tables. POV hat moves become dpad
 * press and release edges, using the last direction stored per slot in povs, and every callback
 * returns false.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.controllers.mappings.Ouya;
import com.badlogic.gdx.controllers.mappings.Xbox;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

public final class ControllerManager implements ControllerListener
{
    /**
     * One entry per slot 0–3, read by getType and written by InputManager.onControllerConnected; a
     * pad at list index 4 or above has no entry.
     */
    public ControllerType[] types;
    
    /** Last POV hat direction of each slot. */
    private PovDirection[] povs = new PovDirection[4];
    
    /**
     * Every slot starts as NONE, so a pad whose type was never recorded falls through to the
     * numeric tables in getButtonName and getAxisName.
     */
    public ControllerManager()
    {
        types = new ControllerType[4];
        
        for (int i = 0; i < 4; i++)
        {
            types[i] = ControllerType.NONE;
        }
    }
        
    /**
     * Announces each pad libGDX already lists, passing its list index as the ID. Each announcement
     * appends a ControllerState in InputManager, so each call adds another full set.
     * InputManager.initialize calls this only after it has created controllerManager, whose types
     * array the announcement writes into.
     */
    public static void pollControllers()
    {
        Array controllers   = Controllers.getControllers();
        Controller c;
        
        for (int i = 0; i < controllers.size; i++)
        {
            c = (Controller)controllers.get(i);
            
            // The loop index is the same value getID later finds with indexOf, so the slot
            // recorded here matches the one used for this pad's events.
            InputManager.onControllerConnected(c.getName(), i);
        }
    }

    /**
     * A pad connected while running is announced like the ones found by pollControllers, with
     * its position in the libGDX list as its ID.
     */
    @Override
    public void connected(Controller controller)
    {
        InputManager.onControllerConnected(controller.getName(), Controllers.getControllers().indexOf(controller, true));
    }
    
    @Override
    public void disconnected(Controller controller)
    {
        // No pad identity is passed on: InputManager drops the state at position 0 of its list and
        // posts it as "disconnect".
        InputManager.onControllerDisconnected();
    }
    
    @Override
    public boolean buttonDown(Controller controller, int buttonCode)
    {
        // The slot's recorded type picks the table; a null name means this layout has no mapping
        // for the code, and the press is ignored.
        String code = getButtonName(getType(controller), buttonCode);
        
        if (code != null)
        {
            // The press carries no ID, and InputManager applies it to the state at position 0 of
            // its list.
            InputManager.onControllerButtonDown(code);
        }
        
        return false;
    }
    
    @Override
    public boolean buttonUp(Controller controller, int buttonCode)
    {
        String code = getButtonName(getType(controller), buttonCode);
        
        if (code != null)
        {
            // The release passes the slot ID, which InputManager uses directly as an index into
            // its state and snapshot lists.
            InputManager.onControllerButtonUp(getID(controller), code);
        }
        
        return false;
    }
    
    /**
     * Sticks go to InputManager.onControllerAxis. On an Xbox 360 pad the triggers share axis 4:
     * l2 pulls it positive and r2 negative, and a trigger counts as pressed past 0.8 on its side.
     * The release is detected in InputManager.update.
     */
    @Override
    public boolean axisMoved(Controller controller, int axisCode, float value)
    {
        ControllerType type = getType(controller);
        
        if (type == ControllerType.XBOX360 && axisCode == 4)
        {
            // Values between -0.8 and 0.8 send nothing here; for example, 0.5 presses neither
            // trigger.
            if (value >= 0.8f)
            {
                InputManager.onControllerButtonDown("l2");
            }
            else if (value <= -0.8f)
            {
                InputManager.onControllerButtonDown("r2");
            }
            
            // Axis 4 on this layout never reaches getAxisName, even inside the dead band, so it is
            // never treated as a stick.
            return false;
        }
        
        String axis = getAxisName(type, axisCode);
        
        if (axis != null)
        {
            InputManager.onControllerAxis(axis, value);
        }
        
        return false;
    }
    
    /**
     * The d-pad of a pad that reports it as a POV hat is turned into the dpad pseudo-buttons.
     * Only changes are sent, so a hat moving from north to north-east presses only dpad_right.
     */
    @Override
    public boolean povMoved(Controller controller, int povCode, PovDirection value)
    {
        int id = getID(controller);
        
        // Only slots 0–3 have a stored direction; a pad outside that range, or no longer listed
        // (-1), is ignored.
        if (id < 0 || id >= povs.length)
        {
            return false;
        }
        
        // On a slot's first hat event nothing is stored yet, so the previous direction is taken as
        // center and no release is sent for a direction that was never pressed.
        PovDirection old = povs[id] == null ? PovDirection.center : povs[id];
        povs[id] = value;
        
        // Each direction is compared on its own, so going from north to south releases dpad_up and
        // presses dpad_down, and a diagonal counts as both of its directions.
        setPovButton(id, "dpad_up", isUp(old), isUp(value));
        setPovButton(id, "dpad_down", isDown(old), isDown(value));
        setPovButton(id, "dpad_right", isRight(old), isRight(value));
        setPovButton(id, "dpad_left", isLeft(old), isLeft(value));
        
        return false;
    }
    
    @Override
    public boolean xSliderMoved(Controller controller, int sliderCode, boolean value)
    {
        // Sliders and pad accelerometers are ignored.
        return false;
    }
    
    @Override
    public boolean ySliderMoved(Controller controller, int sliderCode, boolean value)
    {
        return false;
    }
    
    @Override
    public boolean accelerometerMoved(Controller controller, int accelerometerCode, Vector3 value)
    {
        return false;
    }
    
    private static int getID(Controller controller)
    {
        // The true argument makes libGDX Array.indexOf compare by identity; a pad not in the list
        // gives -1.
        return Controllers.getControllers().indexOf(controller, true);
    }
    
    private ControllerType getType(Controller controller)
    {
        int id = getID(controller);
        
        if (id < 0 || id >= types.length)
        {
            // UNKNOWN is neither OUYA nor XBOX360, so the name lookups use the numeric fallback
            // tables for it.
            return ControllerType.UNKNOWN;
        }
        
        return types[id];
    }
    
    private static void setPovButton(int id, String code, boolean was, boolean is)
    {
        // Only changes are forwarded: if the direction was on before and after, or off both times,
        // nothing is sent.
        if (is && !was)
        {
            InputManager.onControllerButtonDown(code);
        }
        else if (was && !is)
        {
            InputManager.onControllerButtonUp(id, code);
        }
    }
    
    private static boolean isUp(PovDirection d)
    {
        // Each of these four predicates counts a diagonal as belonging to both of its directions;
        // center matches none of them.
        return d == PovDirection.north || d == PovDirection.northEast || d == PovDirection.northWest;
    }
    
    private static boolean isDown(PovDirection d)
    {
        return d == PovDirection.south || d == PovDirection.southEast || d == PovDirection.southWest;
    }
    
    private static boolean isRight(PovDirection d)
    {
        return d == PovDirection.east || d == PovDirection.northEast || d == PovDirection.southEast;
    }
    
    private static boolean isLeft(PovDirection d)
    {
        return d == PovDirection.west || d == PovDirection.northWest || d == PovDirection.southWest;
    }
    
    /**
     * Maps a button code to the face and shoulder names ControllerState.setButton takes. Codes
     * the layout doesn't have give null.
     */
    private static String getButtonName(ControllerType type, int code)
    {
        if (type == ControllerType.OUYA)
        {
            // Codes are compared against the libGDX Ouya constants in order, and the first match
            // wins.
            if (code == Ouya.BUTTON_O) return "south";
            if (code == Ouya.BUTTON_A) return "east";
            if (code == Ouya.BUTTON_U) return "west";
            if (code == Ouya.BUTTON_Y) return "north";
            if (code == Ouya.BUTTON_L1) return "l1";
            if (code == Ouya.BUTTON_L2) return "l2";
            if (code == Ouya.BUTTON_L3) return "l3";
            if (code == Ouya.BUTTON_R1) return "r1";
            if (code == Ouya.BUTTON_R2) return "r2";
            if (code == Ouya.BUTTON_R3) return "r3";
            if (code == Ouya.BUTTON_MENU) return "start";
            if (code == Ouya.BUTTON_DPAD_UP) return "dpad_up";
            if (code == Ouya.BUTTON_DPAD_DOWN) return "dpad_down";
            if (code == Ouya.BUTTON_DPAD_LEFT) return "dpad_left";
            if (code == Ouya.BUTTON_DPAD_RIGHT) return "dpad_right";
            return null;
        }
        
        if (type == ControllerType.XBOX360)
        {
            // This layout has no l2 or r2 entry, because those triggers arrive through axis 4 in
            // axisMoved.
            if (code == Xbox.A) return "south";
            if (code == Xbox.B) return "east";
            if (code == Xbox.X) return "west";
            if (code == Xbox.Y) return "north";
            if (code == Xbox.L_BUMPER) return "l1";
            if (code == Xbox.R_BUMPER) return "r1";
            if (code == Xbox.L_STICK) return "l3";
            if (code == Xbox.R_STICK) return "r3";
            if (code == Xbox.START) return "start";
            if (code == Xbox.BACK) return "select";
            if (code == Xbox.DPAD_UP) return "dpad_up";
            if (code == Xbox.DPAD_DOWN) return "dpad_down";
            if (code == Xbox.DPAD_LEFT) return "dpad_left";
            if (code == Xbox.DPAD_RIGHT) return "dpad_right";
            return null;
        }
        
        // PS4 and unknown pads use the PS4 layout: square, cross, circle, triangle, L1, R1, L2,
        // R2, share, options, L3, R3.
        switch (code)
        {
            case 0: return "west";
            case 1: return "south";
            case 2: return "east";
            case 3: return "north";
            case 4: return "l1";
            case 5: return "r1";
            case 6: return "l2";
            case 7: return "r2";
            case 8: return "select";
            case 9: return "start";
            case 10: return "l3";
            case 11: return "r3";
            // Codes 12 and above give null, and the callers then send nothing.
            default: return null;
        }
    }
    
    /**
     * Maps an axis code to the stick names InputManager.onControllerAxis takes.
     */
    private static String getAxisName(ControllerType type, int code)
    {
        if (type == ControllerType.OUYA)
        {
            // The Ouya stick axes come from the libGDX Ouya mapping constants.
            if (code == Ouya.AXIS_LEFT_X) return "stick_l_x";
            if (code == Ouya.AXIS_LEFT_Y) return "stick_l_y";
            if (code == Ouya.AXIS_RIGHT_X) return "stick_r_x";
            if (code == Ouya.AXIS_RIGHT_Y) return "stick_r_y";
            return null;
        }
        
        if (type == ControllerType.XBOX360)
        {
            if (code == Xbox.L_STICK_HORIZONTAL_AXIS) return "stick_l_x";
            if (code == Xbox.L_STICK_VERTICAL_AXIS) return "stick_l_y";
            if (code == Xbox.R_STICK_HORIZONTAL_AXIS) return "stick_r_x";
            if (code == Xbox.R_STICK_VERTICAL_AXIS) return "stick_r_y";
            // Axis 4 never gets here on this layout, because axisMoved handles it and returns
            // first.
            return null;
        }
        
        // This fallback is used for PS4, UNKNOWN and NONE: axes 0–3 are the two sticks, and any
        // other axis is dropped.
        switch (code)
        {
            case 0: return "stick_l_x";
            case 1: return "stick_l_y";
            case 2: return "stick_r_x";
            case 3: return "stick_r_y";
            default: return null;
        }
    }
}
