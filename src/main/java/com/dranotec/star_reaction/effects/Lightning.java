package com.dranotec.star_reaction.effects;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Line;
import com.dranotec.bolt.Location;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.SoundInstance;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A jagged bolt from start to end, cut into segments. Each segment has a LightningSegment for the
 * glow and a Line on top. The inner joints are jittered again every step so the bolt flickers.
 */
public final class Lightning extends DrawableObject {
    private String variant;
    private Location start;
    private Location end;
    private ArrayList segments;
    private ArrayList beams;
    private ArrayList points;
    private SoundInstance crackleSound;

    public Lightning(String name, String variant) {
        super(name);
        this.variant = variant;
        start = Location.obtain(0,0,0);
        end = Location.obtain(0,0,0);
        segments = new ArrayList();
        beams = new ArrayList();
        points = new ArrayList();
        crackleSound = null;
    }

    /**
     * Only inner joints (points 1..n-2) get a random offset of up to ±disp. The bolt's two
     * endpoints never move.
     */
    private void refreshSegments() {
        float disp = 20.0f;
        // Android uses a larger jitter and longer segments.
        if (Engine.platformType == Platform.ANDROID)
            disp = 50.0f;
        //joins up all the segments and randomizes their
        //positions.
        for (int x = 0; x < segments.size()-1; x++) {
            LightningSegment seg1 = (LightningSegment)segments.get(x);
            LightningSegment seg2 = (LightningSegment)segments.get(x+1);
            float midx = ((Location)points.get(x+1)).getX() + MathUtil.randomBalanced() * disp;
            float midy = ((Location)points.get(x+1)).getY() + MathUtil.randomBalanced() * disp;
            seg1.setEnd(midx, midy);
            seg2.setStart(midx, midy);

            //we'll need to update the bounds for later
            //segments, so do that here too.
            ((Line)beams.get(x)).p2.set(midx, midy);
            ((Line)beams.get(x+1)).p1.set(midx, midy);
            ((Line)beams.get(x)).updateBounds();
        }
        ((Line)beams.get(beams.size()-1)).updateBounds();
    }

    public void setEndpoints(float startx, float starty, float endx, float endy) {
        start.set(startx, starty);
        end.set(endx, endy);

        // The bolt is rebuilt from scratch. Old segments and lines are unembedded and the pooled
        // points are released.
        Iterator itr = segments.iterator();
        while (itr.hasNext())
            unembed((DrawableObject)itr.next());
        segments.clear();
        itr = beams.iterator();
        while (itr.hasNext())
            unembed((DrawableObject)itr.next());
        beams.clear();
        itr = points.iterator();
        while (itr.hasNext())
            ((Location)itr.next()).release();
        points.clear();

        float disp = 20.0f;
        if (Engine.platformType == Platform.ANDROID)
            disp = 50.0f;

        // For example, distance 130 with disp 20 gives ceil(6.5) = 7 segments of about 18.6 units,
        // so no segment is longer than disp.
        int subdiv = (int)Math.ceil(MathUtil.distance(start.getX(), start.getY(),
                end.getX(), end.getY()) / disp);
        // Start on end (e.g. the two swapping stars passing each other) still makes one segment:
        // with none, refreshSegments would read beams.get(-1).
        if (subdiv < 1) subdiv = 1;

        //create subdivision points for the lightning.
        //We'll want them to go from start to end, and random
        //variation will happen as we go along.
        float moveX = end.getX() - start.getX();
        float moveY = end.getY() - start.getY();
        float curX = start.getX();
        float curY = start.getY();
        // <= makes subdiv+1 points, the last one landing on end.
        for (int x = 0; x <= subdiv; x++) {
            Location loc = Location.obtain(curX, curY);
            points.add(loc);
            curX += (moveX/(float)subdiv);
            curY += (moveY/(float)subdiv);
        }
        //Create the individual lightning segments.
        //Each segment line will go from one subdivision
        //point to the next, and we'll refresh the actual
        //line length as we update.
        for (int x = 0; x < points.size()-1; x++) {
            Location loc1 = (Location)points.get(x);
            Location loc2 = (Location)points.get(x+1);
            float x1 = loc1.getX();
            float y1 = loc1.getY();
            float x2 = loc2.getX();
            float y2 = loc2.getY();
            LightningSegment seg = new LightningSegment(variant);
            seg.setStart(x1, y1);
            seg.setEnd(x2, y2);
            // Segments are drawn at alpha 0.3, and the textured Line sits above them at depth 10.
            seg.color.set(1.0f, 1.0f, 1.0f, 0.3f);
            segments.add(seg);
            embed(seg);
            Line ln = Line.obtain(x1,y1,x2,y2);
            ln.position.set(0,0,10.0f);
            ln.sprite.sprite.clear();
            ln.sprite.sprite.setAsset(Asset.load("gfx/special/lightning_line_"+variant));
            beams.add(ln);
            embed(ln);
        }
        // Jitter straight away so the first frame isn't a straight line.
        refreshSegments();
    }

    @Override
    public void init() {
        if (!initialized) {
            super.init();
            //play a looping crackle sound
            if (!SoundInstance.isPlaying("lightning")) {
                crackleSound = SoundInstance.create("lightning",
                    Asset.load("snd/sfx/electrocrackle2"));
                crackleSound.looping = true;
                SoundInstance.play(crackleSound);
            }
        }
    }

    @Override
    public void step(float deltaTime) {
        refreshSegments();
        super.step(deltaTime);
    }

    @Override
    public void dispose() {
        if (crackleSound != null)
            SoundInstance.stop(crackleSound);
        // start, end and points come from the Location pool and are given back here.
        start.release();
        end.release();
        Iterator itr = points.iterator();
        while (itr.hasNext()) {
            Location loc = (Location)itr.next();
            loc.release();
        }
        super.dispose();
    }
}
