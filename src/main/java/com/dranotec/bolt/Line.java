/*
 * A drawable line segment between two Locations, drawn by stretching and rotating a one-pixel
 * sprite between the endpoints' world positions. updateBounds does the central work: it points
 * both endpoints at the line's owner, finds the left, right, bottom and top corners, and derives
 * the deltas, slope and intercept. It can also rebuild the collision axis, and it sets the
 * sprite's length, angle and midpoint. Both constructors, obtain, parse, init and step all end in
 * it. render refreshes stale bounds, copies the combined color into the sprite and draws it under
 * the camera's view matrix. The endpoints run with caching off, so every getWorldXY call
 * recomputes against the owner's transform.
 */
package com.dranotec.bolt;

public class Line extends DrawableObject {

  // Static Variables.
  private static ObjectPool pool = null;
  /**
   * When true, render also draws a white cross at each endpoint's world position.
   */
  public static boolean debugDraw = false;

  // Instance Variables.
  public float slope;
  public float intercept;
  public float deltaY;
  public float deltaX;
  public boolean useAbsoluteThickness;
  public boolean computeCollision;
  public Vec3 collisionAxis;
  public boolean isNormalFlipped;
  public boolean isValidCollisionAxis;
  public boolean keepLength;
  public Location p1;
  public Location p2;
  /**
   * Holds -1 until updateBounds first runs, then the world-space distance between the endpoints,
   * which becomes the sprite's X scale.
   */
  private float length;
  public float thickness;
  public DrawableObject sprite;
  private float[] cachedViewport;

  // Methods.
  private Line() {
    // Builds a line with its own pooled endpoints at the origin. It serves as the pool prototype
    // and as the fresh destination when copyInto gets null.
    super("line");

    // Points.
    p1 = Location.obtain(0, 0);
    p2 = Location.obtain(0, 0);
    length = -1;

    // Sprite.
    thickness = 1;
    useAbsoluteThickness = false;
    computeCollision = false;
    collisionAxis = null;
    isNormalFlipped = false;
    isValidCollisionAxis = true;
    keepLength = false;
    cachedViewport = new float[]{
      0, 0
    };
    sprite = null;
    initSprite();

    // Location caching.
    p1.cacheEnabled = false;
    p2.cacheEnabled = false;

    // Finish init.
    updateBounds();
  }

  /**
   * Keeps ptA and ptB by reference rather than copying them, so moving either Location moves the
   * line. It also turns off caching on both of them.
   */
  protected Line(Location ptA, Location ptB) {
    super("line");

    // References.
    p1 = ptA;
    p2 = ptB;
    length = -1;

    // Sprite.
    thickness = 1;
    useAbsoluteThickness = false;
    computeCollision = false;
    collisionAxis = null;
    isNormalFlipped = false;
    isValidCollisionAxis = true;
    keepLength = false;
    cachedViewport = new float[]{
      0, 0
    };
    sprite = null;
    initSprite();

    // Location caching.
    p1.cacheEnabled = false;
    p2.cacheEnabled = false;

    // Finish init.
    updateBounds();
  }

  /**
   * On first use, creates the pool and registers it under Line.class. Each call then obtains two
   * new endpoint Locations and a new sprite, replacing whatever the pooled instance held, and
   * computes bounds before returning.
   */
  public static Line obtain(float fX1, float fY1, float fX2, float fY2) {
    if (pool == null) {
      pool = new ObjectPool(new Line());
      PoolRegistry.register(Line.class, pool);
    }

    Line l = (Line) pool.obtain();
    l.p1 = Location.obtain(fX1, fY1);
    l.p2 = Location.obtain(fX2, fY2);
    l.p1.cacheEnabled = false;
    l.p2.cacheEnabled = false;

    l.initSprite();
    l.updateBounds();
    return l;
  }

  /**
   * Cross-product sign test that is true when a, b, c turn counterclockwise. For example, a=(0,0),
   * b=(1,0), c=(0,1) gives 1*1 > 0*0, so it returns true. Collinear points give false.
   */
  private static boolean isCounterClockwise(float[] a, float[] b, float[] c) {
    return (c[1] - a[1]) * (b[0] - a[0]) > (b[1] - a[1]) * (c[0] - a[0]);
  }

  /**
   * Obtains a fresh sprite each call, marked invisible, non-cullable and with fixed bounds, and
   * gives it the single-pixel asset that updateBounds scales into the segment.
   */
  private void initSprite() {
    sprite = DrawableObject.obtain("line_sprite");
    sprite.visible = false;
    sprite.sprite.setAsset(Asset.load("gfx/pixel"));
    sprite.cullable = false;
    sprite.boundsFixed = true;
  }

