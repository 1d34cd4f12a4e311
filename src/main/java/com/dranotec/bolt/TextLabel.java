/*
 * Holds a text string split into lines on "\n", sizes itself from its font's measurements, and
 * draws each line through a transform built from the camera and its own world position, rotation
 * and scale. parse and fromString read a "<Text>" tag block into a label, and serialize writes the
 * same keys back. handleMessage answers named getter and setter events and passes unconsumed ones
 * on to DrawableObject. setContents is the only method that rebuilds the line list. Both setFont
 * and setContents resize the label through autoSize when useAutosize is on. Alignment is applied
 * twice: render uses it to offset each line, and the bound getters use it to shift the parent's
 * bounds by half the width or height.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.math.Matrix4;
import com.dranotec.bolt.platform.Tokenizer;

import java.util.ArrayList;

/**
 * A text label
 */
public class TextLabel extends DrawableObject {
    /**
     * The font asset
     */
    protected Asset fontAsset;

    /**
     * Height and width of "X" as measured by the font, truncated to int; both stay -1 while there
     * is no font.
     */
    protected int glyphSize;
    protected int glyphAdvance = -1;

    /**
     * The text contents
     */
    protected String contents;

    /**
     * A list of individual text lines
     */
    private ArrayList lines;

    /**
     * Horizontal alignment
     */
    protected HorizontalAlign alignX;

    /**
     * Vertical alignment
     */
    protected VerticalAlign alignY;

    /**
     * Resize the label bounds to fit its text?
     */    
    public boolean useAutosize;

    /**
     * Distance between lines of text
     */
    public float verticalSpacing = 0;

    /**
     * Maximum number of characters to show (-1 for unlimited)
     */
    public int maxVisibleChars = -1;

    /**
     * Maximum number of lines to show (-1 for unlimited)
     */
    public int maxVisibleLines = -1;

    /**
     * Set when the text layout changes (set on creation)
     */
    public boolean dirty;

    /**
     * When clipped, the label is not drawn unless forceVisible is set
     */
    public boolean clipped;
    public boolean forceVisible;

    /**
     * Leave the camera's zoom, position or rotation out of the label's draw matrix
     */
    public boolean ignoreZoom;
    /**
     * If any of the three ignore flags is set, render builds its own matrix instead of using the
     * renderer's view matrix.
     */
    public boolean ignorePosition;
    public boolean ignoreRotation;

    /**
     * Create a blank text label
     *
     * @param name The label name
     *
     * @param fontAsset The label font asset
     */
    public TextLabel(String name, Asset fontAsset) {
        super(name);
     
        this.fontAsset = fontAsset;

        glyphSize = -1;
        glyphAdvance = -1;

        cullable = false;

        // Starts empty rather than null, so serialize's length check and autoSize can read it
        // before any setContents call.
        this.contents = "";

        // Stays empty until setContents runs, so render draws no lines for a fresh label.
        this.lines = new ArrayList();

        alignX = HorizontalAlign.CENTER;
        alignY = VerticalAlign.CENTER;

        useAutosize = true;

        verticalSpacing = 0;

        maxVisibleChars = -1;
        maxVisibleLines = -1;

        dirty = true;

        // With a null font, spacing stays 0 and the glyph metrics stay -1. parse and copyInto pass
        // null here and fill these values later through setFont or by copying fields.
        if(fontAsset != null) {
            // The default spacing is one line height, so render moves each following line down by
            // exactly one line.
            verticalSpacing = ((FontRenderer)fontAsset.getItem(0)).getLineHeight(); 
            glyphAdvance = (int)((FontRenderer)fontAsset.getItem(0)).getTextWidth("X"); 
            glyphSize = (int)((FontRenderer)fontAsset.getItem(0)).getTextHeight("X");
        }
    }

