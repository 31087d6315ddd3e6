/*
 * Static helpers that the Robolectric tests share. startBackend and setUp run the local backend
 * once and put the device on a chosen network. signUp and mainScreen drive the login screen
 * through to the main screen, and post calls the backend directly, as another device would. idle,
 * waitFor, settle and noReply run the main looper while replies arrive on other threads. The only
 * state is the started flag, which is guarded by the class lock.
 */
package com.lanbefen.freemobile.deal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.digits.sdk.android.av;
import com.lanbefen.freemobile.deal.services.ApiClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Shared steps of the tests: the backend replacement on the base URL's port, and waiting for replies. */
public final class AppTest {
    static final int PORT = 8765;
    /**
     * Set only after a successful start and routing, so a failed attempt is retried by the next
     * caller.
     */
    private static boolean started;

    private AppTest() {
    }

    /** Starts the backend once per JVM and points the deals feed's outside host at it. */
    static synchronized void startBackend() throws Exception {
        if (started) return;
        try {
            BackendServer.start(PORT);
        } catch (RuntimeException e) {
            // a BindException: started by an earlier test class in this JVM
            if (!(e.getCause() instanceof BindException)) throw e;
        }
        // Sends requests for the deals feed's outside host to the local backend, so those requests
        // never leave the machine.
        BackendServer.routeHost("a.nextput.com", PORT);
        started = true;
    }

    /** The host's part of each test: the backend, and the device on Wi-Fi. */
    static void setUp() throws Exception {
        startBackend();
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Connects the device through the given network type only, with the type names a phone reports
     * (Robolectric's default networks have none).
     */
    static void network(int activeType) {
        // Every network the manager reports is reset, so calling this again switches from one type
        // to the other.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            boolean active = info.getType() == activeType;
            // Any type other than Wi-Fi is labelled MOBILE.
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(info).setConnectionStatus(active ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            // If no network has the requested type, the previously active network info stays in
            // place.
            if (active) shadowOf(cm).setActiveNetworkInfo(info);
        }
    }

    /** Signs a new account up from the login screen, verifies its phone and opens the main screen it leads to. */
    static MainFragmentActivity mainScreen(String account) throws Exception {
        // Builds the main screen from the intent that sign-up produced, then runs its queued work
        // so the first requests have been sent.
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, signUp(null, account)).setup().get();
        idle();
        return activity;
    }

    /** Signs a new account up from the login screen (started by the intent, if any), verifies its phone and returns the main screen's intent. */
    static Intent signUp(Intent start, String account) throws Exception {
        LoginActivity login = LoginTest.signIn(start, account);
        // Waits for the dialog that sign-in shows before the phone is verified.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((MyApplication) login.getApplication()).getDigitsCallback().a(new av(), "9876543210");
        // The intent that login started after verification is the main screen's intent.
        Intent main = LoginTest.mainScreenOf(login);
        // Clears recorded dialogs, so a later getLatestDialog returns only dialogs opened
        // afterwards.
        ShadowDialog.reset();
        return main;
    }

    /** Posts a form to a backend call (e.g. "signup") as another device would; returns the reply. */
    static JSONObject post(String name, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Arguments alternate key then value, and an odd count throws
        // ArrayIndexOutOfBoundsException. Only values are URL-encoded: post("join_campaign",
        // "campId", "fd1", "userId", "7") sends campId=fd1&userId=7.
        for (int i = 0; i < keyValues.length; i += 2)
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        // For example, "signup" is posted to /mojo/signup.json on the local backend.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/mojo/" + name + ".json").openConnection();
        c.setDoOutput(true);
        // Writing a body turns the connection into a POST.
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // A reply that is not a success makes getInputStream throw, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the step, which sends a request, while the server holds its reply; then the next step; then the request fails with no reply. */
    static void noReply(Runnable step, Runnable next) throws Exception {
        // Waits out earlier requests first, so none of them is routed to the held socket.
        settle();
        // Port 0 asks the system for any free port.
        try (ServerSocket held = new ServerSocket(0)) {
            // accept gives up after 30 s with a SocketTimeoutException if the step sends nothing.
            held.setSoTimeout(30000);
            BackendServer.routeHost("127.0.0.1", held.getLocalPort());
            Socket request;
            try {
                step.run();
                // Blocks until the request from the step has connected.
                request = held.accept();
            } finally {
                // Restores routing even when the step or accept throws, so that later requests
                // reach the real backend.
                BackendServer.routeHost("127.0.0.1", PORT);
            }
            next.run();
            idle();
            // Closing the accepted socket makes the pending request fail with no reply.
            request.close();
        }
        // Lets the app finish handling that failure before the caller continues.
        settle();
    }

    /** Runs the main looper until every request sent is answered and its reply handled. */
    private static void settle() throws InterruptedException {
        // Reads ApiClient's private executor, whose counters show how many requests were sent and
        // finished.
        ThreadPoolExecutor requests = ReflectionHelpers.getField(ApiClient.getInstance(RuntimeEnvironment.getApplication()), "executor");
        waitFor(() -> {
            // done is read before the looper runs, so a reply whose handling sends a new request
            // changes getTaskCount. For example, 3 tasks done before idle and a 4th submitted
            // during it gives 4 ≠ 3, so the loop repeats.
            long done = requests.getCompletedTaskCount();
            idle();
            return requests.getTaskCount() == done && requests.getCompletedTaskCount() == done;
        });
    }

    /** Runs the main looper until nothing is left to run. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies arrive from other threads), or fails after 30 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 30 s deadline covers the whole wait, not each check.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            // The check follows idle, so replies posted to the main looper have been handled
            // before the condition is read.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The short sleep gives worker threads time to deliver replies without spinning.
            Thread.sleep(20);
        }
    }
}
