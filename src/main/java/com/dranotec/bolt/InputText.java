/*
 * A single-line or multiline text input widget built on TextLabel. It draws a background sprite
 * and a blinking cursor sprite as embedded children. handleMessage turns focus and keyboard events
 * into edits of contents at cursorIndex, then raises "change", "focus_gained", "focus_lost" and
 * "finalize" GUI events. Only the widget held in InputManager.screen accepts key input, and step
 * blinks its cursor while it holds that focus. parse and serialize read and write the same
 * configuration keys, and copyInto copies state into another instance.
 */
package com.dranotec.bolt;

import java.util.Locale;

public final class InputText extends TextLabel {

    /* Settings */

    private float repeatInterval       = 5;  // Controll the speed of repeated keys.
    /**
     * Both repeat values are counted in "_hold" events, not in seconds: handleMessage takes 1 off
     * per hold. With these defaults a held key types once on press, again after 30 hold events,
     * then once every 5.
     */
    private float initialRepeatDelay   = 30; // Controlls the initial delay before repeat.

    /**
     * Counted in the same units as the dt passed to step, unlike the repeat values above.
     */
    private float cursorBlinkInterval  = 0.5f;
    /**
     * Channels are given on a 0 to 255 scale with alpha 1.0. parse can replace these objects
     * before they are copied into the sprites.
     */
    protected BoltColor bgColor        = new BoltColor(169.0f,169.0f,169.0f,1.0f);
    protected BoltColor focusColor     = new BoltColor(0.0f,0.0f,139.0f,1.0f);
    protected BoltColor cursorColor   = new BoltColor(255.0f, 255.0f, 255.0f, 1.0f);

    /* State */

    public int maxChars, minSize,
               cursorIndex, cursorLine;

    /**
     * These switch off groups of typed characters. The space key, backspace and arrow keys ignore
     * them.
     */
    public boolean allowNumbers,
                   allowLetters,
                   allowSymbols;

    public boolean multiline;

    /**
     * Set and cleared by shift down and up events. It both upper-cases letters and picks the
     * shifted symbol of number and punctuation keys.
     */
    private boolean shiftHeld;

    public int mode;

    /**
     * textOffsetX/Y hold the background's position from setAlign so updateCursorPosition can place
     * the cursor against the same origin.
     */
    private float textOffsetY,
                  textOffsetX,
                  paddingLeft,
                  paddingRight,
                  paddingTop,
                  paddingBottom,
                  repeatCountdown,
                  blinkCountdown;

    /* Drawables */

    private DrawableObject bgSprite;
    /**
     * Found by the name "cursor" in copyInto, so that name must stay as set in the constructor.
     */
    protected DrawableObject cursorSprite;

    /* Methods */

