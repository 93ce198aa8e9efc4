/* Stand-in for a Firebase Realtime Database snapshot (see FirebaseDatabase): a node's JSON. */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final JsonElement json;

    DataSnapshot(JsonElement json) {
        this.json = json;
    }

    /** Whether the node holds a value. */
    public boolean exists() {
        return !json.isJsonNull();
    }

    /**
     * Maps by Gson's field rules rather than Firebase's getter and setter mapping, so a class may
     * be filled differently.
     */
    public <T> T getValue(Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child : json.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(child.getValue()));
            }
        }
        return children;
    }
}