    /**
     * Fills label (or a new label named "obj" if it is null) from a tag block. A root tag other
     * than "<Text>" only posts an ERROR event; reading still continues.
     */
    public static TextLabel parse(String data, TextLabel label){
        TagDataReader r = new TagDataReader(data);
    
        if(!r.getRootTag().equals("<Text>")){
            GameError err = GameError.fromKey("data_cast_fail");
            err.addDetail(r.getRootTag()+" =/= <Text>");
    
            Event.post(EventType.ERROR, "data_cast_fail", err);
        }

        if(label == null)
            label = new TextLabel("obj", null);

        // Keys are applied in stream order. serialize writes "base" last, so the parent's saved
        // data passed to DrawableObject.fromData is applied after the font and contents have
        // already set the size.
        while(r.hasNext()){
            String key = r.next();

            // Goes through setFont, so spacing and glyph metrics follow the loaded font.
            if(key.equals("font_asset"))
                label.setFont(Asset.load(r.next()));
            else if(key.equals("contents"))
                label.setContents(DataFiles.unescape(r.next()));
            else if(key.equals("align_x"))
                label.alignX = HorizontalAlign.valueOf(r.next());
            else if(key.equals("align_y"))
                label.alignY = VerticalAlign.valueOf(r.next());
            else if(key.equals("use_autosize"))
                label.useAutosize = r.nextBoolean();
            else if(key.equals("base"))
                DrawableObject.fromData(r.next(), label);
            }

        return label;
    }

    /**
     * The asset must be non-null and must hold a FontRenderer at item 0. This replaces any custom
     * verticalSpacing with the font's line height, then resizes the label.
     */
    private void setFont(Asset a){
       
        fontAsset = a;
        verticalSpacing = ((FontRenderer)fontAsset.getItem(0)).getLineHeight();
        
        glyphAdvance = (int)((FontRenderer)fontAsset.getItem(0)).getTextWidth("X"); 
        glyphSize = (int)((FontRenderer)fontAsset.getItem(0)).getTextHeight("X");

        autoSize();
    }

    /**
     * Always builds a new label, because parse receives null.
     */
    public static TextLabel fromString(String dstr){
        return TextLabel.parse(dstr,null);
    }
                
    /**
     * Resize the label bounds to fit its text (if required)
     */
    private void autoSize() {
        // The size comes from measuring the whole contents string, not the separate lines. Nothing
        // happens when there is no font or autosize is off.
        if(fontAsset != null && useAutosize){
            FontRenderer f = (FontRenderer)fontAsset.getItem(0);

            setSize(f.getTextWidth(contents),
                    f.getTextHeight(contents));
        }
    }

    /**
     * Fills c, or a new fontless label if c is null, with this label's state. setContents runs
     * last, so it rebuilds the lines and sizes the label with the font and autosize flag that were
     * just copied. The font asset is shared by reference.
     */
    @Override
    public Copyable copyInto(Copyable c) {
        TextLabel l;

        if(c == null) {
            l = new TextLabel(new String(name),null);
        } else {
            l = (TextLabel)c;
        }

        super.copyInto(l);
        
        l.fontAsset = fontAsset;
        l.alignX = alignX;
        l.alignY = alignY;
        l.useAutosize = useAutosize;
        l.verticalSpacing = verticalSpacing;
        l.maxVisibleChars = maxVisibleChars;
        l.maxVisibleLines = maxVisibleLines;
        l.glyphSize = glyphSize;
        l.glyphAdvance = glyphAdvance;

        l.setContents(contents);

        return l;
    }

