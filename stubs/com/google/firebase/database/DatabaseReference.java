/* Stand-in for a Firebase Realtime Database reference (see FirebaseDatabase): a node by its URL. */
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(String url) {
        super(url);
    }

    /**
     * Joins names without the key checks Firebase applies.
     */
    public DatabaseReference child(String name) {
        return new DatabaseReference(url + "/" + name);
    }
}
