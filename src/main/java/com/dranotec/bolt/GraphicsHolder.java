/*
 * Holds a drawable object's named sprites and which one is current, with tag-data parse, serialize
 * and deep copy. The first sprite added becomes current by itself. setCurrentSprite and addSprite
 * also mark the owner's bounds invalid and send refresh_bounding_box GAME events straight to the
 * owner's BoundingBoxNode children with lockToDimensions set. Sprites get the holder's owner when
 * added and whenever setOwner runs, and take the holder's paused flag as their broadcastEvents.
 */
package com.dranotec.bolt;

import java.util.ArrayList;
import java.util.List;

public final class GraphicsHolder extends Copyable
{
  private List sprites;
  public DrawableObject owner;
  public Sprite currentSprite;
  public boolean paused;

  public GraphicsHolder()
  {
    sprites = new ArrayList();
    owner = null;
    currentSprite = null;
    paused = false;
  }

  /**
   * A wrong root tag posts a data_cast_fail ERROR event, but unlike Event.parse it still parses
   * and returns a holder.
   */
  public static GraphicsHolder parse(String rawGraphics)
  {
    TagDataReader data = new TagDataReader(rawGraphics);
    String root = data.getRootTag();

    if (!root.equals("<GraphicsHolder>"))
    {
      // Throw data_cast_fail
      GameError error = GameError.fromKey("data_cast_fail");
      error.addDetail(data.getRootTag() + " =/= <GraphicsHolder>");
      Event.post(EventType.ERROR, "data_cast_fail", error);
    }

    String key;
    GraphicsHolder graphicsHolder = new GraphicsHolder();

    while (data.hasNext())
    {
      key = data.next();

      if (key.equals("sprite"))
      {
        Sprite sprite = Sprite.parse(data.next());
        graphicsHolder.sprites.add(sprite);
      }
      else if (key.equals("current_sprite"))
      {
        // The name is looked up among sprites read so far, so it resolves only if it comes after
        // the sprite entries, which is the order serialize writes. An earlier name prints "Can't
        // show sprite" and leaves the current sprite null.
        graphicsHolder.setCurrentSprite(data.next());
      }
    }

    // Set the currentSprite if never assigned

    if (graphicsHolder.currentSprite == null && graphicsHolder.sprites.size() > 0)
    {
      // When no current_sprite resolved, the first parsed sprite becomes current.
      graphicsHolder.currentSprite = (Sprite)graphicsHolder.sprites.get(0);

      if (graphicsHolder.owner != null)
      {
        for (BoltObject bo : (ArrayList<BoltObject>)graphicsHolder.owner.children)
        {
          if (bo instanceof BoundingBoxNode && ((BoundingBoxNode)bo).lockToDimensions)
          {
            bo.handleMessage(new Event(bo, EventType.GAME, "refresh_bounding_box"));
          }
        }
      }
    }

    return graphicsHolder;
  }

  /**
   * Copies into the given holder (cleared first) or into a new one. The copied sprites get a null
   * owner, so the caller must call setOwner.
   */
  @Override
  public final Copyable copyInto(Copyable copy)
  {
    GraphicsHolder graphicsHolder;

    if (copy == null)
    {
      graphicsHolder = new GraphicsHolder();
    }
    else
    {
      graphicsHolder = (GraphicsHolder)copy;
    }

    graphicsHolder.sprites.clear();
    graphicsHolder.currentSprite = null;
    graphicsHolder.owner = null;
    graphicsHolder.paused = this.paused;

    for (Sprite s : (List<Sprite>)this.sprites)
    {
      Sprite newSprite = (Sprite)s.createCopy();
      newSprite.owner = null;
      newSprite.broadcastEvents = this.paused;
      graphicsHolder.sprites.add(newSprite);
    }

    // The current sprite is matched by identity and position, so the copy's current sprite is the
    // copy at the same index. If the original's current sprite is not in its list, the copy's
    // current sprite stays null.
    for (int i = 0; i < this.sprites.size(); i++)
    {
      if (this.sprites.get(i) == this.currentSprite)
      {
        graphicsHolder.currentSprite = (Sprite)graphicsHolder.sprites.get(i);
        break;
      }
    }

    return graphicsHolder;
  }

  @Override
  public final Copyable createCopy()
  {
    return copyInto(null);
  }

  public final void clear()
  {
    this.sprites.clear();
    this.currentSprite = null;
    // The owner is dereferenced without a check, so clear needs an owner.
    this.owner.boundsValid = false;
  }

