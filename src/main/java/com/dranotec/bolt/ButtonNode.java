package com.dranotec.bolt;

/**
 * A scene graph node for defining button properties and behaviours.
 * When initialized, a ButtonNode adds a child CBoundingBox preset to do standard mouse collision tests, unless one exists.
 */
public class ButtonNode extends BoltObject {

    /**
     * Object pool providing default instances
     */
    private static ObjectPool prototype = null;
    
    /**
     * The button's bounding box, assigned on init()
     */
    private BoundingBoxNode boundingBox;
    
    // Properties (and their defaults)
    
    /**
     * Button properties:
     *   enabled - whether or not the button should respond to events (default: true)
     *   pressed - whether or not a mouse down has been registered on the button without a press following yet
     *   index - the index of this button (default: -1)
     *   captureFocusWhenInvisible - whether or not to handle the mouse while invisible (default: false)
     *   throwGlobalEvents - whether or not to also dispatch button events globally (default: false)
     */
    protected boolean enabled = true;
    /**
     * Set by a down over the button and cleared only when a press fires. An up elsewhere leaves it
     * set, so a later up over the button can still fire press.
     */
    private boolean pressed = false;
    
    private int index = -1;
    public boolean captureFocusWhenInvisible = false;
    public boolean throwGlobalEvents = false;
    
    /**
     * Button state properties:
     *   holding - whether or not the button is being held
     *   prevMouseDown - whether or not the mouse button was down before the last mouse event
     *   mouseDown - whether or not the mouse button is currently down
     *   prevRolledOver - the rolled over state of the button before the last mouse event
     *   rolledOver - the mouse rollover state of this button
     *   mouseButton - the button of the last mouse event (left, right, or middle)
     */
    protected boolean holding = false;
    protected boolean prevMouseDown = false;
    protected boolean mouseDown = false;
    protected boolean prevRolledOver = false;
    protected boolean rolledOver = false;
    /**
     * Empty until the first mouse event. Both "" and "left" produce event names without a suffix.
     */
    private String mouseButton = "";              // one of left, right or middle
    
    /**
     * Hold properties:
     *   holdIntervalMax - the amount of time the button has to be held before dispatching a event (default: 1.0F)
     *   holdTimer - the button hold timer
     */
    public float holdIntervalMax = 1;
    /**
     * Reset to 0 on every down and up, and each time it reaches holdIntervalMax.
     */
    protected float holdTimer = 0;
    
    /**
     * Drag properties:
     *   draggable - whether or not the button should dispatch drag events (default: false)
     *   useDragMouseAttach - whether or not to pull the button towards the mouse location (default: true)
     *   useDefaultDragAction - whether to move the button with the mouse (default: true)
     *   dragging - whether or not the button is currently being dragged
     *   dragFloat - the fraction of the distance to the mouse moved per drag when the mouse is far away (default: 1.0F)
     */
    protected boolean dragging = false;
    public boolean draggable = false;
    // A passive button only marks its parent as a press target; it is set by game code.
    public boolean passive = false;
    public boolean useDragMouseAttach = true;
    public boolean useDefaultDragAction = true;
    /**
     * After the drag delta is applied, the object moves this fraction of its remaining distance to
     * the mouse. For example, 0.5 with the mouse 40 units away moves it 20.
     */
    public float dragFloat = 1.0F;
    
    /**
     * Creates an empty ButtonNode with no initial properties.
     */
    protected ButtonNode() {
        super("CButton");
    }
    
