/*
 * Collects an email for a gift card redemption whose coin and rupee amounts come in as intent
 * extras. While the screen is open it keeps watching the user's coin balance in Firebase. On
 * submit, if the balance covers the amount and the field is filled, it forces a fresh ID token. On
 * a background thread it posts the token to the backend's auth/login endpoint to get a session
 * cookie, then posts the redemption on a second thread using that cookie. Both network steps
 * report through showResultDialog, which moves to the UI thread and finishes the activity once Ok
 * is tapped.
 */
package com.drateto.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemGPActivity extends AppCompatActivity {

    private ImageView backButton;
    private LinearLayout submitButton;
    private ProgressDialog progressDialog;

    EditText detailsInput, redeemInfoInput;
    FirebaseAuth auth;
    FirebaseUser user;
    /**
     * userCoins stays 0 until the first snapshot arrives. Missing extras leave coinsToRedeem at 0,
     * which passes the balance check for any balance.
     */
    int userCoins = 0, coinsToRedeem = 0, rupees = 0;
    private Dialog loadingDialog;

    // native library that provides person() and api()
    static {
        // Same static load as in RedeemActivity; it must succeed before person() or api() can be
        // called.
        System.loadLibrary("api-keys");
    }

    @Override
    public void onBackPressed() {
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeemgp);
        getSupportActionBar().hide();


        // Both default to 0 when the starting intent lacks the extra.
        coinsToRedeem = getIntent().getIntExtra("coins", 0);
        rupees = getIntent().getIntExtra("rupee", 0);


        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setCancelable(false);
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        loadingDialog.show();
        // The loading dialog is shown before the read starts and is closed by the first snapshot
        // or by a cancellation.
        loadUserCoins();

        backButton = findViewById(R.id.back);
        submitButton = findViewById(R.id.submit);
        detailsInput = findViewById(R.id.details);
        redeemInfoInput = findViewById(R.id.redeeminfo);

        // For 5000 coins and 50 rupees this shows "5000 coins to  ₹ 50", keeping the literal
        // double space.
        redeemInfoInput.setText(coinsToRedeem + " coins to  ₹ " + rupees);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Made unclickable on every tap; the Ok buttons of the three dialogs and the
                // token-failure branch are the paths that restore it.
                submitButton.setClickable(false);
                // Compares against the live cached balance, so a balance change made elsewhere is
                // seen on the next tap.
                if (userCoins >= coinsToRedeem) {


                    if (detailsInput.getText().toString().isEmpty()) {

                        showEmailRequiredDialog();

                    } else {

                        String giftCardEmail = detailsInput.getText().toString();

                        // Get a fresh ID token, then open a session and post the request //

                        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {

                                    @Override
                                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                                        // getIdToken(true) forces a refresh from the server rather
                                        // than reusing a cached token, so the token sent below is
                                        // current.
                                        if (task.isSuccessful()) {

                                            // The progress dialog is only created here, after the
                                            // token arrives; that is why showResultDialog checks
                                            // it for null.
                                            progressDialog = new ProgressDialog(RedeemGPActivity.this);
                                            progressDialog.setMessage("Please wait.....");
                                            progressDialog.setCancelable(false);
                                            progressDialog.show();


                                            String idToken = task.getResult().getToken();
                                            authenticateSession(idToken, coinsToRedeem, rupees, giftCardEmail);

                                        } else {
                                            submitButton.setClickable(true);
                                            Toast.makeText(RedeemGPActivity.this, String.valueOf(task.getException()), Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                });


                    }

                } else {

                    showInsufficientCoinsDialog();

                }
            }
        });

    }


    /**
     * Login step on its own thread, since the OkHttp call below blocks. The ID token is sent both
     * in the JSON body and as a session cookie. The first Set-Cookie header is cut at the first
     * ";", so "session=abc; Path=/; HttpOnly" becomes "session=abc". A reply without that header
     * raises IOException and ends in the generic retry message.
     */
    private void authenticateSession(String idToken, int coins, int amount, String giftCardEmail) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                OkHttpClient okHttpClient = new OkHttpClient().newBuilder().build();
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), "{ \"idToken\" : \"" + idToken + "\"}");
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(api() + "auth/login");
                requestBuilder.method("POST", requestBody);
                requestBuilder.addHeader("Content-Type", "application/json");
                requestBuilder.addHeader("Cookie", "session=" + idToken);

                Request request = requestBuilder.build();

                // execute() is synchronous; the Firebase Performance wrapper records the call
                // before returning the response, which try-with-resources closes once
                // sendGiftCardRequest has started its thread.
                try (Response okHttpResponse = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request))) {

                    List<String> headers = okHttpResponse.headers("Set-Cookie");
                    if (headers.isEmpty()) {
                        throw new IOException("No session cookie in the login reply");
                    }
                    String session = headers.get(0);

                    // parse the string, retrieve the session cookie value
                    String sessionCookie = session.split(";")[0];

                    sendGiftCardRequest(sessionCookie, coins, amount, giftCardEmail);


                } catch (IOException e) {
                    e.printStackTrace();
                    showResultDialog("Please try after some time!");
                }
            }

        }).start();


    }

    /**
     * Redemption step on a second thread. The JSON is built by concatenation: only the entered
     * email goes through JSONObject.quote, so its quotes and backslashes are escaped, while
     * amount, coins, uid and account email are inserted raw. The entered email is sent under the
     * key "paytm".
     */
    private void sendGiftCardRequest(String sessionCookie, int coins, int amount, String giftCardEmail) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                OkHttpClient okHttpClient = new OkHttpClient().newBuilder().build();
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), "{ \"amount\" : \"" + amount + "\",\"userid\":\"" + user.getUid() + "\",\"coins\":\"" + coins + "\",\"paytm\":" + JSONObject.quote(giftCardEmail) + ",\"email\":\"" + user.getEmail() + "\"}");
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(api() + "giftcardmanualrequest");
                requestBuilder.method("POST", requestBody);
                requestBuilder.addHeader("Content-Type", "application/json");
                requestBuilder.addHeader("Cookie", sessionCookie);

                Request request = requestBuilder.build();

                try {
                    Response okHttpResponse = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));


                    // The body is parsed whatever the HTTP status is; a non-JSON body or a missing
                    // key throws JSONException and falls to the generic message.
                    String jsonData = okHttpResponse.body().string();

                    JSONObject statusObj = new JSONObject(jsonData);

                    // The server's statuscode arrives as a string, and both branches show the
                    // server's message unchanged.
                    int statusCode = Integer.parseInt(statusObj.getString("statuscode"));
                    String message = statusObj.getString("message");

                    if (statusCode == 200) {

                        showResultDialog(message);

                    } else {

                        showResultDialog(message);

                    }


                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    showResultDialog("Please try after some time!");
                }

            }
        }).start();
    }

    /**
     * Called from the worker threads, so the dialog work is posted to the UI thread. The dialog is
     * non-cancelable, so only Ok closes it, and Ok always finishes the activity.
     */
    private void showResultDialog(String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // progressDialog is still null if the failure came before the token step created
                // it.
                if (progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.dismiss();

                }


                AlertDialog.Builder builder = new AlertDialog.Builder(RedeemGPActivity.this);

                builder.setCancelable(false);
                builder.setMessage(msg);

// add a button


                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        submitButton.setClickable(true);

                        finish();

                    }
                });


