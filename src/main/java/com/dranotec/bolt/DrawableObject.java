package com.dranotec.bolt;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Node in the scene graph tree. Contains its own Location, Rotation, Scale, and Origin (the tree
 * can be thought of as a graph of interdependent positions, rotations and scales). Can embed other
 * DrawableObjects, and handles position, rotation, and size operations in cascade. Can display a
 * graphic.
 */

public class DrawableObject extends BoltObject {

    /**
     * setting this to "true" bypasses the cached transform matrix; rebuilds it from scratch every
     * frame.
     */
    static public boolean alwaysRebuild = false;
    /**
     * Used to avoid creating new instances.
     */
    private static ObjectPool sharedPool = null;

    /**
     * Reads and parses a DrawableObject data string. If the object in parameter "in" is supplied,
     * then it will be configured with the parsed data. Otherwise a DrawableObject is obtained from
     * the shared pool and configured with the data string, and this is what gets returned.
     *
     * @param data The DrawableObject data to parse.
     * @param in   The object to configure, or null to obtain a new one.
     * @return A parsed DrawableObject.
     */
    public static DrawableObject fromData(String data, DrawableObject in) {
        TagDataReader reader = new TagDataReader(data);
        // A mismatched root tag is reported through an ERROR event carrying the actual tag, and
        // parsing still goes on.
        if (!reader.getRootTag().equals("<DrawableObject>")) {
            GameError err = GameError.fromKey("data_cast_fail");
            err.addDetail(reader.getRootTag() + " =/= <DrawableObject>");
            Event.post(EventType.ERROR, "data_cast_fail", err);
        }
        DrawableObject drawable;
        if (in == null)
            drawable = DrawableObject.obtain("obj");
        else
            drawable = in;
        // Every transform component parsed below is attached to this fresh node, which is owned by
        // the drawable and has no parent transforms.
        SceneNode node = new SceneNode(drawable, null, null, null, null);
        while (reader.hasNext()) {
            String key = reader.next();
            if (key.equals("w")) {
                // Reading either dimension marks the size as overridden, so serialize writes both
                // w and h back. A dimension not read stays -1, and updateBounds then uses the
                // graphics size.
                drawable.sizeOverridden = true;
                drawable.width = reader.nextFloat();
            } else if (key.equals("h")) {
                drawable.sizeOverridden = true;
                drawable.height = reader.nextFloat();
            } else if (key.equals("graphics")) {
                drawable.sprite = GraphicsHolder.parse(reader.next());
                drawable.sprite.setOwner(drawable);
            } else if (key.equals("location")) {
                drawable.position = Location.parse(reader.next());
                drawable.position.owner = node;
                drawable.cornerBottomLeft.owner.position = drawable.position;
            } else if (key.equals("rotation")) {
                drawable.rotation = Rotation.parse(reader.next());
                drawable.rotation.owner = node;
                drawable.cornerBottomLeft.owner.rotation = drawable.rotation;
            } else if (key.equals("scale")) {
                drawable.scale = Scale2.parse(reader.next());
                drawable.scale.owner = node;
                drawable.cornerBottomLeft.owner.scale = drawable.scale;
            } else if (key.equals("origin")) {
                drawable.origin = Location.parse(reader.next());
                drawable.origin.isOrigin = true;
                drawable.origin.owner = node;
                drawable.cornerBottomLeft.owner.origin = drawable.origin;
            } else if (key.equals("color")) {
                drawable.color = BoltColor.parse(reader.next());
            } else if (key.equals("is_layer")) {
                drawable.isLayer = reader.nextBoolean();
            } else if (key.equals("draw_bounding_box") || key.equals("collision_bounding_box")
                    || key.equals("draw_collision_bounding_box")
                    || key.equals("is_collision_enabled") || key.equals("lock_collision_bb_to_wh")) {
                // these keys are ignored
            } else if (key.equals("is_invisible")) {
                drawable.invisible = reader.nextBoolean();
            } else if (key.equals("embedded_object")) {
                // A null result is skipped, and embed ignores an object already embedded
                // elsewhere.
                DrawableObject nested = ((DrawableObject) DataFiles.loadObject(reader.next()));
                if (nested != null)
                    drawable.embed(nested);
            } else if (key.equals("base"))
                BoltObject.deserialize(reader.next(), drawable);
        }
        return drawable;
    }

    /**
     * Obtains a DrawableObject from the shared pool and gives it a name.
     *
     * @param dbgName The name to assign to the object.
     * @return The obtained DrawableObject.
     */
    public static DrawableObject obtain(String dbgName) {
        // The pool is created on the first call from a prototype named "obj" and registered once
        // under DrawableObject.class.
        if (sharedPool == null) {
            sharedPool = new ObjectPool(new DrawableObject("obj"));
            PoolRegistry.register(DrawableObject.class, sharedPool);
        }
        DrawableObject obj = (DrawableObject) sharedPool.obtain();
        // dbgName is passed to the String constructor, so it must not be null.
        obj.name = new String(dbgName);
        return obj;
    }

    /**
     * Parses a DrawableObject from a data string and returns it. This is just a wrapper for the
     * fromData function.
     *
     * @param file The DrawableObject data to parse.
     * @return A DrawableObject generated from the data.
     * @see DrawableObject#fromData
     */
    public static DrawableObject load(String file) {
        return DrawableObject.fromData(file, (DrawableObject) null);
    }

    public boolean dirtyTransform;
    private boolean skipEmbeddedStep;

    /**
     * Steps this object and all its embedded objects by one second while the durations of the
     * location, rotation, scale, origin and color tweens are temporarily set to zero, then restores
     * those durations.
     */
    public final void drawIgnoringColor() {
        // Each tween that exists has its duration saved and zeroed for the single one-second step
        // below, then restored afterwards. Missing tweens are left alone.
        float lx = 0, lr = 0, ls = 0, lo = 0, lc = 0;
        if (position.tween != null) {
            lx = position.tween.duration;
            position.tween.duration = 0;
        }
        if (rotation.tween != null) {
            lr = rotation.tween.duration;
            rotation.tween.duration = 0;
        }
        if (scale.tween != null) {
            ls = scale.tween.duration;
            scale.tween.duration = 0;
        }
        if (origin.tween != null) {
            lo = origin.tween.duration;
            origin.tween.duration = 0;
        }
        if (color.tween != null) {
            lc = color.tween.duration;
            color.tween.duration = 0;
        }
        skipEmbeddedStep = true;
        step(1);
        skipEmbeddedStep = false;
        // The list is copied because stepping a child can change embedded. Each child zeroes and
        // restores its own tweens.
        ArrayList cl = new ArrayList(embedded);
        for (Iterator it = cl.iterator(); it.hasNext(); ) {
            DrawableObject child = (DrawableObject) it.next();
            child.drawIgnoringColor();
        }
        if (position.tween != null)
            position.tween.duration = lx;
        if (rotation.tween != null)
            rotation.tween.duration = lr;
        if (scale.tween != null)
            scale.tween.duration = ls;
        if (origin.tween != null)
            origin.tween.duration = lo;
        if (color.tween != null)
            color.tween.duration = lc;
    }

    /**
     * Removes all objects embedded in this object. Children flagged to be disposed on removal are
     * disposed.
     */
    public final void removeAllEmbedded() {
        if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
            Logger.log(LogLevel.VERBOSE, "Removing all embedded objects from " + name);
        // The scene node drops all child nodes first. Each child is then flagged as no longer
        // embedded so it can be embedded again, and children flagged disposeOnRemove are disposed.
        position.owner.clearChildren();
        for (DrawableObject child : (ArrayList<DrawableObject>) embedded) {
            child.isEmbedded = false;
            if (child.disposeOnRemove)
                child.dispose();
        }
        embedded.clear();
        // childrenDirty makes the next step rebuild its iteration snapshot.
        embeddedCount = 0;
        childrenDirty = true;
    }