    /**
     * Parses a ButtonNode from the given data.
     * Assumes the data is surrounded by a <CButton> tag.
     * 
     * @param data          the input data to read
     * @return              the deserialized ButtonNode
     */
    public static ButtonNode parse(String data) {
        
        TagDataReader reader = new TagDataReader(data);
        // A mismatched root tag posts an error, but parsing still continues.
        if (!reader.getRootTag().equals("<CButton>")) {
            GameError error = GameError.fromKey("data_cast_fail");
            error.addDetail(reader.getRootTag() + " =/= <CButton>");
            Event.post(EventType.ERROR, "data_cast_fail", error);
        }

        // create the empty node
        ButtonNode result = ButtonNode.createDefault();

        // deserialize properties
        String currentKey = "";
        while (reader.hasNext()) {
            currentKey = reader.next();
            if (currentKey.equals("is_enabled")) {
                result.enabled = reader.nextBoolean();
            }
            else if (currentKey.equals("hold_interval_max")) {
                result.holdIntervalMax = reader.nextFloat();
            }
            else if (currentKey.equals("is_draggable")) {
                result.draggable = reader.nextBoolean();
            }
            else if (currentKey.equals("use_drag_mouse_attach")) {
                result.useDragMouseAttach = reader.nextBoolean();
            }
            else if (currentKey.equals("use_default_drag_action")) {
                result.useDefaultDragAction = reader.nextBoolean();
            }
            else if (currentKey.equals("drag_float")) {
                result.dragFloat = reader.nextFloat();
            }
            else if (currentKey.equals("capture_focus_when_invisible")) {
                result.captureFocusWhenInvisible = reader.nextBoolean();
            }
            else if (currentKey.equals("throw_global_events")) {
                result.throwGlobalEvents = reader.nextBoolean();
            }
            else if (currentKey.equals("base")) {
                BoltObject.deserialize(reader.next(), result);
            }
        }

        // return the parsed node
        return result;

    }
    
    /**
     * Creates a default ButtonNode, using an object pool.
     * 
     * @return          a default ButtonNode
     */
    public static ButtonNode createDefault() {
        
        // The pool is created and registered on the first call only. Later calls reuse it.
        if (prototype == null) {
            prototype = new ObjectPool(new ButtonNode());
            PoolRegistry.register(ButtonNode.class, prototype);
        }
        return (ButtonNode)prototype.obtain();
        
    }
    
    /**
     * Releases on parent of this node a mouseup event meeting this node's settings.
     */
    public final void fireMouseUp() {
        
        if (enabled) {
            
            // stop drag event
            dragging = false;
            
            // fire mouse button
            String msgString = "mouseup";
            // Suffix rule, used for every button event: left or unknown gives the bare name, right
            // appends "_right" and middle appends "_middle". For example, "mouseup_right".
            if (!mouseButton.equals("left")) {
                if (mouseButton.equals("right")) {
                    msgString += "_right";
                }
                else if (mouseButton.equals("middle")) {
                    msgString += "_middle";
                }
            }
            // The parent always gets the event directly. It is also dispatched globally only when
            // throwGlobalEvents is set.
            Event msg = new Event(parent, EventType.GUI, msgString);
            parent.handleMessage(msg);
            if (throwGlobalEvents) {
                Event.dispatch(msg);
            }
            
        }
        
    }
    
    /**
     * Copies this node's attributes into any existing node.
     * 
     * @param node          the node to copy attributes into
     *                      (if null, a new ButtonNode is created)
     * @return              the node this node was copied into
     */
    @Override
    public final Copyable copyInto(Copyable node) {
        
        if (node == null) {
            node = new ButtonNode();
        }
        super.copyInto(node);

        ButtonNode dest = (ButtonNode)node;
        // Runtime state (rollover, mouse down, hold, drag) is copied as well as settings.
        dest.mouseButton = new String(mouseButton);             // the mouse button of the last event
        dest.pressed = pressed;
        dest.index = index;
        dest.enabled = enabled;
        dest.rolledOver = rolledOver;                         // the rolledOver state of the button
        dest.prevRolledOver = prevRolledOver;                  // the previous rolledOver state of the button
        dest.mouseDown = mouseDown;                          // the mouse button state
        dest.prevMouseDown = prevMouseDown;                   // the previous mouse button state
        dest.holding = holding;                             // whether or not the button is being held
        dest.holdTimer = holdTimer;                           // the hold timer (increases while button is held)
        dest.holdIntervalMax = holdIntervalMax;               // the hold interval maximum
        dest.dragging = dragging;
        dest.draggable = draggable;                         // whether or not the button should send drag events
        dest.useDragMouseAttach = useDragMouseAttach;           // whether or not to pull the object to the mouse while dragging
        dest.useDefaultDragAction = useDefaultDragAction;         // whether or not to translate the object with the mouse on drag
        dest.dragFloat = dragFloat;                         // the amount by which to translate object on drag
        dest.captureFocusWhenInvisible = captureFocusWhenInvisible;    // whether or not to capture focus when invisible
        dest.throwGlobalEvents = throwGlobalEvents;               // whether or not to also dispatch events globally
        
        dest.boundingBox = null;                              // don't copy the bounding box: it's assigned when the copy is initialized
        
        return node;

    }
    