    /**
     * Getters put the field's value in msg.data and consume the event. Setters accept either the
     * typed value or a String, which goes to Asset.load or valueOf. Any event left unconsumed,
     * including unknown get_ or set_ names, goes to DrawableObject.
     */
    @Override
    public void handleMessage(Event msg) {
        // handle getters
        if(msg.type == EventType.GETTER) {
            if(msg.message.equals("get_font_asset")) {
                msg.data = fontAsset;
                msg.consume();
            } else if(msg.message.equals("get_align_x")) {
                msg.data = alignX;
                msg.consume();
            } else if(msg.message.equals("get_align_y")) {
                msg.data = alignY;
                msg.consume();
            } else if(msg.message.equals("get_contents")) {
                msg.data = contents;
                msg.consume();
            } else if(msg.message.equals("get_use_autosize")) {
                msg.data = useAutosize;
                msg.consume();
            } else if(msg.message.equals("get_vertical_spacing")) {
                msg.data = verticalSpacing;
                msg.consume();
            } else if(msg.message.equals("get_max_visible_chars")) {
                msg.data = maxVisibleChars;
                msg.consume();
            } else if(msg.message.equals("get_max_visible_lines")) {
                msg.data = maxVisibleLines;
                msg.consume();
            }
        // handle setters
        } else if(msg.type == EventType.SETTER) {
            if(msg.message.equals("set_font_asset")) {
                // An Asset is used directly; any other value is cast to String and loaded by name.
                if(msg.data instanceof Asset) {
                    setFont((Asset)msg.data);
                } else {
                    setFont(Asset.load((String)msg.data));
                }

                msg.consume();
            } else if(msg.message.equals("set_align_x")) {
                if(msg.data instanceof HorizontalAlign) {
                    setAlign((HorizontalAlign)msg.data,alignY);
                } else {
                    // valueOf throws IllegalArgumentException if the string is not a constant name
                    // such as "LEFT".
                    setAlign(HorizontalAlign.valueOf((String)msg.data),alignY);
                }

                msg.consume();
            } else if(msg.message.equals("set_align_y")) {
                if(msg.data instanceof VerticalAlign) {
                    setAlign(alignX,(VerticalAlign)msg.data);
                } else {
                    setAlign(alignX,VerticalAlign.valueOf((String)msg.data));
                }

                msg.consume();
            } else if(msg.message.equals("set_contents")) {
                // A null value is logged by setContents and leaves the current text unchanged.
                setContents((String)msg.data);

                msg.consume();
            } else if(msg.message.equals("set_use_autosize")) {
                // Switching autosize on resizes the label immediately. Switching it off keeps the
                // current size.
                useAutosize = (Boolean)msg.data;

                if(useAutosize)
                    autoSize();

                msg.consume();
            } else if(msg.message.equals("set_vertical_spacing")) {
                // A value set here is overwritten the next time setFont runs.
                verticalSpacing = (Float)msg.data;

                msg.consume();
            } else if(msg.message.equals("set_max_visible_chars")) {
                // -1 means unlimited. render stops drawing text once this many characters have
                // been shown.
                maxVisibleChars = (Integer)msg.data;

                msg.consume();
            } else if(msg.message.equals("set_max_visible_lines")) {
                maxVisibleLines = (Integer)msg.data;

                msg.consume();
            }
        }

        if(!msg.isConsumed())
            super.handleMessage(msg);
    }

    /**
     * Writes the keys that parse reads back. Vertical spacing and the visibility limits are not
     * written, so a parsed label takes its spacing from its font.
     */
    @Override
    public void serialize(TagDataWriter w) {
        w.openTag("Text");

        // Without a font, the key is omitted and parse leaves the font null.
        if(fontAsset != null){
            w.writeValue("font_asset",fontAsset.getName());
        }

        // Empty text is omitted; parse then keeps the constructor's "".
        if(contents.length() > 0)
            w.writeValue("contents",DataFiles.escape(contents));

        // The enums do not override toString, so this writes the constant name that valueOf in
        // parse accepts.
        w.writeValue("align_x",alignX.toString());
        w.writeValue("align_y",alignY.toString());

        w.writeBoolean("use_autosize",useAutosize);

        // The parent's data is nested under "base", which parse hands to DrawableObject.fromData.
        w.writeKey("base");
        super.serialize(w);

        w.closeTag();
    }

    /**
     * Only stores the values. Neither size nor lines change; render and the bound getters read
     * these fields on each call.
     */
    public void setAlign(HorizontalAlign alignX, VerticalAlign alignY) {
        this.alignX = alignX;
        this.alignY = alignY;
    }