    /**
     * List of all DrawableObjects embedded in this one.
     */
    protected ArrayList embedded;
    /**
     * Used for safe iteration over embedded objects.
     *
     * @see #embedded
     */
    private ArrayList sortedChildren;
    /**
     * True if this DrawableObject is embedded in another.
     */
    protected boolean isEmbedded;

    /**
     * Returns the number of embedded objects in this object.
     *
     * @return The number of embedded objects in this object.
     */
    public final int getEmbeddedCount() {
        return embeddedCount;
    }

    /**
     * Returns a copy of the list of embedded objects currently held by this DrawableObject.
     *
     * @return A copy of the embedded list.
     */
    public final ArrayList<DrawableObject> getEmbeddedList() {
        // The result is a new ArrayList, so adding to or removing from it leaves embedded
        // unchanged.
        return new ArrayList(embedded);
    }

    /**
     * Returns a list of all objects embedded in this one, recursively (i.e. objects embedded in the
     * embedded objects, and so on)
     *
     * @return A recursive list of all embedded objects.
     */
    public final ArrayList<DrawableObject> getAllEmbeddedRecursive() {
        // Depth-first, with each child followed by all of its descendants. If A embeds B and C,
        // and B embeds D, A returns [B, D, C].
        ArrayList ret = new ArrayList();
        for (DrawableObject obj : (ArrayList<DrawableObject>) embedded) {
            ret.add(obj);
            ArrayList list = obj.getAllEmbeddedRecursive();
            for (DrawableObject embedded : (ArrayList<DrawableObject>) list)
                ret.add(embedded);
        }
        return ret;
    }

    /**
     * If true, will propagate all events it receives to all embedded DrawableObjects as well. If
     * false, pass events normally.
     */
    public boolean propagatesEvents;
    /**
     * If true (or if this is a layer), embedded objects are re-sorted by depth during step when
     * needsResort is set.
     */
    public boolean alwaysSort;
    /**
     * If true, embedded objects will be sorted during next step.
     */
    public boolean needsResort;
    /**
     * Number of embedded objects.
     */
    private int embeddedCount;
    /**
     * List of embedded children has been changed.
     */
    private boolean childrenDirty;
    /**
     * This object&#39;s visual representation.
     */
    public GraphicsHolder sprite;
    private float height;
    private float width;
    public float boundsHeight;
    public float boundsWidth;
    public float boundsTop;
    public float boundsBottom;
    public float boundsRight;
    public float boundsLeft;
    public boolean boundsValid;
    public boolean boundsFixed;
    public boolean ignoreScaleRotation;
    protected boolean sizeOverridden;

    public final float getWidth() {
        return width;
    }

    public final float getHeight() {
        return height;
    }

    /**
     * SceneNode representing this object&#39;s Location. If this object is embedded in another,
     * its position is interpreted as a relative offset from the parent.
     *
     * @see Location
     */
    public Location position;
    /**
     * SceneNode representing this object&#39;s rotation (in radians). If this object is embedded in
     * another, its rotation is interpreted relative to the parent DrawableObject&#39;s Rotation.
     *
     * @see Rotation
     */
    public Rotation rotation;
    /**
     * SceneNode representing this object&#39;s scale. If this object is embedded in another, its
     * scale is interpreted relative to the parent DrawableObject&#39;s Scale.
     *
     * @see Scale2
     */
    public Scale2 scale;
    /**
     * SceneNode representing this object&#39;s Origin (the center of scaling and rotation).
     *
     * @see Location
     */
    public Location origin;
    /**
     * This object&#39;s color.
     */
    public BoltColor color;
    /**
     * If true, this DrawableObject acts as a layer: it is always visible and its own sprite is not
     * stepped.
     */
    public boolean isLayer;

    public float getBoundsWidth() {
        // Bounds are computed lazily. Whatever sets boundsValid to false makes the next getter
        // call updateBounds.
        if (boundsValid)
            return boundsWidth;
        updateBounds();
        return boundsWidth;
    }

    public float getBoundsHeight() {
        if (boundsValid)
            return boundsHeight;
        updateBounds();
        return boundsHeight;
    }

    public final float getRotatedWidth() {
        // On the first call the bounds are forced stale, because updateBounds fills rotatedWidth
        // and rotatedHeight only once boundsInitialized is true. Until then they stay -1.
        if (!boundsInitialized) {
            boundsInitialized = true;
            boundsValid = false;
        }
        if (!boundsValid)
            updateBounds();
        return rotatedWidth;
    }

    public final float getRotatedHeight() {
        if (!boundsInitialized) {
            boundsInitialized = true;
            boundsValid = false;
        }
        if (!boundsValid)
            updateBounds();
        return rotatedHeight;
    }

    /**
     * Example: bounds of 100 by 50 give 75.
     */
    public final float getAverageSize() {
        return (getBoundsWidth() + getBoundsHeight()) / 2;
    }

    private Location cornerBottomLeft;
    private Location cornerBottomRight;
    private Location cornerTopRight;
    private Location cornerTopLeft;
    protected Location leftCorner;
    protected Location rightCorner;
    protected Location bottomCorner;
    protected Location topCorner;

    private boolean boundsInitialized;

    private float rotatedWidth;
    private float rotatedHeight;

    public boolean registeredForUpdate;

    public boolean drawEnabled;

    public boolean invisible;

    /**
     * Input and pause flags set by game code: interactive objects take pointer input, draggable
     * and hoverable ones react to drags and hovers, onTop ones are drawn above their layer,
     * pausable ones stop while the game is paused, and pinned ones keep their screen position.
     */
    public boolean interactive;
    public boolean draggable;
    public boolean hoverable;
    public boolean onTop;
    public boolean pausable = true;
    public boolean pinned;

    /**
     * Timestamp of the last view frustum cull.
     */
    public float lastViewStamp;

    /**
     * Returns whether this object should currently be drawn. Layers are always visible; embedded
     * objects depend on their parent, their culling state and their invisible flag.
     */
    public final boolean isVisible() {
        // Layers are always visible. A child of a layer ignores the layer and depends only on its
        // own culling and invisible flags. Deeper children also need every non-layer ancestor to
        // be visible, which is checked by recursion. A non-embedded non-layer object counts as
        // visible only when it is not cullable.
        if (isLayer)
            return true;
        if (isEmbedded)
            if (((DrawableObject) parent).isLayer)
                return visibleInView && !invisible;
            else
                return (((DrawableObject) parent).isVisible() && visibleInView && !invisible);
        return !cullable;
    }

    /**
     * Compares the world depth of this DrawableObject with another.
     *
     * @param other The object to compare.
     * @return -1 if this object has a lower depth, 0 if both are equal or other is null, and 1 if
     * this object has a higher depth.
     */
    @Override
    public final int compareHeight(BoltObject other) {
        if (other != null) {
            if (other instanceof DrawableObject) {
                DrawableObject obj = (DrawableObject) other;
                // If either depth is NaN, neither the less-than test nor equality holds, and the
                // result is 1.
                float me = position.getWorldDepth();
                float he = obj.position.getWorldDepth();
                if (me < he)
                    return -1;
                else if (me != he)
                    return 1;
                else
                    return 0;
            } else
                return super.compareHeight(other);
        } else
            return 0;
    }

    public boolean cullable;
    public boolean cullChildren;

    public boolean useAabbCull;
    public boolean removeWhenCulled;
    public boolean cullFlag;
    public boolean pendingCull;
    public boolean fixedFlag;
    protected DrawableObject batchOwner;
    /**
     * If true, this object is only drawn when batchBypass is set.
     */
    protected boolean batchedOnly;
    /**
     * Allows an object marked batchedOnly to be drawn.
     */
    protected boolean batchBypass;

