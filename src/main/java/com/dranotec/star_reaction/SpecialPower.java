/*
 * Base for the player's special powers. fromKey maps a color key to a concrete subclass, and for
 * single colors it picks a different class in endless mode; subclasses supply readiness, labels,
 * target types, activation and the effect. init calls onActivate, listens for game events, freezes
 * the par box time and meter, applies the effect and fits the targeter text. start queues a
 * power-use move, spends a shot, stores the origin and hides the targeter. deactivate then either
 * reapplies the effect for another shot or calls expire, which undoes the freezes, releases the
 * special bar, resets the cursor, increments the board's moves and removes the power from the
 * active layer.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Logger;
import com.dranotec.bolt.LogLevel;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.BoltObject;
import com.dranotec.star_reaction.power.AcidBurstPower;
import com.dranotec.star_reaction.power.AcidSplatter;
import com.dranotec.star_reaction.power.BlackHolePower;
import com.dranotec.star_reaction.power.ChainLightningPower;
import com.dranotec.star_reaction.power.ChemicalReaction;
import com.dranotec.star_reaction.power.Desaturate;
import com.dranotec.star_reaction.power.DesaturationRayPower;
import com.dranotec.star_reaction.power.DuplitronPower;
import com.dranotec.star_reaction.power.ElectroAcid;
import com.dranotec.star_reaction.power.FlarePower;
import com.dranotec.star_reaction.power.FractureBeam;
import com.dranotec.star_reaction.power.FreezeBeamPower;
import com.dranotec.star_reaction.power.GatlingBarrage;
import com.dranotec.star_reaction.power.GatlingGun;
import com.dranotec.star_reaction.power.GeyserSpell;
import com.dranotec.star_reaction.power.HeatRayPower;
import com.dranotec.star_reaction.power.IceAbility;
import com.dranotec.star_reaction.power.IceBurst;
import com.dranotec.star_reaction.power.LaserWeapon;
import com.dranotec.star_reaction.power.LightningStormPower;
import com.dranotec.star_reaction.power.LightningStrike;
import com.dranotec.star_reaction.power.LightningSwapPower;
import com.dranotec.star_reaction.power.MagmaBurstSpell;
import com.dranotec.star_reaction.power.EruptionPower;
import com.dranotec.star_reaction.power.PolarVortexPower;
import com.dranotec.star_reaction.power.SolarBeam;
import com.dranotec.star_reaction.power.SupportUsPower;
import com.dranotec.star_reaction.power.Vaporizer;

/**
 * The abstract representation object for all of the special
 * powers the player may possess.
 */
public abstract class SpecialPower extends DrawableObject {

    /**
     * Both counts default to one. start decrements shotsLeft, and deactivate reads it to choose
     * between another shot and expire.
     */
    public int maxShots = 1,shotsLeft = 1;
    /**
     * start sets this flag, deactivate clears it, and isActive reads it.
     */
    protected boolean powerActive = false;
    /**
     * These hold the coordinates passed to start, kept for subclasses.
     */
    protected int originY = 0,originX = 0;
    /**
     * The targeter is optional: every use is null-checked. It is hidden while a shot runs and
     * shown again when another shot remains.
     */
    protected Targeter target;

    public SpecialPower() {
        super("special_power");
        // Depth 99 lies below a special message's 9997, so a message shown over an active power
        // deactivates it.
        position.set(0,0,99);
    }

    /**
     * Factory method to create the correct type of SpecialPower
     * object based on the given string.
     * This by nature requires nesting and as such is terrible.
     * @param colorStr the string representation of the color+
     * @return a SpecialPower object of the correct subclass
     */
    public static SpecialPower fromKey(String colorStr) {

        // Primary colors
        if (colorStr.equals("red")) {
            // Single colors pick the first class outside endless mode and the second in endless
            // mode. For example, "red" gives FlarePower normally and EruptionPower in endless.
            if (GameController.gameMode != GameMode.ENDLESS) {
                return new FlarePower();
            } else {
                return new EruptionPower();
            }
        } else if (colorStr.equals("orange")) {
            if (GameController.gameMode != GameMode.ENDLESS) {
                return new LaserWeapon();
            } else {
                return new Vaporizer();
            }
        } else if (colorStr.equals("yellow")) {
            if (GameController.gameMode != GameMode.ENDLESS) {
                return new GatlingGun();
            } else {
                return new GatlingBarrage();
            }
        } else if (colorStr.equals("green")) {
            if (GameController.gameMode != GameMode.ENDLESS) {
                return new Desaturate();
            } else {
                return new AcidSplatter();
            }
        } else if (colorStr.equals("blue")) {
            if (GameController.gameMode != GameMode.ENDLESS) {
                return new IceAbility();
            } else {
                return new PolarVortexPower();
            }
        } else if (colorStr.equals("violet")) {
            if (GameController.gameMode != GameMode.ENDLESS) {
                return new LightningSwapPower();
            } else {
                return new LightningStormPower();
            }
        }

        // Primary combinations
        else if (colorStr.equals("red_orange")) {
            // Two-color keys list their colors in the fixed order red, orange, yellow, green,
            // blue, violet, and they ignore game mode. So "orange_red" matches nothing and falls
            // through to null.
            return new SolarBeam();
        } else if (colorStr.equals("red_yellow")) {
            return new HeatRayPower();
        } else if (colorStr.equals("red_green")) {
            return new MagmaBurstSpell();
        } else if (colorStr.equals("red_blue")) {
            return new GeyserSpell();
        } else if (colorStr.equals("red_violet")) {
            return new LightningStrike();
        } else if (colorStr.equals("orange_yellow")) {
            return new FractureBeam();
        } else if (colorStr.equals("orange_green")) {
            return new DesaturationRayPower();
        } else if (colorStr.equals("orange_blue")) {
            return new FreezeBeamPower();
        } else if (colorStr.equals("orange_violet")) {
            return new ChainLightningPower();
        } else if (colorStr.equals("yellow_green")) {
            return new AcidBurstPower();
        } else if (colorStr.equals("yellow_blue")) {
            return new IceBurst();
        } else if (colorStr.equals("yellow_violet")) {
            return new DuplitronPower();
        } else if (colorStr.equals("green_blue")) {
            return new ChemicalReaction();
        } else if (colorStr.equals("green_violet")) {
            return new ElectroAcid();
        } else if (colorStr.equals("blue_violet")) {
            return new BlackHolePower();
        } else if (colorStr.equals("support_us")) {
            // "support_us" is the one key that is not a color.
            return new SupportUsPower();
        } else {
            // Unknown keys return null, so callers must check the result. A null colorStr throws
            // on the first equals call.
            return null;
        }
    }

