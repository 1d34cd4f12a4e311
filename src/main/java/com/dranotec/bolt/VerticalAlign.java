/*
 * Vertical placement options that TextLabel reads when positioning lines and computing bounds.
 */
package com.dranotec.bolt;

/**
 * Vertical alignment
 */
public enum VerticalAlign {
    CENTER,
        TOP,
        BOTTOM
        }