  // Copyable implementation.
  @Override
    public final Copyable copyInto(Copyable c) {
    // The destination's sprite reference is dropped before the base copy, and afterwards it gets
    // its own copy of this sprite. The endpoint values are copied into the destination's existing
    // Locations.
    Line dest = c == null ? new Line() : (Line) c;

    dest.sprite = null;

    // Base.
    super.copyInto(dest);

    // Locals.
    dest.length = length;
    dest.sprite = (DrawableObject) sprite.createCopy();
    p1.copyInto(dest.p1);
    p2.copyInto(dest.p2);
    // Corners are remapped onto the destination's own endpoints. Any corner that is not p1 is
    // taken to be p2.
    dest.leftCorner = leftCorner == p1 ? dest.p1 : dest.p2;
    dest.rightCorner = rightCorner == p1 ? dest.p1 : dest.p2;
    dest.bottomCorner = bottomCorner == p1 ? dest.p1 : dest.p2;
    dest.topCorner = topCorner == p1 ? dest.p1 : dest.p2;
    dest.slope = slope;
    dest.intercept = intercept;
    dest.deltaY = deltaY;
    dest.deltaX = deltaX;
    dest.thickness = thickness;
    dest.useAbsoluteThickness = useAbsoluteThickness;
    // The collision axis is duplicated rather than shared, so negating one line's axis leaves the
    // copy's axis unchanged.
    dest.collisionAxis = collisionAxis != null ? collisionAxis.copy() : null;
    dest.isNormalFlipped = isNormalFlipped;
    dest.isValidCollisionAxis = isValidCollisionAxis;
    dest.keepLength = keepLength;
    dest.cachedViewport[0] = dest.cachedViewport[1] = 0;

    return dest;
  }

  @Override
    public final void release() {
    // Release sprite.
    sprite = null;

    // Release base.
    super.release();
  }

  @Override
    public final void serialize(TagDataWriter data) {
    data.openTag("Line");
    data.writeKey("p1");
    p1.serialize(data);

    data.writeKey("p2");
    p2.serialize(data);

    data.writeFloat("draw_thickness", thickness);
    data.writeBoolean("use_absolute_thickness", useAbsoluteThickness);
    data.writeBoolean("is_normal_flipped", isNormalFlipped);
    data.writeBoolean("is_valid_collision_axis", isValidCollisionAxis);

    // Serialize base.
    if (this == null || !this.hasTag("simple_serialize")) {
      data.writeKey("base");
      super.serialize(data);
    }

    data.closeTag();
  }

  public static Line parse(String str) {
    TagDataReader data = new TagDataReader(str);

    if (!data.getRootTag().equals("<Line>")) {
      GameError e = GameError.fromKey("data_cast_fail");
      e.addDetail(data.getRootTag() + " =/= <Line>");
      Event.post(EventType.ERROR, "data_cast_fail", e);
    }

    // Starts from a zero-length pooled line. The placeholder endpoints are released whenever the
    // data supplies its own.
    Line line = Line.obtain(0, 0, 0, 0);

    while (data.hasNext()) {
      String key = data.next();

      if (key.equals("p1")) {
        line.p1.release();
        line.p1 = Location.parse(data.next());
      } else if (key.equals("p2")) {
        line.p2.release();
        line.p2 = Location.parse(data.next());
      } else if (key.equals("draw_thickness")) {
        line.thickness = data.nextFloat();
      } else if (key.equals("use_absolute_thickness")) {
        line.useAbsoluteThickness = data.nextBoolean();
      } else if (key.equals("is_normal_flipped")) {
        line.isNormalFlipped = data.nextBoolean();
      } else if (key.equals("is_valid_collision_axis")) {
        line.isValidCollisionAxis = data.nextBoolean();
      } else if (key.equals("base")) {
        // Base data is applied onto this same line instance rather than building a new object.
        DrawableObject.fromData(data.next(), line);
      }
    }

    // Disable caching for line points.
    line.p1.cacheEnabled = false;
    // Location.parse leaves cacheEnabled as the pooled object had it, so both endpoints are set
    // back to uncached. The final updateBounds also pushes the parsed thickness into the sprite.
    line.p2.cacheEnabled = false;

    // Finish up init.
    line.updateBounds();
    return line;
  }

  @Override
    public final void render(Renderer cam) {
    if (isVisible() && !disposed) {
      // Bounds are refreshed only when flagged invalid. step recomputes them every frame anyway.
      if (!boundsValid) {
        updateBounds();
      }

      // Set sprite's color to combined color.
      BoltColor temp = color.getCombined();
      sprite.color.set(temp.red, temp.green, temp.blue, temp.alpha);

      // Update thickness if absolute mode is on.
      if (useAbsoluteThickness) {
        // Overrides the Y scale that updateBounds set and keeps the X length. For example,
        // thickness 2, camera Z 1.5 and a display 960 wide give 2 * 1.5 / 0.5 = 6.
        float c = sprite.scale.getX();
        sprite.scale.set(c, (thickness * cam.position.getZ()) / (DisplaySettings.getWidth() / 1920f));
      }

      // Pass view matrix.
      cam.view.current.matrix.set(cam.getViewMatrix());

      // Draw the line (as a sprite).
      sprite.render(cam);

      // Apply view.
      cam.view.restore();

      // Endpoint markers are drawn after the view is restored, in world coordinates.
      if (debugDraw) {
        float[] a = p1.getWorldXY();
        float[] b = p2.getWorldXY();

        Sprite.drawAsset(Asset.load("gfx/cross"), a[0], a[1], 0, 0.25f, 0.25f, 0.0f, 0f, new float[]{
          1, 1, 1, 1
        });
        Sprite.drawAsset(Asset.load("gfx/cross"), b[0], b[1], 0, 0.25f, 0.25f, 0.0f, 0f, new float[]{
          1, 1, 1, 1
        });
      }
    }
  }