    public boolean pixelSnap;

    public boolean cachedDrawing;
    public boolean registerByName;
    public boolean drawingSubtree;
    public boolean auxFlag;
    /**
     * Marks an object that needs no animation computed ahead of time (e.g. a Background skips its
     * particle prewarm).
     */
    public boolean isStatic;
    /**
     * Set on an object whose colour is being dimmed or restored by a credits-style overlay.
     */
    public boolean dimmed;
    /**
     * Set on the "targeter" object when the pause menu closes over it.
     */
    public boolean targeted;
    /**
     * Marks a free-flying object (a shard or spark) that travels by its velocity. Velocity is
     * applied to every object, so the flag only labels it.
     */
    public boolean moving;
    /**
     * Marks a short-lived effect object that is not part of any saved layout.
     */
    public boolean ephemeral;
    /**
     * Set false on an object that particle forces should skip, as ParticleObject.collidable.
     */
    public boolean collidable;
    /**
     * If true, child objects such as meters do not hand their events to this object directly;
     * their global dispatch still happens.
     */
    public boolean suppressEvents;
    /**
     * Cleared on display-only parts (e.g. score digits) that take no pointer input.
     */
    public boolean touchable = true;
    public int depthOrder;

    /**
     * A minimized object lets its children step only while its scene is the current one.
     */
    public boolean minimized;

    /**
     * If true, this object captures input events; a button that takes focus sets it briefly so
     * lose_focus reaches the old focus owner's button.
     */
    public boolean captureInput;

    /**
     * If true, particle emitters embedded in this object take its Z off the height of the
     * particles they place in the active layer.
     */
    public boolean relativeToParent;

    /**
     * If true, a bounding box locked to this object takes its width and height.
     */
    public boolean useDimensions;

    /**
     * Size a locked bounding box takes instead of the rotated size, while an override is set.
     */
    public SizeSource sizeSource = new SizeSource();

    public static final class SizeSource {
        public Float widthOverride;
        public Float heightOverride;

        public final float getOverrideWidth() {
            return widthOverride;
        }

        public final float getOverrideHeight() {
            return heightOverride;
        }
    }

    /**
     * Constructs a new DrawableObject with a given debugging name.
     *
     * @param name Debugging name.
     */
    protected DrawableObject(String name) {
        super(name);
        type += ":DrawableObject";
        sortWithParent = false;
        transformCache = null;
        dirtyMatrix = true;
        embedded = new ArrayList();
        sortedChildren = new ArrayList();
        isEmbedded = false;
        propagatesEvents = false;
        alwaysSort = false;
        needsResort = false;
        embeddedCount = 0;
        childrenDirty = false;
        sprite = new GraphicsHolder();
        sprite.owner = this;
        // -1 is the marker updateBounds checks for a width or height that is not overridden. The
        // bounds sizes stay -1 until they are first computed.
        height = -1f;
        width = -1f;
        boundsHeight = -1f;
        boundsWidth = -1f;
        boundsTop = 0f;
        boundsBottom = 0f;
        boundsRight = 0f;
        boundsLeft = 0f;
        boundsValid = false;
        boundsFixed = false;
        ignoreScaleRotation = false;
        sizeOverridden = false;
        sizeScaled = false;
        // Initialize everything
        position = Location.obtain(0, 0, 0);
        rotation = Rotation.create(0);
        scale = Scale2.create(1, 1);
        origin = Location.obtain(0, 0);
        origin.isOrigin = true;
        position.tween = new Tween();
        rotation.tween = new Tween();
        scale.tween = new Tween();
        origin.tween = new Tween();
        SceneNode node = new SceneNode(this, null, null, null, null);
        position.owner = node;
        rotation.owner = node;
        scale.owner = node;
        origin.owner = node;
        color = new BoltColor(1, 1, 1, 1);
        color.owner = this;
        isLayer = false;
        cornerBottomLeft = Location.obtain(0, 0);
        cornerBottomRight = Location.obtain(0, 0);
        cornerTopRight = Location.obtain(0, 0);
        cornerTopLeft = Location.obtain(0, 0);
        // The corners hang off a node built from this object's own location, rotation, scale and
        // origin, so updateBounds can map local corner points through its matrix. This node has no
        // owning object.
        SceneNode cornerNode = new SceneNode(null, position, rotation, scale, origin);
        cornerBottomLeft.owner = cornerNode;
        cornerBottomRight.owner = cornerNode;
        cornerTopRight.owner = cornerNode;
        cornerTopLeft.owner = cornerNode;
        leftCorner = cornerBottomLeft;
        rightCorner = cornerBottomRight;
        bottomCorner = cornerTopRight;
        topCorner = cornerTopLeft;
        boundsInitialized = false;
        rotatedWidth = -1;
        rotatedHeight = -1;
        registeredForUpdate = false;
        drawEnabled = true;
        dirtyTransform = false;
        visibleInView = true;
        cullable = false;
        cullChildren = false;
        invisible = false;
        lastViewStamp = -1f;
        useAabbCull = false;
        removeWhenCulled = false;
        cullFlag = false;
        pendingCull = false;
        fixedFlag = false;
        batchOwner = null;
        batchedOnly = false;
        batchBypass = false;
        offsetY = 0f;
        offsetX = 0f;
        pixelSnap = false;
        cachedDrawing = false;
        registerByName = true;
        drawingSubtree = false;
        auxFlag = false;
        depthOrder = 0;
    }

