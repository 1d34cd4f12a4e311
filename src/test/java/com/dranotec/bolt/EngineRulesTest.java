/*
 * Exercises the engine's shared modules on one headless application: objects saved encrypted or
 * plain and loaded back, object data and children, event dispatch that stops on consumption, the
 * missing-texture fallback, view culling, a download cut short, fractional scrolls, the FPS
 * overlay's average and a looping tween. The @BeforeAll step starts libGDX once and sets up the
 * static modules. All tests therefore share engine state such as Engine.mainWorld, the event
 * listener lists and the loaded assets, and each test leaves that state usable for the others.
 */
package com.dranotec.bolt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine rules the game's jobs rest on: data files, objects, events and asset fallbacks. */
class EngineRulesTest {

    @BeforeAll
    static void start() throws Exception {
        // Returns at once when the application already exists, so several test classes in one JVM
        // share a single application.
        HeadlessGdx.start();
        // the module set-up Engine.initialize() runs on the desktop
        Engine.platform = new com.dranotec.bolt.platform.DesktopPlatform();
        // The tests below use these three static modules through Event.dispatch, Asset.load and
        // new BoltObject instances.
        Event.init();
        Asset.init();
        PoolRegistry.initialize();
    }

    /**
     * Builds a fresh object on each call, so the encrypted save and the plain serialization both
     * start from the same two data entries.
     */
    private static BoltObject settings() {
        BoltObject bo = new BoltObject("settings");
        bo.setData("colorblind_mode", "True");
        bo.setData("window_size", "medium");
        return bo;
    }

    @Test
    void savedObjectReadsBackEncryptedAndPlain(@TempDir Path dir) throws Exception {
        Path enc = dir.resolve("enc.dat");
        assertTrue(DataFiles.saveObject(enc.toString(), settings()));
        // The three-character marker at the start of the file shows that saveObject wrote the
        // encrypted form.
        assertTrue(Files.readString(enc).startsWith("E&*"));
        // The path is given without its ".dat" extension, and the loaded object is the asset's
        // first item.
        BoltObject back = (BoltObject) Asset.load("EXTERNAL::" + dir.resolve("enc")).getItem(0);
        assertEquals("True", back.getData("colorblind_mode"));
        assertEquals("medium", back.getData("window_size"));

        // The same object, written as plain text by TagDataWriter, is read back through the same
        // loader, so Asset.load accepts both forms of file.
        TagDataWriter writer = new TagDataWriter();
        settings().serialize(writer);
        Files.writeString(dir.resolve("plain.dat"), writer.getText());
        BoltObject plain = (BoltObject) Asset.load("EXTERNAL::" + dir.resolve("plain")).getItem(0);
        assertEquals("settings", plain.name);
        assertEquals("True", plain.getData("colorblind_mode"));
    }

    @Test
    void objectsHoldDataAndComponents() {
        BoltObject parent = new BoltObject("parent");
        // A key that was never set reads as absent.
        assertFalse(parent.hasData("score"));
        parent.setData("score", "12");
        assertTrue(parent.hasData("score"));
        BoltObject child = new BoltObject("timer");
        parent.addChild(child);
        assertSame(child, parent.getChild("timer"));
        assertSame(parent, child.getParent());
        // After removal by name, a lookup of that name returns null.
        parent.removeChildByName("timer");
        assertEquals(null, parent.getChild("timer"));
    }

    /** A listener that records what it hears and may consume it. */
    static final class Listener extends BoltObject {
        /**
         * The list is shared by both listeners, so a test sees which of them heard an event and in
         * what order.
         */
        final List<String> heard;
        final boolean consumes;

        Listener(String name, List<String> heard, boolean consumes) {
            super(name);
            this.heard = heard;
            this.consumes = consumes;
            standalone = true;
            // Each listener registers itself for GAME events when it is built, so a test only has
            // to create it.
            init();
            Event.addListener(this, EventType.GAME);
        }

        @Override
        public void handleMessage(Event event) {
            // Each entry is recorded as "name:message", for example "first:again".
            heard.add(name + ":" + event.message);
            if (consumes) event.consume();
        }
    }

