package com.dranotec.bolt;

import com.dranotec.bolt.platform.Tokenizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Core base class for the Bolt API. BoltObjects can be nested arbitrarily
 * deep, store custom data and receive and generate events.
 *
 */
public class BoltObject extends Copyable implements Comparable {

    /**
     * Built on the first create call and registered under BoltObject.class, so release can return
     * instances to it by class.
     */
    private static ObjectPool pool = null;
    /**
     * Global switch shared by every object. When false, neither init nor addChild initialises
     * children.
     */
    public static boolean updateChildren = true;
    public String name;
    public String type;
    public boolean sortWithParent;
    /**
     * Created on the first setData. Insertion order is kept, so serialize writes entries in the
     * order they were first set.
     */
    private LinkedHashMap data;
    private float priority;
    /**
     * Holds type/value pairs pushed by addAction: even positions hold types, odd positions hold
     * values.
     */
    private Stack actions;
    protected boolean initialized;
    protected boolean disposed;
    public boolean disposeOnRemove;
    public BoltObject disposeTarget;
    public String disposeEvent;
    public String linkObject;
    protected boolean linked;
    protected boolean inherited;
    protected BoltObject parent;
    private Scene scene;
    protected ArrayList children;
    private boolean sortPending;
    public boolean propagatesEvents;
    public boolean sendsStep;
    private ArrayList triggers;
    /**
     * Used as a set: keys are tag names and values are always null.
     */
    private HashMap tags;
    public boolean alwaysActive;
    protected float elapsed;
    public boolean active;
    protected boolean frozen;
    public boolean steppable;

    /**
     * Standalone flag indicates this object is not part of the main flow of a
     * scene. Standalone objects can step even when they have no scene.
     */
    public boolean standalone;

    /**
     * Callers go through create to get pooled instances. This constructor is used for the pool
     * prototype and by copyInto when it has no target.
     */
    protected BoltObject(String name) {
        hidden = false;
        this.name = name;
        type = "BoltObject";
        sortWithParent = true;
        data = null;
        priority = 0.0f;
        actions = null;
        initialized = false;
        disposed = false;
        disposeOnRemove = true;
        disposeTarget = null;
        disposeEvent = null;
        linkObject = "";
        linked = false;
        inherited = false;
        parent = null;
        scene = null;
        children = new ArrayList();
        sortPending = false;
        propagatesEvents = false;
        sendsStep = false;
        triggers = new ArrayList();
        tags = null;
        alwaysActive = false;
        elapsed = 0.0f;
        active = true;
        frozen = false;
        steppable = true;
        standalone = false;

    }

    /**
     * Creates a new BoltObject.
     *
     * @param name Name for this object
     * @return New BoltObject
     */
    public static BoltObject create(String name) {

        if (pool == null) {
            pool = new ObjectPool(new BoltObject("obj"));
            PoolRegistry.register(BoltObject.class, pool);
        }

        BoltObject obj = (BoltObject)pool.obtain();
        // The name is copied, so a null name throws here.
        obj.name = new String(name);
        return obj;
    }