    /**
     * Copies this DrawableObject's state into the given object (or a new one if null), including
     * copies of all embedded objects not tagged "uncloneable".
     */
    @Override
    public Copyable copyInto(Copyable in) {
        Copyable copy;
        if (in == null)
            copy = new DrawableObject(new String(name));
        else
            copy = in;
        DrawableObject o = (DrawableObject) copy;
        // The target's current children are released and dropped before anything is copied, so a
        // reused object does not keep its old subtree. embeddedCount is reset below to match.
        for (DrawableObject obj : (ArrayList<DrawableObject>) o.embedded)
            obj.release();
        o.embedded.clear();
        super.copyInto(copy);
        o.transformCache = null;
        o.dirtyMatrix = true;
        o.isEmbedded = false;
        o.propagatesEvents = propagatesEvents;
        o.alwaysSort = alwaysSort;
        o.needsResort = needsResort;
        o.embeddedCount = 0;
        o.childrenDirty = true;
        o.width = width;
        o.height = height;
        o.boundsWidth = boundsWidth;
        o.boundsHeight = boundsHeight;
        o.boundsLeft = boundsLeft;
        o.boundsRight = boundsRight;
        o.boundsBottom = boundsBottom;
        o.boundsTop = boundsTop;
        // Bound values are copied but marked stale, so the copy recomputes them against its own
        // transforms on first use.
        o.boundsValid = false;
        o.boundsFixed = boundsFixed;
        o.ignoreScaleRotation = ignoreScaleRotation;
        o.batchOwner = batchOwner;
        o.batchBypass = false;
        o.batchedOnly = batchedOnly;
        sprite.copyInto(o.sprite);
        o.sprite.setOwner(o);
        o.cornerBottomLeft.owner.markDirty(ChangeType.ALL);
        o.cornerBottomLeft.set(cornerBottomLeft.getX(), cornerBottomLeft.getY(), 0.0f);
        o.cornerBottomRight.set(cornerBottomRight.getX(), cornerBottomRight.getY(), 0.0f);
        o.cornerTopRight.set(cornerTopRight.getX(), cornerTopRight.getY(), 0.0f);
        o.cornerTopLeft.set(cornerTopLeft.getX(), cornerTopLeft.getY(), 0.0f);
        // The extreme-corner references are remapped by identity to the copy's own corner
        // Locations, so the copy never points at the source's corners. A reference matching none
        // of the four becomes null.
        if (cornerBottomLeft == leftCorner)
            o.leftCorner = o.cornerBottomLeft;
        else if (cornerBottomRight == leftCorner)
            o.leftCorner = o.cornerBottomRight;
        else if (cornerTopRight == leftCorner)
            o.leftCorner = o.cornerTopRight;
        else if (cornerTopLeft == leftCorner)
            o.leftCorner = o.cornerTopLeft;
        else
            o.leftCorner = null;
        if (cornerBottomLeft == rightCorner)
            o.rightCorner = o.cornerBottomLeft;
        else if (cornerBottomRight == rightCorner)
            o.rightCorner = o.cornerBottomRight;
        else if (cornerTopRight == rightCorner)
            o.rightCorner = o.cornerTopRight;
        else if (cornerTopLeft == rightCorner)
            o.rightCorner = o.cornerTopLeft;
        else
            o.rightCorner = null;
        if (cornerBottomLeft == bottomCorner)
            o.bottomCorner = o.cornerBottomLeft;
        else if (cornerBottomRight == bottomCorner)
            o.bottomCorner = o.cornerBottomRight;
        else if (cornerTopRight == bottomCorner)
            o.bottomCorner = o.cornerTopRight;
        else if (cornerTopLeft == bottomCorner)
            o.bottomCorner = o.cornerTopLeft;
        else
            o.bottomCorner = null;
        if (cornerBottomLeft == topCorner)
            o.topCorner = o.cornerBottomLeft;
        else if (cornerBottomRight == topCorner)
            o.topCorner = o.cornerBottomRight;
        else if (cornerTopRight == topCorner)
            o.topCorner = o.cornerTopRight;
        else if (cornerTopLeft == topCorner)
            o.topCorner = o.cornerTopLeft;
        else
            o.topCorner = null;
        o.sizeOverridden = sizeOverridden;
        o.sizeScaled = sizeScaled;
        position.copyInto(o.position);
        rotation.copyInto(o.rotation);
        scale.copyInto(o.scale);
        origin.copyInto(o.origin);
        color.copyInto(o.color);
        o.color.owner = o;
        // handleMessage sets tween.loopMode without a null check, so every component of the copy
        // gets a tween if it lacks one, color included.
        if (o.position.tween == null)
            o.position.tween = new Tween();
        if (o.rotation.tween == null)
            o.rotation.tween = new Tween();
        if (o.scale.tween == null)
            o.scale.tween = new Tween();
        if (o.origin.tween == null)
            o.origin.tween = new Tween();
        if (o.color.tween == null)
            o.color.tween = new Tween();
        o.isLayer = isLayer;
        // The copy's transform components get a fresh node owned by the copy, with no parent
        // links. embed fills those in if the copy is embedded later.
        SceneNode node = new SceneNode(o, null, null, null, null);
        o.position.owner = node;
        o.rotation.owner = node;
        o.scale.owner = node;
        o.origin.owner = node;
        o.boundsInitialized = boundsInitialized;
        o.rotatedWidth = rotatedWidth;
        o.rotatedHeight = rotatedHeight;
        // A pooled target may still be registered with CollisionManager from earlier use. It is
        // deregistered, and the copy always starts unregistered.
        if (o.registeredForUpdate)
            CollisionManager.deregister(o);
        o.registeredForUpdate = false;
        o.drawEnabled = drawEnabled;
        o.dirtyTransform = dirtyTransform;
        o.visibleInView = visibleInView;
        o.cullable = cullable;
        o.cullChildren = cullChildren;
        o.invisible = invisible;
        o.lastViewStamp = lastViewStamp;
        o.useAabbCull = useAabbCull;
        o.removeWhenCulled = removeWhenCulled;
        o.cullFlag = cullFlag;
        o.pendingCull = pendingCull;
        o.fixedFlag = fixedFlag;
        o.offsetX = offsetX;
        o.offsetY = offsetY;
        o.pixelSnap = pixelSnap;
        o.cachedDrawing = cachedDrawing;
        // Children tagged "uncloneable" are left out. The rest are copied recursively through
        // createCopy and embedded, which resorts them and initializes them when the copy is
        // initialized.
        for (DrawableObject child : (ArrayList<DrawableObject>) embedded)
            if (!child.hasTag("uncloneable"))
                o.embed((DrawableObject) child.createCopy());
        o.registerByName = registerByName;
        o.drawingSubtree = drawingSubtree;
        o.auxFlag = auxFlag;
        o.depthOrder = depthOrder;
        return o;
    }

    /**
     * Releases this object, placing it back into the shared pool it belongs to, and releases all
     * embedded objects.
     */
    @Override
    public void release() {
        super.release();
        for (DrawableObject obj : (ArrayList<DrawableObject>) embedded)
            obj.release();
        embedded.clear();
    }

    @Override
    public void link(Asset asset) {
        // Does nothing while linked is true, and acts only on a loaded asset of type OBJECT.
        if (!linked && asset != null && !asset.isFailed() && asset.getType() == AssetType.OBJECT) {
            super.link(asset);
            // With one item, the children of that DrawableObject are copied in, not the item
            // itself. With several items, each DrawableObject item is copied in whole.
            if (asset.getItemCount() == 1) {
                BoltObject objbo = (BoltObject) asset.getItem(0);
                if (objbo instanceof DrawableObject) {
                    for (DrawableObject child : (ArrayList<DrawableObject>) ((DrawableObject) objbo).embedded) {
                        DrawableObject obj = (DrawableObject) child.createCopy();
                        // serialize skips inherited children.
                        obj.inherited = true;
                        embed(obj);
                    }
                }
            } else
                for (int i = 0; i < asset.getItemCount(); i++) {
                    BoltObject objbo = (BoltObject) asset.getItem(i);
                    if (objbo instanceof DrawableObject) {
                        DrawableObject obj = (DrawableObject) objbo.createCopy();
                        obj.inherited = true;
                        embed(obj);
                    }
                }
        }
    }

    /**
     * Places a DrawableObject inside of this one. Does nothing if the object is null or already
     * embedded in another DrawableObject. If this object is initialized, the embedded one is
     * initialized too.
     *
     * @param object The DrawableObject to be embedded in this one.
     */
    public final void embed(DrawableObject object) {
        if (object != null && !object.isEmbedded) {
            if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
                Logger.log(LogLevel.VERBOSE, "Embedding " + object.name + " in " + name);
            embedded.add(object);
            embeddedCount++;
            childrenDirty = true;
            object.parent = this;
            object.isEmbedded = true;
            boundsValid = false;
            // The child's node takes this object's location, rotation, scale and origin as its
            // parent transforms, and the child's color inherits from this color. unembed undoes
            // both.
            object.position.owner.position = position;
            object.position.owner.rotation = rotation;
            object.position.owner.scale = scale;
            object.position.owner.origin = origin;
            object.position.owner.markDirty(ChangeType.ALL);
            position.owner.addChild(object.position.owner);
            object.color.parentColor = color;
            // Sorting is needed only once there are at least two children.
            if (embeddedCount > 1)
                Collections.sort(embedded);
            if (initialized)
                object.init();
        }
    }

