package com.dranotec.bolt;

/**
 * The scope which defines where a trigger sends its actions
 */
public enum TriggerScope {
    /**
     * Actions are sent to the trigger's owner
     */
    LOCAL,

    /**
     * Actions are dispatched globally
     */
    GLOBAL,

    /**
     * Actions are sent to their own source objects,
     * or dispatched globally if they have none
     */
    TARGET
}