    public InputText(String n, Asset fa) {

        // The background must be created before setSize runs, since setSize and setAlign scale and
        // place it.
        super(n, fa);

        // A one-pixel sprite stretched by setSize to the padded box. It sits at z -1 behind the
        // text.
        this.bgSprite = DrawableObject.obtain(n);
        this.bgSprite.sprite.setAsset(Asset.load("gfx/pixel"));
        this.bgSprite.color.set(this.bgColor.red,this.bgColor.green,this.bgColor.blue,this.bgColor.alpha);
        this.bgSprite.position.set(0.0f,0.0f,-1.0f);
        this.embed(this.bgSprite);
        // Detached from the parent's color so the field's own background color is not tinted by
        // the label.
        this.bgSprite.color.parentColor = null;
        // handleMessage focuses the field when a "press" event has this sprite as its source.
        this.bgSprite.addChild(ButtonNode.createDefault());

        /* Default parameters. */

        this.maxChars = -1;
        // A maxChars of -1, set just above, means no length limit. minSize is measured in glyph
        // advances, so a minSize of 1 makes the box at least one glyph wide.
        this.minSize = 1;
        this.allowLetters = true;
        this.allowNumbers = true;
        this.allowSymbols = true;

        // Sizes the box only when the font gave a glyph advance, which -1 marks as unknown.
        if (this.glyphAdvance != -1)
            this.setSize(this.glyphAdvance,this.glyphSize);
        this.cursorIndex = 0;
        this.cursorLine  = 0;
        this.cursorSprite = DrawableObject.obtain("cursor");
        this.cursorSprite.sprite.setAsset(Asset.load("gfx/pixel"));
        this.cursorSprite.color.set(this.cursorColor.red, this.cursorColor.green, this.cursorColor.blue, this.cursorColor.alpha);
        // The cursor is 3 units wide, one glyph tall, and drawn at z 2 in front of the text.
        this.cursorSprite.position.set(0.0f, this.cursorSprite.getBoundsHeight()/2, 2.0f);
        this.cursorSprite.scale.set(3.0f, this.glyphSize);
        this.embed(this.cursorSprite);
        this.cursorSprite.color.parentColor = null;
        // Stays hidden until focus is gained. step only blinks it while the field holds focus.
        this.cursorSprite.invisible = true;
        this.multiline = false;
        this.mode = 0;

        this.textOffsetX = 0.0f;
        this.textOffsetY = 0.0f;
        this.paddingLeft = this.paddingRight  = 0.0f;
        this.paddingTop  = this.paddingBottom = 0.0f;
        this.shiftHeld = false;
        // Both countdowns start full so the first repeat and the first blink wait a whole
        // interval.
        this.repeatCountdown = this.initialRepeatDelay;
        this.blinkCountdown  = this.cursorBlinkInterval;

    }

    /* Called when the user first tries to edit this input
     * field. */
    private void onFocusGained() {
        // While focused the background shows focusColor. onFocusLost puts bgColor back.
        this.bgSprite.color.set(this.focusColor.red,this.focusColor.green,this.focusColor.blue,this.focusColor.alpha);
        this.cursorSprite.invisible = false;
        if (!this.multiline) {
            // A single-line field always starts editing at the end of its text. A multiline field
            // keeps its last cursor position.
            this.cursorIndex = this.contents.length();
            this.cursorLine = 0;
            this.updateCursorPosition();
        }

        Event e = new Event(this,EventType.GUI,"focus_gained");
        // The event goes through this widget's own handler first, which passes it to TextLabel. It
        // is dispatched globally only if nothing there consumed it.
        this.handleMessage(e);
        if (!e.isConsumed())
            Event.dispatch(e);
    }

    private void onFocusLost() {
        // Also runs when the field was not focused, because any unrelated press calls it.
        this.bgSprite.color.set(this.bgColor.red,this.bgColor.green,this.bgColor.blue,this.bgColor.alpha);
        this.cursorSprite.invisible = true;
        Event e = new Event(this,EventType.GUI,"focus_lost");
        this.handleMessage(e);
        if (!e.isConsumed())
            Event.dispatch(e);
    }

    private void updateCursorPosition() {
        // Needs 0 <= cursorIndex <= contents length. Only the text before the cursor is measured.
        String substr = this.contents.substring(0,this.cursorIndex);
        // x is the width of that text from the first font item, plus textOffsetX, minus half the
        // box width. y rises by glyphSize per cursorLine. For example, a box 200 wide, textOffsetX
        // 0 and 40 units of text give x = 40 - 100 = -60.
        this.cursorSprite.position.set((int)((FontRenderer)this.fontAsset.getItem(0)).getTextWidth(substr)+(this.textOffsetX-this.getBoundsWidth()/2),
                this.textOffsetY-this.getBoundsHeight()/2+(this.cursorLine*this.glyphSize)+this.cursorSprite.getBoundsHeight()/2);
    }