    /**
     * DrawableObject event dispatcher. Checks some specific rules about what events mean what to
     * the DrawableObject and acts on them.
     */
    @Override
    public void handleMessage(Event e) {
        if (!e.isConsumed()) {
            // Only GAME events whose source is this object are interpreted here. All other events
            // go straight to propagation and the superclass.
            if (e.source == this && e.type == EventType.GAME) {
                if (e.message.equals("color.tweenTo")) {
                    Object[] params = (Object[]) e.data;
                    // The Object[] length picks the call. Any length not listed is reported on
                    // stderr, and the event is still consumed. Element types must match the casts,
                    // or a ClassCastException is thrown.
                    if (params.length == 4) {
                        color.setWithTween((Float) params[0], (Float) params[1],
                                (Float) params[2], (Float) params[3]);
                    } else if (params.length == 6) {
                        color.tweenTo((Float) params[0], (Float) params[1],
                                (Float) params[2], (Float) params[3],
                                (Float) params[4], (Easing) params[5]);
                    } else if (params.length == 7) {
                        // The loop mode in the last element is set before tweenTo starts the
                        // tween.
                        color.tween.loopMode = (LoopMode) params[6];
                        color.tweenTo((Float) params[0], (Float) params[1],
                                (Float) params[2], (Float) params[3],
                                (Float) params[4], (Easing) params[5]);
                    } else {
                        System.err.println("Invalid number of parameters for color.tweenTo ("
                                + params.length + ")");
                    }
                    e.consume();
                    return;

                } else if (e.message.equals("location.tweenTo")) {
                    Object[] params = (Object[]) e.data;
                    if (params.length == 2) {
                        position.set((Float) params[0], (Float) params[1]);
                    } else if (params.length == 3) {
                        position.set((Float) params[0], (Float) params[1],
                                (Float) params[2]);
                    } else if (params.length == 5) {
                        position.tweenTo((Float) params[0], (Float) params[1],
                                (Float) params[2], (Float) params[3],
                                (Easing) params[4]);
                    } else if (params.length == 6) {
                        position.tween.loopMode = (LoopMode) params[5];
                        position.tweenTo((Float) params[0], (Float) params[1],
                                (Float) params[2], (Float) params[3],
                                (Easing) params[4]);
                    } else {
                        System.err.println("Invalid number of parameters for location.tweenTo ("
                                + params.length + ")");
                    }
                    e.consume();
                    return;

                } else if (e.message.equals("rotation.tweenTo")) {
                    Object[] params = (Object[]) e.data;
                    if (params.length == 1) {
                        rotation.setAngle((Float) params[0]);
                    } else if (params.length == 3) {
                        rotation.tweenTo((Float) params[0], (Float) params[1],
                                (Easing) params[2]);
                    } else if (params.length == 4) {
                        rotation.tween.loopMode = (LoopMode) params[3];
                        rotation.tweenTo((Float) params[0], (Float) params[1],
                                (Easing) params[2]);
                    } else {
                        System.err.println("Invalid number of parameters for rotation.tweenTo ("
                                + params.length + ")");
                    }
                    e.consume();
                    return;

                } else if (e.message.equals("scale.tweenTo")) {
                    Object[] params = (Object[]) e.data;
                    if (params.length == 2) {
                        scale.set((Float) params[0], (Float) params[1]);
                    } else if (params.length == 4) {
                        scale.tweenTo((Float) params[0], (Float) params[1],
                                (Float) params[2], (Easing) params[3]);
                    } else if (params.length == 5) {
                        scale.tween.loopMode = (LoopMode) params[4];
                        scale.tweenTo((Float) params[0], (Float) params[1],
                                (Float) params[2], (Easing) params[3]);
                    } else {
                        System.err.println("Invalid number of parameters for scale.tweenTo ("
                                + params.length + ")");
                    }
                    e.consume();
                    return;

                } else if (e.message.equals("set_size")) {
                    // set_size expects a Float[] holding width, then height.
                    Float[] params = (Float[]) (e.data);
                    setSize(params[0], params[1]);
                    e.consume();
                    return;
                } else if (e.message.equals("set_is_invisible")) {
                    invisible = (Boolean) e.data;
                    e.consume();
                    return;
                } else if (e.message.equals("show_sprite")) {
                    // show_sprite, play and stop consume the event but do not return. Control
                    // still reaches propagation and super.handleMessage with the event already
                    // consumed.
                    sprite.setCurrentSprite((String) e.data);
                    e.consume();
                } else if (e.message.equals("play")) {
                    // play accepts null (play the current sprite), an Integer animation index, or
                    // an Object[] of index, looping flag and an optional playback speed.
                    // currentSprite must be set.
                    if (e.data == null)
                        sprite.currentSprite.play();
                    else if (e.data instanceof Integer)
                        sprite.currentSprite.playAnimation((Integer) e.data);
                    else {
                        Object[] params = (Object[]) e.data;
                        sprite.currentSprite.playAnimation((Integer) params[0]);
                        sprite.currentSprite.looping = (Boolean) params[1];
                        if (params.length > 2)
                            sprite.currentSprite.playSpeed = (Float) params[2];
                    }
                    e.consume();
                } else if (e.message.equals("stop")) {
                    if (e.data == null)
                        sprite.currentSprite.stop();
                    else
                        sprite.currentSprite.stopAtFrame((Integer) e.data);
                    e.consume();
                }
            }

            // Propagation marks the event active and stops at the first child that consumes it.
            // super.handleMessage runs only when no child consumed it.
            if (propagatesEvents) {
                e.active = true;
                for (Iterator it = embedded.iterator(); it.hasNext(); ) {
                    DrawableObject obj = (DrawableObject) it.next();
                    obj.handleMessage(e);
                    if (e.isConsumed())
                        return;
                }
            }

            super.handleMessage(e);
        }
    }

    /**
     * Write this DrawableObject to a portable data string.
     */
    @Override
    public void serialize(TagDataWriter writer) {
        writer.openTag("DrawableObject");
        // w and h are written only when the size was overridden. This mirrors fromData, which sets
        // that flag whenever it reads either key.
        if (sizeOverridden) {
            writer.writeFloat("w", width);
            writer.writeFloat("h", height);
        }
        writer.writeKey("graphics");
        sprite.serialize(writer);
        writer.writeKey("location");
        position.serialize(writer);
        writer.writeKey("rotation");
        rotation.write(writer);
        writer.writeKey("scale");
        scale.write(writer);
        writer.writeKey("origin");
        origin.serialize(writer);
        writer.writeKey("color");
        color.serialize(writer);
        writer.writeBoolean("is_layer", isLayer);
        writer.writeBoolean("is_invisible", invisible);
        // Inherited children are left out because linking the asset recreates them. Children
        // tagged "unserializable" are left out as well.
        for (DrawableObject child : (ArrayList<DrawableObject>) embedded) {
            if (!child.inherited && !child.hasTag("unserializable")) {
                writer.writeKey("embedded_object");
                if (DataFiles.dataRegistry == null)
                    child.serialize(writer);
                else {
                    Registry registry = DataFiles.dataRegistry;
                    child.serialize(writer);
                }
            }
        }
        writer.writeKey("base");
        super.serialize(writer);
        writer.closeTag();
    }

    private Matrix4 transformCache;
    public boolean dirtyMatrix;

