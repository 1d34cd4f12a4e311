package com.dranotec.bolt;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.utils.Array;

/**
 * Holds one ControllerType per slot; the slot number is the ID passed to
 * InputManager.onControllerConnected.
 */
public final class ControllerManager implements ControllerListener
{
    public ControllerType[] types;
    
    public ControllerManager()
    {
        // Only four slots exist, and each starts as NONE until a controller connects there.
        types = new ControllerType[4];
        
        for (int i = 0; i < 4; i++)
        {
            types[i] = ControllerType.NONE;
        }
    }
        
    /**
     * Uses each controller's position in the libGDX list as its ID.
     */
    public static void pollControllers()
    {
        Array controllers   = Controllers.getControllers();
        Controller c;
        
        for (int i = 0; i < controllers.size; i++)
        {
            c = (Controller)controllers.get(i);
            
            InputManager.onControllerConnected(c.getName(), i);
        }
    }
}
