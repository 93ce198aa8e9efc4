/*
 * Screen where a signed-in user enters the referral code of whoever invited them, or skips
 * straight to HomeActivity. On start it shows a blocking loading dialog and reads the user's own
 * code from the realtime database. It then pre-fills the input from the Play install referrer when
 * that value is all digits. Submitting checks the input locally and forces a fresh Firebase ID
 * token. On a worker thread it exchanges that token at auth/login for a session cookie and sends
 * the code with that cookie to referapi; failures go through showFailure or a dialog that turns
 * the submit button back on.
 */
package com.drateto.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.drateto.app.Model.UserInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class InputreferActivity extends AppCompatActivity {

    EditText referCodeInput;
    InstallReferrerClient referrerClient;
    /**
     * Compared with the input so a user cannot enter their own code; it stays empty until
     * loadOwnReferCode's callback sets it.
     */
    String ownReferCode = "";
    /**
     * Raw referrer string from Play; it is copied into the input only when it holds digits and no
     * letters.
     */
    String installReferrer = "";
    private Button submitButton;
    private Button skipButton;
    /**
     * Non-cancelable dialog shared by the start-up read and the submit chain; each outcome
     * dismisses it before showing a message or leaving.
     */
    private Dialog loadingDialog;


    private FirebaseAuth auth;
    private FirebaseUser user;

    /**
     * Implemented in the native library loaded below; its result is the base URL that paths such
     * as auth/login and referapi/ are appended to.
     */
    public native String api();

    static {
        // Runs when the class loads, so the library is in place before any native method is
        // called.
        System.loadLibrary("api-keys");
    }

    /**
     * Implemented natively; its result names the database node under which each user's record is
     * keyed by UID.
     */
    public native String person();

    /**
     * The token must be a current Firebase ID token and is sent both in the JSON body and as the
     * session cookie. On success the server's cookie goes to submitReferCode, which starts its own
     * thread.
     */
    private void loginWithToken(String token) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient().newBuilder().build();

                //Create a new json object as a String
                String json = "{ \"idToken\" : \"" + token + "\"}";

                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(api() + "auth/login");
                requestBuilder.method("POST", body);
                requestBuilder.addHeader("Content-Type", "application/json");
                requestBuilder.addHeader("Cookie", "session=" + token);

                Request request = requestBuilder.build();

                // The response is closed when the block ends, after the cookie string has been
                // copied out.
                try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                    // A reply with no Set-Cookie header is handled like a network error, so the
                    // user sees the retry toast.
                    if (response.headers("Set-Cookie").isEmpty()) {
                        throw new IOException("No session cookie in the login reply");
                    }
                    // Keeps only the name=value part of the first cookie: "session=abc; Path=/"
                    // split on ';' gives "session=abc", the Cookie header of the refer request.
                    String cookie = response.headers("Set-Cookie").get(0).toString().split(";")[0];

                    submitReferCode(cookie);
                } catch (IOException e) {
                    e.printStackTrace();
                    showFailure("Please try after some time!");
                }
            }
        }).start();

    }

    private void fetchInstallReferrer() {
        // Closing the start-up dialog here keeps it up for exactly the database read, so the code
        // cannot be submitted before ownReferCode is known.
        loadingDialog.dismiss();
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any other response code leaves the input as it is; the connection is ended in
                // every case.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        installReferrer = referrerClient.getInstallReferrer().getInstallReferrer();

                        // Needs at least one digit and no ASCII letter: "482913" and "48-29" are
                        // copied into the field, while "ref482913" and an empty string are not.
                        if (installReferrer.matches(".*[0-9].*") && !installReferrer.matches(".*[a-zA-Z]+.*")) {
                            referCodeInput.setText(installReferrer);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }

    private void loadOwnReferCode() {
        // Single read of this user's node; user must be non-null, so the user has to be signed in
        // before this screen opens.
        FirebaseDatabase.getInstance().getReference().child(person()).child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read closes the dialog and re-enables submitting, and ownReferCode
                // stays empty.
                showFailure(error.getMessage());
            }

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The record must map onto UserInfo; getMyCode supplies the value the input is
                // compared against.
                UserInfo userInfo = snapshot.getValue(UserInfo.class);
                ownReferCode = userInfo.getMyCode();

                fetchInstallReferrer();
            }
        });
    }

    /**
     * The parameter holds the name=value cookie from loginWithToken, not the ID token. The code in
     * the URL is read from the field when this thread runs.
     */
    private void submitReferCode(String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient().newBuilder().build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(api() + "referapi/" + referCodeInput.getText().toString());
                requestBuilder.method("GET", null);
                requestBuilder.addHeader("Content-Type", "application/json");
                requestBuilder.addHeader("Cookie", token);

                Request request = requestBuilder.build();

                try {
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    String responseData = response.body().string();
                    JSONObject responseObj = new JSONObject(responseData);
                    // The outcome comes from the body's statuscode field rather than the HTTP
                    // status; a missing field raises JSONException, handled below.
                    int responseStatus = Integer.parseInt(responseObj.getString("statuscode"));

                    // An accepted code leaves for home; the button stays disabled because the
                    // activity finishes.
                    if (responseStatus == 200) {

                        goHome();

                    } else if (responseStatus == 400) {

                        // 400 means the server refused the code; Ok re-enables the button so the
                        // user can edit and send again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();

                                new AlertDialog.Builder(InputreferActivity.this)
                                        .setCancelable(false)
                                        .setMessage("You have enter the wrong Referral code!")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                submitButton.setClickable(true);
                                                submitButton.setEnabled(true);
                                            }
                                        }).show();
                            }
                        });

                    } else {
                        // Any other status is reported as a temporary failure.
                        showFailure("Please try after some time!");
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    showFailure("Please try after some time!");
                }
            }
        }).start();
    }

    /** Takes the loading dialog down and lets the code be submitted again. */
    private void showFailure(String message) {
        // Posted to the UI thread so OkHttp worker threads and database callbacks can both call
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                submitButton.setClickable(true);
                submitButton.setEnabled(true);
                Toast.makeText(InputreferActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shared by the skip button and an accepted code; finishing first means back does not return
     * to this screen.
     */
    private void goHome() {
        loadingDialog.dismiss();
        finish();
        Intent intent = new Intent(InputreferActivity.this, HomeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputcode);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        referCodeInput = findViewById(R.id.inputrefercode);
        submitButton = findViewById(R.id.refercodesubmit);
        skipButton = findViewById(R.id.skip);

        auth = FirebaseAuth.getInstance();
        // Both loadOwnReferCode and the submit handler dereference this user.
        user = auth.getCurrentUser();

        loadingDialog = new Dialog(InputreferActivity.this);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        loadOwnReferCode();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
                    public void onClick(View v) {
                    // Disabled at once so a second tap cannot start another chain; each refusal or
                    // failure path turns it back on.
                    submitButton.setClickable(false);
                    submitButton.setEnabled(false);

                // The own-code check comes before the empty check; an empty field would match
                // while ownReferCode still holds its initial empty value, and the start-up dialog
                // covers the screen until then.
                if (referCodeInput.getText().toString().equals(ownReferCode)) {
                    loadingDialog.dismiss();

                    new AlertDialog.Builder(InputreferActivity.this)
                            .setCancelable(false)
                            .setMessage("You have enter your Referral Code!")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    submitButton.setClickable(true);
                                    submitButton.setEnabled(true);
                                }
                            }).show();
                } else if (referCodeInput.getText().toString().equals("")) {
                    loadingDialog.dismiss();

                    new AlertDialog.Builder(InputreferActivity.this)
                            .setCancelable(false)
                            .setMessage("Please enter the refer code!")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    submitButton.setClickable(true);
                                    submitButton.setEnabled(true);
                                }
                            }).show();
                } else {
                    // Stays up through the token, login and refer requests; whichever outcome ends
                    // the chain dismisses it.
                    loadingDialog.show();
                    // getIdToken(true) fetches a new token from the server instead of a cached one
                    // before it is sent to auth/login.
                    FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();
                                loginWithToken(idToken);
                            } else {
                                // The exception's string form becomes the toast text.
                                showFailure(String.valueOf(task.getException()));
                            }
                        }
                    });
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping sends no request and goes straight home.
                goHome();
            }
        });
    }
}