    @Test
    void dispatchStopsAtTheListenerThatConsumes() {
        List<String> heard = new ArrayList<>();
        Listener first = new Listener("first", heard, false);
        Listener second = new Listener("second", heard, true);
        Event e = new Event(null, EventType.GAME, "board_changed");
        Event.dispatch(e);
        assertTrue(e.isConsumed());
        // The first listener does not consume. A single entry therefore means the consuming second
        // listener was reached before first and stopped the dispatch.
        assertEquals(1, heard.size(), heard.toString());
        heard.clear();
        Event.removeListener(EventType.GAME, second);
        Event.dispatch(new Event(null, EventType.GAME, "again"));
        assertEquals(List.of("first:again"), heard);
        // Removing both listeners leaves the shared static listener list as it was for the other
        // tests.
        Event.removeListener(EventType.GAME, first);
    }

    @Test
    void missingGraphicFallsBackToTheMissingTexture() {
        Asset missing = Asset.load("gfx/no_such_picture");
        // A path with no file gives back the very same Asset instance as "gfx/missing", and that
        // instance is marked as failed.
        assertSame(Asset.load("gfx/missing"), missing);
        assertTrue(missing.isFailed());
    }

    @Test
    void onlyObjectsOffTheViewAreCulled() {
        Engine.mainWorld = new Renderer("cam", 1920, 1080);
        DrawableObject onScreen = new DrawableObject("on_screen"), above = new DrawableObject("above");
        onScreen.cullable = above.cullable = true;
        // At y=-2000 the object lies well beyond a 1080-high view, while on_screen stays at the
        // origin.
        above.position.set(0, -2000);
        Engine.elapsedTime += 1;
        onScreen.updateVisibility(Engine.mainWorld);
        above.updateVisibility(Engine.mainWorld);
        assertTrue(onScreen.visibleInView);
        assertFalse(above.visibleInView);
    }

    @Test
    void downloadCutShortEndsAndClosesTheSource(@TempDir Path dir) throws Exception {
        File file = dir.resolve("cut.dat").toFile();
        // The source holds 10 bytes but the download is told to expect 100, so the stream ends
        // early. The timeout fails the test if run() keeps waiting for the missing 90 bytes
        // instead of returning.
        ReadableByteChannel source = Channels.newChannel(new ByteArrayInputStream(new byte[10]));
        DownloadThread download = new DownloadThread(DownloadMode.ASYNCHRONOUS, 100, file, source, new FileOutputStream(file));
        assertTimeoutPreemptively(Duration.ofSeconds(10), download::run);
        assertFalse(source.isOpen());
    }

    @Test
    void fractionalScrollsAddUp() {
        Platform was = Engine.platformType;
        Engine.platformType = Platform.ANDROID; // no gamepad set-up
        InputManager.initialize();
        // The original platform type is restored so that later tests see it unchanged.
        Engine.platformType = was;
        InputHandler handler = new InputHandler();
        for (int i = 0; i < 4; i++) handler.scrolled(0f, 0.5f);
        // Four scrolls of 0.5 add up to 2. The mouse state's width field holds the accumulated
        // scroll.
        assertEquals(2f, InputManager.getMouseState().width, 1e-4);
    }

    @Test
    void fpsOverlayAveragesItsFrames() {
        Engine.mainWorld = new Renderer("cam", 1920, 1080);
        FpsOverlay overlay = new FpsOverlay();
        overlay.init();
        overlay.findEmbedded("fps_text").invisible = true; // its text is set, not drawn: no scene here
        Engine.rawDeltaTime = 0.02f;
        // At 0.02 s per frame, the 60 frames average to 1/0.02 = 50 frames per second, so the
        // label starts with "FPS: 50".
        for (int i = 0; i < 60; i++) overlay.step(0.02f);
        overlay.render(Engine.mainWorld);
        assertTrue(((TextLabel) overlay.findEmbedded("fps_text")).getContents().startsWith("FPS: 50"));
    }

    @Test
    void loopingTweenToStartsAFreshValue() {
        ValueNode value = new ValueNode("value", 0, null);
        // The arguments are 4 as the target and 1 as the duration, with constant easing and
        // REPEAT. Half a second of this tween from 0 gives 2.
        value.handleMessage(new Event(value, EventType.GAME, "tweenTo", new Object[] {4f, 1f, Easing.CONSTANT, LoopMode.REPEAT}));
        assertSame(LoopMode.REPEAT, value.tween.loopMode);
        value.step(0.5f);
        assertEquals(2f, value.getValue(), 1e-4);
    }
}