    /**
     * Releases the internal bounding box reference before releasing the object.
     */
    @Override
    public final void release() {
        // Drops the reference so a reused node never keeps the old bounding box. init() assigns it
        // again.
        boundingBox = null;
        super.release();
    }
    
    /**
     * Handles button collision states and throws button events based on mouse activity.
     * On GUI events:
     *   rollover from another object while rolled over : turn off rollover and mouse down, roll out [stop]
     *   lose_focus : turn off rollover and mouse down, roll out [consume]
     * On MOUSE events (while the parent is invisible and captureFocusWhenInvisible is not set, only the rollover state is cleared):
     *   *_down* : if rolled over, set mouse down, reset the hold timer and fire mousedown [consume if enabled]
     *   *_up* : clear mouse down and holding; fire mouseup if the mouse was down, and press if the button was pressed [consume if enabled]
     *   *_hold* : set holding if rolled over and the mouse was down, else clear it [consume if set, if enabled]
     *   mouse_move, mouse_drag, cbutton_refresh : check for collision with the bounding box, roll over or out,
     *     pass the event on to the parent and drag the parent if draggable
     * All events are then passed to the superclass.
     *
     * @param event             the mouse event passed to this object
     */
    @Override
    public final void handleMessage(Event event) {
        
        // The parent must be a DrawableObject.
        DrawableObject p = (DrawableObject)parent;
        boolean mouseColliding = false;
        
        /**
         * First, check for a rollover this object isn't involved in, and for focus loss.
         */
        if (event.type == EventType.GUI) {
            if (rolledOver) {
                // A rollover from another object while this button is rolled over takes the focus
                // away. The event is stopped rather than consumed.
                if (event.source != p) {
                    if (event.message.equals("rollover")) {
                        rolledOver = false;
                        mouseDown = false;
                        rollout();
                        event.stop();
                    }
                }
            }
            if (event.message.equals("lose_focus")) {
                rolledOver = false;
                mouseDown = false;
                rollout();
                event.consume();
            }
        }
        
        
        /**
         * Process event for button stuff.
         */
        if (event.type == EventType.MOUSE) {
            
            // get mouse coords for this button
            Link mouse = (Link)event.data;
            // Uses the world position in mouse.start. If the root is on another depth layer, it
            // recomputes from the screen coordinates in mouse.end.
            Location mouseWorld = mouse.start;
            DrawableObject r = (DrawableObject)getRoot();
            if (r.depthOrder != 0) {
                // recompute the mouse position for the root's depth order
                mouseWorld = InputManager.toWorld(mouse.end.getX(),
                                             mouse.end.getY(),
                                             Engine.getWorld(r.depthOrder));
            }
            
            // if the DrawableObject isn't visible and may not capture focus, clear the rollover state and skip the button handling
            if (!p.isVisible() && !captureFocusWhenInvisible) {
                // While the parent is invisible without captureFocusWhenInvisible, rolledOver is cleared without a rollout event,
                // and down, up, hold and move handling is skipped entirely.
                rolledOver = false;
                super.handleMessage(event);
                return;
            }
            
            // update previous state
            prevRolledOver = rolledOver;
            prevMouseDown = mouseDown;
            
            // find out which button has been pressed
            if (event.message.indexOf("_l_") != -1) {
                mouseButton = "left";
            }
            else if (event.message.indexOf("_r_") != -1) {
                mouseButton = "right";
            }
            else if (event.message.indexOf("_m_") != -1) {
                mouseButton = "middle";
            }
            
            // on Android, collide with the touch position directly
            boolean touchCollision = false;
            // On Android, down and up test the touch point directly. Elsewhere they rely on
            // rolledOver, which is set by move events.
            if (Engine.platformType == Platform.ANDROID) {
                touchCollision = boundingBox.shape.containsPoint(mouseWorld.getX(), mouseWorld.getY())
                               && (p.isVisible() || captureFocusWhenInvisible);
            }
            // buttons named "star" always count as touched
            if (p.name.equals("star")) {
                touchCollision = true;
            }
            
            // control rollovers and button activations
            if (event.message.indexOf("_down") != -1) {
                
                // holdTimer and pressed are updated even when the button is disabled. mouseDown,
                // the event and consumption need enabled.
                if (rolledOver || touchCollision) {
                    
                    // set activeButton status
                    if (enabled) {
                        mouseDown = true;
                    }
    
                    // reset the holding timer
                    holdTimer = 0;
    
                    // set the mouseDownEvent
                    pressed = true;
    
                    // fire mouseDownEvent
                    if (enabled) {
                        String msgString = "mousedown";
                        if (!mouseButton.equals("left")) {
                            if (mouseButton.equals("right")) {
                                msgString += "_right";
                            }
                            else if (mouseButton.equals("middle")) {
                                msgString += "_middle";
                            }
                        }
                        Event msg = new Event(parent, EventType.GUI, msgString);
                        parent.handleMessage(msg);
                        if (throwGlobalEvents) {
                            Event.dispatch(msg);
                        }
                    }
    
                    // consume the event
                    if (enabled) {
                        event.consume();
                    }
                    
                }
                
            }
            else if (event.message.indexOf("_up") != -1) {
                
                // turn off mouse pressed
                if (enabled) {
                    mouseDown = false;
                }
                
                // turn off hold and clear timer
                holding = false;
                holdTimer = 0;

                // release the mouse
                if (prevMouseDown) {
                    InputManager.initialized = false;
                    fireMouseUp();
                    if (enabled) {
                        event.consume();
                    }
                }
                
                // dispatch press event              
                if (pressed && (rolledOver || touchCollision)) {
                    
                    // fire press event
                    if (enabled) {
                        String msgString = "press";
                        if (!mouseButton.equals("left")) {
                            if (mouseButton.equals("right")) {
                                msgString += "_right";
                            }
                            else if (mouseButton.equals("middle")) {
                                msgString += "_middle";
                            }
                        }
                        Event msg = new Event(parent, EventType.GUI, msgString);
                        parent.handleMessage(msg);
                        if (throwGlobalEvents) {
                            Event.dispatch(msg);
                        }
                    }
    
                    // kill mouse up
                    pressed = false;
                    
                    if (enabled) {
                        event.consume();
                    }
                    
                }

            }
            else if (event.message.indexOf("_hold") != -1) {
                
                // holding is set only on a down and rollover that carried over from the previous
                // event. Otherwise it is cleared.
                if (rolledOver && prevRolledOver && prevMouseDown) {
                    
                    // set holding
                    holding = true;

                    // consume event
                    if (enabled) {
                        event.consume();
                    }
                    
                }
                else {
                    holding = false;
                }
                
            }
            else if (event.message.equals("mouse_move") || event.message.equals("mouse_drag") || event.message.equals("cbutton_refresh")) {
                
                // check visibility
                if (!p.isVisible() && !captureFocusWhenInvisible) {
                    // This returns before the superclass sees the event.
                    return;
                }
                
                // make sure that the DrawableObject is allowed to receive mouse events
                boolean amScreen = false;
                // This button may collide if nothing has focus or it already has focus. Otherwise
                // it may take focus only from a lower object, and only while no drag has claimed
                // the mouse.
                if (InputManager.screen == null || InputManager.screen == p) {
                    amScreen = true;
                }

                // compare the DrawableObject against the current screen
                if (!amScreen) {
                    if (InputManager.screen != null && !InputManager.initialized) {
                        if (p.compareHeight(InputManager.screen) > 0) {
                            amScreen = true;
                        }
                    }
                }
                
                // if we've been specified as screen, do collision
                if (amScreen) {
                    
                    // kill mouse down if it's true
                    if (mouseDown && !mouse.closed) {
                        mouseDown = false;
                    }

                    // check for collision
                    mouseColliding = boundingBox.shape.containsPoint(mouseWorld.getX(), mouseWorld.getY());
                    
                    // send missed / enters
                    if (mouseColliding) {
                        // rollover fires only on a real transition, when the button was neither
                        // previously nor currently rolled over.
                        if (!prevRolledOver && !rolledOver) {
                            rollover();
                        }
                        if (enabled) {
                            rolledOver = true;  
                        }
                    }
                    else if (!draggable || !mouseDown) {
                        if (prevRolledOver && rolledOver) {
                            rollout();
                        }
                        if (enabled) {
                            rolledOver = false;
                        }
                        if (mouseDown || prevMouseDown) {
                            if (enabled) {
                                mouseDown = false;
                            }
                            rollout();
                        }
                    }
                    
                    // pass the event on to the parent
                    if (!event.message.equals("cbutton_refresh")) {
                        p.handleMessage(event);
                    }

                    if (rolledOver) {
                        if (enabled) {
                            event.consume();
                        }
                    }

                    
                    /**
                     * Drag button if draggable event was received
                     */
                    if ((draggable) && (enabled && mouseDown)) {
                        
                        // claim the mouse
                        InputManager.initialized = true;
                        
                        // send out drag event & do default drag
                        if (enabled) {
                            
                            // set dragging
                            dragging = true;
                            
                            // get constant stuff
                            p = (DrawableObject)parent;
                            Link mouseMotion = InputManager.getMouseState();
                            Link diffs = InputManager.getMouseDelta();
                            Location mousePos = mouseMotion.start;
                            float diffX = diffs.start.getX();
                            float diffY = diffs.start.getY();
                        
                            // scale differences by parent if it's a DrawableObject
                            if (p.parent != null) {
                                if (p.parent instanceof DrawableObject) {
                                    DrawableObject grandpa = (DrawableObject)(p.parent);
                                    float[] scales = grandpa.scale.getWorldScale();
                                    diffX /= scales[0];
                                    diffY /= scales[1];
                                }
                            }
                        
                            // translate the object
                            if (useDefaultDragAction) {
                                if (mouseButton.equals("left")) {
                                    
                                    // use mouse moves to drag item around
                                    p.position.translate(diffX, diffY, 0);
                                    if (useDragMouseAttach) {
                                        
                                        // ensure location is updated
                                        p.position.advance(1);
                                        
                                        // drag this object at the mouse or to the mouse, depending on range
                                        float[] objWorld = p.position.getWorldXY();
                                        // Within 10 units the object snaps exactly onto the mouse.
                                        // Farther away it moves by dragFloat of the gap.
                                        if (MathUtil.distance(objWorld[0], objWorld[1], mousePos.getX(), mousePos.getY())
                                            < 10) {
                                            // move to exactly the mouse location
                                            p.position.translate(mousePos.getX() - objWorld[0],
                                                                 mousePos.getY() - objWorld[1],
                                                                 0);
                                        }
                                        else {
                                            p.position.translate(dragFloat * (mousePos.getX() - objWorld[0]),
                                                                 dragFloat * (mousePos.getY() - objWorld[1]),
                                                                 0);
                                        }
                                    }
                                    
                                }
                            }
                        
                            // fire dragging event
                            String msgString = "drag";
                            if (!mouseButton.equals("left")) {
                                if (mouseButton.equals("right")) {
                                    msgString += "_right";
                                }
                                else if (mouseButton.equals("middle")) {
                                    msgString += "_middle";
                                }
                            }
                            Event msg = new Event(p, EventType.GUI, msgString, new Vec3(diffX,diffY));
                            p.handleMessage(msg);
                            if (throwGlobalEvents) {
                                Event.dispatch(msg);
                            }
                        
                        }
                        
                        // stop event propagation
                        event.consume();
                        
                    }
                    
                }
                
            }
        
        }
        // Every event reaches the superclass except those returned early above.
        super.handleMessage(event);
        
    }