    /**
     * Loads a BoltObject from a serialized data string.
     *
     * @param text Serialized data string
     * @param target Target BoltObject to load the data into, or null to create
     *               a new BoltObject
     *
     * @return Target BoltObject
     */
    public static BoltObject deserialize(String text, BoltObject target) {

        int i;
        String key, type, argType, target_id, action, str, property;
        BoltObject child;
        BoltObject obj;
        Object argument;
        ArrayList args;
        TagDataReader tr = new TagDataReader(text);

        // A wrong root tag is reported through an ERROR event, but reading still goes on below.
        if (!tr.getRootTag().equals("<BoltObject>")) {
            GameError e = GameError.fromKey("data_cast_fail");
            e.addDetail(tr.getRootTag() + " =/= <BoltObject>");
            Event.post(EventType.ERROR, "data_cast_fail", e);
        }

        if (target == null) {
            obj = BoltObject.create("obj");
        } else {
            obj = target;
        }

        // Each branch must consume exactly its own value tokens, or the next value would be read
        // as a key. Keys not listed here are passed over.
        while (tr.hasNext()) {

            key = tr.next();

            if (key.equals("name")) {
                // Restores the spaces that serialize encodes as %SP%, so the name travels as a
                // single token.
                obj.name = tr.next().replace("%SP%", " ");
                continue;
            }
            if (key.equals("type")) {
                obj.type = tr.next();
                continue;
            }
            if (key.equals("priority")) {
                obj.priority = tr.nextFloat();
                continue;
            }
            if (key.equals("link_object")) {

                obj.linkObject = tr.next();
                // The link name is kept even if the asset is missing or is not an OBJECT asset.
                // Only a loaded OBJECT asset is linked.
                Asset a = Asset.load(obj.linkObject);
                if (a != null && a.getType() == AssetType.OBJECT) {
                    obj.link(a);
                }

                continue;
            }
            if (key.equals("data")) {

                // Two tokens, key then value, matching what serialize writes. Values come back as
                // Strings, whatever type they were when saved.
                str = tr.next();
                property = tr.next();
                obj.setData(DataFiles.unescape(str), DataFiles.unescape(property));

                continue;
            }
            if (key.equals("component")) {

                obj.addChild(DataFiles.loadObject(tr.next()));

                continue;
            }
            if (key.equals("tag")) {

                obj.addTag(DataFiles.unescape(tr.next()));

                continue;
            }
            if (key.equals("trigger")) {

                obj.addTrigger(Trigger.parse(tr.next()));

                continue;
            }
        }

        //handle action calls
        if (obj.actions != null) {

            // Only odd positions are read, which are the action values; the type at each even
            // position is skipped. Each value is "%%"-separated: target kind, target name, action
            // name, then type/value argument pairs.
            i = 1;

            while (i < obj.actions.size()) {

                str = (String)obj.actions.get(i);
                Tokenizer t = new Tokenizer(str, "%%");
                type = t.next();
                target_id = t.next();

                child = null;
                if (type.equals("component")) {
                    child = obj.getChild(target_id);
                } else if (type.equals("embedded")) {
                    // The embedded form casts this object to DrawableObject.
                    child = ((DrawableObject)obj).findEmbedded(target_id);
                }

                if (child != null) {

                    action = t.next();
                    args = new ArrayList();

                    while (t.hasMore()) {
                        argType = t.next();
                        argument = null;
                        if (argType.equals("string")) {
                            argument = t.next();
                        } else if (argType.equals("int")) {
                            argument = t.nextInt();
                        } else if (argType.equals("float")) {
                            argument = t.nextFloat();
                        } else if (argType.equals("boolean")) {
                            str = t.next();
                            // An empty boolean token is read as false.
                            if (str.equals("")) {
                                argument = false;
                            } else {
                                argument = Boolean.parseBoolean(str);
                            }
                        }

                        if (argument != null) {
                            args.add(argument);
                        } else {
                            System.err.println("Null value! (Value type: " + argType + ")");
                        }
                    }
                    // Sent as a SETTER event with no source, e.g. action "speed" with float 2.5
                    // becomes message "set_speed" with data [2.5]. With no source, the built-in
                    // GAME messages in handleMessage never match.
                    Event e = new Event(null, EventType.SETTER, "set_" + action, args.toArray());
                    child.handleMessage(e);
                }

                i += 2;
            }
        }
        return obj;
    }

    /**
     * The child is detached in every case, but disposed only when its disposeOnRemove flag is set.
     */
    private void removeChild(BoltObject child) {

        children.remove(child);
        if (child.disposeOnRemove) {
            child.dispose();
        }
    }

    public static BoltObject parse(String text) {
        return deserialize(text, null);
    }

    /**
     * Compares the effective priorities of this object and another one.
     *
     * @param other Object to compare with
     *
     * @return -1 if this object is lower, 1 if higher, 0 if equal or other is null
     */
    public int compareHeight(BoltObject other) {

        // Children are ordered by effective priority, and ties return 0. Collections.sort is
        // stable, so equal-priority children keep their relative order.
        int ret = 0;
        if (other != null) {

            float us = this.getEffectivePriority();
            float them = other.getEffectivePriority();

            if (us < them) {
                ret = -1;
            } else if (us != them) {
                ret = 1;
            }
        }

        return ret;
    }

