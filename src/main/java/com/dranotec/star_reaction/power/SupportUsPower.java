/*
 * Power with no targets and no assets. It is always ready, and applying it expires it at once, so
 * it only shows its text.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialPower;

/**
 * Placeholder power that asks players to unlock Endless Mode. It expires as
 * soon as it is applied.
 */
public final class SupportUsPower extends SpecialPower {

    @Override
    public final String getName() {
        return "Support us by unlocking Endless Mode\n" +
                "special powers! They're super-powerful, and good\n" +
                "at destroying bombs and gaining back time!";
    }

    @Override
    public final String getLabel() {
        return "";
    }

    @Override
    public final void onActivate() {
        // Do nothing
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final ObjectType[] getTargetTypes() {
        // No target types are given, since applyEffect never creates a targeter.
        return null;
    }

    @Override
    public final void applyEffect() {
        // Expires straight away instead of embedding a Targeter, so no cell is ever picked.
        expire();
    }

    @Override
    public final String getKey() {
        return "Support us!";
    }

    @Override
    public final String getPowerId() {
        return "support_us";
    }
}
