package com.dranotec.bolt;

/**
 * A scene graph node specifying a value which can be changed, tweened, and limited.
 * Delta is used to change the value over time, which can be limited and clamped.
 * When a value hits the top or bottom of the limit, the node dispatches an event.
 */
public final class ValueNode extends BoltObject {

    /**
     * The value to keep track of
     */
    protected float value;

    /**
     * The limit of this node
     */
    protected Limit limit;

    /**
     * Tracking for notifying on minimum and maximum reached
     */
    protected float previousValue;

    /**
     * Delta for automatic increment/decrement.
     */
    protected float delta;

    /**
     * Whether this value is marked as dirty.
     */
    public boolean dirty;

    /**
     * Tween applied to the value during step()
     */
    public Tween tween;
    
    /**
     * If true, events are also dispatched globally.
     */
    public boolean throwGlobalEvents;
    
    /**
     * Creates a ValueNode of the given name, with the given starting value and limit.
     * 
     * @param name          the name of the ValueNode
     * @param value         the initial value
     * @param limit         the limit for the value
     */
    public ValueNode(String name, float value, Limit limit) {
        
        super(name);
        this.value = value;
        this.limit = limit;
        // Starting previousValue at value means no limit event is sent at construction.
        previousValue = value;
        delta = 0;
        dirty = false;
        tween = null;
        this.throwGlobalEvents = false;
        
    }

    /**
     * Parses a CValue from the given data.
     * 
     * @param data              the input data to read
     * @return                  the deserialized CValue
     */
    public static ValueNode parse(String data) {
        
        TagDataReader reader = new TagDataReader(data);
        if (!reader.getRootTag().equals("<CValue>")) {
            GameError error = GameError.fromKey("data_cast_fail");
            error.addDetail(reader.getRootTag() + " =/= <CValue>");
            Event.post(EventType.ERROR, "data_cast_fail", error);
        }

        // create the empty node
        ValueNode result = new ValueNode("CValue", 0, null);

        // deserialize properties
        String currentKey = "";
        while (reader.hasNext()) {
            currentKey = reader.next();
            if (currentKey.equals("value")) {
                // Parsed fields are set directly, so the value is not clamped to the parsed limit.
                result.value = reader.nextFloat();
            }
            else if (currentKey.equals("delta")) {
                result.delta = reader.nextFloat();
            }
            else if (currentKey.equals("limit")) {
                result.limit = Limit.parse(reader.next());
            }
            else if (currentKey.equals("base")) {
                BoltObject.deserialize(reader.next(), result);
            }
        }

        // return the parsed node
        return result;

    }
    
    /**
     * Clamps the value to the current limits, and sends limit messages if necessary.
     * Dispatches an event when the value hits its upper or lower limit.
     * [pv]name_minimum_value_reached
     * [pv]name_maximum_value_reached
     */
    private void clampAndNotify() {
        
        // limits
        if (limit != null) {
            value = limit.clamp(value);
            // Limit events fire only when the clamped value differs from previousValue. The
            // minimum is tested first, so when min equals max only the minimum event is sent.
            if (value != previousValue) {
                if (value <= limit.min) {

                    // throw event
                    Event msg = new Event(parent, EventType.GAME, name + "_minimum_value_reached");
                    // A detached node still clamps and can still dispatch globally.
                    if (parent != null) {
                        parent.handleMessage(msg);
                    }
                    if (throwGlobalEvents) {
                        Event.dispatch(msg);
                    }

                }
                else if (value >= limit.max) {

                    // throw event
                    Event msg = new Event(parent, EventType.GAME, name + "_maximum_value_reached");
                    if (parent != null) {
                        parent.handleMessage(msg);
                    }
                    if (throwGlobalEvents) {
                        Event.dispatch(msg);
                    }

                }
            }
        }
        
    }

    /**
     * Copies this node's attributes into any existing node.
     * 
     * @param node          the node to copy attributes into
     *                      (if null, the copied attributes are stored in a new ValueNode)
     * @return              the node this node was copied into
     */
    @Override
    public final Copyable copyInto(Copyable node) {
        
        if (node == null) {
            node = new ValueNode(name, value, null);
        }
        
        ValueNode dest = (ValueNode)node;
        dest.previousValue = previousValue;             // the last updated state of the value
        // value is copied before setLimit, because setLimit may clamp the copied value and notify.
        dest.value = value;                         // the current value
        dest.delta = delta;                         // the interval delta
        if (limit != null) {
            // The copy gets its own limit, so releasing one node's limit leaves the other intact.
            dest.setLimit((Limit)limit.createCopy());
        }
        else {
            dest.setLimit(null);                     // no limit
        }
        dest.dirty = dirty;
        dest.throwGlobalEvents = throwGlobalEvents;       // whether or not to also dispatch events globally
        
        return node;

    }
    
    /**
     * Tweens the value to the given target.
     * 
     * @param finalValue            the end value
     * @param duration              the tween length
     * @param easing                an easing function to apply to the value
     */
    public final void tweenTo(float finalValue, float duration, Easing easing) {
        // When the target equals the current value, an existing tween is reset and no event is
        // sent.
        if (this.value == finalValue) {
            if (tween != null) {
                tween.reset();
            }
        }
        else {
            
            // handle instantly updated values
            if (duration == 0) {
                // A zero duration sets the value at once and clamps it through the limit.
                if (tween != null) {
                    tween.duration = 0;
                    tween.reset();
                }
                previousValue = value;
                this.value = finalValue;
                clampAndNotify();
            }
            else {
                
                // lazily initialize the tween
                if (tween == null) {
                    tween = new Tween();
                }
                
                // set parameters
                float[] origins = new float[1];
                float[] destinations = new float[1];
                origins[0] = value;
                destinations[0] = finalValue;
                // The tween output is not passed through the limit in step().
                tween.setValuesAndEasing(origins, destinations, duration, easing);
                
            }
        }
    }

