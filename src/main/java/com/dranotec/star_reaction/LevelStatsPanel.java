/*
 * Animates the end-of-level score display. Once the panel has slid in and stopped, step counts the
 * shown move total from 0 up to the board's moves with an ease-out tween, compares it with the
 * level's best score, then runs a short countdown before isFinished turns true. init fills the
 * level name and best score from GameController's current set and level, so both must be set
 * first. A score below the best, or any score when no record exists, adds a "New record!" label
 * that bounces between two scales through a pair of triggers.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FinishPolicy;
import com.dranotec.bolt.HandlePolicy;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.Tween;

// Level statistics display.
public final class LevelStatsPanel extends DrawableObject {
    private TextLabel bestScoreText, yourScoreText;
    private TextLabel levelNameText;
    
    private TextLabel newRecordText;
    
    private int score = 0; // Currently displayed move count.
    /**
     * timer counts down from 2.5 once counting ends; it drops to 1.5 in editor mode or when the
     * score sets no record.
     */
    private float bestScoreTarget = 2.5f, timer = 2.5f; // Countdown after counting finishes.
    private boolean reachedTarget = false; // Whether the target has been reached or not.
    private boolean finished = false; // Sequence finished?

    public boolean started = false; // Has animation started?
    
    /**
     * Set when the level's bestScore is -1; the best-score label then follows the counting score.
     */
    private boolean noBestScore = false; // No best score record?
    
    private Tween counter = new Tween();
    
    // Constructor
    public LevelStatsPanel() {
        super("level_stats");
        
        counter.easing = Easing.EASEOUT;
        // The count takes 2 seconds of easing whatever the move total is.
        counter.duration = 2.0f;
        
        link(Asset.load("dat/level_statistics"));
    }
    
    // Initializes the object.
    @Override
    public final void init() {
        if (! initialized) {
            super.init();

            // Initialize text.
            levelNameText = (TextLabel) findEmbedded("level_name_text");
            levelNameText.setContents
                    (GameController.currentLevelSet.name
                    + " - " + GameController.currentLevel.name);
            
            // Limit its size.
            while (levelNameText.getWidth() > (Engine.mainWorld.getWidth() * 0.65f)) {
                levelNameText.scale.add(-0.01f, -0.01f);
            }
            
            // Initialize subobjects.
            bestScoreText = (TextLabel) findEmbedded("best_score_value_text");
            bestScoreText.setContents("" + GameController.currentLevel.bestScore);
            // -1 marks a level with no record; the label shows 0 instead and noBestScore is set.
            if (GameController.currentLevel.bestScore == -1) {
                bestScoreText.setContents("0");
                noBestScore = true;
            }

            yourScoreText = (TextLabel) findEmbedded("your_score_value_text");
            yourScoreText.setContents("0");
            
            // Editor mode hides the best score and shortens the countdown; step also skips the
            // record comparison.
            if (GameController.editorMode) {
                bestScoreText.invisible = true;
                findEmbedded("best_score_text").invisible = true;
                timer = 1.5f;
            }
        }
    }
    
    @Override
    public final void step(float delta) {
        super.step(delta);
        
        // Start counting once the panel has come to rest.
        if (position.getX() < 0.0f && position.getTarget() == null && ! started) {
            started = true;
            
            counter.setValues(new float[] {0.0f}, new float[] {GameBoard.getInstance().moves});
        }
        
        // Update the score.
        if (started) {
            if (! reachedTarget) {
                float[] c = counter.update(delta);
                // Rounding lets the count land exactly on moves; with 12 moves, a tween value of
                // 11.6 shows 12 and sets reachedTarget, and 0 moves reach the target on the first
                // update.
                score = Math.round(c[0]);
                
                if (score == GameBoard.getInstance().moves) reachedTarget = true;
                
                yourScoreText.setContents("" + score);
                if (noBestScore) bestScoreText.setContents("" + score);
                
                if (reachedTarget && ! GameController.editorMode) {
                    // A score at or above the best sets no record and shortens the countdown; a
                    // lower score, or any score when noBestScore is set, takes the new-record
                    // branch.
                    if (score >= GameController.currentLevel.bestScore && ! noBestScore) {
                        // No new record: shorten the countdown.
                        if (score >= GameController.currentLevel.bestScore) {
                            timer = 1.5f;
                        }
                    } else {
                        // New record: add text.
                        newRecordText = new TextLabel("new_record_text", Asset.load("fnt/xolonium"));
                        newRecordText.setContents("New record!");
                        // Placed 355 units right of the score label, and 45 more for scores of 10
                        // or more.
                        newRecordText.position.set(yourScoreText.position.getX() + 355.0f, yourScoreText.position.getY());
                        if (score >= 10) {
                            newRecordText.position.translate(45.0f, 0.0f);
                        }
                        newRecordText.scale.set(0.5f, 0.5f);
                        newRecordText.scale.tween.duration = 0.5f;
                        newRecordText.scale.tween.easing = Easing.CONSTANT;
                        // The bounce triggers below alternate the label between this 0.7 scale and
                        // the 0.5 it started at.
                        newRecordText.scale.set(0.7f, 0.7f);

                        // Create triggers for the text to bounce between two scales.
                        Trigger scaleDown = new Trigger(
                                "scaledown",
                                new Event(newRecordText, EventType.GAME, "reached_target_scale"),
                                new Event[] {
                                    new Event(newRecordText, EventType.GAME,
                                        "scale.tweenTo", new Object[] {0.5f, 0.5f}),
                                    new Event(newRecordText, EventType.GAME,
                                        "enable_trigger", "scaleup")
                                },
                                TriggerScope.LOCAL
                        );
                        scaleDown.handlePolicy = HandlePolicy.CATCH;
                        scaleDown.finishPolicy = FinishPolicy.TOGGLE;
                        // Each trigger answers reached_target_scale by tweening to the other scale
                        // and enabling its partner; scaleup starts disabled, so the pair
                        // alternates shrinking and growing.
                        newRecordText.addTrigger(scaleDown);
                        
                        // The opposite trigger starts disabled.
                        Trigger scaleUp = new Trigger(
                                "scaleup",
                                new Event(newRecordText, EventType.GAME, "reached_target_scale"),
                                new Event[] {
                                    new Event(newRecordText, EventType.GAME,
                                        "scale.tweenTo", new Object[] {0.7f, 0.7f}),
                                    new Event(newRecordText, EventType.GAME,
                                        "enable_trigger", "scaledown")
                                },
                                TriggerScope.LOCAL
                        );
                        scaleUp.enabled = false;
                        scaleUp.handlePolicy = HandlePolicy.CATCH;
                        scaleUp.finishPolicy = FinishPolicy.TOGGLE;
                        newRecordText.addTrigger(scaleUp);

                        embed(newRecordText);
                    }
                }
            }
            
            // Count down after counting is done.
            if (reachedTarget && ! finished) {
                // finished turns true on the first frame the timer is at or below zero, one frame
                // after the last subtraction.
                if (timer <= 0) {
                    finished = true;
                } else timer -= delta;
            }
        }
        
        // Keep the bouncing text within its scale range.
        if (newRecordText != null) {
            // Clamps the label to the 0.5 to 0.7 range every frame.
            if (newRecordText.scale.getX() > 0.7f) newRecordText.scale.set(0.7f, 0.7f);
            if (newRecordText.scale.getX() < 0.5f) newRecordText.scale.set(0.5f, 0.5f);
        }
    }
    
    // Has finished counting.
    public final boolean isFinished() {
        // Stays false until the count has reached the board's moves and the countdown has run out.
        return finished;
    }
}
