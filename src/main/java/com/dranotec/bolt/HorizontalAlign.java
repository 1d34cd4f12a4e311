/*
 * Horizontal placement options that TextLabel reads when drawing lines and computing bounds.
 */
package com.dranotec.bolt;

/**
 * Horizontal alignment
 */
public enum HorizontalAlign {
    CENTER,
        LEFT,
        RIGHT
        }
