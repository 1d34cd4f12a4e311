package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.effects.LaserBeam;

/**
 * Focuses a laser on a square, destroying whatever is in it and turning
 * adjacent stars red.
 */
public final class SolarBeam extends SpecialPower {
    /** Beam visual. */
    private LaserBeam beam;

    /** Default ctor. */
    public SolarBeam() {
        super();
        maxShots = 1;
        shotsLeft = maxShots;
        beam = null;
    }

    /**
     * Gets the key to this special.
     * @return key
     */
    @Override
    public final String getKey() {
        return "Solar Beam";
    }

    /**
     * Gets the powerID to this special.
     * @return powerID
     */
    @Override
    public final String getPowerId() {
        return "red_orange";
    }

    /**
     * Get description.
     * @return description
     */
    @Override
    public final String getName() {
        return "Laser focuses on a target object,\ndestroying it and heating\nadjacent stars to red.";
    }

    /**
     * Get label description.
     * @return label description
     */
    @Override
    public final String getLabel() {
        return "Target an area.";
    }

    /** Queues the assets this special uses. */
    @Override
    public final void onActivate() {
        Asset.queue("gfx/special/beam/orange/beam_particle");
        Asset.queue("gfx/special/beam/red/beam_particle");
        Asset.queue("gfx/special/beam/red/beam_start");
        Asset.queue("gfx/special/beam/red/beam_middle");
        Asset.queue("gfx/special/beam/red/beam_end");
        Asset.queue("snd/sfx/laser_loop");
        Asset.queue("snd/sfx/fireSoft");
        Asset.queue("gfx/special/ice_vapor");
    }

    /**
     * Checks to see if there are any suitable targets available.
     * @return <code>true</code> if there is at least one suitable target
     */
    @Override
    public final boolean isReady() {
        // OK if there is at least one colored tile on the board
        return GameBoard.getInstance().countColorTiles() > 0;
    }

    /**
     * Gets the board object categories that count as targets.
     * @return target categories
     */
    @Override
    public final ObjectType[] getTargetTypes() {
        return new ObjectType[] {ObjectType.NONEMPTY};
    }

    /** Applies the effect of this special. */
    @Override
    public final void applyEffect() {
        target = new Targeter(TargetShape.CROSS, TargetMode.FREE);
        target.spell = this;
        embed(target);
    }

    /** Deactivates the special. */
    @Override
    public final void deactivate() {
        super.deactivate();
    }

    /** Expires the special. */
    @Override
    public final void expire() {
        // reset energy bars
        SpecialBar.getInstance().resetEnergy(5);
        SpecialBar.getInstance().resetEnergy(4);
        super.expire();
    }

    /**
     * Starts the spell on the specified target.
     * @param col target column
     * @param row target row
     */
    @Override
    public final void start(int col, int row) {
        super.start(col, row);

        // pass the target to the cursor
        Cursor.getInstance().aimAt(col, row);
    }

    /**
     * Callback for event handling. The SolarBeam handles the following
     * messages:
     * 
     * <ul>
     * <li>hit_square: The beam hit the target square. The object is destroyed,
     * and adjacent stars are made red.</li>
     * </ul>
     * @param event the incoming event
     */
    @Override
    public final void handleMessage(Event event) {
        // Only events whose source is this special are acted on. The beam's hit_square trigger
        // sends exactly such an event.
        if(event.source == this) {
            if(event.message.equals("hit_square")) {
                GameBoard board = GameBoard.getInstance();
                BoardObject hit = board.getObjectAt(originX, originY);
                board.getCellPosition(originX, originY);

                // remove target
                if(hit != null) {
                    // boardChanged is raised only when something was actually removed. An empty
                    // target cell still recolours its neighbours.
                    board.removeAt(originX, originY);
                    board.boardChanged = true;
                }

                // change adjacent stars to red
                BoardObject left = board.getObjectAt(originX - 1, originY);
                BoardObject right = board.getObjectAt(originX + 1, originY);
                BoardObject up = board.getObjectAt(originX, originY - 1);
                BoardObject down = board.getObjectAt(originX, originY + 1);
                // Only Star objects among the four orthogonal neighbours are recoloured. Diagonal
                // cells and other kinds of object are left as they are.
                if(left != null && left instanceof Star) {
                    ((Star) left).changeColor(ObjectType.RED);
                }
                if(right != null && right instanceof Star) {
                    ((Star) right).changeColor(ObjectType.RED);
                }
                if(up != null && up instanceof Star) {
                    ((Star) up).changeColor(ObjectType.RED);
                }
                if(down != null && down instanceof Star) {
                    ((Star) down).changeColor(ObjectType.RED);
                }

                // done with activation
                super.deactivate();
            }
        }

        // hit_square is not consumed above, so it is still passed on to the superclass after the
        // effect has been applied.
        if(!event.isConsumed()) {
            super.handleMessage(event);
        }
    }