    /**
     * Renders this object and its embedded objects into the given render target. Builds (or
     * reuses the cached) model matrix from location, rotation, scale and origin, draws embedded
     * objects with negative depth first, then this object's sprite, then the remaining embedded
     * objects.
     *
     * @param renderer The Renderer that is used as a render target.
     */
    public void render(Renderer renderer) {

        if (renderer == null)
            return;

        if (isVisible() && !disposed)
            if (!batchedOnly || batchBypass) {
                // A fully transparent object returns before drawing anything, its embedded objects
                // included.
                if (color.alpha == 0)
                    return;

                boolean cullChildCandidates;
                if (embeddedCount != 0)
                    cullChildCandidates = true;
                else
                    cullChildCandidates = false;

                // can we avoid all our drawing code ?
                if (sprite.currentSprite == null && !cullChildCandidates)
                    return;

                // A batch is begun only when there is a sprite to draw.
                if (!Engine.batchActive && sprite.currentSprite != null)
                    Engine.beginBatch();

                // Odd sprite sizes get a half-unit offset, e.g. width 33 gives offsetX 0.5. Even
                // sizes leave the offset unchanged.
                if (pixelSnap && sprite.currentSprite != null) {
                    if (sprite.currentSprite.getWidth() % 2 != 0)
                        offsetX = .5f;
                    if (sprite.currentSprite.getHeight() % 2 != 0)
                        offsetY = .5f;
                }

                // fast path: draw the sprite directly relative to the renderer
                if (drawingSubtree || (parent != null && ((DrawableObject) parent).isLayer &&
                        !cullChildCandidates && boundsFixed)) {
                    // This path is for sprites under a layer with fixed bounds and no children. It
                    // skips the model matrix and draws relative to the renderer's centre.
                    // drawingSubtree stays true once set, so later calls come straight here.
                    if (sprite.currentSprite != null) {
                        drawingSubtree = true;
                        float tx = position.getX();
                        // tr is the larger full side, not half of it, which gives a generous
                        // margin. Example: a 64x32 sprite gives tr 64. With the renderer centred
                        // at x 400 and 800 wide (cw 400), a sprite at x -70 reaches only -6 and is
                        // skipped.
                        float tr = Math.max(sprite.getWidth(), sprite.getHeight());
                        // skip if outside the renderer's view
                        float cx = renderer.position.getX();
                        float cw = renderer.getBoundsWidth() / 2;
                        if ((tx + tr < cx - cw) || (tx - tr > cx + cw))
                            return;
                        float ty = position.getY();
                        float cy = renderer.position.getY();
                        float ch = renderer.getBoundsHeight() / 2;
                        if ((ty + tr < cy - ch) || (ty - tr > cy + ch))
                            return;

                        if (!ignoreScaleRotation)
                            sprite.currentSprite.draw(
                                    tx - cx, ty - cy,
                                    rotation.getAngle(),
                                    scale.getX(), scale.getY(),
                                    origin.getX(), origin.getY(),
                                    color.toArray());
                        else
                            sprite.currentSprite.draw(
                                    tx - cx, ty - cy,
                                    0,
                                    1, 1,
                                    origin.getX(), origin.getY(),
                                    color.toArray());
                        return;
                    }
                    drawingSubtree = false;
                }

                // On every platform except Android, objects with a batch owner are drawn in their
                // own batch segment. The matching restart follows the children.
                if (batchOwner != null && Engine.platformType != Platform.ANDROID) {
                    // objects with a batch owner restart the batch
                    Engine.endRender();
                    Engine.beginBatch();
                }

                // get the model matrix
                Matrix4 modelMatrix = renderer.view.current.matrix;
                if (alwaysRebuild)
                    dirtyMatrix = true;
                // The cached matrix holds the full product of whatever the view matrix held on
                // entry and this object's transforms, and set() replaces the matrix outright. A
                // change to this object, or to anything that shaped the incoming view matrix,
                // needs dirtyMatrix set (or alwaysRebuild) before the cache can be reused.
                if (dirtyMatrix || transformCache == null) {
                    // convert y from screen to GL
                    modelMatrix.translate(position.getX(), -position.getY(), 0);
                    if (!ignoreScaleRotation) {
                        // Translate, then rotate, then scale, then shift by the origin. The angle
                        // is in radians and is turned into negated degrees because y is flipped,
                        // e.g. PI/2 becomes -90. The z scale of 0 flattens depth.
                        float radRot = rotation.getAngle();
                        if (radRot != 0)
                            modelMatrix.rotate(0, 0, 1, -(radRot * 180) / (float) Math.PI);
                        float scaX = scale.getX();
                        float scaY = scale.getY();
                        if (scaX != 1 || scaY != 1)
                            modelMatrix.scale(scaX, scaY, 0);
                    }
                    // The origin shift comes last, so rotation and scale pivot around it. Its y is
                    // negated like the location's, e.g. origin (8, 4) translates by (-8, 4).
                    float origX = origin.getX();
                    float origY = origin.getY();
                    if (origX != 0 || origY != 0)
                        modelMatrix.translate(-origX, origY, 0);
                } else // just set to our saved matrix
                    modelMatrix.set(transformCache);

                // for the depth-sorted children
                if (cullChildCandidates)
                    renderer.view.push();

                // Under alwaysRebuild nothing is cached and dirtyMatrix stays true, so the matrix
                // is rebuilt on every call.
                if (dirtyMatrix && !alwaysRebuild) {
                    // save it !
                    if (transformCache == null)
                        transformCache = new Matrix4();
                    transformCache.set(modelMatrix);
                    dirtyMatrix = false;
                }

                ArrayList cl = embedded;

                // draw children with negative depth first
                int i;
                // The loop stops at the first child whose z is not negative, so it relies on
                // embedded being ordered with negative-z children first. Those are drawn under
                // this object's sprite and the rest over it. i carries over into the second loop.
                for (i = 0; i < embeddedCount; i++) {
                    DrawableObject child = (DrawableObject) cl.get(i);
                    if (child.position.getZ() < 0) {
                        if (!child.invisible)
                            child.render(renderer);
                    } else
                        break;
                }

                if (sprite.currentSprite != null)
                    // and then ourself...
                    sprite.currentSprite.drawWithTransform(renderer.view, color.toArray(), renderer.position.getZ());

                // and then finish off the rest...
                for (; i < embeddedCount; i++) {
                    DrawableObject child = (DrawableObject) cl.get(i);
                    if (!child.invisible)
                        child.render(renderer);
                }

                if (batchOwner != null && Engine.platformType != Platform.ANDROID) {
                    // objects with a batch owner restart the batch
                    Engine.spriteBatch.end();
                    Engine.spriteBatch.begin();
                }

                // The pop pairs with the push made when there are children. Without children no
                // push happened, and the view matrix is reset instead.
                if (cullChildCandidates)
                    renderer.view.pop();
                else
                    renderer.view.restore();
            }
    }

    @Override
    public void init() {
        // Runs once. Children are sorted before being initialized, and children already
        // initialized are skipped.
        if (!initialized) {
            super.init();
            if (embeddedCount > 1)
                Collections.sort(embedded);
            for (DrawableObject object : (ArrayList<DrawableObject>) embedded)
                if (!object.initialized)
                    object.init();
        }
    }

    /**
     * Steps this object: re-sorts embedded objects if needed, steps active embedded objects, the
     * sprite (for non-layers), location, rotation, scale, origin and color.
     *
     * @param secs Seconds elapsed since last frame.
     */
    @Override
    public void step(float secs) {

        // An inactive object steps nothing: not itself, its children, its sprite or its tweens.
        if (!active)
            return;
        super.step(secs);
        // Resorting happens only for layers or alwaysSort objects with two or more children and
        // needsResort set. It also marks the iteration snapshot stale.
        if ((isLayer || alwaysSort) && embeddedCount > 1)
            if (needsResort) {
                Collections.sort(embedded);
                needsResort = false;
                childrenDirty = true;
            }

        if (embeddedCount > 0 && !skipEmbeddedStep) {
            // Copy list so that if more objects are added, it doesn't break
            if (childrenDirty) {
                sortedChildren.ensureCapacity(embeddedCount);
                sortedChildren.clear();
                sortedChildren.addAll(embedded);
                childrenDirty = false;
            }
            // The count is fixed before the loop, and the snapshot is rebuilt only at the next
            // step. Children embedded during this loop therefore wait until then, and indexing
            // stays within the snapshot even if children are unembedded meanwhile. Children whose
            // removed flag is set are skipped.
            int embeddedSize = embeddedCount;
            DrawableObject child;
            for (int i = 0; i < embeddedSize; i++) {
                child = (DrawableObject) sortedChildren.get(i);
                if (child.active && !child.hidden)
                    child.step(secs);
            }
        }

        // Layers never update their own sprite.
        if (!isLayer) {
            GraphicsHolder gr = sprite;
            if (gr.currentSprite != null)
                gr.currentSprite.advance(secs);
        }

        position.advance(secs);
        // Draw priority follows the current z on every step.
        setPriority(position.getZ());
        // With ignoreScaleRotation set, the rotation and scale tweens do not advance at all.
        if (!ignoreScaleRotation) {
            rotation.update(secs);
            scale.update(secs);
        }
        origin.advance(secs);
        color.update(secs);

    }

