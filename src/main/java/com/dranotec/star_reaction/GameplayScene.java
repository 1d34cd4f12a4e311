/*
 * Runs one round of play: init stops leftover music, queues per-mode sounds and graphics, picks
 * the star colour and theme, and lays out the board and special-energy bar for a level.
 * handleMessage turns GUI, game and keyboard events into dialogs, scene changes and end-of-round
 * handling. step waits out an intro delay, then slides the board in. In endless mode it also mixes
 * the music by the meters and, once the board is idle, spawns either a refill or the scripted
 * tutorial. All of this works through GameController's static mode, level and colour and the
 * GameBoard, SpecialBar and ParBoxScreen singletons.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.Scene;
import com.dranotec.bolt.SoundInstance;

public final class GameplayScene extends Scene
{
    public boolean freezeEnabled = false;
    /**
     * Latched in step after the board first settles in endless mode, so the refill or tutorial
     * spawn happens once per scene instance.
     */
    private boolean tutorialTriggered = false;
    /**
     * Latches the one-time startup actions in step so they run once the intro timer expires and
     * never again.
     */
    private boolean sceneStarted = false;
    /**
     * Seconds left before the board slides in; it counts down only while the scene is not
     * transitioning.
     */
    private float introTimer;
    
    /**
     * Constructs a new gameplay scene object.
     */
    public GameplayScene() {
        super("SceneGameplay");
        clearScreen = false;
        // Desktop waits longer before the board appears: at a 1/60 s step, 1.00 s is about 60
        // steps and 0.25 s is about 15.
        if(StarReactionGame.desktopMode) {
            introTimer = 1.00f;
        } else {
            introTimer = 0.25f;
        }
    }
    /**
     * Scene-specific initialization.
     */
    @Override
    public void init() {
        Engine.requestFrameReset();
        // make sure the action history is cleared
        ActionHistory.reset();
        // The board carried over from the last level as a persistent object is removed (and
        // disposed) at once, so the level is set up on a new one.
        Engine.activeLayer.remove("board");
        Engine.activeLayer.refresh();
        // disable the main menu first
        Engine.mainWorld.active = false;
        // Retry builds a new GameplayScene, so the previous round's gameplay tracks can still be
        // playing here; every possible track is stopped before a new one starts.
        if(SoundInstance.isPlaying("menu_bgm")) {
            SoundInstance.stopByName("menu_bgm");
        }
        if(SoundInstance.isPlaying("gameplay_bgm")) {
            SoundInstance.stopByName("gameplay_bgm");
        }
        if(SoundInstance.isPlaying("gameplay_bgm_panic")) {
            SoundInstance.stopByName("gameplay_bgm_panic");
        }

        // queue up all important assets common to every level
        Asset.queue("snd/sfx/award_get");
            
        Asset.queue("snd/sfx/power_dialog_appear");
        Asset.queue("snd/sfx/power_dialog_disappear");
        Asset.queue("snd/sfx/switch");
        Asset.queue("snd/sfx/switch_reverse");
        Asset.queue("snd/sfx/gun_gear");
        
        Asset.queue("snd/sfx/glass1");
        Asset.queue("snd/sfx/glass2");
        Asset.queue("snd/sfx/star_shatter");
        
        Asset.queue("snd/sfx/rockCrumble");
        Asset.queue("snd/sfx/rockCrumble2");
        
        Asset.queue("snd/sfx/snip");
        Asset.queue("snd/sfx/tak");
        
        // Classic, deluxe and custom take their colour from the level's environment and allow free
        // swaps; endless picks a random colour and turns free swaps off.
        if(GameController.gameMode != GameMode.ENDLESS) {
            Asset.queue("snd/sfx/plus2");
            Asset.queue("snd/sfx/plus2_hit");
            
            // classic/deluxe/custom
            GameController.setStarColor(GameController.currentLevel.environment);
            // freeSwap is static, so its value carries over to later scenes until an init sets it
            // again.
            BoardObject.freeSwap = true;
    
            // The track path is the colour's index appended to snd/music/, so each colour has its
            // own theme file.
            SoundInstance.play(SoundInstance.create("gameplay_bgm",
                    Asset.load("snd/music/"
                    + GameController.currentColor.getIndex())));
        } else {

            Asset.queue("snd/sfx/bling2");
            Asset.queue("snd/sfx/bling3");
            Asset.queue("snd/sfx/bling4");
            Asset.queue("snd/sfx/bling5");
            Asset.queue("snd/sfx/bling6");
            Asset.queue("snd/sfx/bling7");
            Asset.queue("snd/sfx/bling8");
            Asset.queue("snd/sfx/bling9");
            
            Asset.queue("snd/sfx/panic_full");
            Asset.queue("snd/sfx/panic_empty");
            
            // The smoke animation for the endless panel uses 19 frames, numbered 0000 through
            // 0018.
            Asset.queue("gfx/ui/parbox/smoke/frame0000");
            Asset.queue("gfx/ui/parbox/smoke/frame0001");
            Asset.queue("gfx/ui/parbox/smoke/frame0002");
            Asset.queue("gfx/ui/parbox/smoke/frame0003");
            Asset.queue("gfx/ui/parbox/smoke/frame0004");
            Asset.queue("gfx/ui/parbox/smoke/frame0005");
            Asset.queue("gfx/ui/parbox/smoke/frame0006");
            Asset.queue("gfx/ui/parbox/smoke/frame0007");
            Asset.queue("gfx/ui/parbox/smoke/frame0008");
            Asset.queue("gfx/ui/parbox/smoke/frame0009");
            Asset.queue("gfx/ui/parbox/smoke/frame0010");
            Asset.queue("gfx/ui/parbox/smoke/frame0011");
            Asset.queue("gfx/ui/parbox/smoke/frame0012");
            Asset.queue("gfx/ui/parbox/smoke/frame0013");
            Asset.queue("gfx/ui/parbox/smoke/frame0014");
            Asset.queue("gfx/ui/parbox/smoke/frame0015");
            Asset.queue("gfx/ui/parbox/smoke/frame0016");
            Asset.queue("gfx/ui/parbox/smoke/frame0017");
            Asset.queue("gfx/ui/parbox/smoke/frame0018");
            
            // endless
            GameController.setStarColor(
                StarColor.values()[MathUtil.randomInt(2, 7)]);
            // Endless matches the tutorial's rule that every move must make a match, so free
            // swapping is disabled.
            BoardObject.freeSwap = false;
            
            // play bgm for endless match
            if(GameController.currentColor != StarColor.GREEN &&
                GameController.currentColor != StarColor.ORANGE) 
            {
                // play the regular theme
                SoundInstance bgm = SoundInstance.create("gameplay_bgm",
                        Asset.load("snd/music/"
                        + GameController.currentColor.getIndex()));
                SoundInstance.play(bgm);
            } else {
                // play the peace theme
                SoundInstance bgm = SoundInstance.create("gameplay_bgm",
                        Asset.load("snd/music/"
                        + GameController.currentColor.getIndex() + "_peace"));
                SoundInstance.play(bgm);
                // put panicking bgm overtop at zero volume
                SoundInstance bgmPanic = SoundInstance.create("gameplay_bgm_panic",
                        Asset.load("snd/music/"
                        + GameController.currentColor.getIndex() + "_panic"));
                // Starting the panic layer at zero keeps the two tracks in sync while only the
                // peace theme is heard; step raises the layer's volume later.
                bgmPanic.setVolume(0f);
                SoundInstance.play(bgmPanic);
            }
        }
        
        // remember the last played background
        Engine.getSaveData().setData("last_bg", (Object)GameController.currentColor.name());
        // Flags the save as changed so the last_bg entry written above is kept.
        Engine.markSaveDirty();
        
        // The board is a singleton that the level editor may have left in edit mode, so it is
        // switched back before play.
        GameBoard.getInstance().exitEditMode();
        
        GameController.showSettingsScreen();
        GameController.showHelpScreen();
        GameController.showResultScreens();
        
        // Only non-endless modes with a level spawn the board here; the endless board is spawned
        // later in step once it has slid in.
        if(GameController.currentLevel != null 
                && GameController.gameMode != GameMode.ENDLESS) {
            // read the level data
            GameBoard.getInstance().queueSpawn(GameController.currentLevel.levelData);
            
            // Each colour the level contains gets energy in its special-bar slot, indexed in
            // reverse: red 5, orange 4, yellow 3, green 2, blue 1, violet 0. A level with red and
            // blue adds to slots 5 and 1.
            SpecialBar sb = SpecialBar.getInstance();
            if(GameController.currentLevel.hasRed) {
                sb.addEnergy(5, 1.0f);
            }
            if(GameController.currentLevel.hasOrange) {
                sb.addEnergy(4, 1.0f);
            }
            if(GameController.currentLevel.hasYellow) {
                sb.addEnergy(3, 1.0f);
            }
            if(GameController.currentLevel.hasGreen) {
                sb.addEnergy(2, 1.0f);
            }
            if(GameController.currentLevel.hasBlue) {
                sb.addEnergy(1, 1.0f);
            }
            if(GameController.currentLevel.hasViolet) {
                sb.addEnergy(0, 1.0f);
            }
        }
        
        // The base init runs after the board and bar are set up. If the "bg" object is not active
        // afterwards, the render layer at depth -10 is turned off.
        super.init();
        if(!Engine.activeLayer.get("bg").active) {
            // disable the background RenderLayer if the
            // level/endless background isn't present
            layers.getLayer(-10.0f).active = false;
        }
    }
    
    /**
     * When true, the endless tutorial runs whatever the saved endless_tutorial_shown value is;
     * step and both tutorial checks in handleMessage read it.
     */
    public boolean forceTutorial = false;
    
    /**
     * The GUI, GAME and KEYBOARD tests are separate ifs, and within GAME there are two separate
     * chains, so one message is tested against both. Only some branches consume the message.
     */
    @Override
    public void handleMessage(Event msg) {
        if(msg.type == EventType.GUI) {
            if(msg.message.equals("goto_shop")) {
                // The scene stops updating while the shop is shown on top of it.
                Engine.getCurrentScene().updateEnabled = false;
                GameController.showScreen(new ShopScene());
                msg.consume();
            }
        }
        if(msg.type == EventType.GAME) {
            // The tutorial freeze needs the saved flag to be exactly "False", while the
            // skip-tutorial reset under enable_buttons runs for any value other than "True".
            if(msg.message.equals("done_initial_spawning")) {
                // activate tutorial thing
                if(GameController.gameMode == GameMode.ENDLESS && (
                        Engine.getSaveData().getData("endless_tutorial_shown")
                        .equals("False") || forceTutorial == true)) {
                    // The cast fails unless the tutorial layout has placed a BombStar at (2, 3).
                    BombStar bs = (BombStar)GameBoard.getInstance().getObjectAt(2, 3);
                    bs.addTag("tutorial_freeze");
                    // Hiding the bomb's life display and freezing both the time and panic meters
                    // keeps the tutorial from running down the clock or triggering panic.
                    bs.getChild("bomb_life").active = false;
                    ParBoxScreen.getInstance().timeFrozen = true;
                    ParBoxScreen.getInstance().meterFrozen = true;
                }
                // This is dispatched whether or not the tutorial was set up, so enable_buttons
                // below always follows initial spawning.
                Event.dispatch(new Event(null, EventType.GAME, "enable_buttons"));
            } else if(msg.message.equals("enable_buttons")) {
                if(GameController.gameMode == GameMode.ENDLESS && (
                        !Engine.getSaveData().getData("endless_tutorial_shown")
                        .equals("True") || forceTutorial == true)) {
                    // During the tutorial the skip-tutorial button is reset instead of the normal
                    // ParBox buttons being updated.
                    ParBoxScreen.getInstance().resetSkipTutorial();
                } else {
                    ParBoxScreen.getInstance().updateButtons();
                }
                SpecialBar.getInstance().updateButtons();
            }
            if(msg.message.equals("show_pause_menu")) {
                GameController.ensureDialogMenu();
            }
            else if(msg.message.equals("attempt_quit_gameplay")) {
                // Answering yes sends quit_gameplay back to this handler. The dialog's own sound
                // is off, and the yes answer plays a descending jingle; retry below uses the
                // rising one.
                DialogYesNo dialog = new DialogYesNo("dialog");
                dialog.playSound = false;
                dialog.setText("Quit: Are you sure?");
                dialog.setYesAction(new Event(dialog, EventType.GAME, "quit_gameplay"));
                Engine.activeLayer.add(dialog);
                Engine.activeLayer.refresh();
                dialog.setYesSound("snd/sfx/jingle_down");
                msg.consume();
            }
            else if(msg.message.equals("attempt_retry_gameplay")) {
                DialogYesNo dialog = new DialogYesNo("dialog");
                dialog.playSound = false;
                dialog.setText("Retry: Are you sure?");
                dialog.setYesAction(new Event(dialog, EventType.GAME, "retry_gameplay"));
                Engine.activeLayer.add(dialog);
                Engine.activeLayer.refresh();
                dialog.setYesSound("snd/sfx/jingle_up");
                msg.consume();
            }
            else if(msg.message.equals("retry_gameplay")) {
                // Retry shows a new GameplayScene, so init runs again with the same GameController
                // mode and level.
                ActionHistory.clear();
                GameController.showScreen(new GameplayScene());
                msg.consume();
            }
            else if(msg.message.equals("quit_gameplay")) {
                ActionHistory.clear();
                // Classic, deluxe and custom outside the editor return to level select, endless
                // returns to mode select, and custom returns to the level editor when editorMode
                // is set.
                if(GameController.gameMode == GameMode.CLASSIC) {
                    GameController.showScreen(new LevelSelectScene());
                }
                else if(GameController.gameMode == GameMode.DELUXE) {
                    GameController.showScreen(new LevelSelectScene());
                }
                else if(GameController.gameMode == GameMode.ENDLESS) {
                    GameController.showScreen(new ModeSelectScene());
                }
                else if(GameController.gameMode == GameMode.CUSTOM) {
                    if(!GameController.editorMode) {
                        GameController.showScreen(new LevelSelectScene());
                    } else {
                        GameController.showScreen(new LevelEditScene());
                    }
                }
                msg.consume();
            }
            else if(msg.message.equals("give_up")) {
                ParBoxScreen.getInstance().finishLevel();
                GameBoard gb = GameBoard.getInstance();
                gb.pauseSwaps();
                gb.finishing = true;
                gb.finishMove();
                SpecialBar.getInstance().disableButtons();
                SpecialBar.getInstance().hidePowerDialog();
                Event.dispatch(new Event(null, EventType.GAME, "give_up_pressed"));
            }
            else if(msg.message.equals("bomb_explosion")) {
                // The explosion is attached to the board. The panic meter is frozen, the special
                // bar is shut off, any "special_power" object is removed, and swapping is paused,
                // while pieces are resumed.
                GameBoard.getInstance().addChild(
                        new BombExplosion());
                ParBoxScreen.getInstance().finishLevel();
                ParBoxScreen.getInstance().meterFrozen = true;
                SpecialBar.getInstance().disableButtons();
                SpecialBar.getInstance().hidePowerDialog();
                Engine.activeLayer.remove("special_power");
                GameBoard.getInstance().pauseSwaps();
                GameBoard.getInstance().inTutorial = true;
                GameBoard.getInstance().resumePieces();
            }
            else if(msg.message.equals("gameover_bomb")) {
                // The bomb loss is recorded in the action history before the result is shown:
                // endless gets a panel, the other modes get a full game-over screen.
                ActionHistory.push(new ActionHistory(ActionType.BOMB_EXPLODE));
                if(GameController.gameMode == GameMode.ENDLESS) {
                    GameOverPanel gosc = 
                        new GameOverPanel("Game over!");
                    Engine.activeLayer.add(gosc);
                } else {
                    GameOverScreen gos = 
                        new GameOverScreen("Game over!");
                    Engine.activeLayer.add(gos);
                }
            }
            else if(msg.message.equals("purchased_com.dranotec.star_reaction.fullgame")) {
                GameController.showPurchaseThanks();
                msg.consume();
            }
        }
        if(msg.type == EventType.KEYBOARD) {
            // Releasing Escape or F10 opens the pause menu, the same as show_pause_menu.
            if(msg.message.equals("escape_up")
            || msg.message.equals("f10_up")) {
                GameController.ensureDialogMenu();
                msg.consume();
            }
        }
    }
    
    @Override
    public void onStart() { }
    /**
     * Executed every step to update the scene.
     * 
     * @param deltaTime The number of seconds to advance.
     */
    @Override
    public void step(float deltaTime) {
        // The intro timer is frozen while the scene transitions, so the fade does not use up the
        // delay.
        super.step(deltaTime);
        if(!transitioning) {
            if(introTimer > 0.0f) {
                introTimer -= deltaTime;
            }
            // The first step with the timer at or below zero slides the board in, adds the
            // skip-tutorial button, shows the cursor, and slides the special bar out with its
            // buttons disabled.
            if(introTimer <= 0.0f && !sceneStarted) {
                sceneStarted = true;
                GameBoard.getInstance().slideIn();
                ParBoxScreen.getInstance().addSkipTutorialButton();
                Cursor.getInstance().show();
                SpecialBar.getInstance().slideOut();
                SpecialBar.getInstance().disableButtons();
            }
        }
        if(GameController.gameMode == GameMode.ENDLESS) {
            SoundInstance bgm = SoundInstance.get("gameplay_bgm");
            SoundInstance bgmPanic = SoundInstance.get("gameplay_bgm_panic");
            // Both instances exist only for green and orange endless rounds, so the mixing below
            // is skipped for every other colour.
            if(bgm != null && bgmPanic != null) {
                ParBoxScreen pb = ParBoxScreen.getInstance();
                // Both ratios are the meter's value over its maximum, so each runs from 0 (empty)
                // to 1 (full).
                float panicVol = pb.panicMeter.getValue() / pb.panicMeter.getMaxValue();
                float timeVol = pb.timeMeter.getValue() / pb.timeMeter.getMaxValue();
                
                if(pb.panicMeter.color.alpha == 1.0f) {
                    // The main theme gets quieter as panic and time both fill: with panic 0.5 and
                    // time 0.8, it plays at 1 − 0.4 = 0.6.
                    bgm.setVolume(1f - (panicVol * timeVol));
                    // When panic nearly empties (below 3%) while the panic layer is at full
                    // volume, it fades over 0.5 s instead of cutting off. Otherwise the layer
                    // follows panicVol directly, but only once any fade has finished, so a running
                    // fade is not overwritten.
                    if(panicVol < 0.03f && bgmPanic.getVolume() == 1.0f) {
                        bgmPanic.fadeTo(panicVol, 0.5f, Easing.HERMITE);
                    } else if(bgmPanic.getVolumeEnvelope().isFinished()) {
                        bgmPanic.setVolume(panicVol);
                    }
                } else {
                    // While the panic meter is not fully opaque, only the time meter drives the
                    // main theme and the panic layer plays at full volume: with time at 0.25, the
                    // theme plays at 0.75.
                    bgm.setVolume(1f - timeVol);
                    bgmPanic.setVolume(1f);
                }
            }
            if(!tutorialTriggered) {
                GameBoard gb = GameBoard.getInstance();
                // The endless board is filled only once the board is idle, has slid in, has
                // settled, is unlocked, and is attached to a parent.
                if(!gb.isAnimating() && gb.hasSlidIn()
                && gb.isSettled() && !gb.isLocked()
                && gb.getParent() != null) {
                    if(Engine.getSaveData().getData("endless_tutorial_shown").equals("True")
                            && forceTutorial == false) {
                        // A returning player whose tutorial was shown gets a plain refill instead
                        // of the scripted layout.
                        gb.refill(64, 5);
                    } else {
                        Level l = new Level("endless");
                        l.parseLevelData("0,7,5|1,7,2|2,7," + "4|3,7,1|4,7,3|5,7,3|6,7,1|7,7,5"
                        + "|0,6,2|1,6,1|2,6," + "2|3,6,0|4,6,1|5,6,6|6,6,3|7,6,2"
                        + "|0,5,1|1,5,3|2,5,6|3,5,1|4,5,5|5,5,0|6,5,2|7,5,3"
                        + "|0,4,1|1,4,4|2,4,0|3,4,5|4,4,2|5,4,5|6,4,1|7,4,5"
                        + "|0,3,4|1,3,1|2,3,1" + "1|3,3,0|4,3,1|5,3,4|6,3,2|7,3,3"
                        + "|0,2,4|1,2,0|2,2,3" + "|3,2,0|4,2,4|5,2,6|6,2,4|7,2,3"
                        + "|0,1,5|1,1,4|2,1,3" + "|3,1,5|4,1,1|5,1,1|6,1,2|7,1,0"
                        + "|0,0,2|1,0,0|2,0,5" + "|3,0,4|4,0,2|5,0,3|6,0,1|7,0,5"
                        + "|5,4,101,This%SP%is%SP%a%SP%star!*/*You%SP%can%SP%move%SP%stars.*/*True"
                        + "|5,4,101,Three%SP%stars%BR%make%SP%a%SP%match!*/*In%SP%Endless%SP%Mode%COMMA"
                        + "%%SP%every%BR%move%SP%must%SP%make%SP%a%SP%match.*/*True"
                        + "|5,4,101,Try%SP%moving%SP%it%SP%left!*/*x*/*False*/*left"
                        + "|0,1,101,SPECIALBAR*/*Did%SP%you%SP%see%SP%that?!*/*That's%SP%"
                        + "\"special%SP%energy.\"*/*True"
                        + "|0,1,101,SPECIALBAR*/*Each%SP%match%SP%gives%BR"
                        + "%energy%SP%for%SP%that%SP%color.*/*When%SP%it's%SP%full%COMMA%"
                        + "%SP%you%SP%can%BR%use%SP%a%SP%special%SP%power!*/*True"
                        + "|5,2,101,Now%COMMA%%SP%this%SP%is%SP%a%SP%rock.*/*You%SP%can't"
                        + "%SP%move%SP%rocks!*/*True"
                        + "|0,0,101,TIMEMETER*/*This%SP%is%SP%the%BR%time%SP%meter!*/*x*/*True"
                        + "|0,0,101,TIMEMETER*/*If%SP%you%SP%run%SP%out%BR%of%SP%time...*/*It's"
                        + "%SP%game%SP%over!"
                        + "*/*True"
                        + "|0,0,101,TIMEMETER*/*You%SP%can%SP%gain%SP%time%BR%by%SP%making"
                        + "%SP%matches.*/*Chain%SP%reactions%SP%give%BR"
                        + "%even%SP%more%SP%time!*/*True"
                        + "|0,0,101,PANICMETER*/*This%SP%is%SP%the%BR%panic%SP%meter!*/*It"
                        + "%SP%fills%SP%while%SP%you're%BR%not%SP%making%SP%matches.*/*True"
                        + "|0,0,101,PANICMETER*/*If%SP%it%SP%fills%SP%up...*/*You%SP%can't"
                        + "%SP%gain%SP%time%BR%until%SP%it's%SP%empty!*/*True"
                        + "|2,4,101,This%SP%is%SP%a%SP%bomb.*/*Bombs%SP%are%SP%dangerous!"
                        + "*/*True"
                        + "|2,4,101,Bombs%SP%count%SP%down%SP%in%BR%real%SP%time!*/*They"
                        + "%SP%also%SP%tick%SP%faster%BR%as%SP%time%SP%passes.*/*True"
                        + "|2,4,101,If%SP%a%SP%bomb%SP%explodes...*/*It's%SP%game%SP%over!"
                        + "*/*True"
                        + "|2,4,101,Special%SP%powers%SP%are%SP%best%BR%at%SP%destroying"
                        + "%SP%bombs.*/*You%SP%can%SP%also%SP%defuse%BR%them%SP%yourself!"
                        + "*/*True"
                        + "|2,4,101,To%SP%start%SP%defusing%COMMA%%BR%double-click%SP%the"
                        + "%SP%bomb!*/*A%SP%perfect%SP%defuse%BR%gives%SP%a%SP%bonus.*/*False*/*none"
                        + "|2,4,101,ABSOLUTEPOS*/*70*/*-200*/*This%SP%is%SP%the%SP%inside%BR"
                        + "%of%SP%a%SP%bomb!*/*To%SP%defuse%SP%it%COMMA%%SP%trace%BR"
                        + "%along%SP%each%SP%wire.*/*True"
                        + "|2,4,101,ABSOLUTEPOS*/*70*/*-200*/*If%SP%you%SP%stray%SP%too%SP%far..."
                        + "*/*Valuable%SP%time%SP%will%BR%be%SP%wasted!*/*True"
                        + "|2,4,101,ABSOLUTEPOS*/*70*/*-200*/*You%SP%have%SP%to%SP%be%SP%careful"
                        + "%BR%with%SP%your%SP%time!*/*Okay?*/*True"
                        + "|2,4,101,ABSOLUTEPOS*/*70*/*-200*/*Huh?%BR%What%SP%do%SP%you%SP%mean"
                        + "%COMMA%*/*\"No%SP%time%SP%for%SP%that?\"*/*True"
                        + "|2,4,101,ABSOLUTEPOS*/*70*/*-200*/*Oh%COMMA%%SP%right.%SP%The%SP%bomb!"
                        + "%BR%Better%SP%defuse%SP%it!*/*Trace%SP%across%SP%all"
                        + "%BR%the%SP%wires.*/*False|");
                        // The sparkle is placed at (5, 4), the cell the first tutorial messages
                        // point to.
                        l.sparkleX = 5;
                        l.sparkleY = 4;
                        gb.queueSpawn(l.levelData);
                    }
                    // Set after either branch, so neither the refill nor the tutorial is queued
                    // again in this scene.
                    tutorialTriggered = true;
                }
            }
        }
    }
}
