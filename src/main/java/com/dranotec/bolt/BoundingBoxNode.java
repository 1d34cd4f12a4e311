package com.dranotec.bolt;

import java.util.Iterator;

/**
 * A scene graph node specifying the bounding box and scale of its parent DrawableObject.
 */
public final class BoundingBoxNode extends BoltObject {

    private boolean enabled = true;                   // whether or not the bounding box is enabled
    public boolean lockToDimensions = false;          // the bounding box is kept to width/height if this is enabled
    protected Shape shape = null;                     // the shape object which defines the bounding box
                                                      // this is embedded in its parent as an invisible descendant
    
    /**
     * Constructor - creates a BoundingBoxNode of the given name.
     */
    public BoundingBoxNode(String name) {
        super(name);
    }
    
    /**
     * Syncs the shape dimensions with the parent's width and height.
     */
    private void syncShapeSize() {
        
        // When locked, the parent must be a DrawableObject, or the cast fails.
        if (lockToDimensions) {
            
            // grab useful variables
            DrawableObject p = (DrawableObject)parent;
            float replaceWidth, replaceHeight;
            // Size priority: the parent's dimensions if it uses them, otherwise the override size
            // if one is set, otherwise the rotated size so the box covers the rotated extent.
            if (p.useDimensions) {
                replaceWidth = p.getWidth();
                replaceHeight = p.getHeight();
            }
            else {
                if (p.sizeSource.widthOverride == null) {
                    replaceWidth = p.getRotatedWidth();
                    replaceHeight = p.getRotatedHeight();
                }
                else {
                    replaceWidth = p.sizeSource.getOverrideWidth();
                    replaceHeight = p.sizeSource.getOverrideHeight();
                }
            }
            
            // do the resize
            if (shape.scale.getX() != replaceWidth || shape.scale.getY() != replaceHeight) {
                shape.scale.set(replaceWidth, replaceHeight);
            }

        }
        
    }

    /**
     * Copies this node's attributes into any existing node.
     * 
     * @param node          the node to copy attributes into
     *                      (if null, a new BoundingBoxNode is created)
     * @return              the node this node was copied into
     */
    @Override
    public final Copyable copyInto(Copyable node) {
        
        if (node == null) {
            node = new BoundingBoxNode(new String(this.name));
        }
        
        BoundingBoxNode dest = (BoundingBoxNode)node;
        // Base attributes are copied first. The copy then gets its own shape from createCopy
        // instead of sharing this one.
        super.copyInto(node);
        
        dest.enabled = enabled;                                   // is this node enabled or disabled
        dest.lockToDimensions = lockToDimensions;                 // whether or not the BoundingBox is kept to the defined width and height
        dest.shape = (Shape)shape.createCopy();                   // copy the shape
        
        return node;
        
    }
    
    /**
     * A message handler, handles special messages defined by this class, passing all unhandled messages to the superclass.
     * Handles the following messages:
     *   refresh_bounding_box : Update the scale of the internal shape and subsequently the bounding box, if syncing with parent dimensions. [consume]
     * 
     * @param event                     the incoming triggering event object
     */
    @Override
    public final void handleMessage(Event event) {
        
        // handle refresh
        if (event.message.equals("refresh_bounding_box")) {
            // The scale is synced before updateBounds so the bounds reflect the new size.
            // Consuming the event keeps the superclass from seeing it.
            syncShapeSize();
            shape.updateBounds();
            event.consume();
        }
        
        // handle inherits
        if (!event.isConsumed()) {
            super.handleMessage(event);
        }
        
    }
    
