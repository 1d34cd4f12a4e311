package com.dranotec.bolt;

/**
 * Source matching behaviour
 */
public enum SourceMatch {
    /**
     * Any source matches
     */
    ANY,

    /**
     * A strict reference comparison
     * between the event source and the trigger
     * source
     */
    STRICT,

    /**
     * Checks whether the name of the event's source
     * matches the name of the trigger's source.
     */
    NAME
}
