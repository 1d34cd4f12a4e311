package com.dranotec.bolt;

/**
 * Severity level enumeration used by the ErrorReport class.
 *
 */
public enum Severity {
    /**
     * WARNING is only produced for keys in the ErrorReport warnings table. Every other key, known
     * or unknown, is CRITICAL.
     */
    WARNING, CRITICAL
}
