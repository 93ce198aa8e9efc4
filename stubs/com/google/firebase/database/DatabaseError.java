/* Stand-in for a Firebase Realtime Database error (see FirebaseDatabase). */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    /** The error's message. */
    public String g() {
        return message;
    }
}