    /**
     * Handles tweenTo, passing other messages to the superclass.
     * Expects data as an Object array: target value, duration, easing function and optionally a loop mode.
     * 
     * @param event     the incoming Event object
     */
    @Override
    public final void handleMessage(Event event) {
        
        // handle tweenTo
        if (event.source == this) {
            // Only events whose source is this node are handled. data is [Float target, Float
            // duration, Easing] plus an optional LoopMode.
            if (event.message.equals("tweenTo")) {
                Object[] data = (Object[])(event.data);
                if (data.length == 3) {
                    tweenTo(((Float)data[0]).floatValue(), ((Float)data[1]).floatValue(), (Easing)data[2]);
                }
                else if (data.length == 4) {
                    if (tween == null) {
                        tween = new Tween();
                    }
                    tween.loopMode = (LoopMode)data[3];
                    tweenTo(((Float)data[0]).floatValue(), ((Float)data[1]).floatValue(), (Easing)data[2]);
                }
                else {
                    System.err.println("Invalid number of parameters for CValue.tweenTo (" + data.length + ")");
                }
                // The event is consumed even when the parameter count is rejected.
                event.consume();
            }
        }
        
        // otherwise, pass to superclass
        if (!event.isConsumed()) {
            super.handleMessage(event);
        }
        
    }
    
    /**
     * Sets the limit for this CValue.
     * 
     * @param limit         the limit to set
     */
    public final void setLimit(Limit limit) {
        if (this.limit != null) {
            this.limit.release();
        }
        this.limit = limit;
        if (limit != null) {
            if (limit.clamp(value) != value) {
                // Setting previousValue to the unclamped value makes the clamp below count as a
                // change. For example, value 5 with max 3 gives previousValue 5 and a maximum
                // event.
                previousValue = value;
                clampAndNotify();
            }
        }
    }

    /**
     * Write the ValueNode to a writer.
     * 
     * @param writer            the TagDataWriter to write to
     */
    @Override
    public final void serialize(TagDataWriter writer) {
        writer.openTag("CValue");
        writer.writeFloat("value", value);
        writer.writeFloat("delta", delta);
        if (limit != null) {
            writer.writeKey("limit");
            // The limit is written only when set; parse leaves it null otherwise.
            limit.serialize(writer);
        }
        writer.writeKey("base");
        super.serialize(writer);
        writer.closeTag();
    }
    
    /**
     * Override step to apply the delta and the tween to the value.
     * 
     * @param delta         the update delta time in seconds
     */
    @Override
    public final void step(float delta) {
        
        super.step(delta);
        
        // update delta
        if (this.delta != 0) {
            previousValue = value;
            // delta is a rate per second. For example, delta 2 over a 0.5 s step adds 1.
            value += (this.delta * delta);
            clampAndNotify();
        }
        
        // update tween
        if (tween != null) {
            if (!tween.isFinished()) {
                // The tween runs after the delta and overrides the value. previousValue is not
                // updated.
                value = tween.update(delta)[0];
                if (tween.isFinished()) {
                    
                    // throw final events
                    Event msg = new Event(parent, EventType.GAME, name + "_reached_target_value");
                    if (parent != null) {
                        parent.handleMessage(msg);
                    }
                    if (throwGlobalEvents) {
                        Event.dispatch(msg);
                    }
                    
                }
            }
        }
        
    }
    
    /**
     * Sets the current value to the given value (with limit checking, if a limit is set).
     * 
     * @param setting           the value to set
     */
    public final void setValue(float setting) {
        if (tween != null) {
            tween.reset();
        }
        previousValue = value;
        value = setting;
        clampAndNotify();
    }
    
    /**
     * Directly accesses the internal value.
     * 
     * @return          the value
     */
    public final float getValue() {
        return value;
    }
    
    /**
     * Override dispose to ensure the limit is released.
     */
    @Override
    public final void dispose() {
        if (limit != null) {
            limit.release();
        }
        super.dispose();
    }
    
    /**
     * Decrements the value by one and clamps it to the limit if available.
     */
    public final void decrement() {
        if (tween != null) {
            tween.reset();
        }
        previousValue = value;
        value -= 1;
        clampAndNotify();
    }
    
    /**
     * Sets the delta for this value node.
     * 
     * @param setting           the delta to set
     */
    public final void setDelta(float setting) {
        this.delta = setting;
    }
    
    /**
     * Sets the lower bound of this node's limit.
     * 
     * @param min               the new minimum
     */
    public final void setMin(float min) {
        limit.setMin(min);
    }
    
    /**
     * Sets the upper bound of this node's limit.
     * 
     * @param max               the new maximum
     */
    public final void setMax(float max) {
        limit.setMax(max);
    }
    
    /**
     * Gets the maximum for this value node.
     * 
     * @return                  the maximum for this value node
     */
    public final float getMaximum() {
        // Returns 0 when there is no limit.
        return (limit != null ? limit.max : 0);
    }
    
    /**
     * Creates a copy of this node.
     * 
     * @return      the copy of this node
     */
    @Override
    public final Copyable createCopy() {
        return copyInto(null);
    }

}
