/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry
 * serves. Signing in with a Google credential makes the current user from the Google ID token's
 * claims; nothing is sent anywhere.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Reads the Google ID token, a JWT whose payload names the user: sub is the uid, email the email. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String payload = credential.idToken.split("\\.")[1];
            JsonObject claims = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).getAsJsonObject();
            currentUser = new FirebaseUser(claims.get("sub").getAsString(), claims.get("email").getAsString());
            return Tasks.forResult(new AuthResult());
        } catch (RuntimeException e) {
            return Tasks.forException(new IllegalArgumentException("Unreadable Google ID token", e));
        }
    }

    public void signOut() {
        currentUser = null;
    }
}
