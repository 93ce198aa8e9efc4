/* Stand-in for Firebase Authentication's credential (see FirebaseAuth): the Google ID token it carries. */
package com.google.firebase.auth;

/**
 * Carries only the ID token, where the Firebase credential also names its provider.
 */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