    /**
     * Sets the internal bounding box's shape and manages its ownership.
     * 
     * @param shape                     the shape to embed in the parent
     */
    public final void setShape(Shape shape) {
        // Embedding is skipped when the parent itself is the shape, or when this node has no
        // parent yet.
        if (parent != shape && parent != null) {
            DrawableObject p = (DrawableObject)parent;
            if (this.shape.parent == parent) {
                p.unembed(this.shape);
            }
            p.embed(shape);
        }
        this.shape = shape;
        // When the shape is the parent itself, its name, tags, owner and visibility are left
        // alone, so the parent still draws and saves as usual.
        if (parent != shape) {
            shape.name = name + "_shape";
            shape.addTag("unserializable");           // unserializable so as to prevent saving as a child of DrawableObject
            shape.addTag("uncloneable");              // uncloneable so as to prevent cloning as a child of DrawableObject
            shape.collisionData.owner = null;         // do not inform parents of collision events
            shape.visible = false;                    // do not draw
        }
        // This applies to every shape, including the parent used as its own box.
        shape.invisible = true;                       // do not respond to mouse events
        // Every line of a polygon shape is flagged for collision.
        if (shape instanceof Polygon) {
            Polygon p = (Polygon)shape;
            Iterator i = p.getLines().iterator();
            while (i.hasNext()) {
                ((Line)i.next()).computeCollision = true;
            }
        }
    }

    /**
     * Serializes this bounding box node to the given writer.
     * 
     * @param writer    the writer to write to
     */
    @Override
    public final void serialize(TagDataWriter writer) {
        writer.openTag("CBoundingBox");
        writer.writeBoolean("is_enabled", enabled);
        writer.writeBoolean("lock_to_dimensions", lockToDimensions);
        
        // write the shape
        writer.writeKey("shape");
        shape.serialize(writer);
        
        // write the bounding box base
        writer.writeKey("base");
        super.serialize(writer);
        
        // close the tag
        writer.closeTag();
    }
    
    /**
     * Overrides init() to set default shape values.
     * Handles the following cases:
     *   Shape is null : log a warning message and disable bounding box to prevent bound refresh.
     *   Shape has no parent : embed.
     *   Shape has a parent and its parent isn't this node's parent : reparent.
     *   
     */
    @Override
    public final void init() {
        
        if (!initialized) {
            super.init();
            // With no shape, lockToDimensions is cleared so step() never tries to resize the null
            // shape.
            if (shape == null) {
                Logger.logMessage("Warning: null bounding box for " + getPath());
                enabled = false;
                lockToDimensions = false;
            }
            else {
                if (parent != shape) {
                    if (shape.parent == null) {
                        setShape(shape);
                        shape.updateBounds();
                    }
                    else if (shape.parent != parent) {
                        // disposeOnRemove is turned off while unembedding from the old parent so
                        // the moved shape is not disposed. It is restored before re-embedding
                        // here.
                        shape.disposeOnRemove = false;
                        ((DrawableObject)shape.parent).unembed(shape);
                        shape.disposeOnRemove = true;
                        setShape(shape);
                        shape.updateBounds();
                    }
                }
                else {
                    setShape(shape);
                }
            }
            
        }
        
    }
    
    /**
     * Overrides step to update scale if lock to dimensions is enabled.
     * 
     * @param delta                     the elapsed update time
     */
    @Override
    public final void step(float delta) {
        
        super.step(delta);
        
        // update scale if lockToDimensions
        if (lockToDimensions) {
            syncShapeSize();
        }
        
    }
    
    /**
     * Overrides dispose to unembed the shape from the parent if it is embedded there.
     */
    @Override
    public final void dispose() {
        // Unembedding is skipped when the parent is already disposed.
        if (parent != null && !parent.disposed) {
            if (shape != null && shape.parent == parent) {
                ((DrawableObject)parent).unembed(shape);
            }
        }
        super.dispose();
    }

    /**
     * Creates a copy of this node and its children as a tree.
     * 
     * @return      the tree copy of this node
     */
    @Override
    public final Copyable createCopy() {
        return copyInto(new BoundingBoxNode("obj"));
    }
    
    /**
     * Returns the shape of this bounding box node.
     * 
     * @return                  the internal shape
     */
    public final Shape getShape() {
        return shape;
    }
    
    /**
     * Returns true if this node is enabled.
     * 
     * @return                   true if the node is enabled false if it isn't
     */
    public final boolean isEnabled() {
        return enabled;
    }
    
}