    /**
     * Write the ButtonNode to a writer.
     * 
     * @param writer            the TagDataWriter to write to
     */
    @Override
    public final void serialize(TagDataWriter writer) {
        // The key names must match those read in parse().
        writer.openTag("CButton");
        writer.writeBoolean("is_enabled", enabled);
        writer.writeFloat("hold_interval_max", holdIntervalMax);
        writer.writeBoolean("is_draggable", draggable);
        writer.writeBoolean("use_drag_mouse_attach", useDragMouseAttach);
        writer.writeBoolean("use_default_drag_action", useDefaultDragAction);
        writer.writeFloat("drag_float", dragFloat);
        writer.writeBoolean("capture_focus_when_invisible", captureFocusWhenInvisible);
        writer.writeBoolean("throw_global_events", throwGlobalEvents);
        writer.writeKey("base");
        super.serialize(writer);
        writer.closeTag();
    }
    
    /**
     * Overrides init to handle button registration and bounding box setup.
     * Registers for both MOUSE and GUI events.
     * The parent is to be a DrawableObject.
     * Adds a bounding box node based on a box shape, if none exists.
     * Off Android, handles a fake MOUSE cbutton_refresh event to pick up the current mouse state.
     */
    @Override
    public final void init() {
        
        if (!initialized) {
            
            super.init();

            // add event handlers
            Event.addListener(this, EventType.GUI);
            Event.addListener(this, EventType.MOUSE);
            
            // assign and add the bounding box object
            DrawableObject p = (DrawableObject)parent; 
            // An existing child named "button_bounding_box" is reused and must be a
            // BoundingBoxNode.
            if (!p.hasChild("button_bounding_box")) {
                BoundingBoxNode b = new BoundingBoxNode("button_bounding_box");
                // The default box is inactive and hidden from mouse events, and it tracks the
                // parent's size through lockToDimensions.
                b.shape = Shape.create(ShapeType.BOX);
                b.shape.active = false;
                b.lockToDimensions = true;
                p.addChild(b);
                boundingBox = b;
                b.shape.invisible = true;
            }
            else {
                boundingBox = (BoundingBoxNode)p.getChild("button_bounding_box");
            }
            
            // off Android, refresh the collision state with the current mouse position
            if (Engine.platformType != Platform.ANDROID) {
                if (canStep() && enabled) {
                    if (p.isVisible() || captureFocusWhenInvisible) {
                        
                        // fire refresh mouse event, temporarily throwing global events
                        boolean holder = throwGlobalEvents;
                        throwGlobalEvents = true;
                        handleMessage(new Event(null, EventType.MOUSE, "cbutton_refresh", InputManager.getMouseState()));
                        throwGlobalEvents = holder;
                        
                    }
                }
            }
            
        }
        
    }
    
