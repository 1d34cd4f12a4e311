package com.dranotec.bolt;

/**
 * BOTH halves each share, so the total correction stays unchanged.
 */
public enum ResponseTarget {
    NONE, // neither object responds
    FIRST, // only the first object responds
    SECOND, // only the second object responds
    BOTH}; // both objects respond