  /**
   * The segments cross when each segment's endpoints lie on opposite sides of the other. For
   * example, (0,0)-(2,2) against (0,2)-(2,0) flips orientation on both tests and returns true.
   * Strict comparisons mean that collinear overlaps return false.
   */
  public final boolean intersects(Line b) {
    float[] a1 = p1.getWorldXY();
    float[] a2 = p2.getWorldXY();
    float[] b1 = b.p1.getWorldXY();
    float[] b2 = b.p2.getWorldXY();

    return isCounterClockwise(a1, b1, b2) != isCounterClockwise(a2, b1, b2) && isCounterClockwise(a1, a2, b1) != isCounterClockwise(a1, a2, b2);
  }

  @Override
    public final void init() {
    // Runs only until initialized is set, recomputing bounds after the base init.
    if (!initialized) {
      super.init();
      updateBounds();
    }
  }

  @Override
    public final void step(float fDelta) {
    // Update points.
    super.step(fDelta);
    // Endpoints advance their own tweens and velocity after the base step, then bounds are rebuilt
    // from the new positions.
    p1.advance(fDelta);
    p2.advance(fDelta);
    updateBounds();
  }

  // Copyable implementation.
  @Override
    public final Copyable createCopy() {
    // obtain is seeded with local coordinates, and copyInto then overwrites every copied field.
    Line copy = Line.obtain(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    return copyInto(copy);
  }

  // Line implementation.
  public final Vec3 buildCollisionAxis() {
    // Unlike the branch in updateBounds, this builds the axis whether or not computeCollision is
    // set. The validity flag is applied and the axis is negated when the normal is flipped.
    float[] ptA = p1.getWorldXY();
    float[] ptB = p2.getWorldXY();
    collisionAxis = Vec3.fromLine(ptA[0], ptA[1], ptB[0], ptB[1]);
    collisionAxis.valid = isValidCollisionAxis;

    if (isNormalFlipped) {
      collisionAxis.negate();
    }

    return collisionAxis;
  }

  /**
   * Endpoints take the line's owner first so that getWorldXY transforms them through the same
   * scene node. The current world scale array replaces cachedViewport.
   */
  @Override
    public void updateBounds() {
    // Propigate parent.
    p1.owner = position.owner;
    p2.owner = position.owner;

    // Store the current viewport.
    float[] viewport = scale.getWorldScale();
    boolean vpChanged = cachedViewport[0] == viewport[0] ? false : true;

    cachedViewport = viewport;

    if (keepLength && keepLength) {
      // Do nothing.
    }

    // Get points and find the right and left.
    float[] a = p1.getWorldXY();
    float[] b = p2.getWorldXY();
    float x1 = a[0];
    float y1 = a[1];
    float x2 = b[0];
    float y2 = b[1];

    // When x1 equals x2, p2 counts as left and p1 as right. Ties in Y likewise make p2 the bottom.
    if (x1 < x2) {
      leftCorner = p1;
      rightCorner = p2;
    } else {
      leftCorner = p2;
      rightCorner = p1;
    }

    // Find the high and low.
    if (y1 < y2) {
      bottomCorner = p1;
      topCorner = p2;
    } else {
      bottomCorner = p2;
      topCorner = p1;
    }

    // Find deltas.
    deltaY = (topCorner.getY() - bottomCorner.getY());
    // Deltas come from the corners' local getX and getY, while the intercept below uses world x1
    // and y1.
    deltaX = (rightCorner.getX() - leftCorner.getX());

    // Find derived values
    slope = ((rightCorner.getY() - leftCorner.getY()) / deltaX);
    // A vertical segment has deltaX 0, so float division makes the slope infinite or NaN, and the
    // intercept follows.
    intercept = y1 - (slope * x1);

    // Compute collision axis.
    if (computeCollision) {
      // The axis is rebuilt only when computeCollision is set. Otherwise the previous axis,
      // possibly null, stays.
      collisionAxis = Vec3.fromLine(x1, y1, x2, y2);
      collisionAxis.valid = isValidCollisionAxis;

      if (isNormalFlipped) {
        collisionAxis.negate();
      }
    }

    // Cache length and update the sprite's transform.
    length = MathUtil.distance(x1, y1, x2, y2);
    // Example: world points (0,0) and (4,3) give length 5, an angle of about 0.64 radians and a
    // sprite centered at (2,1.5).
    sprite.scale.set(length, thickness);
    sprite.rotation.setAngle((float)Math.atan2(y2 - y1, x2 - x1));
    sprite.position.set((x1 + x2) / 2f, (y1 + y2) / 2f, 0);
  }
}
