/*
 * Runs a game-over message that waits, slides up, then offers a retry button and a quit button.
 * The constructor swaps the overlay sprite and builds both buttons. init runs its body only once:
 * it registers for GUI events, hides and disables the buttons, fades the gameplay music and plays
 * the fail sound. step counts down delay, starts a one-second slide to (0, -300), and once the
 * slide has settled fades in and enables the buttons. handleMessage turns a retry press into a new
 * GameplayScene and a quit press into a "quit_gameplay" GAME event.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.SoundInstance;

public final class GameOverScreen extends SpecialMessage {

    /**
     * Seconds left before the slide starts; step subtracts each frame's secs from it.
     */
    private float delay;
    /**
     * Set once the slide has been started, so the move to (0, -300) is issued a single time.
     */
    private boolean exitStarted;
    /**
     * Set once the buttons have faded in, so their tweens and enable calls are not restarted every
     * frame.
     */
    private boolean buttonsShown;

    /* buttons */
    private ToggleButton retryButton;
    private ToggleButton quitButton;

    public GameOverScreen(String id) {
        super(id);

        /* swap in the over-par overlay */
        overlay.sprite.clear();
        overlay.sprite.setAsset(Asset.load("gfx/ui/overlay_over_par"));

        overlay.color.alpha = 0.75f;

        label.color.set(40.0f, 0.0f, 60.0f, 1.0f);
        label.color.set(40.0f, 0.0f, 60.0f, 1.0f);

        // Starts at 2.5, so the message holds still for about 2.5 seconds of step time before it
        // slides.
        delay = 2.5f;
        exitStarted = false;

        /* buttons */
        String btnText = "Retry";
        // Endless mode labels the first button "Play Again"; every other mode keeps "Retry".
        if (GameController.gameMode == GameMode.ENDLESS)
            btnText = "Play Again";
        /* new game button */
        retryButton = new ToggleButton("retry_btn");
        retryButton.link(Asset.load("dat/button_big"));
        retryButton.addState(new ButtonStyle("default",
                    (BoltColor)BoxPresets.tallBox.createCopy(),
                    btnText, "snd/sfx/on", "snd/sfx/jingle_up"));
        // Retry sits at y 350 and quit 250 units further at y 600, both at z 1.
        retryButton.position.set(0, 350, 1);
        embed(retryButton);

        /* quit button */
        quitButton = new ToggleButton("quit_btn");
        quitButton.link(Asset.load("dat/button_big"));
        quitButton.addState(new ButtonStyle("default",
                    (BoltColor)BoxPresets.wideBox.createCopy(),
                    "Quit", "snd/sfx/on", "snd/sfx/jingle_down"));
        quitButton.position.set(0, 600, 1);
        embed(quitButton);
    }

    @Override
    public void handleMessage(Event event) {
        // Only GUI events from one of the two buttons with message "press" are acted on and
        // consumed. Every event, consumed or not, still reaches super.handleMessage.
        if (event.type == EventType.GUI) {
            if (event.source == retryButton &&
                event.message.equals("press")) {
                /* show game again */
                GameController.showScreen(new GameplayScene());
                event.consume();
            } else if (event.source == quitButton &&
                       event.message.equals("press")) {
                /* quit to main menu */
                Event.dispatch(new Event(this, EventType.GAME,
                                            "quit_gameplay"));
                event.consume();
            }
        }
        super.handleMessage(event);
    }

    @Override
    public void init() {
        // Guarded by initialized, so a second init call does not register the listener again or
        // replay the fail sound.
        if (!initialized) {
            super.init();

            /* listeners */
            Event.addListener(this, EventType.GUI);

            /* hide and disable buttons */
            retryButton.color.alpha = 0;
            ((ButtonNode)retryButton.getChild("CButton")).disable();
            quitButton.color.alpha = 0;
            ((ButtonNode)quitButton.getChild("CButton")).disable();

            /* fade out music */
            SoundInstance si = SoundInstance.get("gameplay_bgm");
            // Fades the running instance named "gameplay_bgm" to 0 with constant easing.
            si.fadeTo(0, 1, Easing.CONSTANT);

            /* sound */
            si = SoundInstance.create("level_fail",
                                      Asset.load("snd/sfx/level_fail"));
            si.setVolume(0.6f);
            SoundInstance.play(si);
        }
    }

    @Override
    public void step(float secs) {
        if (delay <= 0) {
            if (!exitStarted) {
                exitStarted = true;
                /* slide up */
                position.tween.duration = 1;
                position.set(0, -300);
            }
            /* display buttons */
            if (exitStarted && position.isStationary() && !buttonsShown) {
                buttonsShown = true;
                /* new game button */
                retryButton.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
                ((ButtonNode)retryButton.getChild("CButton")).enable();
                /* quit button */
                quitButton.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
                ((ButtonNode)quitButton.getChild("CButton")).enable();
            }
        } else {
            /* wait before sliding */
            delay -= secs;
        }

        // super.step runs on every frame, including while delay is still counting down.
        super.step(secs);
    }

}
