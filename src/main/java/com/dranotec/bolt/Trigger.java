/*
 * Matches incoming events against one or more condition events. Once every condition has been met,
 * it sends copies of its action events to its owner, to a global dispatch, or to each action's own
 * source, depending on scope. Progress is kept in conditionMet. With useSingleFrame, this progress
 * is cleared whenever Engine.elapsedTime changes, so all conditions must arrive during the same
 * time stamp. After each firing, repeatCount and finishPolicy decide whether the trigger stays
 * enabled, is disabled, or removes itself from its owner. The owner must be set through setOwner
 * before a LOCAL trigger or a KILL policy fires.
 */
package com.dranotec.bolt;

import java.util.ArrayList;

/**
 * Check for message conditions before executing an action
 */
public final class Trigger {
    /**
     * Name of the trigger
     */
    public String name;

    /**
     * Enabled?
     */
    public boolean enabled;

    /**
     * Condition event to check
     */
    private Event[] conditions;

    /**
     * Action to take when the condition is met
     */
    private Event[] actions;

    /**
     * Scope of the trigger
     */
    public TriggerScope scope;

    /**
     * Source matching behaviour
     */
    public SourceMatch source;

    /**
     * Behaviour when trigger action is finished
     */
    public FinishPolicy finishPolicy;

    /**
     * Event consumption behaviour
     */
    public HandlePolicy handlePolicy;

    /**
     * Repeat count (-1 to repeat forever)
     */
    public int repeatCount;

    /**
     * Internal flag describing whether each condition
     * has been met
     */
    private boolean[] conditionMet;

    /**
     * Require each of the conditions to be simultaneously
     * met to fire?
     */
    public boolean useSingleFrame;

    /**
     * Last timestamp at which the condition flags were reset
     */
    private float lastStamp;

    /**
     * Owner object
     */
    public BoltObject owner;

    /**
     * Create a trigger
     *
     * @param name The trigger name
     *
     * @param condition The condition event
     *
     * @param action The action event
     */
    public Trigger(String name, Event condition, Event action,
                   TriggerScope scope) {
        // Defaults: strict source matching, no finish action, events stopped when matched, and
        // repeatCount 0, which means the trigger fires once and is then disabled.
        this.name = name;
        enabled = true;

        conditions = new Event[1];

        conditions[0] = condition;

        actions = new Event[1];

        actions[0] = action;

        this.scope = scope;
        this.source = SourceMatch.STRICT;
        this.finishPolicy = FinishPolicy.NONE;
        this.handlePolicy = HandlePolicy.HANDLE;
        this.repeatCount = 0;

        conditionMet = new boolean[1];

        useSingleFrame = false;

        lastStamp = -1;
    }

    /**
     * Create a multi-action trigger
     *
     * @param name The trigger name
     *
     * @param condition The condition event
     *
     * @param actions The action events
     */
    public Trigger(String name, Event condition, Event[] actions,
                   TriggerScope scope) {
        this.name = name;
        enabled = true;

        conditions = new Event[1];

        conditions[0] = condition;

        this.actions = actions;

        this.scope = scope;
        this.source = SourceMatch.STRICT;
        this.finishPolicy = FinishPolicy.NONE;
        this.handlePolicy = HandlePolicy.HANDLE;
        this.repeatCount = 0;

        conditionMet = new boolean[1];

        useSingleFrame = false;

        lastStamp = -1;
    }

    /**
     * Create a multi-condition, multi-action trigger
     */
    private Trigger(String name, Event[] conditions, Event[] actions,
                    TriggerScope scope) {
        // Used by parse and copy. The flag array is sized to match the conditions so that indices
        // line up.
        this.name = name;
        enabled = true;

        this.conditions = conditions;
        this.actions = actions;

        this.scope = scope;
        this.source = SourceMatch.STRICT;
        this.finishPolicy = FinishPolicy.NONE;
        this.handlePolicy = HandlePolicy.HANDLE;
        this.repeatCount = 0;

        conditionMet = new boolean[conditions.length];

        useSingleFrame = false;

        lastStamp = -1;
    }

