package com.dranotec.bolt;

/**
 * Severity level enumeration used by the GameError class.
 *
 */
public enum Severity {
    /**
     * WARNING is only produced for keys in the GameError warnings table. Every other key, known
     * or unknown, is CRITICAL.
     */
    WARNING, CRITICAL
}
