/*
 * Stand-in for a Firebase Realtime Database query (see FirebaseDatabase). Each listener call reads
 * the node once on a background thread and hands the result to the listener on the main thread;
 * addValueEventListener does not go on to watch the node for changes.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Query {
    private static final OkHttpClient client = new OkHttpClient();
    final String url;

    Query(String url) {
        this.url = url;
    }

    /** Ordered by the named child: for the single node the app reads, the same node. */
    public Query orderByChild(String child) {
        // Ignores child and returns this query; Firebase's orderByChild returns a new query sorted
        // by that child.
        return this;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        read(listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        read(listener);
        return listener;
    }

    private void read(ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " reading " + url);
                }
                DataSnapshot snapshot = new DataSnapshot(JsonParser.parseString(response.body().string()));
                main.post(() -> listener.onDataChange(snapshot));
            } catch (IOException | RuntimeException e) {
                // Any failed read ends in onCancelled here; Firebase keeps retrying on network
                // failures instead.
                main.post(() -> listener.onCancelled(new DatabaseError(String.valueOf(e.getMessage()))));
            }
        }).start();
    }
}
