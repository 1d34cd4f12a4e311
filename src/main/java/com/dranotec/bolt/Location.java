/*
 * A pooled 3D position that can belong to a SceneNode and marks that node dirty when it moves or
 * its depth changes. set, translate, tweenTo and tweenBy either jump at once and then clamp to the
 * optional per-axis Limits, or load a Tween and record its target. advance, called per step, plays
 * the tween and adds velocity. It then clamps to limits, optionally rounds to integers, and raises
 * reached-target events when a tween ends. getWorldXY maps the local point through the owner's
 * transform, caching the result only while an owner exists. serialize and parse convert the state
 * to and from tag text.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public final class Location extends Copyable {

  // Static Variables.
  private static ObjectPool pool;
  /**
   * A single scratch vector shared by every Location, created on the first transformed getWorldXY
   * call.
   */
  private static Vector3 tmpVector;
  protected float posX;
  protected float posY;
  protected float posZ;
  public Tween tween;
  public boolean notifyEvents;
  /**
   * The destination of the running tween, held in a non-pooled Location. It is cleared when the
   * tween ends or on any immediate move.
   */
  private Location target;
  public SceneNode owner;
  /**
   * Decides which reached-target event name advance sends. Together with a zero, motionless state,
   * it also lets serialize skip writing.
   */
  public boolean isOrigin;
  /**
   * Marks a position given relative to the object it is embedded in. Embedded positions are
   * always taken relative to the parent, so the flag only labels it.
   */
  public boolean relative;
  public Limit xLimit;
  public Limit yLimit;
  public Limit zLimit;
  public Velocity velocity;
  public boolean useAngularVelocity;
  public boolean useIntClamp;

  // Cache Data.
  public boolean cacheEnabled;
  /**
   * Set by getWorldXY only when there is an owner. In this class, only the constructors, copyInto
   * and invalidateCache clear it.
   */
  private boolean cached;
  private float[] cachedXY;

  static {
    pool = null;
    tmpVector = null;
  }

  // Methods.
  private Location() {
    // The pool prototype, with an XY velocity. The three-argument form below gets an XYZ velocity.
    posX = 0;
    posY = 0;
    posZ = 0;
    tween = null;
    owner = null;
    isOrigin = false;
    xLimit = null;
    yLimit = null;
    zLimit = null;
    velocity = Velocity.obtainXY(0, 0);
    notifyEvents = false;
    target = null;
    useAngularVelocity = false;
    useIntClamp = false;

    cacheEnabled = true;
    cached = false;
    cachedXY = new float[]{
      0, 0
    };
  }

  /**
   * Builds a non-pooled Location, used for tween targets and by copyInto when given null.
   */
  private Location(float fX, float fY, float fZ) {
    posX = fX;
    posY = fY;
    posZ = fZ;
    tween = null;
    owner = null;
    isOrigin = false;
    xLimit = null;
    yLimit = null;
    zLimit = null;
    velocity = Velocity.obtainXYZ(0, 0, 0);
    notifyEvents = false;
    target = null;
    useAngularVelocity = false;
    useIntClamp = false;
    cacheEnabled = true;
    cached = false;
    cachedXY = new float[]{
      0, 0
    };
  }

  /**
   * Sets only X and Y. Z and every other field stay as the pooled object supplies them.
   */
  public static Location obtain(float fX, float fY) {
    if (pool == null) {
      pool = new ObjectPool(new Location());
    }

    Location result = (Location) Location.pool.obtain();
    result.posX = fX;
    result.posY = fY;

    return result;
  }

  public static Location obtain(float fX, float fY, float fZ) {
    if (pool == null) {
      pool = new ObjectPool(new Location());
    }

    Location result = (Location) Location.pool.obtain();
    result.posX = fX;
    result.posY = fY;
    result.posZ = fZ;

    return result;
  }

  /**
   * A change to X or Y marks the owner's location dirty. For example, an xLimit of [0,10] turns
   * X=12 into 10 and marks it. Z is clamped without marking anything.
   */
  private void applyLimits() {
    if (xLimit != null) {
      float fOldX = posX;
      posX = xLimit.clamp(posX);

      if (posX != fOldX && owner != null) {
        owner.markDirty(ChangeType.LOCATION);
      }
    }

    if (yLimit != null) {
      float fOldY = posY;
      posY = yLimit.clamp(posY);

      if (posY != fOldY && owner != null) {
        owner.markDirty(ChangeType.LOCATION);
      }
    }

    if (zLimit != null) {
      posZ = zLimit.clamp(posZ);
    }
  }

  @Override
    public final Copyable copyInto(Copyable c) {
    // With a null argument, a new unpooled Location is made. Otherwise the given one is
    // overwritten field by field, reusing its existing tween and Limit objects where present.
    Location dest = (Location) (c == null ? new Location(posX, posY, posZ) : c);

    // Copy all properties.
    dest.notifyEvents = notifyEvents;
    if (target != null) {
      // The target is copied into a fresh pooled Location so the two Locations never share one.
      dest.target = (Location) target.copyInto(Location.obtain(0, 0));
    } else {
      dest.target = null;
    }
    dest.posX = posX;
    dest.posY = posY;
    dest.posZ = posZ;
    if (tween != null) {
      if (dest.tween == null) {
        dest.tween = tween.copy();
      } else {
        tween.copyTo(dest.tween);
      }
    } else {
      dest.tween = null;
    }
    // The copy is detached from any owner, so moving it marks no scene node dirty until an owner
    // is assigned.
    dest.owner = null;
    dest.isOrigin = isOrigin;

    if (xLimit != null) {
      if (dest.xLimit == null) {
        dest.xLimit = Limit.obtain(xLimit.min, xLimit.max);
      } else {
        xLimit.copyInto(dest.xLimit);
      }
    } else {
      dest.xLimit = null;
    }
    if (yLimit != null) {
      if (dest.yLimit == null) {
        dest.yLimit = Limit.obtain(yLimit.min, yLimit.max);
      } else {
        yLimit.copyInto(dest.yLimit);
      }
    } else {
      dest.yLimit = null;
    }
    if (zLimit != null) {
      if (dest.zLimit == null) {
        dest.zLimit = Limit.obtain(zLimit.min, zLimit.max);
      } else {
        zLimit.copyInto(dest.zLimit);
      }
    } else {
      dest.zLimit = null;
    }

    // Velocity is copied into the destination's existing Velocity object rather than replaced.
    velocity.copyInto(dest.velocity);
    dest.useAngularVelocity = useAngularVelocity;
    dest.useIntClamp = useIntClamp;
    dest.cacheEnabled = cacheEnabled;
    // Resetting the cache makes the copy recompute its world position on the next getWorldXY call.
    dest.cached = false;

    return dest;
  }

  /**
   * The tween reference is dropped before the object goes back to the pool.
   */
  public final void release() {
    // NULLify tween for garbage collection.
    tween = null;

    // Return to pool if managed by it.
    if (pool != null) {
      pool.release(this);
    }
  }

  /**
   * Steps run in a fixed order: tween values replace the position, velocity adds on top, limits
   * clamp, integer rounding applies, depth is compared and the velocity is stepped last.
   */
  public final void advance(float fDelta) {
    // Update position.
    float fOldZ = posZ;

    // A running tween overwrites all three axes with its interpolated values and marks the owner
    // dirty.
    if (tween != null && tween.isRunning()) {
      float[] fArray = tween.update(fDelta);
      posX = fArray[0];
      posY = fArray[1];
      posZ = fArray[2];

      if (owner != null) {
        owner.markDirty(ChangeType.LOCATION);
      }

      // Check for end event.
      if (tween.isFinished()) {
        // When the tween finishes, the owner's object always receives the event, but it is
        // broadcast through Event.dispatch only if notifyEvents is set. No event is raised without
        // an owner.
        target = null;

        Event e;
        if (owner != null) {
          if (!isOrigin) {
            e = new Event(owner.object, EventType.GAME, "reached_target_location");
          } else {
            e = new Event(owner.object, EventType.GAME, "reached_target_origin");
          }

          owner.object.handleMessage(e);

          if (notifyEvents) {
            Event.dispatch(e);
          }
        }
      }
    }

    // Handle velocity.
    float fVelX = velocity.velX;
    float fVelY = velocity.velY;
    float fVelZ = velocity.velZ;

    if (!useAngularVelocity) {
      posX += fVelX * fDelta;
      posY += fVelY * fDelta;
      posZ += fVelZ * fDelta;
    } else {
      // Calculate total angle.
      float fTotalAngle = owner.rotation.getAngle() + owner.rotation.velocityOffset;

      // Angular mode needs an owner with a rotation. It moves along the owner's angle plus
      // velocityOffset without scaling by fDelta, uses velX for X and velY for Y, and ignores Z.
      posX += (float)Math.cos((double)fTotalAngle) * fVelX;
      posY += (float)Math.sin((double)fTotalAngle) * fVelY;
    }

    // Only X or Y velocity marks the location dirty. A Z-only velocity is caught by the depth
    // check below.
    if ((fVelX != 0 || fVelY != 0) && owner != null) {
      owner.markDirty(ChangeType.LOCATION);
    }

    // Check limits.
    if (xLimit != null || yLimit != null || zLimit != null) {
      applyLimits();
    }

    // Check integer clamp.
    if (useIntClamp) {
      // Rounding applies after limits, so a limit of 10.4 can still end at 10. It marks the owner
      // dirty on every call while enabled.
      posX = (float)Math.round(posX);
      posY = (float)Math.round(posY);
      posZ = (float)Math.round(posZ);

      if (owner != null) {
        owner.markDirty(ChangeType.LOCATION);
      }
    }

    // Check to see if depth change.
    if (fOldZ != posZ && owner != null) {
      owner.markDirty(ChangeType.DEPTH);
    }

    // Advance velocity object.
    if (fVelX != 0 || fVelY != 0 || fVelZ != 0 || velocity.velocity != null) {
      // The velocity is stepped only when it is moving or has a nested velocity, so a zero
      // velocity costs nothing.
      velocity.step(fDelta);
    }
  }

  /**
   * If the destination equals the current position, only the tween and target are reset. A zero
   * duration jumps immediately, kills any old tween, flags a depth change and clamps to limits.
   * Otherwise a tween from here to the destination with easing e is started, and clamping waits
   * for advance.
   */
  public final void tweenTo(float fX, float fY, float fZ, float fDuration, Easing e) {
    if (posX == fX && posY == fY && posZ == fZ) {
      target = null;
      if (tween != null) {
        tween.reset();
      }
    } else {
      if (fDuration == 0) {
        // Kill old tween.
        if (tween != null) {
          tween.duration = 0;
          tween.reset();
        }

        // Set values.
        float fOldZ = posZ;
        posX = fX;
        posY = fY;
        posZ = fZ;

        // Check to see if depth change.
        if (fOldZ != fZ && owner != null) {
          owner.markDirty(ChangeType.DEPTH);
        }

        // Check limits.
        target = null;
        applyLimits();
      } else {
        if (tween == null) {
          tween = new Tween();
        }

        tween.setValuesAndEasing(new float[]{
          posX, posY, posZ
        }, new float[]{
          fX, fY, fZ
        }, fDuration, e);

        target = new Location(fX, fY, fZ);
      }

      // If owner, mark dirty.
      if (owner != null) {
        owner.markDirty(ChangeType.LOCATION);
      }
    }
  }

  /**
   * Offsets only Y, keeping X and Z. For example, from (1,2,0), fY 3 with duration 0 jumps to
   * (1,5,0), and a non-zero duration tweens there.
   */
  public final void tweenBy(float fY, float fDuration, Easing e) {
    if (fY == 0) {
      target = null;
      if (tween != null) {
        tween.reset();
      }
    } else {
      if (fDuration == 0) {
        // Kill old tween.
        if (tween != null) {
          tween.duration = 0;
          tween.reset();
        }

        // Set values.
        posX += 0;
        posY += fY;
        posZ += 0;

        // Check limits.
        target = null;
        applyLimits();
      } else {
        if (tween == null) {
          tween = new Tween();
        }

        tween.setValuesAndEasing(new float[]{
          posX, posY, posZ
        }, new float[]{
          posX + 0, posY + fY, posZ + 0
        }, fDuration, e);

        target = new Location(posX + 0, posY + fY, posZ + 0);
      }

      // If owner, mark dirty.
      if (owner != null) {
        owner.markDirty(ChangeType.LOCATION);
      }
    }
  }

  /**
   * Copies only coordinates, so it follows the rule in set about running tweens.
   */
  public final void setTo(Location loc) {
    set(loc.posX, loc.posY, loc.posZ);
  }

  /**
   * Tweens to the given point over a fixed duration of 0.15.
   */
  public final void moveTo(Location loc, Easing e) {
    tweenTo(loc.posX, loc.posY, loc.posZ, 0.15f, e);
  }

  public final float getX() {
    return posX;
  }

  public final float getY() {
    return posY;
  }

  public final float getZ() {
    return posZ;
  }

  public final void translate(float fX, float fY) {
    translate(fX, fY, 0);
  }

  /**
   * With no tween, or one whose duration is 0, the offset applies at once. For example, (1,1,0)
   * translated by (2,0,0) becomes (3,1,0). Otherwise the existing tween is re-aimed at the offset
   * point through setValues, with no new duration or easing passed.
   */
  public final void translate(float fX, float fY, float fZ) {
    if (fX == 0 && fY == 0 && fZ == 0) {
      target = null;
      if (tween != null) {
        tween.reset();
      }
    } else {
      if (tween == null || tween.duration == 0) {
        // Kill old tween.
        if (tween != null) {
          tween.duration = 0;
          tween.reset();
        }

        // Set position.
        posX += fX;
        posY += fY;
        posZ += fZ;

        // Check to see if depth change.
        if (fZ != 0 && owner != null) {
          owner.markDirty(ChangeType.DEPTH);
        }

        // Check limits.
        target = null;
        applyLimits();
      } else {
        if (tween == null) {
          tween = new Tween();
        }

        tween.setValues(new float[]{
          posX, posY, posZ
        }, new float[]{
          posX + fX, posY + fY, posZ + fZ
        });
        target = new Location(posX + fX, posY + fY, posZ + fZ);
      }

      // If owner, mark dirty.
      if (owner != null) {
        owner.markDirty(ChangeType.LOCATION);
      }
    }
  }

  /**
   * Keeps the current Z.
   */
  public final void set(float fX, float fY) {
    set(fX, fY, posZ);
  }

  /**
   * Follows the same rule as translate. It jumps when there is no tween or the tween's duration is
   * 0, and otherwise re-aims the current tween at the new point.
   */
  public final void set(float fX, float fY, float fZ) {
    if (posX == fX && posY == fY && posZ == fZ) {
      target = null;
      if (tween != null) {
        tween.reset();
      }
    } else {
      if (tween == null || tween.duration == 0) {
        // Kill old tween.
        if (tween != null) {
          tween.duration = 0;
          tween.reset();
        }

        // Save old value.
        float fOldZ = posZ;

        // Set values.
        posX = fX;
        posY = fY;
        posZ = fZ;

        // Check to see if depth change.
        if (fOldZ != fZ && owner != null) {
          owner.markDirty(ChangeType.DEPTH);
        }

        // Check limits.
        target = null;
        applyLimits();
      } else {
        if (tween == null) {
          tween = new Tween();
        }

        tween.setValues(new float[]{
          posX, posY, posZ
        }, new float[]{
          fX, fY, fZ
        });
        target = new Location(fX, fY, fZ);
      }

      // If owner, mark dirty.
      if (owner != null) {
        owner.markDirty(ChangeType.LOCATION);
      }
    }
  }

  // Copyable implementation.
  @Override
  public final Copyable createCopy() {
    Location copy = Location.obtain(posX, posY);
    return copyInto(copy);
  }

  /**
   * Returns a new pooled copy that the caller owns, or null when no target is active.
   */
  public final Location getTarget() {
    return target == null ? null : Location.obtain(target.posX, target.posY, target.posZ);
  }

  public final void invalidateCache() {
    cached = false;
  }

  /**
   * Returns this Location's internal buffer, so the next call on the same Location overwrites the
   * values. With caching disabled, the value is recomputed on every call.
   */
  public final float[] getWorldXY() {
    // Cache check.
    if (!cached || !cacheEnabled) {
      // Without an owner, cached stays false and the raw local position is returned each time.
      if (!(owner == null)) {
        cached = true;
      }

      if (owner == null || owner.position == null) {
        cachedXY[0] = posX;
        cachedXY[1] = posY;
      } else {
        Matrix4 mx = owner.getTransform();

        if (tmpVector == null) {
          tmpVector = new Vector3();
        }
        // The point is multiplied as (x, y, 1) by the owner's transform, and only the resulting X
        // and Y are kept.
        tmpVector.set(posX, posY, 1);
        tmpVector.mul(mx);
        cachedXY[0] = tmpVector.x;
        cachedXY[1] = tmpVector.y;
      }
    }

    return cachedXY;
  }

  /**
   * Stationary means zero velocity and no running tween. A finished or absent tween counts as
   * still.
   */
  public final boolean isStationary() {
    // Make sure that velocity is zero.
    if (!velocity.isZero()) {
      return false;
    }

    // Make sure that there is no running tween.
    if (tween != null && tween.isRunning()) {
      return false;
    }

    return true;
  }

  /**
   * With an owner, this also requires the owner's position to be chain-stationary and its rotation
   * and scale to be idle. Without an owner, only this Location is checked.
   */
  public final boolean isChainStationary() {
    if (!(owner == null)) {
      // Location.
      if (!isStationary()) {
        return false;
      }

      // Angular/Parent Location.
      if (!(owner.position == null)) {
        if (!owner.position.isChainStationary()) {
          return false;
        }

      }// End [Angular/Parent Location].

      // Rotation.
      if (!(owner.rotation == null)) {
        if (!owner.rotation.isIdle()) {
          return false;
        }

      }// End [Rotation].

      // Scale.
      if (!(owner.scale == null)) {
        if (!owner.scale.isIdle()) {
          return false;
        }

      }// End [Scale].

      // Origin.
      if (!(owner.origin == null) && owner.origin != this) {
        // The owner's origin is skipped when it is this Location, so the check does not call
        // itself.
        if (!owner.origin.isChainStationary()) {
          return false;
        }

      }// End [Origin].

    } else {
      return isStationary();
    }

    return true;
  }

  /**
   * Depth adds up Z through the owner's position. For example, a parent depth of 2 and a local Z
   * of 0.5 give 2.5.
   */
  public final float getWorldDepth() {
    if (owner == null || owner.position == null) {
      return posZ;
    } else {
      return owner.position.getWorldDepth() + posZ;
    }
  }

  public final void serialize(TagDataWriter data) {
    // An origin at zero, with no limits, no velocity and no nested velocity, writes nothing, and
    // the writer's last line is removed instead.
    if (!(isOrigin && posX == 0 && posY == 0 && posZ == 0 && xLimit == null && yLimit == null && zLimit == null && velocity.velX == 0 && velocity.velY == 0 && velocity.velZ == 0 && velocity.limitX == null && velocity.limitY == null && velocity.limitZ == null && velocity.velocity == null)) {
      data.openTag("Location");

      data.writeFloat("x", posX);
      data.writeFloat("y", posY);
      data.writeFloat("z", posZ);

      if (xLimit != null) {
        data.writeKey("x_limit");
        xLimit.serialize(data);
      }
      if (yLimit != null) {
        data.writeKey("y_limit");
        yLimit.serialize(data);
      }
      if (zLimit != null) {
        data.writeKey("z_limit");
        zLimit.serialize(data);
      }

      // Objects tagged simple_serialize keep only coordinates and limits, and leave out velocity
      // and the two flags.
      boolean bSimple = owner != null && owner.object.hasTag("simple_serialize");

      if (!bSimple) {
        if ((velocity.velX != 0 || velocity.velY != 0 || velocity.velZ != 0 || velocity.limitX != null || velocity.limitY != null || velocity.limitZ != null || velocity.velocity != null)) {
          data.writeKey("velocity");
          velocity.write(data);
        }

        data.writeBoolean("use_angular_velocity", useAngularVelocity);
        data.writeBoolean("use_int_clamp", useIntClamp);
      }

      data.closeTag();
    } else {
      data.removeLastLine();
    }
  }

  /**
   * A wrong root tag only posts an error event and parsing continues. Unknown keys are skipped,
   * and parsed limits and velocity replace the defaults.
   */
  public static Location parse(String str) {
    // Make sure valid data.
    TagDataReader data = new TagDataReader(str);

    if (!data.getRootTag().equals("<Location>")) {
      GameError ex = GameError.fromKey("data_cast_fail");
      ex.addDetail(data.getRootTag() + " =/= <Location>");
      Event.post(EventType.ERROR, "data_cast_fail", ex);
    }

    // Read through data.
    Location loc = Location.obtain(0, 0, 0);

    while (data.hasNext()) {
      String key = data.next();

      if (key.equals("x")) {
        loc.posX = data.nextFloat();
      } else if (key.equals("y")) {
        loc.posY = data.nextFloat();
      } else if (key.equals("z")) {
        loc.posZ = data.nextFloat();
      } else if (key.equals("x_limit")) {
        loc.xLimit = Limit.parse(data.next());
      } else if (key.equals("y_limit")) {
        loc.yLimit = Limit.parse(data.next());
      } else if (key.equals("z_limit")) {
        loc.zLimit = Limit.parse(data.next());
      } else if (key.equals("velocity")) {
        loc.velocity = Velocity.fromString(data.next());
      } else if (key.equals("use_angular_velocity")) {
        loc.useAngularVelocity = data.nextBoolean();
      } else if (key.equals("use_int_clamp")) {
        loc.useIntClamp = data.nextBoolean();
      }
    }

    return loc;
  }
}
