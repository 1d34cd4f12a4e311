package com.dranotec.bolt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  The list of active objects which is rendered by the engine.
 *  Much of this class is used by the engine, and the opportunity
 *  for misuse is present.  The user should employ these methods
 *  only when the scenario is clear.
 */
public final class LayerStack {

    public static boolean debugMode = true;

    private ArrayList objects;
    private HashMap objectsByName;
    private ArrayList<DrawableObject> pendingAdds;
    private ArrayList<DrawableObject> pendingRemovals;
    private HashMap layersByDepth;
    private ArrayList layers;
    private ArrayList layerSnapshot;
    public Scene camera;

    /**
     * Creates an empty layer stack.
     */
    public LayerStack() {
        objects = new ArrayList<DrawableObject>();
        objectsByName = new HashMap();
        pendingAdds = new ArrayList<DrawableObject>();
        pendingRemovals = new ArrayList<DrawableObject>();
        layersByDepth = new HashMap();
        layers = new ArrayList();
        layerSnapshot = new ArrayList();
        camera = null;
    }

    private void removeObject(DrawableObject obj) {
		
        if (obj != null) {

            objectsByName.remove(obj.name);
            objects.remove(obj);

            if (obj.hidden) {
                // this is a free object. it's not meant to be in the world
                System.err.println("FREE OBJECT REMOVED!!!!!! " + obj.name);
                (new Exception()).printStackTrace();
            } else {
                if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
                    Logger.log(LogLevel.VERBOSE, "Removed object from world: " + obj.name);
                }

                DrawableObject parent = (DrawableObject) obj.getParent();
                if (parent != null) {
                    parent.unembed(obj);
                } else {
                    System.err.println("NULL PARENT: " + obj.name);
                    obj.dispose();
                }
            }
        }
    }

    /**
     * Return the Layer (top-level embedder) at the given depth, creating it
     * if it does not exist yet.
     * @param depth The depth (e.g. 100.0) which is the identifier of this Layer.
     */
    public final DrawableObject getOrCreateLayer(float depth) {
        DrawableObject out = (DrawableObject) layersByDepth.get(Float.valueOf(depth));
        if (out == null) {
            out = new DrawableObject("layer_" + depth);
            out.position.tweenTo(0, 0, depth, 0, Easing.CONSTANT);
            out.setScene(camera);
            // A layer is a root: it steps on its own, and its children check the scene.
            out.standalone = true;
            out.isLayer = true;
            out.cullable = true;
            out.cullChildren = true;
            out.init();

            layersByDepth.put(Float.valueOf(depth), out);
            layers.add(out);
            Collections.sort(layers);
        }
        return out;
    }

    /**
     * Removes all objects from the Layer Stack, empties the pending add and
     * pending removal lists and disposes of all layers.
     */
    public final void clear() {
        ArrayList<DrawableObject> objectsSnapshot = new ArrayList<DrawableObject>(objects);

        objects.clear();
        objectsByName.clear();

        for (int i = 0; i < objectsSnapshot.size(); i++) {
            removeObject(objectsSnapshot.get(i));
        }

        pendingAdds.clear();
        pendingRemovals.clear();

        layersByDepth.clear();
        for (int i = 0; i < layers.size(); i++) {
            ((DrawableObject) layers.get(i)).dispose();
        }
        layers.clear();
        camera = null;
    }

    /**
     * Queues an object to be added to the layer stack at the next update.
     * @param obj Can be any drawable object.
     */
    public final void add(DrawableObject obj) {
        if (obj != null && pendingAdds.contains(obj) == false) {
            Logger.log(LogLevel.VERBOSE, "Queuing addition of " + obj.name);
            pendingAdds.add(obj);
        }
    }

    /**
     * Remove an object from the layerstack, by name.
     * @param name The name of the object to remove.
     */
    public final void remove(String name) {
        DrawableObject obj = get(name);
        if (obj != null && pendingRemovals.contains(obj) == false) {
            pendingRemovals.add(obj);
        }
    }

    /**
     * Return a copied list of the layers present in this LayerStack.
     */
    public final ArrayList getLayers() {
        return new ArrayList(layers);
    }

    /**
     * Removes a layer with a particular depth.
     * @param depth The depth of the layer to remove.
     */
    public final void removeLayer(float depth) {
        DrawableObject d = (DrawableObject) layersByDepth.get(Float.valueOf(depth));
        if (d != null) {
            layersByDepth.remove(Float.valueOf(depth));
            layers.remove(d);
            d.dispose();
        }
    }

    /**
     * Adds an item to the removal list, the removal occurs at the next update.
     * @param obj Any drawable object.
     */
    public final void remove(DrawableObject obj) {
        if (obj != null && pendingRemovals.contains(obj) == false) {
            pendingRemovals.add(obj);
            Logger.log(LogLevel.VERBOSE, "Queuing removal of " + obj.name);
        }
    }

    /**
     * Looks for all objects with names that contain a particular string, and then
     * removes them
     * @param search The string to look for in the objects' names
     */
    public final void clearLayer(String search) {
        for (DrawableObject d : (ArrayList<DrawableObject>) objects) {
            if (d.name.indexOf(search) != -1) remove(d);
        }
    }

    /**
     * Retrieves the layer at a given depth.
     * @return The layer, or null if nothing is found.
     */
    public final DrawableObject getLayer(float depth) {
        return ((DrawableObject) layersByDepth.get(depth));
    }

    /**
     * Returns the object with the given name, or null if there is none.
     */
    public final DrawableObject get(String name) {
        return (DrawableObject) objectsByName.get(name);
    }

    /**
     * Returns every object on the stack.
     * @return A new list, so callers may add or remove objects while walking it.
     */
    public final ArrayList getAll() {
        return new ArrayList(objects);
    }

    /**
     * Returns the layers that are not invisible, and marks them as visible in view.
     * @return A new list of layers.
     */
    public final ArrayList getUnlockedObjects() {
        ArrayList ret = new ArrayList();
        DrawableObject l;
        for (int i = 0; i < layers.size(); i++) {
            l = (DrawableObject) layers.get(i);
            if (!l.invisible) {
                ret.add(l);
                l.visibleInView = true;
            }
        }
        return ret;
    }

    /**
     * Prints the status of all the different data structures
     */
    public final void printAll() {

        if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
            Logger.log(LogLevel.MAJOR, "Printing all layers.");
        }
        DrawableObject l;
        List slist;
        int total = 0;
        for (DrawableObject layer : (ArrayList<DrawableObject>) layers) {
            l = layer;
            slist = l.getAllEmbeddedRecursive();
            total += slist.size();
            if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
                Logger.log(LogLevel.MAJOR, "======Layer " + l.position.getZ() + "====== (Count: " + slist.size() + ")");
            }
            for (DrawableObject nd : (List<DrawableObject>) slist) {
                if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
                    Logger.log(LogLevel.MAJOR, nd.getPath() + ": " + nd.getClass().toString());
                }
            }
        }
        Logger.logMessage("======Total objects listed: " + total + "======");

        if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
            Logger.log(LogLevel.MAJOR, "Printing name_map. Size: " + objectsByName.size());
        }
        Map.Entry mo;
        for (Iterator iterator = objectsByName.entrySet().iterator(); iterator.hasNext();) {
            mo = (Map.Entry) iterator.next();
            if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
                Logger.log(LogLevel.MAJOR, (String) mo.getKey() + ": " + mo.getValue());
            }
        }
        if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
            Logger.log(LogLevel.MAJOR, "Printing objects list. Size: " + objects.size());
        }
        for (DrawableObject obj : (ArrayList<DrawableObject>) objects) {
            if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
                Logger.log(LogLevel.MAJOR, obj.getPath());
            }
        }

        Event.printListeners();
    }

    /**
     * Updates all the objects within the LayerStack, and performs the removals
     * and additions as necessary.
     * @param delta The elapsed time, in seconds.
     */
    public final void updateAll(float delta) {
        DrawableObject l;

        refresh();

        int depth = 0;
        int len = layers.size();

        // iterate over a snapshot, so layers may change during a step
        layerSnapshot.clear();
        layerSnapshot.addAll(layers);

        Renderer highest = Engine.mainWorld;
        for (int i = 0; i < len; i++) {
            l = (DrawableObject) layerSnapshot.get(i);
            if (l.active) l.step(delta);

            // the camera may be cleared during a step
            if (camera == null) break;

            if (l.depthOrder != depth) {
                highest = Engine.getWorld(l.depthOrder);
                depth = l.depthOrder;
            }
            if (l.active) l.updateVisibility(highest);

        }
    }

    /**
     * Cycles through the pending adds and pending removals arrays, rebuilding
     * our stack.
     */
    public final void refresh() {
        DrawableObject ob;
        DrawableObject layer;

        int ec = pendingAdds.size();
        DrawableObject[] temp = pendingAdds.toArray(new DrawableObject[ec]);
        pendingAdds.clear();
        nextAdd:
        for (int i = 0; i < ec; i++) {

            ob = temp[i];
            if (ob == null) {
                Logger.logMessage("Attempt to add null object to world!");
            }
            if (ob != null) {
                Logger.log(LogLevel.VERBOSE, "Processing addition of " + ob.name);
                if (ob.isEmbedded) {
                    System.err.println("Can't add an embedded object to the world! (" + ob.getPath() + ")");
                    Logger.logMessage("Can't add an embedded object to the world! (" + ob.getPath() + ")");

                } else {

                    layer = getOrCreateLayer(ob.position.getZ());

                    // an object already in the world is skipped; an object whose name is
                    // taken by another object gets a new name.
                    if (ob.registerByName) {
                        while (objectsByName.containsKey(ob.name)) {
                            if (objectsByName.get(ob.name) == ob) {
                                if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
                                    Logger.log(LogLevel.MAJOR, "Warning: Duplicate object added to world (\"" + ob.name + "\")");
                                }
                                continue nextAdd;
                            }
                            ob.name += "_" + ob.hashCode();
                        }
                        objectsByName.put(ob.name, ob);
                        objects.add(ob);
                    }

                    ob.setScene(camera);
                    layer.embed(ob);
                    if (Logger.debugMode || Engine.platformType == Platform.DESKTOP) {
                        Logger.log(LogLevel.VERBOSE, "Added object to world: " + ob.name);
                    }
                }
            }
        }

        ec = pendingRemovals.size();
        temp = pendingRemovals.toArray(new DrawableObject[ec]);
        pendingRemovals.clear();
        for (int i = 0; i < ec; i++) {
            removeObject(temp[i]);
        }
    }

    /**
     * Returns the objects on Layer 100
     * @return Another list of serial objects.
     */
    public final ArrayList getLayer100Objects() {
        DrawableObject l = ((DrawableObject) layersByDepth.get(100f));
        if (l == null) {
            return new ArrayList();
        }
        return l.getEmbeddedList();
    }

    /**
     * Return the objects that allow touch events.
     * @return A new list of objects.
     */
    public final ArrayList getTouchableObjects() {
        ArrayList layerSet, ret = new ArrayList();
        for (DrawableObject d : (ArrayList<DrawableObject>) layers) {
            layerSet = d.getEmbeddedList();
            for (DrawableObject d1 : (ArrayList<DrawableObject>) layerSet) {
                if (d1.alwaysActive) {
                    ret.add(d1);
                }
            }
        }
        return ret;
    }

}
