/*
 * Base class for the Robolectric UI tests. Before each test it signs out of Firebase Auth. Unless
 * a server address was passed as a system property, it also starts a BackendServer on a free
 * loopback port and points both the drateto.api and firebase.database.url properties at it. The
 * static helpers let tests sign in, read database nodes over HTTP, make the API unreachable, and
 * drive the main looper until dialogs, toasts or started activities appear. A test may restart the
 * server partway through with another session rate or seed, and stopBackend runs after every test.
 */
package com.drateto.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Runs the app's screens under Robolectric against the backend stand-in, started on loopback from
 * its seed for each test; with -Ddrateto.api and -Dfirebase.database.url given, against that server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Evaluated when the class initializes, before any startBackend call sets the property itself,
     * so it reflects only a value given from outside.
     */
    private static final boolean GIVEN_SERVER = System.getProperty("drateto.api") != null;
    /** What a screen shows when a call to the server fails. */
    static final String TRY_LATER = "Please try after some time!";
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Sign-out comes first so that no user from an earlier test stays current; tests that need
        // a user call signIn themselves.
        FirebaseAuth.getInstance().signOut();
        if (!GIVEN_SERVER) {
            // Ten sessions per minute from the shared seed file; tests that need the server to
            // open no session restart it with zero.
            startBackend(10, Paths.get("stubs/seed.json"));
        }
    }

    void startBackend(int sessionsPerMinute, Path seed) throws Exception {
        // Stops any running server first, so a test can call this again partway through to swap
        // the seed or rate without leaving the earlier port open.
        stopBackend();
        // Port 0 lets the server take any free port, and port() reports the one it took; both
        // properties are built from that port.
        backend = new BackendServer(0, seed, sessionsPerMinute);
        System.setProperty("drateto.api", "http://127.0.0.1:" + backend.port() + "/");
        // The database URL is the same server under the /db path, so db() reads exactly what the
        // app wrote.
        System.setProperty("firebase.database.url", "http://127.0.0.1:" + backend.port() + "/db");
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    /** Points the app's calls at a loopback port where nothing listens, as when the server can't be reached. */
    static void apiDown() throws IOException {
        // Binding to port 0 picks a free loopback port, and closing the socket at the end of the
        // try leaves nothing listening there, so the app's calls fail to connect; only the API
        // property moves, and the database URL still points at the running server.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("drateto.api", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
    }

    /** A Google ID token as the Google account hands it back: a JWT whose payload names the user. */
    static String googleIdToken(String uid, String email) {
        String payload = "{\"sub\":\"" + uid + "\",\"email\":\"" + email + "\"}";
        // The first segment is fixed; the payload is the URL-safe Base64 of the JSON with no
        // padding, and the signature segment is empty, so the token ends with a dot.
        return "eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** Signs in through the Firebase Auth stand-in, as LoginActivity leaves a user signed in. */
    static void signIn(String uid) {
        FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(googleIdToken(uid, uid.replace("-uid", "@example.com")), null));
    }

    /** The node the server now holds at path, read as the app reads it. */
    static JsonElement db(String path) throws Exception {
        // path is appended to the database URL, so Users/x/coins reads a single leaf; the body is
        // parsed as JSON, so a node that doesn't exist reads back as JSON null.
        String url = System.getProperty("firebase.database.url") + "/" + path;
        return JsonParser.parseString(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Runs the main looper, while the app's threads talk to the server, until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 20 ms sleep each, about ten seconds plus idling time, before the
        // final check turns a condition that is still false into a "timed out" failure.
        for (int i = 0; i < 500; i++) {
            // Idling the main looper in each round runs the callbacks posted to it, such as
            // database listeners and UI updates handed over from the app's background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** The message of the newest dialog, once one with a message shows. */
    static String dialogMessage() throws Exception {
        // Waits for an AlertDialog in particular, so that a plain loading dialog showing at the
        // time doesn't end the wait early.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Whether a dialog the app showed, a loading dialog too, still shows. */
    static boolean dialogShowing() {
        // Checks every dialog shown so far, not only the latest, so a loading dialog left under a
        // message dialog still counts.
        return ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing);
    }

    static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the looper so that the dismissal and anything the click handler posted have run
        // before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity started, once it starts one. */
    static Intent nextStarted(Activity activity) throws Exception {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek only waits without taking the intent; getNext then removes it, so the next call
        // sees the following start.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // any reads begun in onResume are already under way when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
