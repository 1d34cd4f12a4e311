/*
 * A pooled float range with a minimum and a maximum that clamps values, copies itself and converts
 * to and from tag text. Instances come from obtain, which builds the shared ObjectPool from a zero
 * prototype on its first call and then reuses pooled objects. release hands an instance back to
 * that pool. parse reads the min and max keys that serialize writes.
 */
package com.dranotec.bolt;

public final class Limit extends Copyable {

  // Static Variables.
  private static ObjectPool pool = null;

  // Instance Variables.
  public float min;
  public float max;

  // Methods.
  private Limit(float fMin, float fMax) {
    min = fMin;
    max = fMax;
  }

  public static Limit obtain(float fMin, float fMax) {
    if (pool == null) {
      pool = new ObjectPool(new Limit(0, 0));
    }

    Limit l = (Limit) pool.obtain();
    l.min = fMin;
    l.max = fMax;

    return l;
  }

  public final void release() {
    pool.release(this);
  }

  public final void setMin(float fMin) {
    min = fMin;
  }

  public final void setMax(float fMax) {
    max = fMax;
  }

  /**
   * The minimum is applied first, so an inverted range returns the maximum: with min 5 and max 2,
   * a value of 0 becomes 5 and then 2.
   */
  public final float clamp(float fValue) {
    if (fValue < min) fValue = min;
    return fValue > max ? max : fValue;
  }

  // Copyable implementation.
  @Override
    public final Copyable createCopy() {
    Limit copy = Limit.obtain(min, max);
    return copyInto(copy);
  }

  @Override
    public final Copyable copyInto(Copyable c) {
    Limit dest = c == null ? new Limit(min, max) : (Limit) c;

    dest.min = min;
    dest.max = max;
    return dest;
  }

  // Utility.
  public static Limit parse(String str) {
    TagDataReader data = new TagDataReader(str);

    // A wrong root tag only posts an error event and parsing still goes on. Keys other than min
    // and max are skipped, and a missing key stays 0.
    if (!data.getRootTag().equals("<Limit>")) {
      GameError e = GameError.fromKey("data_cast_fail");
      e.addDetail(data.getRootTag() + " =/= <Limit>");
      Event.post(EventType.ERROR, "data_cast_fail", e);
    }

    Limit limit = Limit.obtain(0, 0);

    while (data.hasNext()) {
      String key = data.next();

      if (key.equals("min")) {
        limit.min = data.nextFloat();
      } else if (key.equals("max")) {
        limit.max = data.nextFloat();
      }
    }

    return limit;
  }

  // Serialization.
  public final void serialize(TagDataWriter data) {
    data.openTag("Limit");

    data.writeFloat("min", min);
    data.writeFloat("max", max);

    data.closeTag();
  }
}
