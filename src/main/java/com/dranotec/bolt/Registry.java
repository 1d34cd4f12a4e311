/*
 * Abstract object factory: DataFiles.loadObject tries create first and falls back to tag parsing
 * on null.
 */
package com.dranotec.bolt;

public abstract class Registry {

    public static String name;
    protected float value;

    public abstract BoltObject create(String s);
    public abstract boolean isEmpty();
    public abstract boolean store(BoltObject c);

    public final float getValue() {
        return value;
    }

}
