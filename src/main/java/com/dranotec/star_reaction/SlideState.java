/*
 * Four slide states: normal, reactable, reacting and changing color.
 */
package com.dranotec.star_reaction;

public enum SlideState {
    NORMAL,
    SLIDE_REACTABLE,
    SLIDE_REACTING,
    CHANGING_COLOR
}
