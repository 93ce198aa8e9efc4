/*
 * Google sign-in screen that links the account to Firebase and registers the device with the app's
 * server before a new user gets in. A click builds the Google client and starts its sign-in
 * intent. The result is exchanged for a Firebase credential, then a one-time database read through
 * UserCheckListener picks the path. A returning user goes home; a new one gets a forced ID token
 * via TokenRefreshListener. verifyIdToken trades that token at auth/login for a session cookie,
 * and loginWithDevice sends the Android ID, a random device code, UID and email; refusals delete
 * the Firebase user and sign out of Firebase and Google.
 */
package com.drateto.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult to pick out the Google sign-in result.
     */
    private int signInRequestCode = 1;
    /**
     * Created only in the button's click handler, so every later use, including sign-out after a
     * refusal, relies on sign-in having started there.
     */
    GoogleSignInClient googleSignInClient;
    private LinearLayout googleSignInButton;
    private FirebaseAuth auth;
    private Dialog loadingDialog;
    /**
     * Random number sent in the device login URL; registerDevice replaces it whenever the server
     * answers 400.
     */
    private int deviceCode = 0;
    /**
     * Settings.Secure.ANDROID_ID read in onCreate and sent as the first path segment of the device
     * login.
     */
    String androidId;

    /**
     * Implemented natively; its result names the database node holding user records by UID.
     */
    public native String person();

    /**
     * Implemented natively; its result is the base URL for auth/login and login/.
     */
    public native String api();

    static {
        // Runs at class load, before any native method can be called.
        System.loadLibrary("api-keys");
    }

    /**
     * Used by UserCheckListener for users who already have a record; finishing first means back
     * does not return to login.
     */
    final void goToHome() {
        loadingDialog.dismiss();
        finish();
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored; a cancelled sign-in reaches handleSignInResult as a
        // failed task.
        if (requestCode == signInRequestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Called from TokenRefreshListener with a freshly forced ID token. Network work runs on a new
     * thread, and each branch either posts to the UI thread or starts the next request.
     */
    final void verifyIdToken(String token, FirebaseUser user) {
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

                try {
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    String responseData = response.body().string();

                    JSONObject responseObj = new JSONObject(responseData);
                    Log.d("LOGIN", "run: " + responseObj);
                    // This reply is read from a field named status, whereas loginWithDevice reads
                    // statuscode; a missing field ends in the JSONException branch.
                    int responseStatus = Integer.parseInt(responseObj.getString("status"));
                    // 429 undoes the sign-in: the new Firebase user is deleted and both the
                    // Firebase and Google sessions end, so the next try starts from the sign-in
                    // picker.
                    if (responseStatus == 429) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                auth.getCurrentUser().delete();
                                auth.signOut();
                                googleSignInClient.signOut();

                                new AlertDialog.Builder(LoginActivity.this)
                                        .setCancelable(false)
                                        .setMessage("Please try after some time!")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                recreate();
                                                finish();
                                            }
                                        }).show();
                            }
                        });
                    } else if (responseStatus == 200) {
                        // Keeps the name=value part of the first Set-Cookie header, for example
                        // "session=abc" from "session=abc; Path=/", as the Cookie header for the
                        // device login.
                        String cookie = response.headers("Set-Cookie").get(0).toString().split(";")[0];
                        loginWithDevice(cookie, user);
                    } else {
                        showFailure("Please try after some time!");
                    }

                } catch (IOException | JSONException e) {
                    System.out.println("error" + e.getMessage());
                    e.printStackTrace();
                    // The exception's string form is appended to the toast text.
                    showFailure("Failed to sign in" + e);
                }
            }
        }).start();
    }

    /** Takes the loading dialog down so that sign-in can be tried again. */
    void showFailure(String message) {
        // Posted to the UI thread so worker threads and Firebase callbacks can call it; the
        // Firebase and Google sessions remain signed in.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reached only after the device login succeeds, sending a new user on to enter an invite code.
     */
    private void openReferScreen() {
        loadingDialog.dismiss();
        finish();
        Intent intent = new Intent(LoginActivity.this, InputreferActivity.class);
        startActivity(intent);
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        // Only the Google ID token is passed; requestIdToken in the click handler is what makes it
        // available.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = auth.getCurrentUser();
                            onUserSignedIn(user);
                        } else {
                            showFailure("Failed to sign in" + task.getException());
                        }
                    }
                });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when Google sign-in failed or was cancelled, and the
            // catch closes the dialog and shows the error.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            firebaseAuthWithGoogle(account);
        } catch (ApiException e) {
            loadingDialog.dismiss();
            Toast.makeText(LoginActivity.this, "Failed to sign in" + e, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * token is the session cookie from verifyIdToken. The URL carries androidId, the current
     * deviceCode, UID and email as path segments, read when the thread runs, so a code replaced by
     * registerDevice is the one sent.
     */
    private void loginWithDevice(String token, FirebaseUser user) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient().newBuilder().build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(api() + "login/" + androidId + "/" + deviceCode + "/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + FirebaseAuth.getInstance().getCurrentUser().getEmail());
                requestBuilder.method("GET", null);
                requestBuilder.addHeader("Content-Type", "application/json");
                requestBuilder.addHeader("Cookie", token);

                Request request = requestBuilder.build();

                try {
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    String responseData = response.body().string();
                    JSONObject responseObj = new JSONObject(responseData);
                    // Branching uses the body's statuscode field, not the HTTP status.
                    int responseStatus = Integer.parseInt(responseObj.getString("statuscode"));

                    if (responseStatus == 200) {
                        openReferScreen();
                    } else if (responseStatus == 401) {
                        // 401 means the server ties this device to another account, so the new
                        // sign-in is undone as in the 429 case.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                auth.getCurrentUser().delete();
                                auth.signOut();
                                googleSignInClient.signOut();

                                new AlertDialog.Builder(LoginActivity.this)
                                        .setCancelable(false)
                                        .setTitle("FunReward")
                                        .setIcon(R.drawable.ic_launcher)
                                        .setMessage("This device is already registered with other account!")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                recreate();
                                                finish();
                                            }
                                        }).show();
                            }
                        });
                    } else if (responseStatus == 400) {
                        // 400 leads to another attempt with a new code, repeating for as long as
                        // the server answers 400.
                        registerDevice(token, user);
                    } else {
                        showFailure("Please try after some time!");
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    showFailure("Failed to sign in" + e);
                }
            }
        }).start();
    }

    /**
     * Only a non-null user triggers the read; UserCheckListener then chooses between home and
     * server registration.
     */
    private void onUserSignedIn(FirebaseUser user) {
        if (user != null) {
            String uid = user.getUid();
            // Reads this UID's node once under the node person() names; whether that node exists
            // is what marks a returning user.
            FirebaseDatabase.getInstance().getReference().child(person()).child(uid).orderByChild("coins").addListenerForSingleValueEvent(new UserCheckListener(LoginActivity.this, user));
        }
    }

    private void registerDevice(String token, FirebaseUser user) {
        // Math.random()*999999.0 lies in [0, 999999), the cast gives 0 to 999998, so the code runs
        // from 111111 to 1111109; 0.5 gives 499999 + 111111 = 611110.
        deviceCode = (int) (Math.random() * 999999.0) + 111111;
        loginWithDevice(token, user);
    }

    private void startGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, signInRequestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Same formula as registerDevice, so the first device login already carries a random code.
        deviceCode = (int) (Math.random() * 999999.0) + 111111;

        loadingDialog = new Dialog(LoginActivity.this);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so the user stays on this screen while the sign-in chain runs; it is
        // shown when the button is pressed.
        loadingDialog.setCancelable(false);

        googleSignInButton = findViewById(R.id.google_signin);

        auth = FirebaseAuth.getInstance();

        auth.getCurrentUser();


        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestIdToken with the web client ID lets firebaseAuthWithGoogle build a
                // Firebase credential from the account.
                GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build();
                googleSignInClient = GoogleSignIn.getClient(LoginActivity.this, googleSignInOptions);
                startGoogleSignIn();
                // The dialog stays up through the whole chain; each failure or final screen change
                // dismisses it.
                loadingDialog.show();
            }
        });
    }
}
