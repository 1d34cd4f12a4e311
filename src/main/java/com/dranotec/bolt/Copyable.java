/*
 * Abstract base for objects with visibility flags, whose clone simply returns createCopy,
 * implemented by subclasses with copyInto.
 */
package com.dranotec.bolt;

public abstract class Copyable {

    public boolean visible = true;
    public boolean hidden;

    @Override
    public Object clone() {
        return createCopy();
    }

    public abstract Copyable createCopy();
    public abstract Copyable copyInto(Copyable aob);
}