    /**
     * Step. If holding, check for hold interval. If it has been reached, reset the timer and fire a mousehold event.
     * If the parent has moved, rotated or scaled, check for new collisions.
     * 
     * @param delta                     the elapsed time in seconds
     */
    @Override
    public final void step(float delta) {

        super.step(delta);
        DrawableObject p = (DrawableObject)parent;
        
        // on Android, drop the rollover once the touch is released
        if (Engine.platformType == Platform.ANDROID && !mouseDown && rolledOver) {
            rolledOver = false;
            rollout();
        }
        
        // run both the hold timer and screen collision check if the object is functional and visible
        if (enabled) {
            if (p.isVisible() || captureFocusWhenInvisible) {

                // hold handling
                if (holding) {
                    holdTimer += delta;
                    // The timer resets to 0 and the overshoot is dropped. For example, with
                    // holdIntervalMax 1 and delta 0.016, mousehold fires about every 63 steps.
                    if (holdTimer >= holdIntervalMax) {
                        holdTimer = 0;
                        if (enabled) {
                            String msgString = "mousehold";
                            if (!mouseButton.equals("left")) {
                                if (mouseButton.equals("right")) {
                                    msgString += "_right";
                                }
                                else if (mouseButton.equals("middle")) {
                                    msgString += "_middle";
                                }
                            }
                            Event msg = new Event(parent, EventType.GUI, msgString);
                            parent.handleMessage(msg);
                            if (throwGlobalEvents) {
                                Event.dispatch(msg);
                            }
                        }
                    }
                }
                
                // mouse collision handling
                if (Engine.platformType != Platform.ANDROID) {
                    if (canStep()) {
                        // Collision is only re-tested when the parent moves, rotates or scales,
                        // since the pointer may have entered or left without any mouse event.
                        if (!p.position.isChainStationary() || !p.rotation.isChainIdle() || !p.scale.isChainIdle()) {
                            boolean amScreen = false;
                            if (InputManager.screen == null) {
                                amScreen = true;
                            }
                            else if (InputManager.screen != null) {
                                if (p.compareHeight(InputManager.screen) > 0) {
                                    amScreen = true;
                                }
                            }
                            if (amScreen) {
                                // check last collision status against new one, temporarily throwing global events
                                boolean holder = throwGlobalEvents;
                                throwGlobalEvents = true;
                                handleMessage(new Event(null, EventType.MOUSE, "cbutton_refresh", InputManager.getMouseState()));
                                throwGlobalEvents = holder;
                            }
                        }
                    }
                }
                
            }
        }
        
        // roll out if focused but invisible (and captureFocusWhenInvisible not set) or unable to step
        if (InputManager.screen == p) {
            if (!p.isVisible() && !captureFocusWhenInvisible) {
                rollout();
            }
            else if (!canStep()) {
                rollout();
            }
        }

    }
    
