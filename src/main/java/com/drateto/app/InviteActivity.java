/*
 * Shows the signed-in user's referral link and shares it through the system chooser. onCreate
 * disables the share button and reads the user's record once from the realtime database. Only that
 * read's callback fills in the link text, stores the code and enables sharing, so the share text
 * is never built from the initial 0.
 */
package com.drateto.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.drateto.app.Model.UserInfo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class InviteActivity extends AppCompatActivity {
    private LinearLayout shareButton;
    private ImageView backButton;
    private FirebaseAuth auth;
    private FirebaseUser user;
    /**
     * Filled from myCode with Integer.parseInt, so the stored code must be integer text; "004821",
     * for example, becomes 4821 here.
     */
    private int referCode = 0;

    static {
        System.loadLibrary("api-keys");
    }

    /**
     * Implemented in the native library; its result names the database node that holds user
     * records by UID.
     */
    public native String person();

    private void loadReferCode () {
        String uid = user.getUid();

        // One-time read of this UID's node; a cancelled read does nothing, so sharing stays
        // disabled.
        FirebaseDatabase.getInstance().getReference().child(person()).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                UserInfo userInfo = snapshot.getValue(UserInfo.class);
                String myCode = userInfo.getMyCode();

                TextView myReferCode = InviteActivity.this.findViewById(R.id.refercodetext);
                // The code is the Play Store link's referrer parameter, which the Install Referrer
                // API hands back to the app on the invited device.
                myReferCode.setText("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=" + myCode);

                // Parsing comes before enabling the button, so a code is stored whenever sharing
                // is possible.
                referCode = Integer.parseInt(myCode);
                shareButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        shareButton = findViewById(R.id.share);
        // Disabled until loadReferCode's callback has a code to share.
        shareButton.setEnabled(false);

        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();

        loadReferCode();

        backButton = findViewById(R.id.back);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Both the message and the link use referCode, the parsed int.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Install DrateTo from the Play Store using my Referral Code and get 200 coins.\n\nReferral Code - " + referCode +  "\n\nDownload it - \n" + "https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=" + referCode);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * These lifecycle overrides only defer to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
