package com.dranotec.bolt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
The collision manager checks for collisions between registered groups of
objects each frame and sends a collision event to both objects of each hit.
*/
public final class CollisionManager {
    public static int checkCount;
    public static int hitCount;
    
    /**
     * Every static collection starts null, so reset must run before any other method.
     */
    private static HashMap groups;
    private static ArrayList groupPairNames;
    private static ArrayList groupPairResponses;
    private static ArrayList updatables;

    // If the collision manager has been initialized yet
    private static boolean initialized;

    // Removes all collision groups
    final public static void reset() {
        groups = new HashMap();
        groupPairNames = new ArrayList();
        groupPairResponses = new ArrayList();
        updatables = new ArrayList();
        initialized = false;
        hitCount = 0;
        checkCount = 0;
    }

    final public static void deregister(DrawableObject object) {
        Logger.log(LogLevel.VERBOSE,"Deregistered " + object.name + " for collision.");
        // Remove the object from every group.
        object.registeredForUpdate = false;
        Iterator i = groups.values().iterator();
        while (i.hasNext()) {
            ArrayList list = (ArrayList) i.next();
            // ArrayList.remove drops only the first match, so an object added twice to a group
            // keeps one entry.
            list.remove(object);
        }
    }

    final private static void applyOffset(DrawableObject obj, Vec3 value) {
        obj.position.translate(value.getX(),value.getY());
    }

    final private static boolean resolveCollision(BoundingBoxNode o1, BoundingBoxNode o2, CollisionResponse x1, CollisionResponse x2) {
        Shape shape1 = o1.shape;
        Shape shape2 = o2.shape;
        // Only polygon collision bounding boxes are supported.
        if (shape1 instanceof Polygon && shape2 instanceof Polygon) {
            Polygon p1 = (Polygon) shape1;
            Polygon p2 = (Polygon) shape2;
            ArrayList pps = p1.getIntersectionPoints(p2);
            // No actual collision
            if (pps.size() == 0) {
                return false;
            }
            
            ArrayList vectors = new ArrayList();
            int index = -1;
            // A displacement of this size or more is never chosen.
            float min = 999999.0f;
            for (int i = 0; i < pps.size(); i++) {
                Vec3 vector = ((Vec3)pps.get(i)).copy();
                vectors.add(vector);
                if (((Vec3)pps.get(i)).valid) {
                    final float[] range1 = p1.getProjectionRange(vector);
                    final float[] range2 = p2.getProjectionRange(vector);
                    // When p1's range starts first, the gap is p2's min minus p1's max. For
                    // example, [0,5] and [3,8] give -2, pushing p1 back by 2 along the axis.
                    float disp = (range1[0] < range2[0]) ? (range2[0] - range1[1]) : range2[1] - range1[0];
                    vector.scale(disp);

                    float mag = Math.abs(vector.getLength());
                    // The smallest displacement is kept, so the objects separate along the
                    // shortest axis.
                    if (mag < min) {
                        min = mag;
                        index = i;
                    }
                }
            }

            // No valid displacements (e.g. points coincide)
            if (index == -1) {
                System.err.println("No valid penetration vector!");
                return false;
            }
            if (index >= vectors.size()) {
                System.err.println("Something weird happened. Index = " + index + ", size = " + vectors.size());
                return false;
            }
            Vec3 vector = (Vec3) vectors.get(index);
            DrawableObject t1 = (DrawableObject) o1.parent;
            DrawableObject t2 = (DrawableObject) o2.parent;
            // These copies are taken before vector is negated in place for t2, so the events carry
            // the unmodified displacements.
            Vec3 other = vector.copy();
            Vec3 reverse = vector.copy();
            reverse.negate();

            if (x1 == CollisionResponse.RESOLVE && x2 == CollisionResponse.NONE) {
                // Move by all the displacement vector, it already has
                // the correct sign
                applyOffset(t1, vector);
            } else if (x1 == CollisionResponse.NONE && x2 == CollisionResponse.RESOLVE) {
                // Move by the negation of the displacement vector
                vector.negate();
                applyOffset(t2, vector);
            } else if (x1 == CollisionResponse.RESOLVE && x2 == CollisionResponse.RESOLVE) {
                // Move both objects by the displacement, in opposite directions
                applyOffset(t1, vector);

                vector.negate();
                applyOffset(t2, vector);
            }
            Event eventHit = new Event(t2,EventType.GAME,o1.name + "_collision",other);
            t1.handleMessage(eventHit);
            // Each parent handles its event first. The event is dispatched globally only if it was
            // not consumed.
            if (!eventHit.isConsumed()) {
                Event.dispatch(eventHit);
            }
            Event eventMiss = new Event(t1,EventType.GAME,o2.name + "_collision",reverse);
            t2.handleMessage(eventMiss);
            if (!eventMiss.isConsumed()) {
                Event.dispatch(eventMiss);
            }
            return true;
        } else {
            System.err.println("Unsupported collision bounding box shape (for now)");
            return false;
        }
    }

