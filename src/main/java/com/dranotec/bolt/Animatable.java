package com.dranotec.bolt;

public abstract class Animatable {

    public boolean visible = true;
    public boolean hidden;

    @Override
    public Object clone() {
        return createCopy();
    }

    public abstract Animatable createCopy();
    public abstract Animatable copyInto(Animatable aob);
}
