package com.dranotec.bolt;

/**
 * Base class for scene transition effects
 */
public abstract class Transition extends DrawableObject {
    /**
     * The from scene
     */
    protected Scene from;

    /**
     * The to scene
     */
    protected Scene to;

    /**
     * Should the "to" scene be marked as transitioning when the transition finishes?
     */
    public boolean showTo;

    /**
     * Should the "from" scene be marked as transitioning when the transition starts?
     */
    public boolean hideFrom;

    /**
     * Is the transition effect finished?
     */
    protected boolean finished;

    /**
     * Create a new transition
     */
    public Transition(Scene from, Scene to) {
        super("transition");

        this.from = from;
        this.to = to;

        showTo = true;
        hideFrom = true;

        finished = false;

        // A very high priority for a transition object.
        setPriority(999999);

        position.tweenTo(0,0,999999,0,Easing.CONSTANT);

        alwaysActive = true;

        standalone = true;
    }

    /**
     * Called when the transition is first set up
     */
    @Override
    public void init() {
        // Runs once, guarded by initialized. from must be non-null when hideFrom is set.
        if(!initialized) {
            super.init();

            if(hideFrom)
                from.transitioning = true;

            if(to != null)
                to.paused = true;
        }
    }

    /**
     * Finish the transition and switch to the "to" scene
     * if there is one.
     */
    public final void finish() {
        // Only the first call acts. Without a "to" scene, only the finished flag changes.
        if(!finished) {
            finished = true;

            if(to != null) {
                Engine.requestFrameReset();
                Engine.setScene(to);

                if(showTo){
                    to.transitioning = true;
                }

                // Cleared after switching, so releaseScenes no longer resets the old scene's flag.
                from = null;     
            }
        }
    }
    
    /**
     * Release both scenes, start the "to" scene if needed and
     * remove the transition from the active layer
     */
    public final void releaseScenes() {
        // Clears both transitioning flags and starts "to" only if it hasn't started. Then removes
        // the transition from the active layer.
        if(from != null)
            from.transitioning = false;

        if(to != null) {
            to.transitioning = false;

            if(!to.isStarted()) {
                to.start();
            }
        }

        Engine.activeLayer.remove(this);
    }
}