    /**
     * Builds an InputText from tag data. A wrong root tag posts a "data_cast_fail" error but
     * parsing still goes on.
     */
    public static InputText parse(String data) {

        TagDataReader reader = new TagDataReader(data);
        InputText result;
        String key;

        if (!reader.getRootTag().equals("<InputText>")) {
            GameError report = GameError.fromKey("data_cast_fail");
            report.addDetail(reader.getRootTag()+" =/= <InputText>");
            Event.post(EventType.ERROR, "data_cast_fail", report);
        }
        // Created with no font asset. Any font data comes from the nested "base" entry.
        result = new InputText("obj", null);
        while (reader.hasNext()) {
            key = reader.next();
            if (key.equals("max_chars")) {
                result.maxChars = reader.nextInt();
            } else if (key.equals("min_size")) {
                result.minSize = reader.nextInt();
            } else if (key.equals("allow_numbers")) {
                result.allowNumbers = reader.nextBoolean();
            } else if (key.equals("allow_letters")) {
                result.allowLetters = reader.nextBoolean();
            } else if (key.equals("allow_symbols")) {
                result.allowSymbols = reader.nextBoolean();
            } else if (key.equals("is_multiline")) {
                result.multiline = reader.nextBoolean();
            } else if (key.equals("bg_color")) {
                // This only replaces the stored colour objects. The sprites still hold constructor
                // defaults until the copy after the loop.
                result.bgColor = BoltColor.parse(reader.next());
            } else if (key.equals("focus_color")) {
                result.focusColor = BoltColor.parse(reader.next());
            } else if (key.equals("cursor_color")) {
                result.cursorColor  = BoltColor.parse(reader.next());
            } else if (key.equals("padding_left")) {
                result.paddingLeft = reader.nextFloat();
            } else if (key.equals("padding_right")) {
                result.paddingRight = reader.nextFloat();
            } else if (key.equals("padding_top")) {
                result.paddingTop = reader.nextFloat();
            } else if (key.equals("padding_bottom")) {
                result.paddingBottom = reader.nextFloat();
            } else if (key.equals("base")) {
                // Fills the TextLabel part of the same result object from the nested data.
                TextLabel.parse(reader.next(),result);
            } else if (key.equals("deserialize_action")) {
                result.addAction("<InputText>",reader.next());
            }
        }
        // Needed because the constructor copied the default colors into the sprites before parse
        // replaced them.
        result.bgSprite.color.set(result.bgColor.red,
                                  result.bgColor.green,
                                  result.bgColor.blue,
                                  result.bgColor.alpha);
        result.cursorSprite.color.set(result.cursorColor.red,
                                      result.cursorColor.green,
                                      result.cursorColor.blue,
                                      result.cursorColor.alpha);

        return result;
    }

    @Override
    public final Copyable copyInto(Copyable inst) {
        // A null target gives a fresh instance, which createCopy relies on.
        if (inst==null)
            inst = new InputText("obj",null);
        super.copyInto(inst);
        InputText input = (InputText)inst;
        // After super.copyInto, the sprite fields are looked up among the copy's own embedded
        // objects by name. This keeps them pointing at the copy's sprites.
        input.bgSprite  = input.findEmbedded(this.bgSprite.name);
        input.maxChars  = this.maxChars;
        input.minSize   = this.minSize;
        input.allowNumbers = this.allowNumbers;
        input.allowLetters = this.allowLetters;
        input.allowSymbols = this.allowSymbols;
        input.glyphAdvance = this.glyphAdvance;
        input.glyphSize    = this.glyphSize;
        input.cursorIndex    = this.cursorIndex;
        input.cursorLine     = this.cursorLine;
        input.cursorSprite   = input.findEmbedded("cursor");
        input.multiline      = this.multiline;
        input.mode = this.mode;
        // The colors are written into the copy's existing BoltColor objects, not shared by
        // reference.
        this.bgColor.copyInto((Copyable)input.bgColor);
        this.focusColor.copyInto((Copyable)input.focusColor);
        this.cursorColor.copyInto((Copyable)input.cursorColor);
        input.textOffsetX = this.textOffsetX;
        input.textOffsetY = this.textOffsetY;
        input.paddingLeft = this.paddingLeft;
        input.paddingRight = this.paddingRight;
        input.paddingTop = this.paddingTop;
        input.paddingBottom = this.paddingBottom;
        input.shiftHeld = this.shiftHeld;
        input.repeatCountdown = this.repeatCountdown;
        input.repeatInterval  = this.repeatInterval;
        input.initialRepeatDelay = this.initialRepeatDelay;
        input.blinkCountdown     = this.blinkCountdown;
        input.cursorBlinkInterval = this.cursorBlinkInterval;

        // Re-applies size with the copied padding and minSize, which rescales the background and
        // re-aligns.
        input.setSize(input.getBoundsWidth(),input.getBoundsHeight());
        return input;
    }