    public void setSize(float width, float height) {
        // Passing -1 makes updateBounds fall back to the graphics size, while the size still
        // counts as overridden.
        this.width = width;
        this.height = height;
        sizeOverridden = true;
        boundsValid = false;
    }

    /**
     * Removes the target object from this object's embedded list. If the target is flagged to be
     * disposed on removal it is disposed, otherwise it is detached from this object's scene node.
     *
     * @param target The DrawableObject to unembed.
     */
    public final void unembed(DrawableObject target) {
        if (target != null) {
            // A target that is not a direct child is logged and left untouched.
            if (target.parent != this) {
                Logger.log(LogLevel.MAJOR, "WARNING: Can't remove embedded object "
                        + target.getPath() + ", which is not embedded in "
                        + getPath() + ".");
                return;
            }
            if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
                Logger.log(LogLevel.VERBOSE, "Removing " + target.name + " from " + name);
            position.owner.removeChild(target.position.owner);
            embedded.remove(target);
            embeddedCount--;
            childrenDirty = true;
            boundsValid = false;
            // A target flagged disposeOnRemove is disposed instead of detached.
            if (target.disposeOnRemove)
                target.dispose();
            else {
                // Otherwise the target loses its parent transforms and parent color, so it can be
                // embedded elsewhere.
                target.parent = null;
                target.isEmbedded = false;
                target.position.owner.position = null;
                target.position.owner.rotation = null;
                target.position.owner.scale = null;
                target.position.owner.origin = null;
                target.position.owner.markDirty(ChangeType.ALL);
                target.color.parentColor = null;
            }
        }
    }

    public boolean visibleInView;

    /**
     * Checks whether this object actually needs to be drawn based on the main world's bounds. Runs
     * at most once per elapsed-time stamp. If cullChildren is true, also updates the children's
     * states. Also handles removing when culled.
     *
     * @param renderer The render target passed on to the children.
     */
    public final void updateVisibility(Renderer renderer) {
        // Runs at most once per Engine.elapsedTime value, compared exactly, so repeated calls
        // within a frame keep the first result.
        if (lastViewStamp == Engine.elapsedTime)
            return;
        lastViewStamp = Engine.elapsedTime;
        if (!cullable) {
            visibleInView = true;
            return;
        }
        ArrayList list = new ArrayList(embedded);
        int embeddedSize = list.size();
        // A layer is always visible. With cullChildren set, it only forwards the check to its
        // cullable children.
        if (isLayer) {
            visibleInView = true;
            if (cullChildren)
                for (int i = 0; i < embeddedSize; i++) {
                    DrawableObject o = (DrawableObject) list.get(i);
                    if (o.cullable)
                        o.updateVisibility(renderer);
                }
            return;
        }
        Renderer view = Engine.mainWorld;
        boolean freshBorn = false;
        // An object's top is its largest y, while the view's top is its smallest (y grows down the
        // screen), so each side is compared with the view's side on the same edge.
        if (useAabbCull) {
            // The object counts as visible unless it lies entirely on one side of the main world's
            // bounds.
            if (!(getBoundsRight() < view.getBoundsLeft())
                    && !(getBoundsLeft() > view.getBoundsRight())
                    && !(getBoundsTop() < view.getBoundsTop())
                    && !(getBoundsBottom() > view.getBoundsBottom())) {
                // visible
                freshBorn = true;
            }
        } else {
            // Without AABB culling, the test uses a square around the world position. Its
            // half-side is half the larger graphics side times the larger world scale. Example: a
            // 100x40 graphic at scale (2, 1) gives 50 times 2, a half-side of 100.
            float[] pos = position.getWorldXY();
            float[] sca = scale.getWorldScale();
            float range = Math.max(sprite.getWidth(), sprite.getHeight()) / 2;
            range *= Math.max(sca[0], sca[1]);
            if (!(pos[0] + range < view.getBoundsLeft())
                    && !(pos[0] - range > view.getBoundsRight())
                    && !(pos[1] + range < view.getBoundsTop())
                    && !(pos[1] - range > view.getBoundsBottom())) {
                // visible
                freshBorn = true;
            }
        }
        if (!freshBorn) {
            visibleInView = false;
            // With cullChildren set, one visible child keeps this object visible. The loop stops
            // at that child, so later children are not checked in this pass.
            if (cullChildren) {
                for (int i = 0; i < embeddedSize; i++) {
                    DrawableObject o = (DrawableObject) list.get(i);
                    if (o.cullable)
                        o.updateVisibility(renderer);
                    if (o.visibleInView) {
                        visibleInView = true;
                        break;
                    }
                }
            }
            if (!visibleInView) {
                // A culled object with removeWhenCulled is unembedded from its parent, or from
                // Engine.activeLayer when the parent is a layer. It then returns before touching
                // its children.
                if (removeWhenCulled) {
                    if (parent != null) {
                        if (((DrawableObject) parent).isLayer)
                            Engine.activeLayer.remove(this);
                        else
                            ((DrawableObject) parent).unembed(this);
                        return;
                    } else {
                        System.err.println("Warning: this should not be possible!!");
                    }
                }
            }
            // Children take on this object's result, overwriting whatever their own checks above
            // set.
            for (int i = 0; i < embeddedSize; i++)
                ((DrawableObject) list.get(i)).visibleInView = visibleInView;
        } else {
            visibleInView = true;
            for (int i = 0; i < embeddedSize; i++) {
                DrawableObject o = (DrawableObject) list.get(i);
                o.visibleInView = true;
            }
        }
    }

    @Override
    public void dispose() {
        // Runs at most once; objects already removed or disposed are left alone.
        if (!disposed && !hidden) {
            if (registeredForUpdate)
                CollisionManager.deregister(this);
            // The list is copied because unembed removes entries from embedded during the loop.
            if (embeddedCount > 0)
                for (Iterator it = (new ArrayList(embedded)).iterator(); it.hasNext(); ) {
                    DrawableObject obj = (DrawableObject) it.next();
                    unembed(obj);
                }
            super.dispose();
        }
    }

    @Override
    public Copyable createCopy() {
        // skipReset is set only around this obtain, and copyInto then overwrites the object's
        // state. Child copies made inside copyInto set and clear the flag around their own obtain.
        ObjectPool.skipReset = true;
        DrawableObject obj = DrawableObject.obtain("");
        ObjectPool.skipReset = false;
        return copyInto(obj);
    }

    @Override
    public final float getEffectivePriority() {
        return position.getWorldDepth();
    }

    /**
     * Removes this object from the DrawableObject tree and marks it to be disposed on removal. If
     * it has a parent it is unembedded from it (or from the active layer if the parent is a
     * layer); otherwise it is disposed directly.
     */
    @Override
    public final void remove() {
        if (!hidden) {
            // disposeOnRemove makes the unembed below dispose this object. With a layer parent,
            // Engine.activeLayer must be that layer, because unembed only removes the receiver's
            // own children.
            disposeOnRemove = true;
            if (parent != null)
                if (!((DrawableObject) parent).isLayer)
                    ((DrawableObject) parent).unembed(this);
                else
                    Engine.activeLayer.remove(this);
            else
                this.dispose();
        }
    }

