package com.dranotec.bolt;

/**
 * Behaviour with regard to event handling. The handling policy
 * determines the disposition of a matched event
 * (whether it should continue to process)
 */
public enum HandlePolicy {
    /**
     * After matching, call the stop() method on an event
     * to halt any further processing.
     */
    HANDLE,

    /**
     * After matching, call the consume() method on an event
     * to pass it on but indicate that it has been matched.
     */
    CATCH
}