    /**
     * Render the label
     *
     * @param r The Renderer instance to use for drawing
     */
    @Override
    public final void render(Renderer r) {
        // Children or a current sprite are drawn through DrawableObject.render before the text.
        if(children.size() > 0 || sprite.currentSprite != null)
            super.render(r);
                
        if(r == null)
            return;

        // A clipped label is skipped unless forceVisible is set.
        if(!isVisible() || disposed || (clipped && !forceVisible))
            return; 
        
        if (color.alpha == 0f)
            return;
        
        if(fontAsset != null) {
            // Opens the shared sprite batch if none is active. This method never ends it.
            if(!Engine.batchActive){
                Engine.beginBatch();
            }
                
            float[] hPos = position.getWorldXY();
            float hRot = rotation.getWorldAngle();
            float[] dSize = scale.getWorldScale();

            FontRenderer fontR = (FontRenderer)fontAsset.getItem(0);

            // Starts at one line height, which is the value kept for TOP. Worked example with line
            // height 20 and 3 lines: CENTER gives -60/2 + 10 = -20, and BOTTOM gives -60.
            float yOffset = fontR.getLineHeight();

            if(alignY == VerticalAlign.CENTER) {
                yOffset = -(fontR.getLineHeight() * lines.size()) / 2f + fontR.getLineHeight() / 2f;
            } else if(alignY == VerticalAlign.BOTTOM) {
                yOffset = -(fontR.getLineHeight() * lines.size());
            }

            float[] dc = color.toArray();
            // Counts characters across lines without the "\n" separators, which the split removed.
            int charCounter = 0;

            for(int i=0; i<lines.size(); i++) {
                if(maxVisibleLines != -1 && i >= maxVisibleLines)
                    break;

                String line = (String)lines.get(i);

                if(maxVisibleChars != -1) {
                    if(charCounter >= maxVisibleChars)
                        break;

                    int lineLength = line.length();

                    // Worked example with maxVisibleChars 10: a 6-character first line brings the
                    // counter to 6. An 8-character second line gives 6+8 >= 10, so it is cut to 4
                    // characters, and the counter becomes 14, so the next line breaks out of the
                    // loop.
                    if(charCounter + lineLength >= maxVisibleChars) {
                        line = line.substring(0,maxVisibleChars - charCounter);
                    }

                    charCounter += lineLength;
                }

                // Both values are halved below, giving half the line width and half the line
                // height. These are used to centre each line on the label's position.
                float textWidth = fontR.getTextWidth(line);
                float lineOffset = fontR.getLineHeight();

                textWidth /= 2f;
                lineOffset /= 2f;

                Matrix4 bmt = null;

                // Builds a fresh identity matrix and adds only the camera parts that are not
                // ignored: a scale of 1/z for zoom, a translation by the negated camera x and y,
                // and the camera angle converted from radians to degrees.
                if(ignoreZoom || ignorePosition || ignoreRotation) {
                    bmt = new Matrix4();
                    bmt.idt();

                    if(!ignoreZoom)
                        bmt.scale(1f / r.position.getZ(), 1f / r.position.getZ(), 0f);

                    if(!ignorePosition) {
                        bmt.translate(-r.position.getX(),
                                      -r.position.getY(), 0f);
                    }

                    if(!ignoreRotation) {
                        bmt.rotate(0f, 0f, 1f, (r.rotation.getAngle() * 180f) / 3.1415927f);    
                    }
                } else {
                    bmt = r.getViewMatrix();
                }

                // Matrix4's translate, rotate and scale post-multiply. Text coordinates are
                // therefore first shifted by offsetX/offsetY, then centred, scaled, rotated, and
                // finally moved to the world position with y negated.
                bmt.translate(hPos[0], -hPos[1], 0f);

                bmt.rotate(0f, 0f, 1f, -(hRot * 180f) / 3.1415927f);
                
                bmt.scale(dSize[0], dSize[1], 0f);

                bmt.translate(-textWidth,
                              lineOffset, 0f);
                                                        
                bmt.translate(offsetX,offsetY, 0f);

                Engine.spriteBatch.setTransformMatrix(bmt);
                            
                // work out line alignment
                float xOffset = 0;
                    
                if(alignX == HorizontalAlign.LEFT) {
                    xOffset = textWidth;
                } else if(alignX == HorizontalAlign.RIGHT) {
                    xOffset = -textWidth;
                } else {
                    xOffset = 0;
                }

                float drawX = xOffset;
                // TOP raises the line by half a line height and BOTTOM lowers it by the same
                // amount. Subtracting the running yOffset moves each following line by
                // verticalSpacing.
                float drawY = (alignY == VerticalAlign.TOP ? lineOffset : (alignY == VerticalAlign.BOTTOM ? -lineOffset : 0)) -
                    yOffset;
                
                // avoid non-integer pixels
                if(cachedDrawing) {
                    drawY = (int)drawY;
                    drawX = (int)drawX;
                }
                
                fontR.drawText(line,drawX,
                               drawY,
                               dc);
                                
                yOffset += verticalSpacing;
            }

            // The identity transform is restored so that later draws in the batch do not inherit
            // the last line's matrix.
            Matrix4 reset = new Matrix4();
            reset.idt();
            
            Engine.spriteBatch.setTransformMatrix(reset);
        } else {
            // With no font, nothing is drawn and the label's name is printed to standard error.
            System.err.println("NULL FONT ASSET FOR "+name);
        }
    }