    /**
     * Removes the first DrawableObject found in the embedded list that has the specified name.
     *
     * @param name The name of the embedded DrawableObject to remove
     */
    public final void removeEmbedded(String name) {
        // With no match, findEmbedded returns null and unembed ignores it.
        unembed(findEmbedded(name));
    }

    /**
     * Retrieves the first DrawableObject found in the embedded list that has the specified name.
     * Returns null if there are no matches.
     *
     * @param name The name of the embedded DrawableObject to retrieve
     * @return The first embedded DrawableObject which name matches the name parameter.
     */
    public final DrawableObject findEmbedded(String name) {
        DrawableObject ret = null;
        for (Iterator it = embedded.iterator(); it.hasNext(); ) {
            DrawableObject obj = (DrawableObject) it.next();
            // Returns the first match in list order. A null name matches nothing.
            if (obj.name.equals(name)) {
                ret = obj;
                break;
            }
        }
        return ret;
    }

    public boolean sizeScaled;

    public void updateBounds() {
        // Fixed bounds keep their current values and are only marked valid.
        if (boundsFixed) {
            boundsValid = true;
            return;
        }
        float halfWidth = sprite.getWidth() / 2f;
        float halfHeight = sprite.getHeight() / 2f;
        // Example: a width of 80 gives a half-width of 40 whatever the sprite's size.
        if (width != -1)
            halfWidth = width / 2;
        if (height != -1)
            halfHeight = height / 2;
        boundsValid = true;
        // Now calculate bounds
        Vector3
                blc = new Vector3(-halfWidth, -halfHeight, 0),
                brc = new Vector3(halfWidth, -halfHeight, 0),
                trc = new Vector3(halfWidth, halfHeight, 0),
                tlc = new Vector3(-halfWidth, halfHeight, 0);
        // The corners are transformed by the corner node's matrix, which is built from this
        // object's location, rotation, scale and origin.
        cornerBottomLeft.owner.markDirty(ChangeType.ALL);
        Matrix4 mc = cornerBottomLeft.owner.getTransform();
        blc.mul(mc);
        brc.mul(mc);
        trc.mul(mc);
        tlc.mul(mc);
        cornerBottomLeft.set(blc.x, blc.y);
        cornerBottomRight.set(brc.x, brc.y);
        cornerTopRight.set(trc.x, trc.y);
        cornerTopLeft.set(tlc.x, tlc.y);
        // Under rotation any corner can be an extreme, so all four are checked for each side.
        leftCorner = cornerBottomLeft;
        if (cornerBottomRight.getX() < leftCorner.getX())
            leftCorner = cornerBottomRight;
        if (cornerTopRight.getX() < leftCorner.getX())
            leftCorner = cornerTopRight;
        if (cornerTopLeft.getX() < leftCorner.getX())
            leftCorner = cornerTopLeft;
        rightCorner = cornerBottomLeft;
        if (cornerBottomRight.getX() > rightCorner.getX())
            rightCorner = cornerBottomRight;
        if (cornerTopRight.getX() > rightCorner.getX())
            rightCorner = cornerTopRight;
        if (cornerTopLeft.getX() > rightCorner.getX())
            rightCorner = cornerTopLeft;
        bottomCorner = cornerBottomLeft;
        if (cornerBottomRight.getY() < bottomCorner.getY())
            bottomCorner = cornerBottomRight;
        if (cornerTopRight.getY() < bottomCorner.getY())
            bottomCorner = cornerTopRight;
        if (cornerTopLeft.getY() < bottomCorner.getY())
            bottomCorner = cornerTopLeft;
        topCorner = cornerBottomLeft;
        if (cornerBottomRight.getY() > topCorner.getY())
            topCorner = cornerBottomRight;
        if (cornerTopRight.getY() > topCorner.getY())
            topCorner = cornerTopRight;
        if (cornerTopLeft.getY() > topCorner.getY())
            topCorner = cornerTopLeft;
        float[] sca = null;
        if (embeddedCount != 0) {
            Location bmp = bottomCorner, tmp = topCorner;
            float
                    lpx = leftCorner.getX(),
                    rpx = rightCorner.getX(),
                    bpx = bottomCorner.getY(),
                    tpx = topCorner.getY();
            DrawableObject child;
            for (int i = 0; i < embeddedCount; i++) {
                child = (DrawableObject) embedded.get(i);
                // Polygon children do not widen the bounds.
                if (child instanceof Polygon)
                    continue;
                float clpx = child.getBoundsLeft(),
                        crpx = child.getBoundsRight(),
                        cbpx = child.getBoundsBottom(),
                        ctpx = child.getBoundsTop();
                if (clpx < lpx)
                    lpx = clpx;
                if (crpx > rpx)
                    rpx = crpx;
                // Bottom and top also remember which child corner won, for the rotated size below.
                if (cbpx < bpx) {
                    bmp = child.bottomCorner;
                    bpx = cbpx;
                }
                if (ctpx > tpx) {
                    tmp = child.topCorner;
                    tpx = ctpx;
                }
            }
            boundsLeft = lpx;
            boundsRight = rpx;
            boundsBottom = bpx;
            boundsTop = tpx;
            // Rotated sizes are computed only for objects with children, and only after a
            // rotated-size getter has set boundsInitialized.
            if (boundsInitialized) {
                float ang = rotation.getWorldAngle();
                sca = scale.getWorldScale();

                // Example: at angle 0 with bottom corner (0, -10) and top corner (0, 10), v1 is
                // (0, -20). It projects to length 0 on the x axis and 20 on the y axis. At world
                // scale (2, 2), rotatedWidth is 0 and rotatedHeight is 10.
                Vec3 v1 = new Vec3(bmp.getX() - tmp.getX(), bmp.getY() - tmp.getY());
                Vec3 v2 = new Vec3((float) Math.cos(ang), (float) Math.sin(ang), (byte) 0);
                Vec3 v3 = new Vec3(-v2.getY(), v2.getX(), (byte) 0);

                // project the bottom-to-top vector onto the rotated axes
                Vec3 v4 = Vec3.project(v1, v2);
                Vec3 v5 = Vec3.project(v1, v3);

                rotatedWidth = v4.getLength() / sca[0];
                rotatedHeight = v5.getLength() / sca[1];
            }
        } else {
            boundsLeft = leftCorner.getX();
            boundsRight = rightCorner.getX();
            boundsBottom = bottomCorner.getY();
            boundsTop = topCorner.getY();
        }
        // separate if cases to prevent fetching this twice
        if (width != -1) {
            // An overridden width is used as is, or multiplied by world scale x when sizeScaled is
            // set, e.g. width 50 at scale 2 gives 100.
            if (!sizeScaled)
                boundsWidth = width;
            else {
                if (sca == null)
                    sca = scale.getWorldScale();
                boundsWidth = width * sca[0];
            }
        } else
            boundsWidth = boundsRight - boundsLeft;
        if (height != -1) {
            if (!sizeScaled)
                boundsHeight = height;
            else {
                if (sca == null)
                    sca = scale.getWorldScale();
                boundsHeight = height * sca[1];
            }
        } else
            boundsHeight = boundsTop - boundsBottom;
    }

    public float getBoundsLeft() {
        if (boundsValid)
            return boundsLeft;
        updateBounds();
        return boundsLeft;
    }

    public float getBoundsRight() {
        if (boundsValid)
            return boundsRight;
        updateBounds();
        return boundsRight;
    }

    public float getBoundsBottom() {
        if (boundsValid)
            return boundsBottom;
        updateBounds();
        return boundsBottom;
    }

    public float getBoundsTop() {
        if (boundsValid)
            return boundsTop;
        updateBounds();
        return boundsTop;
    }

    public float offsetY;
    public float offsetX;
}