    /**
     * Copies this BoltObject's state into another one.
     *
     * @param target BoltObject to copy into, or null to create a new BoltObject
     *
     * @return The filled-in copy
     */
    @Override
    public Copyable copyInto(Copyable target) {

        Set keyset;
        Map.Entry mapentry;
        Trigger trigger;
        BoltObject nt;
        BoltObject child;
        // With no target, the copy is built with the constructor and does not come from the pool.
        nt = (BoltObject)(target == null ? new BoltObject(new String(this.name)) : target);

        // The target's old state is cleared first, and its old children are released back to their
        // pools.
        nt.data = null;
        for (Object o : nt.children) {
            child = (BoltObject)o;
            child.release();
        }
        nt.children.clear();
        nt.triggers.clear();
        nt.tags = null;

        nt.visible = this.visible;
        // The copy starts uninitialised, not disposed, and with zero elapsed time, so it can go
        // through init afresh.
        nt.initialized = false;
        nt.disposed = false;
        nt.elapsed = 0.0f;
        nt.propagatesEvents = this.propagatesEvents;
        nt.sendsStep = this.sendsStep;
        nt.name = new String(this.name);
        nt.type = new String(this.type);
        nt.sortWithParent = this.sortWithParent;
        nt.disposeOnRemove = this.disposeOnRemove;
        // The dispose target is shared, not copied.
        nt.disposeTarget = this.disposeTarget;
        nt.disposeEvent = this.disposeEvent;
        nt.linkObject = this.linkObject;
        nt.linked = this.linked;
        nt.inherited = this.inherited;
        nt.active = this.active;
        nt.frozen = this.frozen;
        nt.steppable = this.steppable;
        nt.standalone = this.standalone;
        nt.alwaysActive = this.alwaysActive;

        // The copy is detached: it has no scene and no parent until it is added somewhere.
        nt.scene = null;
        nt.priority = this.priority;
        nt.parent = null;

        if (this.data != null) {

            nt.data = new LinkedHashMap();
            keyset = this.data.entrySet();
            for (Object o : keyset) {
                mapentry = (Map.Entry)o;
                // Keys are copied, but values are shared by reference with the source.
                nt.data.put(new String((String)mapentry.getKey()), mapentry.getValue());
            }
        }

        for (Object o : this.children) {
            child = (BoltObject)o;
            nt.addChild((BoltObject)child.createCopy());
        }
        // addChild marked the copy for sorting, but this replaces that with the source's own
        // pending flag.
        nt.sortPending = this.sortPending;

        for (Object o : this.triggers) {
            trigger = (Trigger)o;
            // addTrigger makes the copy the owner of each copied trigger.
            nt.addTrigger(trigger.copy());
        }

        if (this.tags != null) {

            nt.tags = new HashMap();
            keyset = this.tags.entrySet();
            for (Object o : keyset) {
                mapentry = (Map.Entry)o;
                nt.tags.put(new String((String)mapentry.getKey()), mapentry.getValue());
            }
        }
        return nt;
    }

    /**
     * Cleans up this BoltObject for pooling.
     */
    public void release() {

        BoltObject child;
        // Releases depth first: child actions and subtrees first, then this object returns to the
        // pool for its runtime class.
        actions = null;
        for (Object o : this.children) {
            child = (BoltObject)o;
            child.release();
        }
        this.children.clear();

        // Looked up by runtime class, so subclasses go back to their own pool. With no registered
        // pool, the object is only marked hidden.
        ObjectPool op = PoolRegistry.getPool(this.getClass());
        if (op != null) {
            op.release(this);
        }

        // hidden marks a released instance. dispose and remove ignore hidden objects, and step
        // warns when one is stepped.
        hidden = true;
    }

