/*
 * Starts one headless libGDX application for the whole test JVM and replaces its GL with a Mockito
 * mock. The mock reports success for shader and program creation, compilation and linking, so
 * engine code that builds shaders runs without a GPU. Because start is synchronized and sets the
 * started flag, later calls do nothing.
 */
package com.dranotec.bolt;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;

/** Test helper: one headless libGDX application for the whole test run, with GL mocked. */
public final class HeadlessGdx {
    private static boolean started;

    public static synchronized void start() throws InterruptedException {
        if (started) return;
        HeadlessApplicationConfiguration cfg = new HeadlessApplicationConfiguration();
        // A negative interval turns off the headless render loop, so tests step frames themselves.
        cfg.renderInterval = -1f;
        CountDownLatch created = new CountDownLatch(1);
        new HeadlessApplication(new ApplicationAdapter() {
            @Override public void create() { created.countDown(); }
        }, cfg);
        // create() runs on the application's own thread. Waiting on the latch, for up to 10
        // seconds, lets the Gdx globals be set before GL is replaced.
        created.await(10, TimeUnit.SECONDS);
        GL20 gl = mock(GL20.class);
        // Creation calls return handle 1 instead of the mock's default of 0.
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        // Writes 1 into the status buffer so that the compile check and the link check both pass.
        doAnswer(inv -> { ((IntBuffer) inv.getArgument(2)).put(0, 1); return null; })
            .when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any(IntBuffer.class));
        doAnswer(inv -> { ((IntBuffer) inv.getArgument(2)).put(0, 1); return null; })
            .when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any(IntBuffer.class));
        Gdx.gl = gl;
        Gdx.gl20 = gl;
        started = true;
    }
}