    @Override
    public final void handleMessage(Event e) {
        // GUI events handle focus. A "gain_focus" message focuses the field at once, whatever its
        // source.
        if (e.type==EventType.GUI) {
            if (e.message.equals("gain_focus")) {
                /* Immediately gain focus */
                InputManager.screen = this;
                this.onFocusGained();
                e.consume();
            } else if (e.source==this.bgSprite) {
                /* Check for user interaction with the background sprite. */
                if (e.message.equals("press")) {
                    // Taking InputManager.screen is what lets keyboard events through below.
                    InputManager.screen = this;
                    this.onFocusGained();
                    e.consume();
                }
            } else if (e.message.equals("press")) {
                /* Check for user interaction with anything else (losing focus). */
                if (InputManager.screen == this)
                    InputManager.screen = null;
                // Any press not from the background sprite releases focus if this field held it.
                this.onFocusLost();
            }
        }
        
        else if (e.type==EventType.KEYBOARD && InputManager.screen==this) {
            // Consumed at once so TextLabel never sees key events while this field has focus.
            e.consume();
            String add = "";
            // Any key shows the cursor at once, so typing interrupts the blink.
            this.cursorSprite.invisible = false;

            // Reset the repeat countdown if a new key is pressed.
            if (e.message.indexOf("_down")!=-1 || e.message.indexOf("_up")!=-1)
                this.repeatCountdown = this.initialRepeatDelay;
            
            // Count down and, when time is up, turn the hold into a down event.
            if (e.message.indexOf("_hold")!=-1) {
                // Hold events turn into repeated down events: after the countdown runs out, the
                // event is handled as a fresh "_down" and the countdown restarts at
                // repeatInterval.
                this.repeatCountdown  -= 1;
                if (this.repeatCountdown <= 0) {
                    this.repeatCountdown = this.repeatInterval;
                    // Rewriting the message lets every check below treat a repeated key like a new
                    // press.
                    e.message = e.message.replace("_hold","_down");
                }
            }

            // Shift is tracked here, before characters are chosen, so its state applies to this
            // same event.
            if (e.message.equals("shift_left_down") ||
                e.message.equals("shift_right_down"))
                this.shiftHeld = true;
            else if (e.message.equals("shift_left_up") ||
                     e.message.equals("shift_right_up"))
                this.shiftHeld = false;

            /* Check letters */
            if (this.allowLetters) {
                // Letters are added lowercase. Shift upper-cases them later in one step.
                if (e.message.equals("a_down"))
                    add = add+"a";
                else if (e.message.equals("b_down"))
                    add = add+"b";
                else if (e.message.equals("c_down"))
                    add = add+"c";
                else if (e.message.equals("d_down"))
                    add = add+"d";
                else if (e.message.equals("e_down"))
                    add = add+"e";
                else if (e.message.equals("f_down"))
                    add = add+"f";
                else if (e.message.equals("g_down"))
                    add = add+"g";
                else if (e.message.equals("h_down"))
                    add = add+"h";
                else if (e.message.equals("i_down"))
                    add = add+"i";
                else if (e.message.equals("j_down"))
                    add = add+"j";
                else if (e.message.equals("k_down"))
                    add = add+"k";
                else if (e.message.equals("l_down"))
                    add = add+"l";
                else if (e.message.equals("m_down"))
                    add = add+"m";
                else if (e.message.equals("n_down"))
                    add = add+"n";
                else if (e.message.equals("o_down"))
                    add = add+"o";
                else if (e.message.equals("p_down"))
                    add = add+"p";
                else if (e.message.equals("q_down"))
                    add = add+"q";
                else if (e.message.equals("r_down"))
                    add = add+"r";
                else if (e.message.equals("s_down"))
                    add = add+"s";
                else if (e.message.equals("t_down"))
                    add = add+"t";
                else if (e.message.equals("u_down"))
                    add = add+"u";
                else if (e.message.equals("v_down"))
                    add = add+"v";
                else if (e.message.equals("w_down"))
                    add = add+"w";
                else if (e.message.equals("x_down"))
                    add = add+"x";
                else if (e.message.equals("y_down"))
                    add = add+"y";
                else if (e.message.equals("z_down"))
                    add = add+"z";
            }

            /* Check numbers */
            if (e.message.equals("num_0_down") ||
                e.message.equals("numpad_0_down")) {
                // A digit key gives the digit only without shift and with numbers allowed.
                // Otherwise it gives its shifted symbol if symbols are allowed. For example,
                // shift+2 gives "@", and 2 in a field with numbers off but symbols on also gives
                // "@".
                if (!this.shiftHeld && this.allowNumbers)
                    add = add + "0";
                else if (this.allowSymbols)
                    add = add+")";
            } else if (e.message.equals("num_1_down") ||
                       e.message.equals("numpad_1_down")) {
                if (!this.shiftHeld && this.allowNumbers)
                    add = add + "1";
                else if (this.allowSymbols)
                    add = add+"!";
            } else if (e.message.equals("num_2_down") ||
                       e.message.equals("numpad_2_down")) {
                if (!this.shiftHeld && this.allowNumbers)
                    add = add + "2";
                else if (this.allowSymbols)
                    add = add+"@";
            } else if (e.message.equals("num_3_down") ||
                       e.message.equals("numpad_3_down")) {
                if (!this.shiftHeld && this.allowNumbers)
                    add = add + "3";
                else if (this.allowSymbols)
                    add = add+"#";
            } else if (e.message.equals("num_4_down") ||
                       e.message.equals("numpad_4_down")) {
                if (!this.shiftHeld && this.allowNumbers)
                    add = add + "4";
                else if (this.allowSymbols)
                    add = add+"$";
            } else if (e.message.equals("num_5_down") ||
                       e.message.equals("numpad_5_down")) {
                if (!this.shiftHeld && this.allowNumbers)
                    add = add + "5";
                else if (this.allowSymbols)
                    add = add +"%";
            } else if (e.message.equals("num_6_down") ||
                       e.message.equals("numpad_6_down")) {
                if (!this.shiftHeld && this.allowNumbers)
                    add = add + "6";
                else if (this.allowSymbols)
                    add = add +"^";
            } else if (e.message.equals("num_7_down") ||
                       e.message.equals("numpad_7_down")) {
                if (!this.shiftHeld && this.allowNumbers)
                    add = add + "7";
                else if (this.allowSymbols)
                    add = add + "&";
            } else if (e.message.equals("num_8_down") ||
                       e.message.equals("numpad_8_down")) {
                if (!this.shiftHeld && this.allowNumbers)
                    add = add + "8";
                else if (this.allowSymbols)
                    add = add + "*";
            } else if (e.message.equals("num_9_down") ||
                       e.message.equals("numpad_9_down")) {
                if (!this.shiftHeld && this.allowNumbers)
                    add = add + "9";
                else if (this.allowSymbols)
                    add = add+"(";
            } 
            
            /* Check symbols. */
            if (e.message.equals("semicolon_down")) {
                // Punctuation keys add nothing unless symbols are allowed. Shift picks the second
                // character.
                if (!this.allowSymbols) { /* empty */ }
                else if (!this.shiftHeld)
                    add += ";";
                else
                    add += ":";
            } else if (e.message.equals("apostrophe_down")) {
                if (!this.allowSymbols) { /* empty */ }
                else if (!this.shiftHeld)
                    add += "'";
                else
                    add += "\"";
            } else if (e.message.equals("left_bracket_down")) {
                if (!this.allowSymbols) { /* empty */ }
                else if (!this.shiftHeld)
                    add += "[";
                else
                    add += "{";
            } else if (e.message.equals("right_bracket_down")) {
                if (!this.allowSymbols) { /* empty */ }
                else if (!this.shiftHeld)
                    add += "]";
                else
                    add += "}";
            } else if (e.message.equals("backslash_down")) {
                if (!this.allowSymbols) { /* empty */ }
                else if (!this.shiftHeld)
                    add += "\\";
                else
                    add += "|";
            } else if (e.message.equals("comma_down")) {
                if (!this.allowSymbols) { /* empty */ }
                else if (!this.shiftHeld)
                    add += ",";
                else
                    add += "<";
            } else if (e.message.equals("period_down")) {
                // "." and "-" are also accepted when only numbers are allowed. Their shifted forms
                // ">" and "_" still need symbols.
                if (!this.shiftHeld &&
                    (this.allowSymbols || this.allowNumbers))
                    add += ".";
                else if (this.allowSymbols)
                    add += ">";
            } else if (e.message.equals("minus_down")) {
                if (!this.shiftHeld &&
                    (this.allowSymbols || this.allowNumbers))
                    add += "-";
                else if (this.allowSymbols)
                    add += "_";
            } else if (e.message.equals("plus_down")) {
                // plus_down gives "+" with or without shift.
                if (!this.allowSymbols) { /* empty */ }
                else
                    add += "+";
            } else if (e.message.equals("equals_down")) {
                if (!this.allowSymbols) { /* empty */ }
                else if (!this.shiftHeld)
                    add += "=";
                else
                    add += "+";
            } else if (e.message.equals("slash_down")) {
                if (!this.allowSymbols) { /* empty */ }
                else if (!this.shiftHeld)
                    add += "/";
                else
                    add += "?";
            } else if (e.message.equals("star_down")) {
                if (!this.allowSymbols) { /* empty */ }
                else
                    add += "*";
            }

            // Upper-casing with a fixed English locale changes only letters. Digits and
            // punctuation already chosen stay as they are.
            if (this.shiftHeld)
                add = add.toUpperCase(Locale.ENGLISH);

            /* Handle backspace */
            if (e.message.equals("backspace_down") &&
                this.contents.length()!=0) {
                // With the cursor at the end, the last character goes. Otherwise the character
                // before the cursor goes. At index 0 nothing is removed, but "change" is still
                // dispatched.
                if (this.cursorIndex==this.contents.length()) {
                    this.setContents(this.contents.substring(0,this.contents.length()-1));
                    this.cursorIndex--;
                }else if (this.cursorIndex!=0) {
                    this.cursorIndex -= 1;
                    this.setContents(this.contents.substring(0,this.cursorIndex)+this.contents.substring(this.cursorIndex+1));
                }
                this.updateCursorPosition();
                Event.dispatch(new Event(this,EventType.GUI,"change",this.contents));
                // Returning here means nothing else, such as arrows or typed text, is handled for
                // a backspace event.
                return;
            }

            // Space is added whatever the allow flags are.
            if (e.message.equals("space_down"))
                add = add + " ";

            /* Interpret the return key as a new line.
             * If multiline is disabled, end editing.
             */
            if (e.message.equals("enter_up") ||
                e.message.equals("escape_up")) {
                // Enter and escape act on key release. The condition comes down to "not multiline,
                // or shift held", so a single-line field or shift+enter ends editing.
                if (!this.multiline || (this.multiline && this.shiftHeld)) {
                    InputManager.screen = null;
                    this.onFocusLost();
                    // "finalize" carries the contents at the moment editing ends.
                    Event f = new Event(this,EventType.GUI,"finalize",contents);
                    this.handleMessage(f);
                    if (!f.isConsumed())
                        Event.dispatch(f);
                } else {
                    // In a multiline field enter or escape without shift adds a newline and moves
                    // the cursor to the next line.
                    add = add + "\n";
                    this.cursorLine += 1;
                }
            }
            
            /* Max chars */
            if (this.contents.length()==this.maxChars)
                add = "";
            else if (this.maxChars!=-1 &&
                     (this.contents.length()+add.length() > this.maxChars)) {
                // The whole addition is dropped, not cut short. With maxChars 10 and 9 characters
                // present, a 2-character add is refused. The check above also blocks input once
                // the length equals maxChars, which never matches when maxChars is -1.
                add = "";
            }

            // Records arrow moves so the cursor is redrawn even when nothing was typed.
            boolean cursorMoved = false;

             /* Check arrow keys for moving the cursor */
            if (e.message.equals("left_down")) {
                // Left and right change only cursorIndex and stay within 0 to contents length.
                if (this.cursorIndex > 0) {
                    this.cursorIndex -= 1;
                    cursorMoved = true;
                }
            }
            if (e.message.equals("right_down")) {
                if (this.cursorIndex < this.contents.length()) {
                    this.cursorIndex += 1;
                    cursorMoved = true;
                }
            }
            // Up and down exist only for multiline fields and change only cursorLine, which sets
            // the cursor's drawn height.
            if (this.multiline) {
                if (e.message.equals("up_down")) {
                    if (this.cursorLine > 0) {
                        this.cursorLine -= 1;
                        cursorMoved = true;
                    }
                }
                if (e.message.equals("down_down")) {
                    this.cursorLine += 1;
                    cursorMoved = true;
                }
            }
            
            /* Concatentate input */
            if (this.cursorIndex != 0) {
                // Inserts add at the cursor. setContents runs on every key event, even when add is
                // empty.
                this.setContents(contents.substring(0,this.cursorIndex)+add+contents.substring(this.cursorIndex));
            } else {
                this.setContents(add+this.contents);
            }
            if (add.length() > 0) {
                // The cursor moves past the inserted text, and "change" fires only when something
                // was added.
                this.cursorIndex += add.length();
                Event.dispatch(new Event(this,EventType.GUI,"change",contents));
            }

            if (cursorMoved || add.length()>0)
                this.updateCursorPosition();

        }
        // Events not consumed above, including GUI messages this class ignores, go on to
        // TextLabel.
        if (!e.isConsumed())
            super.handleMessage(e);
    }

