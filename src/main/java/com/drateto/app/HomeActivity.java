/*
 * Shows the signed-in user's home screen: a task list and a history list, both read once from the
 * Firebase Realtime Database, and four controls that each start another screen. onCreate sets up
 * the two RecyclerViews and the click handlers. onResume reloads both lists every time the screen
 * comes to the front, so values changed on other screens show up on return. Both reads start from
 * a root child named by the native person() result and then the current user's uid. So a user must
 * be signed in before this screen opens, and the native library must already be loaded.
 */
package com.drateto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drateto.app.Model.HistoryModel;
import com.drateto.app.Model.TaskInfo;
import com.drateto.app.Model.UserInfo;
import com.drateto.app.adapters.HistoryAdapter;
import com.drateto.app.adapters.TaskAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    private RecyclerView tasksList, historyList;
    private FirebaseUser user;

    static {
        // Loaded in the static initializer so that the native person() method is bound before any
        // instance can call it; if the library can't be found, the class fails to initialize.
        System.loadLibrary("api-keys");
    }

    public native String person();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        getSupportActionBar().hide();

        // Read only once, here; both loaders reuse this user's uid on every resume.
        user = FirebaseAuth.getInstance().getCurrentUser();

        tasksList = findViewById(R.id.tasks);
        tasksList.setLayoutManager(new LinearLayoutManager(this));
        historyList = findViewById(R.id.history);
        historyList.setLayoutManager(new LinearLayoutManager(this));

        openOnClick(R.id.spin, SpinActivity.class);
        openOnClick(R.id.scratch, ScratchActivity.class);
        openOnClick(R.id.redeem, RedeemActivity.class);
        openOnClick(R.id.invite, InviteActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both loads run on each resume and install new adapters, so every return rebuilds the
        // lists from the server rather than merging with the rows already shown.
        loadTasks();
        loadHistory();
    }

    /**
     * Each of the four home controls starts its screen with an explicit intent that carries no
     * extras.
     */
    private void openOnClick(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, screen));
            }
        });
    }

    private void loadTasks() {
        // A single-value read: the listener fires once with the whole user node and is then
        // dropped, so the list doesn't follow later changes until the next onResume.
        FirebaseDatabase.getInstance().getReference().child(person()).child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The whole user node maps onto UserInfo, and its map supplies the task rows in
                // the map's value order; a missing node or a missing map gives an empty list, but
                // an adapter is still set.
                UserInfo userInfo = snapshot.getValue(UserInfo.class);
                final List<TaskInfo> tasks = new ArrayList<>();
                if (userInfo != null && userInfo.getMap() != null) {
                    tasks.addAll(userInfo.getMap().values());
                }
                TaskAdapter adapter = new TaskAdapter(HomeActivity.this, tasks);
                adapter.setOnItemClickListener(new TaskAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, int viewPosition) {
                        // viewPosition indexes the same tasks list the adapter was built from; the
                        // task's app URL is opened with ACTION_VIEW, so the system picks the
                        // handler.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tasks.get(viewPosition).getAppUrl())));
                    }
                });
                tasksList.setAdapter(adapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadHistory() {
        // Reads the history child of the same user node; each child becomes one row, in the order
        // the snapshot iterates its children, which without an ordering query is key order.
        FirebaseDatabase.getInstance().getReference().child(person()).child(user.getUid()).child("history").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<HistoryModel> rows = new ArrayList<>();
                for (DataSnapshot row : snapshot.getChildren()) {
                    rows.add(row.getValue(HistoryModel.class));
                }
                historyList.setAdapter(new HistoryAdapter(rows));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
