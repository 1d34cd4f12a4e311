package com.dranotec.bolt;

/**
 * Only NONE and RESOLVE have movement branches in resolveCollision.
 */
public enum CollisionResponse {
    NONE, // objects are not moved
    RESOLVE, // move the objects out of each other
    CONSTRAIN};