    @Override
    public final void serialize(TagDataWriter writer) {
        // Keys written here must match those read in parse. "base" carries the nested TextLabel
        // data.
        writer.openTag("InputText");
        // Written under the same "<InputText>" tag that parse passes to addAction.
        super.serializeAction(writer, "<InputText>");
        writer.writeInt("max_chars",this.maxChars);
        writer.writeInt("min_size",this.minSize);
        writer.writeBoolean("allow_numbers",this.allowNumbers);
        writer.writeBoolean("allow_letters",this.allowLetters);
        writer.writeBoolean("allow_symbols",this.allowSymbols);
        writer.writeBoolean("is_multiline",this.multiline);
        writer.writeKey("bg_color");
        this.bgColor.serialize(writer);
        writer.writeKey("focus_color");
        this.focusColor.serialize(writer);
        writer.writeKey("cursor_color");
        this.cursorColor.serialize(writer);
        writer.writeFloat("padding_left",this.paddingLeft);
        writer.writeFloat("padding_right",this.paddingRight);
        writer.writeFloat("padding_top",this.paddingTop);
        writer.writeFloat("padding_bottom",this.paddingBottom);
        // The TextLabel data comes last under "base". Cursor, countdown, repeat and blink values
        // are not written, so parse gives them their defaults.
        writer.writeKey("base");
        super.serialize(writer);
        writer.closeTag();
    }