    /**
     * Passing the font here lets the constructor fill spacing and glyph metrics before copyInto
     * overwrites them with this label's values.
     */
    @Override
    public Copyable createCopy() {
        TextLabel ret = new TextLabel(new String(name), fontAsset);

        return copyInto(ret);
    }

    /**
     * Stores a copy of the text, splits it on "\n" into lines, marks the bounds for recomputation,
     * and resizes the label. A null value is ignored, and it is logged only in debug mode or on
     * desktop.
     */
    public final void setContents(String contents) {
        if(contents != null) {
            boundsValid = false;

            this.contents = new String(contents);

            lines.clear();

            Tokenizer t = new Tokenizer(contents);
            t.setDelimiter("\n");

            while(t.hasMore())
                lines.add(t.next());
        
            autoSize();
        } else {
            if(Logger.debugMode || Engine.platformType == Platform.DESKTOP)
                Logger.log(LogLevel.MAJOR, "Text contents for "+name+" were set to null!");
        }
    }

    /**
     * CENTER keeps the parent's bounds. LEFT text starts at the position, so the bounds shift
     * right by half the width; RIGHT shifts them left. For example, with width 100 and centred
     * parent bounds from -50 to 50, LEFT gives 0 to 100.
     */
    @Override
    public final float getBoundsLeft() {
        return (alignX == HorizontalAlign.CENTER ? super.getBoundsLeft() :
                (alignX == HorizontalAlign.LEFT ? super.getBoundsLeft() + getWidth() / 2f :
                 super.getBoundsLeft() - getWidth() / 2f));
    }

    @Override
    public final float getBoundsRight() {
        return (alignX == HorizontalAlign.CENTER ? super.getBoundsRight() :
                (alignX == HorizontalAlign.LEFT ? super.getBoundsRight() + getWidth() / 2f :
                 super.getBoundsRight() - getWidth() / 2f));
    }
            
    /**
     * Vertical bounds move by half the height: upward for TOP, downward for BOTTOM, and unchanged
     * for CENTER.
     */
    @Override
    public final float getBoundsBottom() {
        return (alignY == VerticalAlign.CENTER ? super.getBoundsBottom() :
                (alignY == VerticalAlign.TOP ? super.getBoundsBottom() + getHeight() / 2f :
                 super.getBoundsBottom() - getHeight() / 2f));
    }
            
    @Override
    public final float getBoundsTop() {
        return (alignY == VerticalAlign.CENTER ? super.getBoundsTop() :
                (alignY == VerticalAlign.TOP ? super.getBoundsTop() + getHeight() / 2f :
                 super.getBoundsTop() - getHeight() / 2f));
    }

    public final String getContents() {
        return contents;
    }
}