    public static Trigger parse(String data){
        TagDataReader r = new TagDataReader(data);
    
        if(!r.getRootTag().equals("<Trigger>")){
            GameError err = GameError.fromKey("data_cast_fail");
            err.addDetail(r.getRootTag()+" =/= <Trigger>");
    
            Event.post(EventType.ERROR, "data_cast_fail", err);
        }

        // The arrays here are placeholders that are replaced once all keys are read. scope stays
        // null unless the data contains "scope".
        Trigger t = new Trigger("", new Event[1], new Event[1], null);

        ArrayList cond = new ArrayList();
        ArrayList act = new ArrayList();

        while(r.hasNext()){
            String key = r.next();

            if(key.equals("name")){ t.name = r.next(); }
            else if(key.equals("is_enabled")){ t.enabled = r.nextBoolean(); }
            else if(key.equals("scope")){ t.scope = TriggerScope.valueOf(r.next()); }
            else if(key.equals("source")){ t.source = SourceMatch.valueOf(r.next()); }
            else if(key.equals("finish_policy")){  t.finishPolicy = FinishPolicy.valueOf(r.next()); }
            else if(key.equals("handle_policy")){ t.handlePolicy = HandlePolicy.valueOf(r.next()); }
            else if(key.equals("repeat_count")){ t.repeatCount = r.nextInt(); }
            else if(key.equals("use_single_frame_conditions")){ t.useSingleFrame = r.nextBoolean(); }
            else if(key.equals("condition")){ cond.add(Event.parse(r.next())); }
            else if(key.equals("action")){ act.add(Event.parse(r.next())); }
        }

        // Conditions and actions keep their order in the stream. If there are no "condition" keys,
        // the arrays are empty.
        t.conditions = (Event[])cond.toArray(new Event[cond.size()]);
        t.actions = (Event[])act.toArray(new Event[act.size()]);
            
        t.conditionMet = new boolean[cond.size()];

        return t;
    }

    /**
     * Copy a trigger
     *
     * @return The copy
     */
    public final Trigger copy() {
        // Events are rebuilt as new objects, but their source and data references are shared.
        // Partial condition progress and lastStamp are copied too. The copy's owner is left null.
        Event[] cond = new Event[conditions.length];

        for(int i=0; i<conditions.length; i++)
            cond[i] = new Event(conditions[i].source, conditions[i].type, conditions[i].message, conditions[i].data);

        Event[] act = new Event[actions.length];

        for(int i=0; i<actions.length; i++)
            act[i] = new Event(actions[i].source, actions[i].type, actions[i].message, actions[i].data);

        Trigger ret = new Trigger(name, cond, act, scope);

        // copy state
        for(int i=0; i<conditionMet.length; i++)
            ret.conditionMet[i] = conditionMet[i];

        ret.useSingleFrame = useSingleFrame;
        ret.lastStamp = lastStamp;

        ret.source = source;
        ret.finishPolicy = finishPolicy;
        ret.handlePolicy = handlePolicy;
        ret.repeatCount = repeatCount;
        ret.enabled = enabled;

        return ret;
    }

