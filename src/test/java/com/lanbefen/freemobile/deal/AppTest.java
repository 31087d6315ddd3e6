package com.lanbefen.freemobile.deal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.BindException;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Shared steps of the tests: the backend replacement on the base URL's port, and waiting for replies. */
public final class AppTest {
    static final int PORT = 8765;
    private static boolean started;

    private AppTest() {
    }

    /** Starts the backend once per JVM and points the deals feed's outside host at it. */
    static synchronized void startBackend() throws Exception {
        if (started) return;
        try {
            BackendServer.start(PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class in this JVM
        }
        BackendServer.routeHost("a.nextput.com", PORT);
        started = true;
    }

    /** Runs the main looper until nothing is left to run. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies arrive from other threads), or fails after 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