    @Override
    public final void setAlign(HorizontalAlign hA,
                         VerticalAlign vA) {
        // x and y place the background against the label's anchor. offsetX and offsetY move the
        // text inside the padding. For LEFT with a background 100 wide, the background sits at x =
        // 50 and the text moves right by paddingLeft.
        float x = 0.0f, y = 0.0f;
        switch (hA) {
        case CENTER: this.offsetX = 0.0f; x = 0.0f; break;
        case LEFT:   x = this.bgSprite.scale.getX()/2;
                     this.offsetX = this.paddingLeft; break;
        case RIGHT:  x = -this.bgSprite.scale.getX()/2;
                     this.offsetX = -this.paddingRight; break;
        }
        switch (vA) {
        case CENTER: this.offsetY = 0.0f; break;
        case TOP: y = this.bgSprite.scale.getY()/2;
                  this.offsetY = -this.paddingTop; break;
        case BOTTOM: y = -this.bgSprite.scale.getY()/2;
                     this.offsetY = this.paddingBottom; break;
        }
        // Stored for updateCursorPosition, which measures the cursor from the same origin.
        this.textOffsetX = x;
        this.textOffsetY = y;
        if (this.bgSprite!=null)
            this.bgSprite.position.set(x,y);
        super.setAlign(hA,vA);
    }