    /**
     * Per-frame update. Creates the beam once the cursor fires, then spawns
     * particles at the target square.
     * @param delta time elapsed since last step
     */
    @Override
    public final void step(float delta) {
        super.step(delta);

        // Nothing is created or spawned unless powerActive is set.
        if(powerActive) {
            Cursor cursor = Cursor.getInstance();
            if(!cursor.isAimed()) {
                // nothing to do while the cursor is not firing
            } else if(beam == null) {
                // play activate sound
                SoundInstance.play(SoundInstance.create("fireSoft",
                        Asset.load("snd/sfx/fireSoft")));

                // create beam
                float[] cursorPos = cursor.getPosition();
                float startAngle = cursor.getAngle();
                float[] targetPos = GameBoard.getInstance().getCellPosition(
                        originX, originY);
                float length = MathUtil.distance(cursorPos[0], cursorPos[1],
                        targetPos[0], targetPos[1]);
                // The beam is centred between the cursor tip and the cell and given their distance
                // as its length, so it spans both ends. For a tip at (0, 0) and a cell at (100,
                // 0), the length is 100 and the centre is (50, 0).
                float x = (targetPos[0] + cursorPos[0]) / 2.0f,
                        y = (targetPos[1] + cursorPos[1]) / 2.0f;
                beam = new LaserBeam("laser", "red", "orange");
                beam.pulseSpeed = 500.0f;
                beam.pulseInterval = 0.25f;
                beam.pulseWidth = 2.0f;
                beam.setLength(length);
                beam.position.set(x, y, 32.0f);
                beam.rotation.setAngle(startAngle);

                // hp node that drains over time; when it runs out the beam
                // strikes the square
                ValueNode beamHp = new ValueNode("hp", 2.0f,
                        Limit.obtain(0.0f, 2.0f));
                // Starting at 2.0 and falling by 1.0 per unit of elapsed time, the node reaches
                // its 0.0 limit after 2.0 units. That delay is how long the beam shows before the
                // square is hit.
                beamHp.setDelta(-1.0f);
                beam.addChild(beamHp);

                // when the hp runs out, notify this special that the square
                // was hit
                beam.addTrigger(new Trigger("hit_square",
                        new Event(beam, EventType.GAME,
                        "hp_minimum_value_reached"),
                        new Event(this, EventType.GAME,
                        "hit_square"),
                        TriggerScope.TARGET));

                // when the hp runs out, the beam is killed
                beam.addTrigger(new Trigger("kill",
                        new Event(beam, EventType.GAME,
                        "hp_minimum_value_reached"),
                        new Event(beam, EventType.GAME,
                        "kill"),
                        TriggerScope.LOCAL));

                // add beam
                Engine.activeLayer.add(beam);
                // Re-sorting after the add puts the new beam in depth order with the objects
                // already on the layer.
                Engine.activeLayer.refresh();
                SoundInstance.get("laser_loop").setVolume(0.5f);
            } else {
                // create particles for beam collision
                float[] p = GameBoard.getInstance().getCellPosition(originX,
                        originY);
                // Low particle settings give 4 particles per frame, one per direction; otherwise
                // there are 12, three per direction.
                int dirMax = ((String) Engine.settings.getData(
                        "particle_amount")).equals("low") ? 4 : 12;
                for(int i = 0; i < dirMax; i++) {
                    // cycle through the four directions
                    float dx = 0.0f, dy = 0.0f;
                    if(i % 4 == 0) {
                        dy = -1.0f;
                    } else if(i % 4 == 1) {
                        dy = 1.0f;
                    } else if(i % 4 == 2) {
                        dx = -1.0f;
                    } else {
                        dx = 1.0f;
                    }

                    // create particle
                    DrawableObject particle =
                            DrawableObject.obtain("particle");

                    // connect to animation
                    particle.sprite.setAsset(Asset.load(
                            "gfx/special/ice_vapor"));

                    // set colors
                    particle.color.set(1.0f, 0.6f, 0.5f, 1.0f);
                    // The particle fades to zero alpha over 0.65, and reaching that colour fires
                    // the kill trigger added below.
                    particle.color.tweenTo(0.9f, 0.3f, 0.0f, 0.0f,
                            0.65f, Easing.CONSTANT);

                    // set starting position and velocity
                    particle.position.set(p[0] + MathUtil.randomBalanced()
                            * 118.0f / 2.0f * dx,
                            p[1] + MathUtil.randomBalanced()
                                * 118.0f / 2.0f * dy, 31.0f);
                    particle.position.velocity.setXY(300.0f * dy, 300.0f * dx);
                    particle.position.velocity.damping = 0.98f;
                    particle.rotation.setAngle(MathUtil.randomBalanced()
                            * 3.0f);

                    // set scale
                    float scale = 0.75f + ((float) Math.random()) * 0.25f;
                    particle.scale.set(scale, scale);

                    // connect triggers
                    particle.addTrigger(new Trigger("kill",
                            new Event(particle, EventType.GAME,
                            "reached_target_color"),
                            new Event(particle, EventType.GAME, "kill"),
                            TriggerScope.LOCAL));

                    // let the particle be cleaned up automatically
                    particle.disposeOnRemove = true;
                    particle.alwaysActive = false;

                    // add particle
                    Engine.activeLayer.add(particle);
                }
            }
        }
    }
}