    // Check if groups collide. Then, check if any of the collision boxes
    // in the groups collide. If so, fire off an event.
    final public static void checkAll() {
        // Constraints step with zero time before any checks, so the checks see the corrected
        // positions.
        for (int i = 0; i < updatables.size(); i++) {
            DistanceConstraint dc = (DistanceConstraint) updatables.get(i);
            dc.step(0.0f);
        }
        checkCount = 0;
        hitCount = 0;
        // Group pair names are stored flat in pairs at i and i+1, with responses stored in
        // parallel. Each named group must exist, or g1/g2 is null.
        for (int i = 0; i < groupPairNames.size(); i += 2) {
            String g1name = (String) groupPairNames.get(i);
            String g2name = (String) groupPairNames.get(i + 1);

            ArrayList g1 = (ArrayList) groups.get(g1name);
            ArrayList g2 = (ArrayList) groups.get(g2name);

            CollisionResponse x1 = (CollisionResponse) groupPairResponses.get(i);
            CollisionResponse x2 = (CollisionResponse) groupPairResponses.get(i + 1);

            // Loop through the objects in the first group
            for (int j = 0; j < g1.size(); j++) {
                DrawableObject o1 = (DrawableObject) g1.get(j);
                if (!o1.drawEnabled) continue;

                // Only check the bounding boxes for visible collision objects,
                // since that is probably what we're interested in.
                if (!o1.dirtyTransform && !o1.isVisible()) continue;

                BoundingBoxNode b1 = (BoundingBoxNode) o1.getChild(g1name + "_cbb");

                if (b1 == null) {
                    Logger.log(LogLevel.MAJOR, "Object doesn't have expected collision bounding box: " + o1.getPath() + " (expected " + g1name + "_cbb)");
                    continue;
                }

                if (!b1.isEnabled()) continue;

                // Loop through the objects in the second group
                for (int k = 0; k < g2.size(); k++) {
                    DrawableObject o2 = (DrawableObject) g2.get(k);
                    // This skips self-pairs when a group is paired with itself. Each such pair is
                    // still checked in both orders.
                    if (o1 == o2 || !o2.drawEnabled) continue;

                    // Only check the bounding boxes for visible collision objects,
                    // since that is probably what we're interested in.
                    if (!o2.dirtyTransform && !o2.isVisible()) continue;

                    BoundingBoxNode b2 = (BoundingBoxNode) o2.getChild(g2name + "_cbb");

                    if (b2 == null) {
                        Logger.log(LogLevel.MAJOR, "Object doesn't have expected collision bounding box: " + o2.getPath() + " (expected " + g2name + "_cbb)");
                        continue;
                    }

                    if (!b2.isEnabled()) continue;

                    // Check collision if both box shapes are enabled
                    checkCount++;
                    if (resolveCollision(b1,b2,x1,x2)) {
                        hitCount++;
                    }
                }
            }
        }
    }
}
