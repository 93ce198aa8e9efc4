/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database),
 * which no registry serves. It reads the database that the backend stand-in (stubs/backend)
 * serves over HTTP; its address is the system property firebase.database.url, else this machine.
 */
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(System.getProperty("firebase.database.url", "http://127.0.0.1:8080/db"));
    }
}
