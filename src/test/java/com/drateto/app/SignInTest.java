/*
 * Covers sign-in from the launcher screen. A returning user goes to home, and a new user gets a
 * database record and goes to the referral screen. A failure at any step shows a toast or a dialog
 * and leaves no user signed in. signInWithGoogle opens the login screen and taps the Google
 * button. finishSignIn then answers the started sign-in intent with a successful result carrying a
 * Google account built from JSON, and the app hands that account's ID token to Firebase Auth.
 */
package com.drateto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class SignInTest extends AppTestBase {

    /** Opens the launcher screen, taps sign-in and plays the Google account's part with this user. */
    private LoginActivity signInWithGoogle(String uid, String email) throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.google_signin).performClick();
        finishSignIn(login, uid, email);
        return login;
    }

    private void finishSignIn(LoginActivity login, String uid, String email) throws Exception {
        finishSignIn(login, uid, email, googleIdToken(uid, email));
    }

    private void finishSignIn(LoginActivity login, String uid, String email, String idToken) throws Exception {
        // Robolectric records the sign-in start in both queues, so the plain queue is drained as
        // well; otherwise the next nextStarted call would return the sign-in intent instead of the
        // screen opened afterwards.
        Intent signInIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        JSONObject account = new JSONObject().put("id", uid).put("tokenId", idToken).put("email", email)
                .put("expirationTime", 4102444800L).put("obfuscatedIdentifier", uid).put("grantedScopes", new JSONArray());
        // The extras use the keys the sign-in result is read back from, with a success status
        // beside the account.
        shadowOf(login).receiveResult(signInIntent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zab(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    @Test
    public void returningUserOpensHome() throws Exception {
        LoginActivity login = signInWithGoogle("alice-uid", "alice@example.com");
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("alice-uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The login screen finishes itself after starting home.
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInFailuresShowToastAndFreeTheScreen() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.google_signin).performClick();
        // A cancelled result carries no data intent.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(toast().startsWith("Failed to sign in"));
        assertFalse(dialogShowing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Firebase can't read the token that the Google account hands back.
        login.findViewById(R.id.google_signin).performClick();
        finishSignIn(login, "carol-uid", "carol@example.com", "not-a-token");
        waitUntil(() -> !dialogShowing());
        // The toast joins the prefix directly to the exception's text, so a token that can't be
        // parsed shows the prefix followed at once by the exception class name.
        assertTrue(toast(), toast().startsWith("Failed to sign injava.lang.IllegalArgumentException"));

        // The server can't be reached to verify the token, and then the database can't be read.
        apiDown();
        signInWithGoogle("carol-uid", "carol@example.com");
        waitUntil(() -> !dialogShowing());
        // The connection failure surfaces as the exception class right after the prefix.
        assertTrue(toast(), toast().startsWith("Failed to sign injava.net.ConnectException"));
        stopBackend();
        signInWithGoogle("alice-uid", "alice@example.com");
        waitUntil(() -> !dialogShowing());
        // Here verification can't reach the server either; the test checks only that the toast
        // reports a failed connection.
        assertTrue(toast(), toast().contains("Failed to connect"));
    }

    @Test
    public void newUserGetsRecordAndOpensReferralScreen() throws Exception {
        LoginActivity login = signInWithGoogle("carol-uid", "carol@example.com");
        assertEquals(InputreferActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("carol@example.com", db("Users/carol-uid/email").getAsString());
        // A new user starts with zero coins, a six-digit code of their own and a daily redeem
        // counter of 0.
        assertEquals("0", db("Users/carol-uid/coins").getAsString());
        assertTrue(db("Users/carol-uid/myCode").getAsString().matches("[0-9]{6}"));
        assertEquals("0", db("Daily/carol-uid/dailyredeem").getAsString());
    }

    @Test
    public void newUserErrorPaths() throws Exception {
        // The device's code is taken by another device: the app picks a new code and goes on.
        LoginActivity login = open(LoginActivity.class, null);
        // Set by reflection before the tap, since the screen otherwise picks its own code.
        ReflectionHelpers.setField(login, "deviceCode", 135790);
        login.findViewById(R.id.google_signin).performClick();
        finishSignIn(login, "carol-uid", "carol@example.com");
        assertEquals(InputreferActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertNotNull(db("Users/carol-uid/myCode").getAsString());

        // The device is registered to another user: the dialog, and the user is signed out.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "alice-phone");
        login = signInWithGoogle("dave-uid", "dave@example.com");
        assertEquals("This device is already registered with other account!", dialogMessage());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // No record is written for the refused user, so the node reads back as JSON null.
        assertTrue(db("Users/dave-uid").isJsonNull());

        // Too many sessions: the server answers 429.
        startBackend(0, Paths.get("stubs/seed.json"));
        login = signInWithGoogle("erin-uid", "erin@example.com");
        assertEquals("Please try after some time!", dialogMessage());
        // The refused sign-in leaves no user signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
