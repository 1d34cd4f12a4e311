/*
 * Draws a fill bar over a background with a replaceable body image, and keeps a value clamped
 * between zero and a settable maximum. Unless paused, each step moves the value by rate times the
 * maximum times dt. Every actual change rescales the bar. Reaching the maximum or zero sends a
 * meter_full or meter_empty event to the parent, unless the parent suppresses events, and to the
 * global dispatcher.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import java.util.Iterator;

public final class PowerMeter extends DrawableObject {
  private float value = 0;  // 0 to maxValue
  private float maxValue = 1.0f;
  public float rate = 0.0f;
  public boolean paused = false;
  
  private DrawableObject bodyNode;
  private DrawableObject background;
  private DrawableObject bar;
  
  public PowerMeter(String id) {
    super(id);
    bodyNode = DrawableObject.obtain("body");
    embed(bodyNode);
    background = DrawableObject.obtain("bg");
    background.sprite.setAsset( Asset.load("gfx/ui/parbox/meter_bg") );
    background.position.set( 0, 0, -2 );
    embed(background);
    bar = DrawableObject.obtain("bar");
    bar.sprite.setAsset( Asset.load("gfx/pixel") );
    bar.position.set( -59*3, 5*3, -1 );
    bar.scale.set( 0, 2*20 );
    bar.origin.set(-0.5f, 0.0f);
    embed(bar);
  }
  
  public final void setBarColor(float r, float g, float b) {
  	bar.color.set(r,g,b,1);
  }

  
  @Override
  public final void init() {
    if (!initialized) {
      super.init();
      
      // After the base init, sets active to false on every embedded part found recursively.
      Iterator i = this.getAllEmbeddedRecursive().iterator();
      while (i.hasNext()) {
        ((DrawableObject)i.next()).active = false;
      }
    }
  }
  
  @Override
  public final void step(float dt) {
    if (!paused && rate != 0) {
      // rate is a fraction of the maximum per unit of dt: with maxValue 10, rate 0.5 and dt 0.1,
      // the value grows by 0.5.
      setValue( value + maxValue*rate*dt );
    }
    super.step(dt);
  }
  
  public final void setBodyImage(Asset a) {
    bodyNode.sprite.setAsset(a);
  }
  
  public final void setMaxValue(float f) {
    maxValue = f;
    // Lowering the maximum below the current value clamps it and fires meter_full. The bar is
    // rescaled again here because setValue skips rescaling when the value is unchanged.
    setValue(value);  // will adjust value to fit in range
    bar.scale.set(value / maxValue * 354.0f, 2*20);
  }
  public final void setValue(float f) {
    if (f > maxValue) {
      f = maxValue;
    }
    if (f < 0.0f) {
      f = 0.0f;
    }
    if (value != f) {
      value = f;
      // Full width is 354: value 3 of a maximum of 6 gives an x scale of 177, while the height
      // stays at 40.
      bar.scale.set(value / maxValue * 354.0f, 2*20);
      
      // Events fire only on a change, so repeatedly setting a full or empty value sends nothing.
      if (value == maxValue) {
        Event e = new Event(this, EventType.GAME, "meter_full");
        if (parent != null && !((DrawableObject)parent).suppressEvents) {
          parent.handleMessage(e);
        }
        Event.dispatch(e);
      } else if (value == 0) {
        Event e = new Event(this, EventType.GAME, "meter_empty");
        if (parent != null && !((DrawableObject)parent).suppressEvents) {
          parent.handleMessage(e);
        }
        Event.dispatch(e);
      }
    }
  }
  public final float getMaxValue() { return maxValue; }
  public final float getValue() { return value; }
}
