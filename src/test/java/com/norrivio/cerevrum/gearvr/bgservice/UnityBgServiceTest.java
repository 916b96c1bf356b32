/*
 * Drives UnityBgService's bind-and-loop interface with a recording Executible. run() creates the
 * service, registers its binder so that RunService's bind succeeds under Robolectric, and idles
 * the main looper so onConnected arrives with the IUnityBackgroundService. Each test then calls
 * serviceRunLoop and serviceStop on it and checks the order of the callbacks. The loop thread
 * writes calls and steps while the test thread reads them, hence the CopyOnWriteArrayList and the
 * volatile field.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityBgServiceTest {
    /** Unity's object: records the callbacks; its steps go on while `steps` is above zero. */
    static class Executible implements IUnityBackgroundServiceExecutible {
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Counted down by onExitLoop so a test can wait for the loop thread to end.
         */
        final CountDownLatch exited = new CountDownLatch(1);
        volatile int steps;
        IUnityBackgroundService service;

        Executible(int steps) {
            this.steps = steps;
        }

        public boolean threadedLoopStep() {
            calls.add("step");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Returns false on the step that brings steps to 0: from 3 the steps give true, true,
            // false, so three steps run.
            return --steps > 0;
        }

        public void onExitLoop(boolean shouldTerminate) {
            calls.add("onExitLoop(" + shouldTerminate + ")");
            exited.countDown();
        }

        public void onShouldTerminate() {
            calls.add("onShouldTerminate");
        }

        public void onConnected(IUnityBackgroundService serviceObject) {
            calls.add("onConnected");
            service = serviceObject;
        }

        public void onDisconnected() {
            calls.add("onDisconnected");
        }
    }

    private Executible run(int steps) {
        Application app = RuntimeEnvironment.getApplication();
        UnityBgService service = Robolectric.buildService(UnityBgService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UnityBgService.class),
                service.onBind(new Intent(app, UnityBgService.class)));
        // Keeps unbindService from calling onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Executible executible = new Executible(steps);
        assertTrue(UnityBgService.RunService(app, executible));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onConnected", executible.calls.get(0));
        return executible;
    }

    @Test
    public void loopRunsStepsUntilOneReturnsFalse() throws Exception {
        Executible executible = run(3);

        assertTrue(executible.service.serviceRunLoop());
        // A second call right after the first is refused.
        assertFalse(executible.service.serviceRunLoop());
        // onExitLoop(false): the loop was ended by a step, not by serviceStop.
        assertTrue(executible.exited.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("onConnected", "step", "step", "step", "onExitLoop(false)"), executible.calls);
    }

    @Test
    public void serviceStopEndsTheLoopAndUnbinds() throws Exception {
        // No step ends the loop, so only serviceStop can.
        Executible executible = run(Integer.MAX_VALUE);
        assertTrue(executible.service.serviceRunLoop());

        // serviceStop returns after onShouldTerminate and onExitLoop(true) have run and the
        // connection is unbound.
        assertTrue(executible.service.serviceStop());
        assertTrue(executible.calls.contains("onShouldTerminate"));
        assertEquals("onExitLoop(true)", executible.calls.get(executible.calls.size() - 1));
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // A second stop, with nothing bound, returns false.
        assertFalse(executible.service.serviceStop());
    }
}
