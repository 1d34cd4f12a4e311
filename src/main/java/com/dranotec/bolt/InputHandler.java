/*
 * Receives libGDX keyboard, mouse and touch callbacks and forwards them to InputManager's static
 * handlers. Key codes become lowercase names through keyName. Mouse buttons become the characters
 * 'l', 'm' or 'r'. Vertical scroll amounts are gathered into whole steps before being passed on.
 * Its only state is the scroll remainder, and every callback returns false, which reports the
 * event to libGDX as not handled.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.InputProcessor;

public final class InputHandler implements InputProcessor
{
    /**
     * Compares the code with each constant in turn and keeps the first match; for example, 29
     * gives "a" and 131 gives "f1".
     */
    private static String keyName(int keyCode)
    {
        // Any code missing from the chain returns this default, so different unmapped keys share
        // one name and InputManager cannot tell their events apart.
        String s = "unknown";
        // The returned name is used as the prefix of event names such as "a_down" and as the entry
        // kept in InputManager's key lists.
        if      (keyCode == -1) s = "any_key";
        else if (keyCode == 7) s = "num_0";
        else if (keyCode == 8) s = "num_1";
        else if (keyCode == 9) s = "num_2";
        else if (keyCode == 10) s = "num_3";
        else if (keyCode == 11) s = "num_4";
        else if (keyCode == 12) s = "num_5";
        else if (keyCode == 13) s = "num_6";
        else if (keyCode == 14) s = "num_7";
        else if (keyCode == 15) s = "num_8";
        else if (keyCode == 16) s = "num_9";
        else if (keyCode == 144) s = "numpad_0";
        else if (keyCode == 145) s = "numpad_1";
        else if (keyCode == 146) s = "numpad_2";
        else if (keyCode == 147) s = "numpad_3";
        else if (keyCode == 148) s = "numpad_4";
        else if (keyCode == 149) s = "numpad_5";
        else if (keyCode == 150) s = "numpad_6";
        else if (keyCode == 151) s = "numpad_7";
        else if (keyCode == 152) s = "numpad_8";
        else if (keyCode == 153) s = "numpad_9";
        else if (keyCode == 29) s = "a";
        else if (keyCode == 57) s = "alt_left";
        else if (keyCode == 58) s = "alt_right";
        else if (keyCode == 75) s = "apostrophe";
        else if (keyCode == 77) s = "at";
        else if (keyCode == 30) s = "b";
        else if (keyCode == 4) s = "back";
        else if (keyCode == 73) s = "backslash";
        else if (keyCode == 31) s = "c";
        else if (keyCode == 5) s = "call";
        else if (keyCode == 27) s = "camera";
        else if (keyCode == 28) s = "clear";
        else if (keyCode == 55) s = "comma";
        else if (keyCode == 32) s = "d";
        else if (keyCode == 67) s = "backspace";
        else if (keyCode == 112) s = "del";
        else if (keyCode == 23) s = "center";
        else if (keyCode == 20) s = "down";
        else if (keyCode == 21) s = "left";
        else if (keyCode == 22) s = "right";
        else if (keyCode == 19) s = "up";
        else if (keyCode == 33) s = "e";
        else if (keyCode == 6) s = "endcall";
        else if (keyCode == 66) s = "enter";
        else if (keyCode == 65) s = "envelope";
        else if (keyCode == 70) s = "equals";
        else if (keyCode == 64) s = "explorer";
        else if (keyCode == 34) s = "f";
        else if (keyCode == 80) s = "focus";
        else if (keyCode == 35) s = "g";
        else if (keyCode == 68) s = "grave";
        else if (keyCode == 36) s = "h";
        else if (keyCode == 79) s = "headsethook";
        else if (keyCode == 3) s = "home";
        else if (keyCode == 37) s = "i";
        else if (keyCode == 38) s = "j";
        else if (keyCode == 39) s = "k";
        else if (keyCode == 40) s = "l";
        else if (keyCode == 71) s = "left_bracket";
        else if (keyCode == 41) s = "m";
        else if (keyCode == 90) s = "media_fast_forward";
        else if (keyCode == 87) s = "media_next";
        else if (keyCode == 85) s = "media_play_pause";
        else if (keyCode == 88) s = "media_previous";
        else if (keyCode == 89) s = "media_rewind";
        else if (keyCode == 86) s = "media_stop";
        else if (keyCode == 82) s = "menu";
        else if (keyCode == 69) s = "minus";
        else if (keyCode == 91) s = "mute";
        else if (keyCode == 42) s = "n";
        else if (keyCode == 83) s = "notification";
        else if (keyCode == 78) s = "num";
        else if (keyCode == 43) s = "o";
        else if (keyCode == 44) s = "p";
        else if (keyCode == 56) s = "period";
        else if (keyCode == 81) s = "plus";
        else if (keyCode == 18) s = "pound";
        else if (keyCode == 26) s = "power";
        else if (keyCode == 45) s = "q";
        else if (keyCode == 46) s = "r";
        else if (keyCode == 72) s = "right_bracket";
        else if (keyCode == 47) s = "s";
        else if (keyCode == 84) s = "search";
        else if (keyCode == 74) s = "semicolon";
        else if (keyCode == 59) s = "shift_left";
        else if (keyCode == 60) s = "shift_right";
        else if (keyCode == 76) s = "slash";
        else if (keyCode == 1) s = "soft_left";
        else if (keyCode == 2) s = "soft_right";
        else if (keyCode == 62) s = "space";
        else if (keyCode == 17) s = "star";
        else if (keyCode == 63) s = "sym";
        else if (keyCode == 48) s = "t";
        else if (keyCode == 61) s = "tab";
        else if (keyCode == 49) s = "u";
        else if (keyCode == 0) s = "unknown";
        else if (keyCode == 50) s = "v";
        else if (keyCode == 25) s = "volume_down";
        else if (keyCode == 24) s = "volume_up";
        else if (keyCode == 51) s = "w";
        else if (keyCode == 52) s = "x";
        else if (keyCode == 53) s = "y";
        else if (keyCode == 54) s = "z";
        else if (keyCode == 16) s = "meta_alt_left_on";
        else if (keyCode == 2) s = "meta_alt_on";
        else if (keyCode == 32) s = "meta_alt_right_on";
        else if (keyCode == 64) s = "meta_shift_left_on";
        else if (keyCode == 1) s = "meta_shift_on";
        else if (keyCode == 128) s = "meta_shift_right_on";
        else if (keyCode == 4) s = "meta_sym_on";
        else if (keyCode == 129) s = "control_left";
        else if (keyCode == 130) s = "control_right";
        else if (keyCode == 111) s = "escape";
        else if (keyCode == 123) s = "end";
        else if (keyCode == 124) s = "insert";
        else if (keyCode == 92) s = "page_up";
        else if (keyCode == 93) s = "page_down";
        else if (keyCode == 94) s = "pictsymbols";
        else if (keyCode == 95) s = "switch_charset";
        else if (keyCode == 96) s = "button_a";
        else if (keyCode == 97) s = "button_b";
        else if (keyCode == 98) s = "button_c";
        else if (keyCode == 99) s = "button_x";
        else if (keyCode == 100) s = "button_y";
        else if (keyCode == 101) s = "button_z";
        else if (keyCode == 102) s = "button_l1";
        else if (keyCode == 103) s = "button_r1";
        else if (keyCode == 104) s = "button_l2";
        else if (keyCode == 105) s = "button_r2";
        else if (keyCode == 106) s = "button_thumbl";
        else if (keyCode == 107) s = "button_thumbr";
        else if (keyCode == 108) s = "button_start";
        else if (keyCode == 109) s = "button_select";
        else if (keyCode == 110) s = "button_mode";
        else if (keyCode == 243) s = "colon";

        else if (keyCode == 131) s = "f1";
        else if (keyCode == 132) s = "f2";
        else if (keyCode == 133) s = "f3";
        else if (keyCode == 134) s = "f4";
        else if (keyCode == 135) s = "f5";
        else if (keyCode == 136) s = "f6";
        else if (keyCode == 137) s = "f7";
        else if (keyCode == 138) s = "f8";
        else if (keyCode == 139) s = "f9";
        else if (keyCode == 140) s = "f10";
        else if (keyCode == 141) s = "f11";
        else if (keyCode == 142) s = "f12";
        
        // A string is always returned, never null.
        return s;
    }

    @Override
    public final boolean keyDown(int i)
    {
        // Every press is forwarded, including unmapped keys as "unknown"; InputManager starts
        // treating the key as held from its next update.
        InputManager.onKeyDown(keyName(i));
        
        return false;
    }

    @Override
    public final boolean keyTyped(char c)
    {
        // Typed characters are not forwarded; only the key names from keyDown and keyUp reach
        // InputManager.
        return false;
    }

    @Override
    public final boolean keyUp(int i)
    {
        // The release removes the name from InputManager's pending and held lists, which ends its
        // "_hold" events.
        InputManager.onKeyUp(keyName(i));
        
        return false;
    }

    @Override
    public final boolean mouseMoved(int i, int i1)
    {
        // The two arguments are the screen x and y, which InputManager converts to a world
        // location.
        InputManager.onMouseMove(i, i1);
        
        return false;
    }

    /** Fractional scroll left over from earlier events, carried until it reaches a whole step. */
    private float scrollRemainder;

    /**
     * Only the vertical amount is used; horizontal scrolling is ignored.
     */
    @Override
    public final boolean scrolled(float amountX, float amountY)
    {
        scrollRemainder += amountY;
        // The cast truncates toward zero, so fractions carry over in both directions: a remainder
        // of 0.4 plus an event of 0.8 gives 1.2, so 1 step is sent and 0.2 remains. Two events of
        // -0.7 give -1.4, so -1 step is sent and -0.4 remains.
        int steps = (int) scrollRemainder;
        scrollRemainder -= steps;
        // This is called even when steps is 0, so an event that only adds a fraction still
        // dispatches mouse_scroll with an unchanged width.
        InputManager.onScroll(steps);
        
        return false;
    }

    @Override
    public final boolean touchDown(int x, int y, int pointer, int button)
    {
        // The pointer index is ignored, so each touch or click becomes a mouse press at x and y.
        char mask;
        
        // Button 2 maps to 'm', button 1 to 'r', and every other value, including 0, to 'l'.
        switch (button)
        {
            case 2:
                mask = 'm';
                break;
            
            case 1:
                mask = 'r';
                break;
                
            // Case 0 falls into default, so only buttons 1 and 2 differ from the left-button mask.
            case 0:
                // Drop through
                
            default:
                mask = 'l';
        }
        
        // InputManager uses the mask to set one of the closed, locked or selected flags on the new
        // mouse state.
        InputManager.onMouseDown(x, y, mask);
        
        return false;
    }

    @Override
    public final boolean touchDragged(int i, int i1, int i2)
    {
        // The pointer is dropped; the drag carries only the position, and the held-button flags
        // are kept from the previous mouse state.
        InputManager.onMouseDrag(i, i1);
        
        return false;
    }

    @Override
    public final boolean touchUp(int i, int i1, int i2, int button)
    {
        char mask;
        
        // This mapping matches touchDown's, so each button code releases the same mask it pressed.
        switch (button)
        {
            case 2:
                mask = 'm';
                break;
            
            case 1:
                mask = 'r';
                break;
                
            case 0:
                // Drop through
                
            default:
                mask = 'l';
        }
        
        // InputManager clears the flag that the matching press set.
        InputManager.onMouseUp(i, i1, mask);
        
        return false;
    }
}