    /**
     * Creates a copy of this node and its children as a tree.
     * 
     * @return      the tree copy of this node
     */
    @Override
    public final Copyable createCopy() {
        // A pooled default is used as the copy target.
        return copyInto(createDefault());
    }

    /**
     * Set the button to enabled.
     * If initialized, this refreshes the collision state with the current mouse state.
     */
    public final void enable() {
        
        if (!enabled) {
            enabled = true;
            if (initialized) {
                if (canStep()) {
                    DrawableObject p = (DrawableObject)parent;
                    if (p.isVisible() || captureFocusWhenInvisible) {
                        boolean amScreen = false;
                        if (InputManager.screen == null) {
                            amScreen = true;
                        }
                        else if (InputManager.screen != null) {
                            if (p.compareHeight(InputManager.screen) > 0) {
                                amScreen = true;
                            }
                        }
                        if (amScreen) {

                            // check last collision status against new one; gain focus if necessary
                            boolean holder = throwGlobalEvents;
                            throwGlobalEvents = true;
                            handleMessage(new Event(null, EventType.MOUSE, "cbutton_refresh", InputManager.getMouseState()));
                            throwGlobalEvents = holder;
                            
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Set the button to disabled.
     */
    public final void disable() {
        
        if (enabled) {
            // State is reset and rollout is sent before enabled is cleared, because rollout() does
            // nothing when disabled. A button that is not rolled over keeps its other state.
            if (rolledOver) {
                prevRolledOver = false;
                rolledOver = false;
                prevMouseDown = false;
                mouseDown = false;
                holding = false;
                dragging = false;
                rollout();
            }
            enabled = false;
        }
        
    }
    
    /**
     * Returns true if the button is enabled, false if not.
     * 
     * @return                   true if the button is enabled, false if not
     */
    public final boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Returns this button's current dragging state.
     * 
     * @return       the current dragging state of this button.
     */
    public final boolean isDragging() {
        return dragging;
    }
    
    /**
     * Sets focus on this button.
     */
    public final void rollover() {
        if (enabled) {
            if (InputManager.screen != null) {
                DrawableObject oldScreen = InputManager.screen;
                // The old focus owner is forced to propagate and capture so lose_focus reaches its
                // button. Its flags are restored afterwards.
                boolean holderProp = oldScreen.propagatesEvents;
                boolean holderCapt = oldScreen.captureInput;
                oldScreen.propagatesEvents = true;
                oldScreen.captureInput = true;
                oldScreen.handleMessage(new Event(this, EventType.GUI, "lose_focus"));
                oldScreen.propagatesEvents = holderProp;
                oldScreen.captureInput = holderCapt;
            }
            // Focus is switched before the rollover event goes out.
            InputManager.screen = (DrawableObject)parent;
            Event msg = new Event(parent, EventType.GUI, "rollover");
            parent.handleMessage(msg);
            if (throwGlobalEvents) {
                Event.dispatch(msg);
            }
        }
    }
    
    /**
     * Removes focus on this button.
     */
    public final void rollout() {
        if (enabled) {
            // Focus is only cleared if this button's parent holds it.
            if (InputManager.screen == parent) {
                InputManager.screen = null;
            }
            Event msg = new Event(parent, EventType.GUI, "rollout");
            parent.handleMessage(msg);
            if (throwGlobalEvents) {
                Event.dispatch(msg);
            }
        }
    }
    
}
