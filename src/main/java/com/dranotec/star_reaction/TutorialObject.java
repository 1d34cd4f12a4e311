/*
 * Shows one tutorial step over the board: two text boxes with backgrounds, an optional continue
 * button and a cyan-tinted targeter graphic. The constructor takes these pieces from a temporary
 * single-cell Targeter. parseConfig then fills the texts and flags from one config line, and it
 * must run before init, which reads continueButton and movementText.invisible to place everything
 * once. startTutorial reveals the step, sets movement limits on the board object at this cell, and
 * pauses swaps or freezes the special bar. A press on the continue button sends "process_tutorial"
 * to GameBoard, and stop clears the flags and leaves the active layer.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.platform.Tokenizer;

/**
 * Displays text over the field to help orient new players.
 */
public final class TutorialObject extends BoardObject {
    // continue button labels
    private static String[] replies = {
        "Okay!","Got it!","Right-o!","Yeah!","Roger!","Yep!",
        "Gotcha!","Okie dokie!","Sure thing!","Absolutely!","Right!",
    };
    /**
     * Shared by every instance; parseConfig uses it and then increments it, wrapping to 0 once it
     * reaches replies.length, so it stays within 0 to 10.
     */
    private static int replyIndex = 0;
    // basics
    private int tutorialIndex;
    private TextLabel directionsText;
    private TextLabel movementText;
    private ToggleButton continueButton;
    // special effects
    private String alignment;
    private boolean showMoves;
    private boolean showMedal;
    private boolean showCount;
    private boolean showTimeMeter;
    private boolean showPanicMeter;
    private boolean showSpecialBar;
    private boolean noUpdate;
    /**
     * Null keeps the single-cell targeter graphic; a shape set by parseConfig makes init rebuild
     * the graphic and text positions from a new Targeter.
     */
    private TargetShape targetShape;
    /**
     * Stays empty unless the config line has a token after a non-"True" button flag; startTutorial
     * acts on "left", "right", "up", "down" and "none".
     */
    private String tutorialLimit;
    /**
     * -9999 acts as the "no absolute position" marker; startTutorial compares absoluteX against it
     * before using absoluteX and absoluteY.
     */
    private float absoluteX;
    private float absoluteY;
    // text backgrounds
    private DrawableObject movementTextBg;
    private DrawableObject directionsTextBg;
    /**
     * Width of the directions background sprite; parseConfig shrinks both texts until they fit
     * within this width minus 50.
     */
    private float bgWidth;
    /**
     * Builds the text boxes and targeter graphics from a single-cell targeter.
     */
    public TutorialObject() {
        super("tutorial_object");
        active = false;
        // A queued tutorial stays hidden until startTutorial pops it in.
        invisible = true;
        objectType = ObjectType.TUTORIAL;
        state = ObjectState.EFFECT;
        tutorialIndex = -1;
        directionsText = null;
        movementText = null;
        continueButton = null;
        alignment = "center";
        // Built only to borrow its embedded pieces: each one is unembedded from it and embedded
        // into this object instead.
        Targeter pseudoChild = new Targeter(
            TargetShape.SINGLE,
            TargetMode.FREE
        );
        for (DrawableObject obj : pseudoChild.getEmbeddedList()) {
            // Cleared before unembed because the object leaves the targeter but stays in use here.
            obj.disposeOnRemove = false;
            pseudoChild.unembed(obj);
            // The texts are renamed to top_text and bottom_text, while init matches the original
            // names only on a freshly built Targeter's pieces.
            if (obj.name.equals("directions_text")) {
                directionsText = (TextLabel)obj;
                obj.name = "top_text";
            } else if (obj.name.equals("movement_text")) {
                movementText = (TextLabel)obj;
                obj.name = "bottom_text";
            } else if (obj.name.equals("movement_text_bg")) {
                movementTextBg = obj;
            } else if (obj.name.equals("directions_text_bg")) {
                directionsTextBg = obj;
                bgWidth = directionsTextBg.sprite.getWidth();
            } else {
                // Any piece that is not a text or text background is treated as targeter graphic
                // and tinted with RGBA 0.25, 1, 1, 1.
                obj.color.set(0.25f,1.0f,1.0f,1.0f);
            }
            embed(obj);
        }
        showMoves = false;
        showMedal = false;
        showCount = false;
        showTimeMeter = false;
        showPanicMeter = false;
        showSpecialBar = false;
        noUpdate = false;
        targetShape = null;
        tutorialLimit = "";
        absoluteX = -9999.0f;
        absoluteY = -9999.0f;
    }
    /**
     * Whether the player may skip this tutorial. Nothing restricts skipping.
     */
    public final boolean isSkippable() {
        return true;
    }
    /**
     * Starts the tutorial and toggles cursor movement and swaps.
     */
    public final void startTutorial() {
        active = true;
        // Clearing invisible makes this reveal block run once; later calls only redo the tutorial
        // flag, input and special bar steps below.
        if (invisible) {
            invisible = false;
            // The zero-length tween to 0 sets the start scale for the 0.6 elastic grow back to
            // full size.
            scale.tweenTo(0.0f,0.0f,0.0f,Easing.CONSTANT);
            scale.tweenTo(1.0f,1.0f,0.6f,Easing.ELASTICOUT);
            if (absoluteX != -9999.0f) {
                // Uses the ABSOLUTEPOS values from parseConfig in place of the current position,
                // with z set to 9999.
                position.set(absoluteX,absoluteY,9999.0f);
            }
            // Exact float comparison, so only a step placed at x -650 gets the graphic moved by
            // -50 on x.
            if (position.getX() == -650.0f) {
                findEmbedded("targeter_graphic").position.translate(
                    -50.0f,
                    0.0f
                );
            }
            // The object sharing this tutorial's cell; it may be null, which skips both the limit
            // and the bomb handling.
            BoardObject target = GameBoard.getInstance().getObjectAt(
                column,
                row
            );
            // Each direction fixes one axis at its current value and opens the other toward ±9999.
            // For example "left" gives xLimit from -9999 to the current x, with y pinned. "none"
            // pins both axes and removes no_defuse. An unrecognized value only adds
            // has_tutorial_limits.
            if (tutorialLimit.length() > 0 && target != null) {
                target.addTag("has_tutorial_limits");
                if (tutorialLimit.equals("left")) {
                    target.addTag("no_defuse");
                    target.position.xLimit = Limit.obtain(
                        -9999.0f,
                        target.position.getX()
                    );
                    target.position.yLimit = Limit.obtain(
                        target.position.getY(),
                        target.position.getY()
                    );
                } else if (tutorialLimit.equals("right")) {
                    target.addTag("no_defuse");
                    target.position.xLimit = Limit.obtain(
                        target.position.getX(),
                        9999.0f
                    );
                    target.position.yLimit = Limit.obtain(
                        target.position.getY(),
                        target.position.getY()
                    );
                } else if (tutorialLimit.equals("up")) {
                    target.addTag("no_defuse");
                    target.position.xLimit = Limit.obtain(
                        target.position.getX(),
                        target.position.getX()
                    );
                    target.position.yLimit = Limit.obtain(
                        -9999.0f,
                        target.position.getY()
                    );
                } else if (tutorialLimit.equals("down")) {
                    target.addTag("no_defuse");
                    target.position.xLimit = Limit.obtain(
                        target.position.getX(),
                        target.position.getX()
                    );
                    target.position.yLimit = Limit.obtain(
                        target.position.getY(),
                        9999.0f
                    );
                } else if (tutorialLimit.equals("none")) {
                    target.removeTag("no_defuse");
                    target.position.xLimit = Limit.obtain(
                        target.position.getX(),
                        target.position.getX()
                    );
                    target.position.yLimit = Limit.obtain(
                        target.position.getY(),
                        target.position.getY()
                    );
                }
            }
            // An armed BombStar is sent "stop" on steps with a continue button and "start" on
            // steps the player completes by acting.
            if (target instanceof BombStar && ((BombStar)target).isArmed()) {
                if (continueButton != null) {
                    target.handleMessage(new Event(
                        null,
                        EventType.GAME,
                        "stop"
                    ));
                } else {
                    target.handleMessage(new Event(
                        null,
                        EventType.GAME,
                        "start"
                    ));
                    // In endless mode, the object at column 2, row 4 is cast to BombStar without a
                    // check, so that cell must hold one. This tutorial's alpha then fades to 0
                    // over 8 with ease-in.
                    if (GameController.gameMode == GameMode.ENDLESS) {
                        ((BombStar)GameBoard.getInstance().getObjectAt(
                            2,
                            4
                        )).getChild("bomb_life").active = true;
                        color.tweenTo(
                            1.0f,
                            1.0f,
                            1.0f,
                            0.0f,
                            8.0f,
                            Easing.EASEIN
                        );
                        ParBoxScreen.getInstance().updateButtons();
                    }
                }
            }
        }
        // Runs on every call, including repeat calls after the reveal block.
        GameBoard.getInstance().inTutorial = true;
        GameBoard.getInstance().unlockInput();
        // Steps that wait on the continue button or the special bar pause swaps; other steps pass
        // the target cell's object to stopOtherTweens instead.
        if (continueButton != null || showSpecialBar) {
            GameBoard.getInstance().pauseSwaps();
        } else {
            GameBoard.getInstance().stopOtherTweens(
                GameBoard.getInstance().getObjectAt(column,row)
            );
        }
        // buttonsFrozen is set on both paths and is only cleared in stop(). row also selects the
        // special-bar button. That button is enabled only on special-bar steps without a continue
        // button.
        if (showSpecialBar && continueButton == null) {
            SpecialBar.getInstance().buttonsFrozen = true;
            SpecialBar.getInstance().enableButton(row);
        } else {
            SpecialBar.getInstance().buttonsFrozen = true;
            SpecialBar.getInstance().disableButtons();
        }
    }
    /**
     * Handles events during the tutorial.
     *@param event The event to be handled.
     */
    @Override
    public final void handleMessage(Event event) {
        // Only a "press" GUI event from this tutorial's own continue button advances the tutorial.
        // It is consumed so the superclass handler does not also act on it.
        if (
            event.type == EventType.GUI &&
            continueButton != null &&
            event.source == continueButton &&
            event.message.equals("press")
        ) {
            GameBoard.getInstance().handleMessage(new Event(
                null,
                EventType.GAME,
                "process_tutorial"
            ));
            event.consume();
        }
        if (!event.isConsumed()) {
            super.handleMessage(event);
        }
    }
    /**
     * Initializes the tutorial.
     */
    @Override
    public final void init() {
        // All offsets below are relative translations, so this block must run only once per object
        // or the pieces would drift.
        if (!initialized) {
            super.init();
            // With no movement text, the button moves up into the empty slot by -80 on y.
            if (movementText.invisible && continueButton != null) {
                continueButton.position.translate(0.0f,-80.0f);
            }
            if (
                showMoves || showMedal || showCount || showTimeMeter ||
                showPanicMeter
            ) {
                // The outer condition guarantees one of these three branches runs, so pos is set
                // before pos[0] is read.
                float[] pos = null;
                if (showMoves || showMedal || showCount) {
                    pos = ParBoxScreen.getInstance().findEmbedded(
                        "give_up_btn"
                    ).position.getWorldXY();
                } else if (showTimeMeter) {
                    pos = ParBoxScreen.getInstance().timeMeter.position.getWorldXY();
                } else if (showPanicMeter) {
                    pos = ParBoxScreen.getInstance().panicMeter.position.getWorldXY();
                }
                // Replaces the single-cell graphic with the long_targeter asset under the same
                // name, so later lookups and the activity filter below still find it.
                removeEmbedded("targeter_graphic");
                DrawableObject graphic = DrawableObject.obtain(
                    "targeter_graphic"
                );
                graphic.sprite.setAsset(Asset.load("gfx/ui/long_targeter"));
                graphic.color.set(0.25f,1.0f,1.0f,1.0f);
                embed(graphic);
                float x = pos[0];
                float y = pos[1];
                // The moves counter sits 325 below the give-up button and the medal 245 below it;
                // for example, a give-up button at y 100 puts a MOVES step at y -225. COUNT uses
                // the button's y as is.
                if (showMoves) {
                    y -= 325.0f;
                } else if (showMedal) {
                    y -= 245.0f;
                }
                position.set(x,y);
                // Texts and button move 550 on x beside the long graphic, directions up 70 and
                // movement down 70.
                directionsTextBg.position.translate(550.0f,70.0f);
                directionsText.position.translate(550.0f,70.0f);
                movementTextBg.position.translate(550.0f,-70.0f);
                movementText.position.translate(550.0f,-70.0f);
                if (continueButton != null) {
                    continueButton.position.translate(550.0f,-70.0f);
                }
            }
            // Places the step 15 right of the special-bar button selected by row, with the texts
            // offset -470 on x.
            if (showSpecialBar) {
                float[] pos = SpecialBar.getInstance().getButtonPosition(row);
                position.set(pos[0]+15.0f,pos[1]);
                directionsTextBg.position.translate(-470.0f,70.0f);
                directionsText.position.translate(-470.0f,70.0f);
                movementTextBg.position.translate(-470.0f,-70.0f);
                movementText.position.translate(-470.0f,-70.0f);
                // The first button (row 0) with a continue button shifts every text piece and the
                // button a further -110 on y.
                if (row == 0 && continueButton != null) {
                    directionsTextBg.position.translate(0.0f,-110.0f);
                    directionsText.position.translate(0.0f,-110.0f);
                    movementTextBg.position.translate(0.0f,-110.0f);
                    movementText.position.translate(0.0f,-110.0f);
                }
                if (continueButton != null) {
                    continueButton.position.translate(-470.0f,-70.0f);
                    if (row == 0) {
                        continueButton.position.translate(
                            0.0f,
                            -110.0f
                        );
                    }
                }
            }
            // These offsets add to any placement above. parseConfig reads MOVES and then one
            // keyword from its chain, so an alignment can only be combined with the MOVES
            // placement.
            if (alignment.equals("left")) {
                directionsTextBg.position.translate(-470.0f,70.0f);
                directionsText.position.translate(-470.0f,70.0f);
                movementTextBg.position.translate(-470.0f,-70.0f);
                movementText.position.translate(-470.0f,-70.0f);
                if (continueButton != null) {
                    continueButton.position.translate(-470.0f,-70.0f);
                }
            } else if (alignment.equals("right")) {
                directionsTextBg.position.translate(470.0f,70.0f);
                directionsText.position.translate(470.0f,70.0f);
                movementTextBg.position.translate(470.0f,-70.0f);
                movementText.position.translate(470.0f,-70.0f);
                if (continueButton != null) {
                    continueButton.position.translate(470.0f,-70.0f);
                }
            } else if (alignment.equals("top")) {
                // With a continue button the bump is 300, so directions move 70-300 = -230 and
                // movement -370 on y; without one they move -130 and -270.
                float bump = 200.0f;
                if (continueButton != null) {
                    bump = 300.0f;
                }
                directionsTextBg.position.translate(0.0f,70.0f-bump);
                directionsText.position.translate(0.0f,70.0f-bump);
                movementTextBg.position.translate(0.0f,-70.0f-bump);
                movementText.position.translate(0.0f,-70.0f-bump);
                if (continueButton != null) {
                    continueButton.position.translate(0.0f,-70.0f-bump);
                }
            } else if (alignment.equals("bottom")) {
                // Moves the directions pieces 270 and the movement pieces and button 130 on y.
                directionsTextBg.position.translate(0.0f,270.0f);
                directionsText.position.translate(0.0f,270.0f);
                movementTextBg.position.translate(0.0f,130.0f);
                movementText.position.translate(0.0f,130.0f);
                if (continueButton != null) {
                    continueButton.position.translate(0.0f,130.0f);
                }
            }
            // The new Targeter's text pieces are dropped and only their positions are copied,
            // which overrides every offset applied above. Its remaining pieces are tinted and
            // embedded as the new graphic.
            if (targetShape != null) {
                removeEmbedded("targeter_graphic");
                Targeter pseudoChild = new Targeter(
                    targetShape,
                    TargetMode.FREE
                );
                for (DrawableObject obj : pseudoChild.getEmbeddedList()) {
                    obj.disposeOnRemove = false;
                    pseudoChild.unembed(obj);
                    if (obj.name.equals("directions_text")) {
                        directionsText.position.set(
                            obj.position.getX(),
                            obj.position.getY()
                        );
                    } else if (obj.name.equals("movement_text")) {
                        movementText.position.set(
                            obj.position.getX(),
                            obj.position.getY()
                        );
                    } else if (obj.name.equals("movement_text_bg")) {
                        movementTextBg.position.set(
                            obj.position.getX(),
                            obj.position.getY()
                        );
                    } else if (obj.name.equals("directions_text_bg")) {
                        directionsTextBg.position.set(
                            obj.position.getX(),
                            obj.position.getY()
                        );
                    } else {
                        obj.color.set(
                            0.25f,
                            1.0f,
                            1.0f,
                            1.0f
                        );
                        embed(obj);
                    }
                }
                // The button is placed at x 0, 120 above the movement background's y.
                if (continueButton != null) {
                    continueButton.position.set(
                        0.0f,
                        movementTextBg.position.getY()+120.0f
                    );
                }
            }
            // Leaves only toggle buttons (the continue button) and the targeter graphic active.
            for (DrawableObject child : getEmbeddedList()) {
                if (
                    !(child instanceof ToggleButton) &&
                    !child.name.equals("targeter_graphic")
                ) {
                    child.active = false;
                }
            }
            // Registers for GUI events so handleMessage receives the continue button press.
            Event.addListener(this,EventType.GUI);
        }
    }
    /**
     * Parses a line from the tutorial config file.
     *@param line The line to be parsed.
     */
    public final void parseConfig(String line) {
        String fixedString = DataFiles.unescape(line).replace(
            "%COMMA%",
            ","
        );
        Tokenizer st = new Tokenizer(fixedString,"*/*");
        String token = st.next();
        if (token.equals("MOVES")) {
            showMoves = true;
            token = st.next();
        }
        if (token.equals("MEDAL")) {
            showMedal = true;
            token = st.next();
        } else if (token.equals("COUNT")) {
            showCount = true;
            token = st.next();
        } else if (token.equals("TIMEMETER")) {
            showTimeMeter = true;
            token = st.next();
        } else if (token.equals("PANICMETER")) {
            showPanicMeter = true;
            token = st.next();
        } else if (token.equals("SPECIALBAR")) {
            showSpecialBar = true;
            token = st.next();
            if (token.equals("NOUPDATE")) {
                noUpdate = true;
                token = st.next();
            }
        } else if (token.equals("ABSOLUTEPOS")) {
            // ABSOLUTEPOS takes two floats, x then y, before the directions text.
            absoluteX = st.nextFloat();
            absoluteY = st.nextFloat();
            token = st.next();
        } else if (token.equals("SQUARE3")) {
            targetShape = TargetShape.SQUARE3;
            token = st.next();
        } else if (token.equals("CROSS")) {
            targetShape = TargetShape.CROSS;
            token = st.next();
        } else if (token.equals("COLUMN")) {
            targetShape = TargetShape.COLUMN;
            token = st.next();
        } else if (token.equals("ALIGNLEFT")) {
            alignment = "left";
            token = st.next();
        } else if (token.equals("ALIGNRIGHT")) {
            alignment = "right";
            token = st.next();
        } else if (token.equals("ALIGNTOP")) {
            alignment = "top";
            token = st.next();
        } else if (token.equals("ALIGNBOTTOM")) {
            alignment = "bottom";
            token = st.next();
        }
        // On Android, both "click" and "Click" become "tap" and "Tap" in the shown texts.
        if (Engine.platformType == Platform.ANDROID) {
            token = token.replace("click","tap").replace("Click","Tap");
        }
        // Starts at 0.45 and steps down by 0.01 until the scaled width fits. With bgWidth 600 and
        // a text width of 1300, 0.45 gives 585 > 550, so it stops at 0.42, giving 546.
        directionsText.scale.set(0.45f,0.45f);
        directionsText.setContents(token);
        while (
            directionsText.getWidth() * directionsText.scale.getX() >
            bgWidth-50.0f
        ) {
            directionsText.scale.add(-0.01f,-0.01f);
        }
        // "x" hides a text and its background; the text is still set and scaled first.
        if (token.equals("x")) {
            directionsText.invisible = true;
            directionsTextBg.invisible = true;
        }
        String movement = st.next();
        if (Engine.platformType == Platform.ANDROID) {
            movement = movement.replace("click","tap").replace("Click","Tap");
        }
        movementText.scale.set(0.45f,0.45f);
        movementText.setContents(movement);
        while (
            movementText.getWidth() * movementText.scale.getX() >
            bgWidth-50.0f
        ) {
            movementText.scale.add(-0.01f,-0.01f);
        }
        if (movement.equals("x")) {
            movementText.invisible = true;
            movementTextBg.invisible = true;
        }
        // This comparison consumes the flag token, and it is case-sensitive; only without a button
        // is the following token, if any, read as the limit.
        if (st.next().equals("True")) {
            continueButton = new ToggleButton("continue_btn");
            continueButton.link(Asset.load("dat/button"));
            ButtonStyle style = new ButtonStyle(
                "default",
                (BoltColor)BoxPresets.tallBox.createCopy(),
                replies[replyIndex++],
                "snd/sfx/on",
                "snd/sfx/off"
            );
            // Matches the exact directions text, including line breaks and after any Android
            // substitution. These three steps get a special label with red text RGBA 0.75, 0.20,
            // 0.20.
            if (
                token.equals("You have to make\nyour moves count!") ||
                token.equals("You have to be careful\nwith your time!")
            ) {
                style.label = "No time\nfor that!";
                style.textColor.set(0.75f,0.20f,0.20f,1.0f);
            } else if (token.equals("...and Freeze,")) {
                style.label = "Enough\nalready!";
                style.textColor.set(0.75f,0.20f,0.20f,1.0f);
            } else if (token.equals("Huh?\nWhat do you mean,")) {
                style.label = "...";
                style.textColor.set(0.75f,0.20f,0.20f,1.0f);
            }
            continueButton.addState(style);
            // The button's default spot, at x 0, y 225 and z 1, before init's offsets are applied.
            continueButton.position.set(0.0f,225.0f,1.0f);
            embed(continueButton);
            // Wraps after the increment, so the next step starts again from the first reply.
            if (replyIndex >= replies.length) {
                replyIndex = 0;
            }
        } else if (st.hasMore()) {
            tutorialLimit = st.next();
        }
    }
    /**
     * Clears the tutorial flags and removes self from the active layer.
     */
    @Override
    public final void stop() {
        // Undoes tutorialActive and buttonsFrozen from startTutorial. Swap pausing is left unchanged
        // here.
        GameBoard.getInstance().inTutorial = false;
        SpecialBar.getInstance().buttonsFrozen = false;
        // Only the layer removal and the two flags are undone here; active and invisible keep
        // their last values.
        Engine.activeLayer.remove(this);
    }
}