    public final void setBgColor(BoltColor c) {
        // Updates both the stored color, which onFocusLost puts back, and the sprite. While
        // focused, the next focus loss shows it.
        this.bgColor.set(c.red,c.green,c.blue,c.alpha);
        this.bgSprite.color.set(c.red,c.green,c.blue,c.alpha);
    }

    @Override
    public final void init() {
        // Guarded so a repeated init does not register the keyboard listener twice.
        if (!this.initialized) {
            super.init();
            // Every instance listens for keyboard events. handleMessage ignores them unless this
            // one is InputManager.screen.
            Event.addListener(this,EventType.KEYBOARD);
        }
    }

    @Override
    public final void step(float dt) {
        // The cursor flips visibility each time the summed dt passes cursorBlinkInterval. Checking
        // before subtracting means a flip lands on the step after the countdown reaches zero.
        if (InputManager.screen == this) {
            if (this.blinkCountdown<=0) {
                this.cursorSprite.invisible = !this.cursorSprite.invisible;
                this.blinkCountdown = this.cursorBlinkInterval;
            }
            this.blinkCountdown -= dt;
        }
        super.step(dt);
    }

    @Override
    public final void setSize(float width,float height) {
        // The box is no narrower than minSize glyphs and no shorter than one glyph. With minSize 1
        // and glyphAdvance 12, a width of 5 becomes 12.
        if (width<this.minSize*this.glyphAdvance)
            width  = this.minSize*this.glyphAdvance;
        if (height<this.glyphSize)
            height = this.glyphSize;
        // Padding is added only to the background: with width 12 and 10 padding on each side the
        // background is 32 wide.
        if (this.bgSprite!=null)
            this.bgSprite.scale.set(this.paddingLeft+width+this.paddingRight,
                                     this.paddingTop +height+this.paddingBottom);
        super.setSize(width,height);
        // Re-aligned because the background's scale sets the positions that setAlign works out.
        this.setAlign(this.alignX,this.alignY);
    }

    @Override
    public final Copyable createCopy() {
        // A copy is made by copying into a fresh instance.
        return this.copyInto(null);
    }

    public final void autoSize() {
        // Padding is set to 10 on each side and the text is re-offset at once. The background
        // scale picks up the new padding on the next setSize call.
        this.paddingLeft   = 10.0f;
        this.paddingRight  = 10.0f;
        this.paddingTop    = 10.0f;
        this.paddingBottom = 10.0f;
        this.setAlign(this.alignX,this.alignY);
    }

}