    /**
     * Sets the priority of this BoltObject. Children are sorted by ascending
     * effective priority. If this BoltObject has a parent, changing the
     * priority marks the parent's children for re-sorting.
     *
     * @param priority New priority
     */
    public final void setPriority(float priority) {

        // The parent re-sorts on its next step or init, and only if this child sorts with its
        // parent.
        this.priority = priority;
        if (parent != null) {
            if (sortWithParent) {
                parent.sortPending = true;
            }
        }
    }

    public void link(Asset a) {

        // Linking happens at most once per object.
        if (!linked) {

            if (a != null && !a.isFailed()) {

                // Children and triggers are inherited only from an asset holding exactly one item.
                // Any other non-failed asset is still recorded as linked.
                if (a.getItemCount() == 1) {

                    BoltObject target = (BoltObject)a.getItem(0);
                    BoltObject c;

                    for (Object o : target.children) {
                        c = (BoltObject)o;
                        c = (BoltObject)c.createCopy();
                        // Inherited children are left out by serialize, because loading rebuilds
                        // them from link_object.
                        c.inherited = true;
                        this.addChild(c);
                    }

                    for (Object o : target.triggers) {
                        Trigger t = (Trigger)o;
                        this.addTrigger(t.copy());
                    }
                }

                linkObject = a.getName();
                linked = true;
            }
        }
    }

