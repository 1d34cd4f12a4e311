package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.spy;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.TextureHolder;

/** The cannon fires on a click anywhere on its drawn body, also in a level entered again, its barrel drawn along the aim. */
class CannonTest {

    @Test
    void cannonTakesClicksOnItsBody() throws Exception {
        GameDriver.start();
        LevelPlay.toClassicLevelSelect(6);
        // "Spire, then Fire": red starts charged, no hint. Played twice: the first entry's layer is gone.
        LevelPlay.startLevel();
        LevelPlay.quitFromPauseMenu("SceneLevelSelect");
        GameDriver.frames(60);
        LevelPlay.startLevel();
        PowerSingleTest.pressSwitch("red_btn");
        GameDriver.frames(40);
        GameDriver.click(ClassicLevelTest.find("activate_btn"));
        LightningPowerTest.aim(ClassicLevelTest.waitFor("targeter", 100), 4, 4);
        // Near the top right corner of the 96x64 body drawn at (-700,0).
        GameDriver.click(-660, -20);
        // Once aimed, the barrel is drawn turned along getAngle() (the batch takes degrees, clockwise).
        GameDriver.frames(15);
        SpriteBatch batch = Engine.spriteBatch;
        Engine.spriteBatch = spy(batch);
        GameDriver.frames(1);
        Object barrel = ((TextureHolder) Asset.load("gfx/ui/gun/gun_barrel").getItem(0)).getTexture();
        float drawn = mockingDetails(Engine.spriteBatch).getInvocations().stream()
                .filter(i -> i.getArguments().length == 16 && i.getArgument(0) == barrel)
                .map(i -> (Float) i.getArgument(9)).findFirst().orElse(Float.NaN);
        Engine.spriteBatch = batch;
        assertEquals(-Math.toDegrees(Cursor.getInstance().getAngle()), drawn, 1.0);
        PowerSingleTest.waitIdle(600);
        assertFalse(SpecialBar.getInstance().isCharged(5));
    }
}
