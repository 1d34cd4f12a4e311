package com.dranotec.bolt;

/**
 * A scene graph node specifying a timer which, when run out, triggers a timer finished event.
 */
public final class TimerNode extends BoltObject {
    
    /**
     * Whether or not to also dispatch timer events globally.
     */
    public boolean throwGlobalEvents;
    
    // instance variables
    private float startTime = -1, duration = 1, remaining = 1;
    /**
     * -1 repeats forever, n > 0 fires n + 1 times in all, and 0 fires once.
     */
    public int repeatCount = 0;
    private boolean running = false;
    
    /**
     * Constructor - creates a TimerNode of the given name with start time -1, duration 1, and repeat count 0.
     */
    public TimerNode(String name) {
        super(name);
    }
    
    /**
     * Checks if this interval is up; if so, dispatch an event and either repeat (if repeatCount > 0 or == -1) or stop.
     * 
     * @param delta                     the elapsed time in seconds
     */
    @Override
    public final void step(float delta) {
        
        super.step(delta);
        
        // check for timer finished
        if (running) {
            remaining -= delta;
            if (remaining <= 0) {
                
                // repeat
                if (repeatCount > 0 || repeatCount == -1) {
                    // remaining restarts at the full duration, and the overshoot is dropped. For
                    // example, remaining -0.2 becomes duration.
                    remaining = duration;
                    if (repeatCount != -1) {
                        repeatCount--;
                    }
                }
                else {
                    running = false;
                }
                
                // throw event
                Event msg = new Event(parent, EventType.GAME, name + "_timer_finish", repeatCount);
                parent.handleMessage(msg);
                if (throwGlobalEvents) {
                    Event.dispatch(msg);
                }
                
            }
        }
        
    }
    
    /**
     * Starts a timer for the given interval.
     *
     * @param interval          the start interval
     */
    public final void startTimer(float interval) {
        startTime = Engine.elapsedTime;
        duration = interval;
        remaining = interval;
        running = true;
    }
    
    /**
     * Returns the elapsed duration.
     * 
     * @return          the elapsed duration
     */
    public final float getTimerElapsed() {
        // Can exceed the duration by the last step's overshoot. For example, remaining -0.01 with
        // duration 1 gives 1.01.
        return duration - remaining;
    }
    
    /**
     * Returns the timer duration.
     * 
     * @return          the timer duration
     */
    public final float getDuration() {
        return duration;
    }
    
    /**
     * Stops the TimerNode.
     */
    public final void stop() {
        running = false;
    }
    
    /**
     * Restarts the TimerNode.
     */
    public final void restart() {
        startTime = Engine.elapsedTime;
        // Keeps the current duration and repeatCount.
        remaining = duration;
        running = true;
    }
    
    /**
     * Returns true if this TimerNode is running, false if not.
     * 
     * @return      true if this TimerNode is running, false if not
     */
    public final boolean isRunning() {
        return running;
    }
   
}