    /**
     * Passes an event into this BoltObject for processing.
     *
     * @param event Event object
     */
    public void handleMessage(Event event) {

        int i, size;
        Trigger trigger;
        BoltObject child;
        ArrayList list;

        if (!event.isConsumed()) {

            // Built-in messages apply only to GAME events this object sent to itself. kill stops
            // all further handling.
            if (event.source == this && event.type == EventType.GAME) {

                if (event.message.equals("kill")) {
                    remove();
                    event.consume();
                    return;
                } else if (event.message.equals("enable_trigger")) {
                    trigger = findTrigger((String)event.data);
                    if (trigger != null) {
                        trigger.enabled = true;
                    }
                    event.consume();
                } else if (event.message.equals("disable_trigger")) {
                    trigger = findTrigger((String)event.data);
                    if (trigger != null) {
                        trigger.enabled = false;
                    }
                    event.consume();
                } else if (event.message.equals("remove_trigger")) {
                    removeTriggerNamed((String)event.data);
                    event.consume();
                }
            }

            if (!event.isConsumed()) {

                //Apply enabled triggers to a snapshot of the trigger list
                size = triggers.size();
                // Triggers are applied to a snapshot with a fixed size, so triggers added or
                // removed while they run do not disturb this pass.
                if (size > 0) {

                    list = new ArrayList(triggers);

                    for (i = 0; i < size; i++) {

                        trigger = (Trigger)list.get(i);
                        if (trigger.enabled) {

                            trigger.apply(event);
                            if (event.isConsumed()) {
                                return;
                            }
                        }
                    }
                }

                if (propagatesEvents) {

                    // Marks the event as dispatched downward. Children that receive it then skip
                    // bubbling it back up, so it never loops parent to child to parent.
                    event.active = true;

                    size = children.size();
                    if (size > 0) {

                        //Propagate to children
                        list = new ArrayList(children);

                        for (i = 0; i < size; i++) {

                            child = (BoltObject)list.get(i);
                            // Only children that can step receive propagated events.
                            if (child.canStep()) {
                                child.handleMessage(event);
                            }

                            if (event.isConsumed()) {
                                return;
                            }
                        }
                    }
                }

                // Events that were neither dispatched nor sent downward bubble up to the parent.
                if (!event.isDispatched()) {
                    if (parent != null) {
                        if (!event.active) { //Don't pass along events we're auto-dispatching
                            parent.handleMessage(event);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the scene this BoltObject is a part of.
     *
     * @param scene Parent scene
     */
    public final void setScene(Scene scene) {
        // Only the root's scene is used, because getScene walks up to the root.
        this.scene = scene;
    }

    /**
     * Write order is name, type, priority, link, data, tags, triggers, then components.
     */
    public void serialize(TagDataWriter tw) {

        Map.Entry mapentry;
        BoltObject child;

        tw.openTag("BoltObject");
        tw.writeValue("name", name.replace(" ", "%SP%"));
        tw.writeValue("type", type);
        tw.writeFloat("priority", priority);

        if (!linkObject.equals("")) {
            tw.writeValue("link_object", linkObject);
        }

        if (data != null) {

            Iterator iterator = data.entrySet().iterator();
            String value;
            while (iterator.hasNext()) {
                mapentry = (Map.Entry)iterator.next();
                // Key and value are escaped and joined with a space, giving the two tokens
                // deserialize reads. Values are saved as their toString text.
                value = DataFiles.escape((String)mapentry.getKey()) + " "
                        + DataFiles.escape(mapentry.getValue().toString());
                tw.writeValue("data", value);
            }
        }

        if (tags != null) {

            Set keyset = tags.keySet();
            for (Object o : keyset) {
                tw.writeValue("tag", DataFiles.escape((String)o));
            }
        }

        for (Object o : triggers) {
            Trigger trigger = (Trigger)o;
            tw.writeKey("trigger");
            trigger.write(tw);
        }

        // This sorts the live child list, so serializing also reorders the children.
        Collections.sort(this.children);

        for (Object o : this.children) {

            child = (BoltObject)o;
            // Inherited children come from link_object and are not written again.
            if (!child.inherited) {

                tw.writeKey("component");

                if (DataFiles.dataRegistry == null) {
                    child.serialize(tw);
                } else {

                    Registry registry = DataFiles.dataRegistry;
                    child.serialize(tw);
                }
            }
        }

        tw.closeTag();
    }

    /**
     * Writes the value of every stored pair whose type equals o. Pairs stay aligned because
     * addAction always pushes two entries.
     */
    public final void serializeAction(TagDataWriter tw, String o) {

        if (actions != null) {

            for (int i = 0; i < actions.size(); i += 2) {
                if (((String)actions.get(i)).equals(o)) {

                    tw.writeValue("deserialize_action", (String)actions.get(i + 1));
                }
            }
        }
    }

    /**
     * Adds a trigger object to this BoltObject.
     *
     * @param trigger Template trigger
     */
    public final void addTrigger(Trigger trigger) {

        // Null triggers and repeats are ignored; the owner is set only on the first add.
        if (trigger != null) {
            if (!triggers.contains(trigger)) {

                triggers.add(trigger);
                trigger.setOwner(this);
            }
        }
    }

    /**
     * Adds a named object to this BoltObject's data set.
     *
     * @param name Name of the object.
     * @param data Data you want to store.
     */
    public final void setData(String name, Object data) {

        // Setting an existing key replaces its value but keeps its original position in the order.
        if (this.data == null) {
            this.data = new LinkedHashMap();
        }

        this.data.put(name, data);
    }

    /**
     * type goes on first and value second. deserialize reads only the values.
     */
    protected final void addAction(String type, String value) {
        if (actions == null) {
            actions = new Stack();
        }

        actions.push(type);
        actions.push(value);
    }

    /**
     * Gets a named object from this BoltObject's data set.
     *
     * @param name Key to look up
     *
     * @return Stored object, or null if there is none
     */
    public final Object getData(String name) {
        return data == null ? null : data.get(name);
    }

    /**
     * Initializes this BoltObject and, if updateChildren is set, its
     * uninitialized children.
     */
    public void init() {

        int i;
        int size;
        BoltObject child;

        // Runs once per object. Pending sorting is done first, so children initialise in priority
        // order.
        if (!initialized) {

            if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
                Logger.log(LogLevel.VERBOSE, "Initialized " + name);
            }

            initialized = true;

            if (sortPending) {
                Collections.sort(children);
                sortPending = false;
            }

            //propagate init() to children
            if (updateChildren) {
                size = children.size();
                for (i = 0; i < size; i++) {
                    child = (BoltObject)children.get(i);
                    if (!child.initialized) {
                        child.init();
                    }
                    // Size is re-read on every iteration, so children added during a child's init
                    // are initialised in the same pass.
                    size = children.size();
                }
            }
        }
    }

    /**
     * Steps this BoltObject, adding delta to its elapsed time. Active children
     * that are not hidden are stepped too. If the sendsStep flag is set, a
     * step event is sent as well.
     *
     * @param delta Time since last cycle
     */
    public void step(float delta) {

        // An inactive object does nothing: it has no elapsed time, no child steps and no step
        // event.
        if (active) {

            // A hidden object has been released to the pool. A warning is printed, but stepping
            // still continues.
            if (hidden) {

                System.err.println(this.scene);

                if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
                    Logger.logMessage("FREE OBJECT STEPPING!! " + getPath());
                }
                System.err.println("FREE OBJECT STEPPING!! " + name);
            }

            elapsed += delta;

            int size = children.size();
            BoltObject child;

            if (sortPending) {
                if (size > 0) {
                    Collections.sort(children);
                }
                sortPending = false;
            }

            //Step a snapshot of the children
            if (size > 0) {

                int i;
                // Children are stepped from a snapshot. A child released earlier in the pass is
                // hidden and so skipped.
                BoltObject[] arr = (BoltObject[])children.toArray(new BoltObject[size]);

                for (i = 0; i < size; i++) {

                    child = arr[i];
                    // Only active and hidden are checked here, not canStep.
                    if (child.active && !child.hidden) {
                        child.step(delta);
                    }
                }
            }

            // The step event is sent after all children have been stepped.
            if (sendsStep) {
                handleMessage(new Event(this, EventType.GAME, "step"));
            }
        }
    }

    /**
     * Removes a trigger object from this BoltObject.
     *
     * @param trigger Target trigger
     */
    public final void removeTrigger(Trigger trigger) {
        triggers.remove(trigger);
    }

    /**
     * Adds the target object as a child of this object.
     *
     * @param o Target object
     */
    public final void addChild(BoltObject o) {

        // Null is ignored. The child is not taken off any earlier parent's list, and duplicates
        // are not checked; the caller must handle both.
        if (o != null) {
            children.add(o);
            o.parent = this;

            // A new child is initialised at once only if this object is already initialised.
            // Otherwise it waits for this object's init.
            if (this.updateChildren) {
                if (this.initialized) {
                    if (!o.initialized) {
                        o.init();
                    }
                }
            }
            sortPending = true;
        }
    }

    /**
     * Indicates this BoltObject has been initialized.
     *
     * @return True if initialized, false otherwise.
     */
    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * Checks the local data hash to see if it contains a named object.
     *
     * @param name Key to check for
     *
     * @return True if the data set contains the key, false otherwise.
     */
    public final boolean hasData(String name) {
        return data == null ? false : data.containsKey(name);
    }

    /**
     * Comparator implementation, comparing effective priorities.
     *
     * @param o Object to compare with
     */
    @Override
    public int compareTo(Object o) {
        // A null argument compares as equal. A non-BoltObject argument fails the cast.
        return compareHeight((BoltObject)o);
    }

    /**
     * Disposes this object and cleans up all of its children and resources.
     */
    public void dispose() {

        // Runs at most once, and never for pooled (hidden) objects. disposed is set before
        // notifying, so a re-entrant dispose from the handler returns early.
        if (!disposed) {
            if (!hidden) {

                disposed = true;

                if (disposeTarget != null) {
                    String d;

                    if (disposeEvent != null) {
                        d = disposeEvent;
                    } else {
                        d = "dispose";
                    }

                    // The event message is disposeEvent, or "dispose" when that is unset.
                    disposeTarget.handleMessage(new Event(this, EventType.GAME, d));
                }

                if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
                    Logger.log(LogLevel.VERBOSE, "Disposed " + name);
                }

                // Iterates a copy because removeChild changes children. Children with
                // disposeOnRemove false are detached but left alive.
                for (Object o : new ArrayList(children)) {
                    removeChild((BoltObject)o);
                }

                // Deregistering happens before release, so the pooled instance stops receiving
                // events.
                Event.deregister(this);

                this.release();
            }
        }
    }

    /**
     * Removes a named object from the data hash.
     *
     * @param name Key to remove.
     */
    public final void removeData(String name) {
        if (data != null) {
            data.remove(name);
        }
    }

    @Override
    public Copyable createCopy() {
        // Unlike copyInto(null), the copy here comes from the pool.
        return copyInto(BoltObject.create(new String(this.name)));
    }

    /**
     * Removes the child with the given name from this object's children.
     *
     * @param name Child name
     */
    public final void removeChildByName(String name) {

        BoltObject child;
        int i, size;

        size = children.size();
        if (size != 0) {
            // Removes only the first match. Returning straight away keeps the loop from running on
            // the shortened list.
            for (i = 0; i < size; i++) {
                child = (BoltObject)children.get(i);
                if (child.name.equals(name)) {
                    children.remove(child);
                    if (child.disposeOnRemove) {
                        child.dispose();
                    }
                    return;
                }
            };
        }
    }

    /**
     * Gets the keys stored in the local data hash.
     *
     * @return An array list of keys for the data hash
     */
    public final ArrayList getDataKeys() {
        // Returns a fresh list, empty when no data has been set.
        return data == null ? new ArrayList() : new ArrayList(data.keySet());
    }

    /**
     * Indicates if this object has a child with the given name.
     *
     * @param name Child name
     *
     * @return True if the child exists in this object's child list, false otherwise.
     */
    public final boolean hasChild(String name) {

        int i;
        int size = children.size();

        if (size != 0) {

            for (i = 0; i < size; i++) {
                if (((BoltObject)children.get(i)).name.equals(name)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Gets the priority of this BoltObject.
     *
     * @return Priority
     */
    public final float getPriority() {
        return priority;
    }

    /**
     * Gets a child by name.
     *
     * @param name Name to search for
     *
     * @return Child with the given name, or null if one can't be found
     */
    /**
     * The attached child objects (components), in order. The list itself is returned, not a copy.
     */
    public final ArrayList getComponents() {
        return children;
    }

    public final BoltObject getChild(String name) {

        int i;
        int size = children.size();
        BoltObject child;

        if (size != 0) {
            for (i = 0; i < size; i++) {
                child = (BoltObject)children.get(i);
                if (child.name.equals(name)) {
                    return child;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Gets the sum of this BoltObject's priority and those of its parents.
     *
     * @return Effective priority
     */
    public float getEffectivePriority() {
        // Sums priorities up the chain. For example, grandparent 1, parent 2 and this 0.5 give
        // 3.5.
        return parent != null ? parent.getEffectivePriority() + priority : priority;
    }

    /**
     * Tags this BoltObject with a name.
     *
     * @param name Tag to add
     */
    public final void addTag(String name) {

        if (tags == null) {
            tags = new HashMap();
        }

        // Adding the same tag twice has no further effect.
        tags.put(name, null);
    }

    /**
     * Gets the total time this BoltObject has been stepped.
     *
     * @return Accumulated step time
     */
    public final float getElapsed() {
        return elapsed;
    }

    /**
     * Removes a tag.
     *
     * @param name Tag to remove
     */
    public final void removeTag(String name) {
        if (tags != null) {
            tags.remove(name);
        }
    }

    /**
     * Gets the scene this BoltObject is a part of.
     *
     * @return Bolt scene object
     */
    public final Scene getScene() {

        // Scenes set on non-root objects are ignored; only the root's scene counts.
        BoltObject o = this;

        while (o.parent != null) {
            o = o.parent;
        }

        return o.scene;
    }

    /**
     * Indicates whether this BoltObject has the given tag.
     *
     * @param name Tag to check for
     *
     * @return True if tagged, false otherwise
     */
    public final boolean hasTag(String name) {
        return tags == null ? false : tags.containsKey(name);
    }

    /**
     * Indicates this object and its parent(s) are an active state.
     *
     * @return True if object and all of its parents are active, false otherwise
     */
    public final boolean isEnabledInHierarchy() {

        // Checks this object and every ancestor, including the root.
        BoltObject o = this;

        while (o.parent != null) {
            if (!o.active) {
                return false;
            }
            o = o.parent;
        }

        return o.active;
    }

    /**
     * Makes this object active, so that it steps again.
     */
    public void activate() {
        active = true;
    }

    /**
     * Indicates whether this BoltObject can process steps.
     *
     * @return True if so, false if not.
     */
    public boolean canStep() {

        // The cheap local checks run first. alwaysActive skips the ancestry checks below, but not
        // these.
        if (hidden) {
            return false;
        }

        if (!steppable) {
            return false;
        }

        if (!initialized) {
            return false;
        }
        if (disposed) {
            return false;
        }

        Scene scene = getScene();

        // Standalone objects skip the scene checks. Others need a root scene that is not
        // transitioning.
        if (!standalone) {
            if (scene == null) {
                return false;
            }

            if (scene != null) {

                if (scene.transitioning) {
                    return false;
                }
            }
        }

        if (alwaysActive) {
            return true;
        }

        if (!standalone && parent != null) {
            if (parent instanceof DrawableObject) {
                if (((DrawableObject)parent).minimized) { //A minimized parent only lets its children step while its scene is current
                    return Engine.getCurrentScene() == scene;
                }
            }
        }

        // At the root, only standalone objects return true; otherwise the result depends on the
        // parent.
        return parent != null ? parent.canStep() : standalone;
    }

    /**
     * Gets the parent of this object.
     *
     * @return Parent object
     */
    public final BoltObject getParent() {
        return parent;
    }

    /**
     * Removes a trigger with the given name.
     *
     * @param name Trigger name
     */
    public final void removeTriggerNamed(String name) {

        // Removes only the first trigger with this name. Returning straight away avoids iterating
        // a changed list. A name that is not found is logged.
        for (Object o : triggers) {
            Trigger trigger = (Trigger)o;
            if (trigger.name.equals(name)) {
                triggers.remove(trigger);
                return;
            }
        }

        System.err.println("Couldn't remove trigger: " + name);
    }

    /**
     * Gets the trigger of the specified name.
     *
     * @param name Trigger name
     *
     * @return Target trigger, or null if one can't be found
     */
    public final Trigger findTrigger(String name) {

        Trigger trigger;

        for (Object o : triggers) {
            trigger = (Trigger)o;
            if (trigger.name.equals(name)) {
                return trigger;
            }
        }

        return null;
    }

    /**
     * Gets this object's root parent.
     *
     * @return Root object
     */
    public final BoltObject getRoot() {

        BoltObject p = this;

        while (p.parent != null) {
            p = p.parent;
        }

        return p;
    }

    /**
     * Strips all children from this object.
     */
    public final void removeAllChildren() {

        BoltObject child;

        // Removes from the front one at a time, so disposing each child never shifts the next one
        // unseen.
        while (!children.isEmpty()) {

            child = (BoltObject)children.get(0);
            children.remove(child);

            if (child.disposeOnRemove) {
                child.dispose();
            }
        }

        children.clear();
    }

    /**
     * Gets all of the descendent children of this object.
     *
     * @return Full list of all descendents of this object
     */
    public final ArrayList getAllDescendants() {

        // Depth-first, parent before its subtree. For example, children A (with A1) and B give [A,
        // A1, B].
        int i, size;
        BoltObject child;
        ArrayList ret;

        ret = new ArrayList();
        size = children.size();

        for (i = 0; i < size; i++) {

            child = (BoltObject)children.get(i);
            ret.add(child);
            ret.addAll(child.getAllDescendants());
        }

        return ret;
    }

    /**
     * Removes this object from its parent, or disposes it if it has none.
     */
    public void remove() {

        if (!hidden) {
            // Forces disposal, so a removed child is always disposed. Objects with no parent are
            // disposed directly.
            disposeOnRemove = true;
            if (parent != null) {
                parent.removeChild(this);
            } else {
                dispose();
            }
        }
    }

    /**
     * Gets this object's path.
     *
     * @return Delimited path to this object
     */
    public final String getPath() {
        // Dotted path from the root, with the scene name first if the root has one. For example,
        // scene "level", root "player" and child "gun" give "level.player.gun".
        return parent == null ? (scene == null ? name : scene.name + "." + name) : parent.getPath() + "." + name;
    }

    /**
     * Removes all triggers from this object.
     */
    public final void clearTriggers() {
        triggers.clear();
    }
}