// create and show the alert dialog
                builder.show();

            }
        });

    }

    /**
     * Only restores the submit button, so the user can fill the field and tap again.
     */
    private void showEmailRequiredDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(RedeemGPActivity.this);
        builder.setMessage("Please fill your email ID.");

// add a button

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                submitButton.setClickable(true);

            }
        });


// create and show the alert dialog
        builder.show();

    }

    /**
     * Only restores the submit button; the balance check is repeated on the next tap.
     */
    private void showInsufficientCoinsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(RedeemGPActivity.this);
        builder.setMessage("You don't have Sufficient Coins to Redeem.");

// add a button

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                submitButton.setClickable(true);

            }
        });


// create and show the alert dialog
        builder.show();

    }


    /**
     * Keeps a live listener on this user's person() node, so userCoins follows every balance
     * change while the screen is open.
     */
    private void loadUserCoins() {
        if (user != null) {
            String uId = user.getUid();
            FirebaseDatabase.getInstance().getReference().child(person()).child(uId).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    UserInfo userInfo = snapshot.getValue(UserInfo.class);
                    String coinsValue = userInfo.getCoins().toString();
                    userCoins = Integer.parseInt(coinsValue);
                    // Later snapshots arrive after the first one has already closed the dialog, so
                    // the isShowing check avoids dismissing it again.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                }

                @Override
                public void onCancelled(DatabaseError error) {
                    loadingDialog.dismiss();
                    Toast.makeText(RedeemGPActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        // Adds no cleanup; the database listener registered in loadUserCoins is not removed here.
        super.onDestroy();
    }

    /**
     * Implemented in the native library; its result names the top-level database child read in
     * loadUserCoins.
     */
    public native String person();

    /**
     * Implemented in the native library; endpoint paths such as "auth/login" are appended to its
     * result directly, with no separator added.
     */
    public native String api();

}