    /**
     * Apply a message
     *
     * @param e The event to check
     */
    public final void apply(Event e) {
        // The first call at a new elapsedTime clears all progress, so conditions from earlier
        // stamps no longer count.
        if(useSingleFrame) {
            if(lastStamp != Engine.elapsedTime) {
                lastStamp = Engine.elapsedTime;

                for(int i=0; i<conditionMet.length; i++)
                    conditionMet[i] = false;
            }
        }

        // Only unmet conditions are tested. STRICT compares source references, NAME compares
        // source names, and ANY accepts every source. If an unmet condition fails the source test,
        // the loop breaks, so later conditions are not checked for this event.
        for(int i=0; i<conditions.length; i++) {
            if(!conditionMet[i]) {
                Event cond = conditions[i];

                if(source == SourceMatch.STRICT ? e.source == cond.source :
                   (source == SourceMatch.NAME ? e.source.name.equals(cond.source.name) : true)) {
                    if(e.type == cond.type && e.message.equals(cond.message)) {
                        // HANDLE stops the event from going further; CATCH marks it consumed but
                        // lets it continue.
                        if(handlePolicy == HandlePolicy.HANDLE) {
                            e.stop();
                        } else {
                            e.consume();
                        }

                        conditionMet[i] = true;

                        // all conditions must be met before the actions fire
                        if(conditions.length != 1) {
                            for(int j=0; j<conditionMet.length; j++) {
                                if(!conditionMet[j])
                                    return;
                            }
                        }

                        // Progress is cleared before the actions run, so the next firing needs
                        // every condition again.
                        for(int j=0; j<conditionMet.length; j++)
                            conditionMet[j] = false;

                        for(Event action: actions) {
                            // Each action is sent as a fresh copy, so handlers never change the
                            // stored template.
                            Event act = new Event(action.source, action.type, action.message, action.data);

                            // LOCAL sends to the owner. GLOBAL, or an action with no source, goes
                            // through Event.dispatch. Otherwise (TARGET) the action goes to its
                            // own source.
                            if(scope == TriggerScope.LOCAL) {
                                owner.handleMessage(act);
                            } else if(scope == TriggerScope.GLOBAL || action.source == null) {
                                Event.dispatch(act);
                            } else {
                                action.source.handleMessage(act);
                            }
                        }

                        // TOGGLE disables the trigger after every firing, whatever the repeat
                        // count.
                        if(finishPolicy == FinishPolicy.TOGGLE)
                            enabled = false;

                        // Worked example with repeatCount 2: the first firing leaves 1, the second
                        // leaves 0, and the third disables the trigger (or removes it under KILL),
                        // so it fires 3 times. A count of -1 never changes.
                        if(repeatCount == 0) {
                            if(finishPolicy == FinishPolicy.KILL) {
                                owner.removeTrigger(this);
                            } else {
                                enabled = false;
                            }
                        } else if(repeatCount != -1) {
                            repeatCount--;
                        }
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Write trigger data to a tag stream
     *
     * @param w The output stream
     */
    public final void write(TagDataWriter w) {
        // Writes the same keys that parse reads. Conditions are written before actions, each under
        // its own key, which keeps their order.
        w.openTag("Trigger");

        w.writeValue("name",name);
        w.writeBoolean("is_enabled",enabled);
        w.writeValue("scope",scope.name());
        w.writeValue("source",source.name());
        w.writeValue("finish_policy",finishPolicy.name());
        w.writeValue("handle_policy",handlePolicy.name());
        w.writeInt("repeat_count",repeatCount);
        w.writeBoolean("use_single_frame_conditions",useSingleFrame);

        for(int i=0; i<conditions.length; i++) {
            w.writeKey("condition");
            conditions[i].serialize(w);
        }
 
        for(int i=0; i<actions.length; i++) {
            w.writeKey("action");
            actions[i].serialize(w);
        }

        w.closeTag();
    }

    /**
     * Set a trigger's owner. Handle re-caststing local
     * events as necessary
     *
     * @param o The new owner
     */
    public final void setOwner(BoltObject o) {
        // For LOCAL scope, conditions whose source was the old owner are moved to the new owner,
        // and every action is retargeted to it. Other scopes change only the owner field.
        if(scope == TriggerScope.LOCAL) {
            for(Event e: conditions)
                if(e.source == owner)
                    e.source = o;

            for(Event e: actions)
                e.source = o;
        }

        owner = o;
    }

    /**
     * Clone a trigger
     *
     * @return A copy of the trigger
     */
    @Override
    public final Object clone() {
        // Returns copy() rather than going through Object.clone.
        return copy();
    }
}
