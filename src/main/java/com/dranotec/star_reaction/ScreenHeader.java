/*
 * Builds a screen title banner from a header name. The background and logo asset paths include
 * that name, and the overlay is chosen for awards, for shop, or for any other name.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;

public final class ScreenHeader extends DrawableObject {
  public ScreenHeader(String header) {
    super("header");
    DrawableObject header_bg = DrawableObject.obtain("bg");
    header_bg.sprite.setAsset(Asset.load("gfx/ui/header_"+header+"/bgx2"));
    embed(header_bg);
    DrawableObject header_text = DrawableObject.obtain("logo");
    header_text.sprite.setAsset(Asset.load("gfx/ui/"+header+"_new_header"));
    if (header.equals("shop")) {
      header_text.scale.set(0.85f, 0.85f);
      header_text.position.translate(-10, -10);
    }
    embed(header_text);
    DrawableObject header_overlay = DrawableObject.obtain("overlay");
    if (header.equals("awards")) {
      header_overlay.sprite.setAsset( Asset.load("gfx/ui/award_select_overlay") );
    } else if (header.equals("shop")) {
      header_overlay.sprite.setAsset( Asset.load("gfx/ui/item_select_overlay") );
    } else {
      header_overlay.sprite.setAsset( Asset.load("gfx/ui/level_select_overlay") );
    }
    // With centred sprites, this aligns the overlay's left edge with the background's left edge
    // and sets it just past the background's vertical edge. For example, a 400-wide background
    // with a 100-wide overlay gives x = -200 + 50 = -150.
    header_overlay.position.set(0-header_bg.sprite.getWidth()/2+header_overlay.sprite.getWidth()/2, header_bg.sprite.getHeight()/2+header_overlay.sprite.getHeight()/2);
    embed(header_overlay);
  }
}