    /**
     * onActivate runs from init. applyEffect runs from init and again from deactivate when shots
     * remain. getPowerId names the move that start records.
     */
    public abstract boolean isReady();
    public abstract String getLabel();
    public abstract String getName();
    public abstract ObjectType[] getTargetTypes();
    public abstract void onActivate();
    public abstract void applyEffect();
    public abstract String getKey();
    public abstract String getPowerId();

    /**
     * Reverses what init set up and hands control back. deactivate calls this once shotsLeft
     * reaches zero.
     */
    public void expire() {
        ParBoxScreen.getInstance().timeFrozen = false;
        ParBoxScreen.getInstance().meterFrozen = false;
        SpecialBar.getInstance().releaseAll();
        Cursor.getInstance().reset();
        // The board's move counter is incremented once for each expired power.
        GameBoard.getInstance().moves++;
        Engine.activeLayer.remove(this);
    }

    /**
     * tempX and tempY become the stored origin for this shot.
     */
    public void start(int tempX,int tempY) {

        // First endless-mode use without the purchase: allow it once and offer the shop.
        if (
            !StarReactionGame.debugMode &&
            GameController.gameMode == GameMode.ENDLESS
        ) {
            // The flag is compared with the string "False". getData must return a non-null value
            // here, or the equals call throws.
            BoltObject save = Engine.getSaveData();
            if (
                save.getData("used_endless_power").equals("False") &&
                !SpecialBar.getInstance().hasEndlessPowers
            ) {
                // The flag is set before the dialog is built, so the offer appears at most once
                // while the saved flag stays "True". markSaveDirty flags the change for writing.
                save.setData("used_endless_power",(Object) "True");
                Engine.markSaveDirty();

                // Yes sends a GUI "goto_shop" event. The dialog is only added to the layer, so the
                // shot below still goes ahead.
                DialogYesNo support = new DialogYesNo("dialog_support_us");
                support.setText(
                    "Hey there! Glad you're enjoying Star Reaction.\n"+
                    "Normally, you'd have to buy the ability to use\n"+
                    "special powers in Endless Mode, but we'll let you\n"+
                    "use this one for FREE!\n"+
                    " \n"+
                    "We're indie game devs- please support us so we\n"+
                    "can keep making awesome games!\n"+
                    " \n"+
                    "Want to visit the Star Shop now?"
                );
                support.lowerButtons();

                support.setYesAction(
                    new Event(
                        null,
                        EventType.GUI,
                        "goto_shop"
                    )
                );

                Engine.activeLayer.add(support);
            }
        }

        // With no shots left, start only logs and changes no state. Otherwise a USE_POWER history
        // entry carrying the power id is queued on the board before the shot is spent.
        if (shotsLeft <= 0) {
            Logger.log(LogLevel.MAJOR,"ERROR: Special power should be out of shots, but start was called!!");
        } else {
            ActionHistory move = new ActionHistory(ActionType.USE_POWER);
            move.attributes.put("power_id",getPowerId());
            GameBoard.getInstance().queueMove(move);
            // For example, a fresh one-shot power drops from 1 to 0 here, so its next deactivate
            // calls expire.
            shotsLeft--;
            originX = tempX;
            originY = tempY;
            powerActive = true;
            // The targeter is hidden and stops stepping while the shot plays out.
            if (target != null) {
                target.invisible = true;
                target.steppable = false;
            }
        }
    }

    public final boolean isActive() {
        return powerActive;
    }

    /**
     * Called when a shot finishes. With shots remaining, the targeter is unembedded, applyEffect
     * reruns and the targeter is shown and stepped again; outside endless mode the tutorial also
     * advances. With none left, expire tears the power down.
     */
    public void deactivate() {
        powerActive = false;
        if (shotsLeft > 0) {
            if (target != null) {
                unembed(target);
                applyEffect();
                target.fitDirectionsText();
                target.invisible = false;
                target.steppable = true;
            }
            if (GameController.gameMode != GameMode.ENDLESS) {
                GameBoard.getInstance().advanceTutorial();
            }
        } else {
            expire();
        }
    }

    /**
     * onActivate runs before the target null check, so a targeter it assigns is the one whose text
     * gets fitted. applyEffect runs after time and the meter are frozen.
     */
    @Override
    public final void init() {
        super.init();
        onActivate();
        Event.addListener(this,EventType.GAME);
        // Freeze time and meter
        ParBoxScreen.getInstance().timeFrozen = true;
        ParBoxScreen.getInstance().meterFrozen = true;
        applyEffect();
        if (target != null) {
            target.fitDirectionsText();
        }
    }
}