  /**
   * Names the sprite "default" when the holder is empty, and the asset's name otherwise. When it
   * becomes the first sprite, the bounds are invalidated but no bounding boxes are refreshed.
   */
  public final void setAsset(Asset asset)
  {
    Sprite sprite = Sprite.create("default", asset);

    if (this.sprites.size() > 0)
    {
      sprite.name = asset.getName();
    }

    sprite.broadcastEvents = this.paused;
    sprite.owner = this.owner;
    this.sprites.add(sprite);

    if (this.sprites.size() == 1)
    {
      this.currentSprite = sprite;

      if (this.owner != null)
      {
        this.owner.boundsValid = false;
      }
    }
  }

  /**
   * The owner must be non-null because its children are walked.
   */
  public final void setOwner(DrawableObject owner)
  {
    this.owner = owner;

    for (Sprite sprite : (Iterable<Sprite>)this.sprites)
    {
      sprite.owner = owner;
    }

    // Ensure BoundingBox sizes are updated

    for (BoltObject bo : (ArrayList<BoltObject>)owner.children)
    {
      if (bo instanceof BoundingBoxNode && ((BoundingBoxNode)bo).lockToDimensions)
      {
        bo.handleMessage(new Event(bo, EventType.GAME, "refresh_bounding_box"));
      }
    }
  }

  /**
   * Sprites are written in list order, then the current name, matching the order parse needs.
   */
  public final void serialize(TagDataWriter writer)
  {
    writer.openTag("GraphicsHolder");

    for (Sprite sprite : (List<Sprite>)this.sprites)
    {
      writer.writeKey("sprite");
      sprite.save(writer);
    }

    if (this.currentSprite != null)
    {
      writer.writeValue("current_sprite", this.currentSprite.name);
    }

    writer.closeTag();
  }

  /**
   * The owner's bounds are invalidated even when the name is not found. The first sprite with a
   * matching name wins. An unknown name keeps the old current sprite and prints every sprite name
   * to the error stream. A null name clears the current sprite.
   */
  public final void setCurrentSprite(String name)
  {
    // Set the owner's bounds to invalid

    if (this.owner != null)
    {
      this.owner.boundsValid = false;
    }

    if (name != null)
    {
      // Make sure the sprite exists before setting it as current

      int size = this.sprites.size();

      for (int i = 0; i < size; i++)
      {
        Sprite sprite = (Sprite)this.sprites.get(i);

        if (sprite.name.equals(name))
        {
          this.currentSprite = sprite;

          if (this.owner != null)
          {
            // Ensure BoundingBox sizes are updated

            for (BoltObject bo : (ArrayList<BoltObject>)this.owner.children)
            {
              if (bo instanceof BoundingBoxNode && ((BoundingBoxNode)bo).lockToDimensions)
              {
                bo.handleMessage(new Event(bo, EventType.GAME, "refresh_bounding_box"));
              }
            }
          }

          return;
        }
      }

      System.err.println("Can't show sprite: " + name);

      for (Sprite sprite : (List<Sprite>)this.sprites)
      {
        System.err.println(sprite.name);
      }
    }
    else
    {
      this.currentSprite = null;

      if (this.owner != null)
      {
        // Ensure BoundingBox sizes are updated

        for (BoltObject bo : (ArrayList<BoltObject>)this.owner.children)
        {
          if (bo instanceof BoundingBoxNode && ((BoundingBoxNode)bo).lockToDimensions)
          {
            bo.handleMessage(new Event(bo, EventType.GAME, "refresh_bounding_box"));
          }
        }
      }
    }
  }

  /**
   * Returns 0 when there is no current sprite; getHeight works the same way.
   */
  public final int getWidth()
  {
    return this.currentSprite != null ? this.currentSprite.getWidth() : 0;
  }

  public final int getHeight()
  {
    return this.currentSprite != null ? this.currentSprite.getHeight() : 0;
  }

  /**
   * Duplicate names are accepted, but setCurrentSprite only ever reaches the first sprite with a
   * given name.
   */
  public final void addSprite(String name, Asset asset)
  {
    Sprite sprite = Sprite.create(name, asset);
    sprite.broadcastEvents = this.paused;
    sprite.owner = this.owner;
    this.sprites.add(sprite);

    // Set the current sprite if this is the first one to be added

    if (this.sprites.size() == 1)
    {
      this.currentSprite = sprite;

      // Set the owner's bounds to invalid

      if (this.owner != null)
      {
        this.owner.boundsValid = false;

        // Ensure BoundingBox sizes are updated

        for (BoltObject bo : (ArrayList<BoltObject>)this.owner.children)
        {
          if (bo instanceof BoundingBoxNode && ((BoundingBoxNode)bo).lockToDimensions)
          {
            bo.handleMessage(new Event(bo, EventType.GAME, "refresh_bounding_box"));
          }
        }
      }
    }
  }
}
