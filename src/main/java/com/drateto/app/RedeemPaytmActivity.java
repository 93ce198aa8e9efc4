/*
 * Lets the signed-in user trade the coin amount passed in the launching Intent for a rupee payout
 * to a Paytm number. On start it reads the user's Firebase Realtime Database record (coins and
 * code) and then a shared record whose autopayment flag picks the payout route, keeping a loading
 * dialog up until both arrive. Submit refreshes the Firebase ID token and, on a worker thread,
 * exchanges it at the backend's auth/login endpoint for a session cookie. With that cookie it
 * posts either an automatic payout or a manual request. Every backend outcome ends in showMessage,
 * whose dialog closes the screen.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemPaytmActivity extends AppCompatActivity {

    private ImageView backButton;
    private LinearLayout submitButton;
    private EditText detailsInput,redeemInfoText;
    FirebaseAuth auth;
    FirebaseUser user;
    /**
     * Coin balance parsed from the user's database record; it stays 0 until loadUserInfo's
     * listener first fires, so a submit before then meets the balance check with 0.
     */
    int coins = 0;
    /**
     * Cost and value of this redemption, from the Intent extras "coins" and "rupee"; each defaults
     * to 0 when its extra is absent.
     */
    int coinsToRedeem=0;
    int rupeeAmount=0;
    /**
     * Parsed from the user record's code and appended to orderId on every run of the user
     * listener.
     */
    int myCode = 0;
    /**
     * 0 routes a redemption to sendPaytmPayout and any other value to sendManualRequest; it stays
     * 0 until loadAutoPaymentStatus's listener has fired.
     */
    int autoPayment = 0;
    /**
     * Created only after a token is obtained; showMessage dismisses it if it exists and is still
     * showing.
     */
    private ProgressDialog progressDialog;
    private Calendar calendar;
    /**
     * Built in onCreate from the current date and time, extended with myCode in loadUserInfo, and
     * sent as orderid by sendPaytmPayout only.
     */
    private String orderId;
    /**
     * Non-cancelable; it blocks the screen from onCreate until the autopayment flag loads or
     * either database read fails.
     */
    private Dialog loadingDialog;

    /**
     * Supplied by the api-keys native library: person() names the database node holding user
     * records, all() names the node holding the autopayment flag, and api() is the base URL that
     * endpoint paths are appended to.
     */
    public native String person();
    public native String all();
    public native String api();

    static {

        // Runs once when the class is first used, so the native methods are bound before onCreate
        // can call them.
        System.loadLibrary("api-keys");
    }

    @Override
    public void onBackPressed() { finish(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeempaytm);
        getSupportActionBar().hide();
        coinsToRedeem = getIntent().getIntExtra("coins",0);
        rupeeAmount = getIntent().getIntExtra("rupee",0);
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setCancelable(false);
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        // Shown before the reads start; Firebase delivers listener callbacks on the main thread,
        // so none can run before onCreate returns and the views below are bound.
        loadingDialog.show();
        loadUserInfo();
        backButton = findViewById(R.id.back);
        submitButton = findViewById(R.id.submit);
        detailsInput = findViewById(R.id.details);
        redeemInfoText = findViewById(R.id.redeeminfo);
        redeemInfoText.setText(coinsToRedeem + " coins to  \u20B9 "+  rupeeAmount);
        calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Year, Calendar.MONTH (which counts from 0) and day of month are joined as plain numbers
        // with no padding or separators, then the hour and minute as four HHmm digits.
        orderId = "" + year + month + day + new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled at once so repeated taps can't start parallel redemptions; it is
                // re-enabled by the token-failure branch, by either error dialog's OK, or by
                // showMessage's OK.
                submitButton.setClickable(false);
                // Compares against the latest snapshot the database listener delivered, not a
                // fresh read.
                if(coins>=coinsToRedeem){

                    // Only emptiness is checked; the text is sent as typed, passed through
                    // JSONObject.quote.
                    if(!detailsInput.getText().toString().isEmpty()){
                        String paytmNumber = detailsInput.getText().toString();
                        // getIdToken(true) forces a network refresh instead of reusing a cached
                        // token; the completion listener runs on the main thread, which is why it
                        // can build dialogs and toasts directly.
                        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                            public void onComplete(Task<GetTokenResult> task) {
                                if (task.isSuccessful()) {
                                    String idToken = task.getResult().getToken();
                                    // Stays up until showMessage dismisses it, whether the backend
                                    // answers or the request fails.
                                    progressDialog = new ProgressDialog(RedeemPaytmActivity.this);
                                    progressDialog.setMessage("Please wait.....");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    authenticateThenPay(idToken,coinsToRedeem,rupeeAmount,paytmNumber);

                                } else {
                                    submitButton.setClickable(true);
                                    // Shows the exception's toString, or "null" if the task failed
                                    // without one.
                                    Toast.makeText(RedeemPaytmActivity.this, String.valueOf(task.getException()), Toast.LENGTH_SHORT).show();

                                }
                            }
                        });
                    }else{

                        showPaytmNumberError();
                    }


                }else{

                    showInsufficientCoinsDialog();
                }

            }
        });

    }

    /**
     * Starts a thread because OkHttp's execute blocks. It posts the ID token to auth/login, both
     * in the JSON body and as a session cookie, and keeps only the name=value part of the first
     * Set-Cookie header of the reply as the credential for the next call. A reply with no
     * Set-Cookie header, or any network error, ends in the retry message.
     */
    private void authenticateThenPay(final String idToken,final int coins,final int redeemRs,final String paytmNumber) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient().newBuilder().build();
                final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),"{ \"idToken\" : \"" +idToken + "\"}");
                Request.Builder requestBuilder = new Request.Builder();
                // Every endpoint is api() plus a fixed path.
                requestBuilder.url(api()+"auth/login");
                requestBuilder.method("POST", requestBody);
                requestBuilder.addHeader("Content-Type","application/json");
                requestBuilder.addHeader("Cookie","session="+idToken);
                Request request = requestBuilder.build();

                String sessionCookie = null;
                // try-with-resources closes this login response once the branch below has started
                // the follow-up thread.
                try (Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request))) {
                    if (response.headers("Set-Cookie").isEmpty()) {
                        throw new IOException("No session cookie in the login reply");
                    }
                    // Example: "session=abc; Path=/; HttpOnly" splits on ";" and the first piece,
                    // "session=abc", is sent back as the Cookie header.
                    sessionCookie = response.headers("Set-Cookie").get(0).toString();
                    String cookieArray[] = sessionCookie.split(";");
                    sessionCookie = cookieArray[0];

                    // autoPayment is read here on the worker thread, using whatever value the
                    // listener last stored.
                    if(autoPayment == 0){
                        sendPaytmPayout(sessionCookie,coins,redeemRs,paytmNumber);

                    }else{

                        sendManualRequest(sessionCookie,coins,redeemRs,paytmNumber);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    showMessage("Please try after some time!");
                }

            }
        });

        thread.start();
    }

    /**
     * Posts the order id, phone number, rupee amount, Firebase uid and coins to paytmpayout with
     * the session cookie, then shows the reply's message. Only the number passes through
     * JSONObject.quote; the other values sit inside literal quotes, so amount and coins travel as
     * JSON strings.
     */
    private void sendPaytmPayout(final String sessionCookie, final int coins,final int redeemRs,final String number){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient().newBuilder().build();
                // Example: number 98765, redeemRs 5 and coins 500 put
                // "phonenumber":"98765","amount" : "5" and "coins":"500" in the body.
                final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),"{ \"orderid\":\"" + orderId + "\" ,\"phonenumber\":" + JSONObject.quote(number) + ",\"amount\" : \"" + redeemRs + "\",\"userid\":\"" + user.getUid() + "\",\"coins\":\"" + coins + "\"}");
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(api()+"paytmpayout");
                requestBuilder.method("POST", requestBody);
                requestBuilder.addHeader("Content-Type","application/json");
                requestBuilder.addHeader("Cookie",sessionCookie);

                Request request = requestBuilder.build();
                String jsonData = null;
                try {
                    // body().string() reads the whole reply into memory and closes the body.
                    jsonData = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).body().string();

                    JSONObject statusObj = new JSONObject(jsonData);
                    // Both keys must be present; a missing key or a reply that isn't JSON raises
                    // JSONException and the retry message.
                    String statusCode = statusObj.getString("status");
                    String message = statusObj.getString("message");

                    if(statusCode.equals("DE_002")){

                        showMessage(message);

                    }else{

                        showMessage(message);
                    }

                }catch (IOException e) {
                    e.printStackTrace();
                    showMessage("Please try after some time!");
                }catch (JSONException je){

                    je.printStackTrace();
                    showMessage("Please try after some time!");
                }

            }
        });

        thread.start();
    }

    /**
     * Same shape as sendPaytmPayout, but posts to paytmmanualrequest with amount, uid, coins, the
     * number under the key paytm and the account email, and sends no order id.
     */
    private void sendManualRequest(final String sessionCookie,final int coins,final int redeemRs,final String number){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient().newBuilder().build();
                // Example: redeemRs 5 and coins 500 give "amount" : "5" and "coins":"500"; the
                // email is inserted between literal quotes without escaping.
                final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),"{ \"amount\" : \"" + redeemRs + "\",\"userid\":\"" + user.getUid() + "\",\"coins\":\"" + coins + "\",\"paytm\":" + JSONObject.quote(number) + ",\"email\":\"" + user.getEmail() + "\"}");
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(api()+"paytmmanualrequest");
                requestBuilder.method("POST", requestBody);
                requestBuilder.addHeader("Content-Type","application/json");
                requestBuilder.addHeader("Cookie",sessionCookie);

                Request request = requestBuilder.build();
                String jsonData = null;
                try {
                    jsonData = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).body().string();

                    JSONObject statusObj = new JSONObject(jsonData);
                    // Unlike the payout reply, status here is parsed to an int and compared with
                    // 200.
                    int statusCode = Integer.parseInt(statusObj.getString("status"));
                    String message = statusObj.getString("message");
                    if(statusCode == 200){

                        showMessage(message);

                    }else{

                        showMessage(message);
                    }

                }catch (IOException e) {
                    e.printStackTrace();
                    showMessage("Please try after some time!");
                }catch (JSONException je){

                    je.printStackTrace();
                    showMessage("Please try after some time!");
                }

            }
        });

        thread.start();
    }

    /**
     * Callable from any thread because it posts to the UI thread. It removes the progress dialog
     * and shows a non-cancelable dialog whose OK re-enables submit and finishes the activity, so
     * every backend outcome, success or failure, leaves the redeem screen.
     */
    private void showMessage(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(progressDialog!=null){

                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(RedeemPaytmActivity.this);
                dialog.setCancelable(false);
                dialog.setMessage(message);
                dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        submitButton.setClickable(true);
                        finish();
                    }
                });
                dialog.show();

            }
        });
    }

    /**
     * Called on the main thread from the click handler; OK only re-enables submit and the screen
     * stays open.
     */
    private void showInsufficientCoinsDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(RedeemPaytmActivity.this);
        dialog.setMessage("You don't have Sufficient Coins to Redeem.");
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                submitButton.setClickable(true);

            }
        });
        dialog.show();

    }

    /**
     * Uses addValueEventListener, so onDataChange runs with the current value and again on each
     * later change. Every run re-parses coins and myCode, appends myCode to orderId and calls
     * loadAutoPaymentStatus. Without a signed-in user nothing is read and the loading dialog stays
     * up.
     */
    private void loadUserInfo() {

        if (user != null) {
            String personId = person();

            FirebaseDatabase.getInstance().getReference().child(personId).child(user.getUid()).addValueEventListener(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // getValue maps the snapshot onto UserInfo; coins and code are stored as
                    // strings and parsed here, so "1200" becomes 1200.
                    UserInfo userInfoObj = dataSnapshot.getValue(UserInfo.class);

                    String coinsInString = userInfoObj.getCoins();
                    coins = Integer.parseInt(coinsInString);
                    String myCodeString = userInfoObj.getMyCode();
                    myCode = Integer.parseInt(myCodeString);
                    // The int is appended, so a stored code of "042" adds "42" to orderId.
                    orderId += myCode;
                    loadAutoPaymentStatus();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // After a read failure the dialog closes, but coins keeps its last value (0 if
                    // never loaded) and autoPayment is not loaded.
                    loadingDialog.dismiss();
                    Toast.makeText(RedeemPaytmActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the node named by all() as a UserInfo and keeps only its autopayment field. It is
     * reached only from loadUserInfo's onDataChange, so the loading dialog shown in onCreate goes
     * away only after both reads succeed. The isShowing check lets later runs pass without
     * touching the dialog.
     */
    private void loadAutoPaymentStatus() {

        if (user != null) {

            FirebaseDatabase.getInstance().getReference().child(all()).addValueEventListener(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserInfo userInfoObj = dataSnapshot.getValue(UserInfo.class);

                    String autoPaymentInString = userInfoObj.getAutopayment();
                    // Example: "0" selects sendPaytmPayout, "1" selects sendManualRequest.
                    autoPayment = Integer.parseInt(autoPaymentInString);
                    if(loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    loadingDialog.dismiss();
                    Toast.makeText(RedeemPaytmActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Reached only when the number field is empty; OK re-enables submit and the screen stays open.
     */
    private void showPaytmNumberError() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(RedeemPaytmActivity.this);
        dialog.setMessage("Please fill your Paytm Number.");
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                submitButton.setClickable(true);
            }
        });
        dialog.show();

    }
}
