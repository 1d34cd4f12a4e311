package com.dranotec.bolt;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

/**
 * A container for a named texture.
 */
public final class TextureHolder {
    
    /**
     * The name of this texture.
     */
    public String name;
    
    /**
     * The texture.
     */
    private Texture texture;
    
    /**
     *  The framebuffer (which provides another way of getting textures)
     *  (Only used if the texture above is null.)
     */
    private FrameBuffer frameBuffer;
    
    /**
     * The desired texture properties
     */
    public int width, height, depth;                            // -1 by default; if -1, nothing is specified.
    public boolean flipped;                                     // whether or not to be flipped
    public int channel;                                         // the texture channel
    
    /**
     * Constructor - creates a TextureHolder of the given name containing the given texture.
     */
    public TextureHolder(String name, Texture texture) {
        this.name = name;
        this.texture = texture;
        this.frameBuffer = null;
        // -1 means "not specified". The size getters fall back to the texture only on exactly -1,
        // so an explicit 0 is returned as 0.
        width = -1;
        height = -1;
        depth = -1;
        channel = -1;
        flipped = false;
    }
    
    /**
     * Returns the texture, whether explicit or internal.
     * Uses the explicitly loaded texture if available; otherwise, uses the framebuffer texture.
     */
    public final Texture getTexture() {
        // The loaded texture takes priority over the framebuffer's color texture. With neither set
        // this returns null, so callers must handle null.
        return (texture != null ? texture : (frameBuffer != null ? frameBuffer.getColorBufferTexture() : null));
    }
    
    /**
     * Sets an internal texture (by means of explicit loading).
     * 
     * @param texture           the explicitly loaded texture
     */
    public final void setTexture(Texture texture) {
        this.texture = texture;
    }
    
    /**
     * Disposes all textures involved.
     */
    public final void disposeResources() {
        if (texture != null) {
            texture.dispose();
        }
        if (frameBuffer != null) {
            frameBuffer.dispose();
        }
        // Both fields are cleared after disposal, so a second call disposes nothing.
        texture = null;
        frameBuffer = null;
    }
    
    /**
     * Begins the frame buffer for this texture, if it's set.
     */
    public final void beginBuffer() {
        // With no framebuffer, begin and end do nothing, so calls can be paired unconditionally.
        if (frameBuffer != null) {
            frameBuffer.begin();
        }
    }
    
    /**
     * Ends the frame buffer for this texture, if it's set.
     */
    public final void endBuffer() {
        if (frameBuffer != null) {
            frameBuffer.end();
        }
    }
    
    /**
     * Returns the width.
     * If the width is explicitly set, it's that.
     * Otherwise, it's the width of the current texture.
     * 
     * @return          the UNSCALED pixel width of this texture
     */
    public final int getWidth() {
        // If no size is set and there is neither a texture nor a framebuffer, the result is 0. For
        // example, a width of -1 with nothing loaded gives 0.
        return (width != -1 ? width :
            (texture != null ? texture.getWidth() :
                (frameBuffer != null ? frameBuffer.getColorBufferTexture().getWidth() :
                    0)));
    }
    
    /**
     * Returns the height.
     * If the height is explicitly set, it's that.
     * Otherwise, it's the height of the current texture.
     * 
     * @return          the UNSCALED pixel height of this texture
     */
    public final int getHeight() {
        return (height != -1 ? height :
            (texture != null ? texture.getHeight() :
                (frameBuffer != null ? frameBuffer.getColorBufferTexture().getHeight() :
                    0)));
    }

}
