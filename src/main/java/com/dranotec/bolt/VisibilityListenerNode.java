package com.dranotec.bolt;

/**
 * A node which throws an event when its parent becomes visible, and another when it becomes invisible.
 */
public final class VisibilityListenerNode extends BoltObject {

    /**
     * Starts true, so a parent that is invisible on the first step reports became_invisible, while
     * a visible one reports nothing.
     */
    private boolean wasVisible = true;                        // the visibility flag; assumed true initially
    public boolean throwGlobalEvents = false;                 // whether or not to also dispatch unconsumed events globally
    
    /**
     * Constructor - creates a new VisibilityListener.
     */
    public VisibilityListenerNode() {
        super("CVisibilityListener");
    }

    /**
     * Checks visibility against last visibility and sends an event to the parent on a change.
     * 
     * @param delta                         the elapsed time in seconds
     */
    @Override
    public final void step(float delta) {
        
        super.step(delta);
        DrawableObject p = (DrawableObject)parent;
        
        // report visibility changes
        boolean nowVisible = p.isVisible();
        Event msg = null;
        if (!wasVisible && nowVisible) {
            msg = new Event(parent, EventType.GAME, "became_visible");
        }
        else if (wasVisible && !nowVisible) {
            msg = new Event(parent, EventType.GAME, "became_invisible");
        }
        if (msg != null) {
            parent.handleMessage(msg);
            // Global dispatch happens only when the parent left the event unconsumed.
            if (!msg.isConsumed()) {
                if (throwGlobalEvents) {
                    Event.dispatch(msg);
                }
            }
        }
        
        // Updated every step, so each change is reported once.
        wasVisible = nowVisible;
        
    }
    
}
