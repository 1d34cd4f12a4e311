package com.dranotec.bolt;

/**
 * Behaviour when trigger action is finished
 */
public enum FinishPolicy {
    /**
     * Do nothing
     */
    NONE,

    /**
     * Remove the trigger
     */
    KILL,

    /**
     * Disable the trigger
     */
    TOGGLE
}
