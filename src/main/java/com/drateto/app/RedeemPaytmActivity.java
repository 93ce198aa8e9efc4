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
import androidx.appcompat.app.d;

import com.drateto.app.Model.UserInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.s;
import com.google.firebase.database.g;
import com.google.firebase.database.p_2;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import o1.u;
import o1.v;
import o1.y;
import o1.z;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemPaytmActivity extends AppCompatActivity {

    private ImageView backButton;
    private LinearLayout submitButton;
    private EditText detailsInput,redeemInfoText;
    FirebaseAuth auth;
    s user;
    int coins = 0;
    int coinsToRedeem=0;
    int rupeeAmount=0;
    int myCode = 0;
    int autoPayment = 0;
    private ProgressDialog progressDialog;
    private Calendar calendar;
    private String orderId;
    private Dialog loadingDialog;

    public native String person();
    public native String all();
    public native String api();

    static {

        System.loadLibrary("api-keys");
    }

    @Override
    public void onBackPressed() { finish(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeempaytm);
        getSupportActionBar().l();
        coinsToRedeem = getIntent().getIntExtra("coins",0);
        rupeeAmount = getIntent().getIntExtra("rupee",0);
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setCancelable(false);
        auth = FirebaseAuth.getInstance();
        user = auth.d();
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

        String dateSet = day + "/"+month+"/"+year;
        orderId = "" + year + month + day + new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date()) + myCode;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitButton.setClickable(false);
                if(coins>=coinsToRedeem){

                    if(!detailsInput.getText().toString().isEmpty()){
                        String paytm = detailsInput.getText().toString();
                        FirebaseAuth.getInstance().d().K0(true).addOnCompleteListener(new OnCompleteListener<com.google.firebase.auth.u>() {
                            public void onComplete(Task<com.google.firebase.auth.u> task) {
                                if (task.isSuccessful()) {
                                    String idToken = task.getResult().c();
                                    progressDialog = new ProgressDialog(RedeemPaytmActivity.this);
                                    progressDialog.setMessage("Please wait.....");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    authenticateThenPay(idToken,coinsToRedeem,rupeeAmount,paytm);

                                } else {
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

    private void authenticateThenPay(final String idToken,final int coins,final int redeemRs,final String paytmNumber) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                v okHttpClient = new v().s().a();
                final z requestBody = z.c(u.d("application/json"),"{ \"idToken\" : \"" +idToken + "\"}");
                y.a requestBuilder = new y.a();
                requestBuilder.g(api()+"auth/login");
                requestBuilder.e("POST", requestBody);
                requestBuilder.a("Content-Type","application/json");
                requestBuilder.a("Cookie","session="+idToken);
                y request = requestBuilder.b();

                String sessionCookie = null;
                try {
                    sessionCookie = FirebasePerfOkHttpClient.execute(okHttpClient.u(request)).w("Set-Cookie").get(0).toString();
                    String cookieArray[] = sessionCookie.split(";");
                    sessionCookie = cookieArray[0];

                    if(autoPayment == 0){
                        sendPaytmPayout(sessionCookie,coins,redeemRs,paytmNumber);

                    }else{

                        sendManualRequest(sessionCookie,coins,redeemRs,paytmNumber);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

        thread.start();
    }

    private void sendPaytmPayout(final String sessionCookie, final int coins,final int redeemRs,final String number){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                v okHttpClient = new v().s().a();
                final z requestBody = z.c(u.d("application/json"),"{ \"orderid\":\"" + orderId + "\" ,\"phonenumber\":" + JSONObject.quote(number) + ",\"amount\" : \"" + redeemRs + "\",\"userid\":\"" + user.O0() + "\",\"coins\":\"" + coins + "\"}");
                y.a requestBuilder = new y.a();
                requestBuilder.g(api()+"paytmpayout");
                requestBuilder.e("POST", requestBody);
                requestBuilder.a("Content-Type","application/json");
                requestBuilder.a("Cookie",sessionCookie);

                y request = requestBuilder.b();
                String jsonData = null;
                try {
                    jsonData = FirebasePerfOkHttpClient.execute(okHttpClient.u(request)).e().w();

                    JSONObject statusObj = new JSONObject(jsonData);
                    String statusCode = statusObj.getString("status");
                    String message = statusObj.getString("message");

                    if(statusCode.equals("DE_002")){

                        showMessage(message);

                    }else{

                        showMessage(message);
                    }

                }catch (IOException e) {
                    e.printStackTrace();
                }catch (JSONException je){

                    je.printStackTrace();
                }

            }
        });

        thread.start();
    }

    private void sendManualRequest(final String sessionCookie,final int coins,final int redeemRs,final String number){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                v okHttpClient = new v().s().a();
                final z requestBody = z.c(u.d("application/json"),"{ \"amount\" : \"" + redeemRs + "\",\"userid\":\"" + user.O0() + "\",\"coins\":\"" + coins + "\",\"paytm\":" + JSONObject.quote(number) + ",\"email\":\"" + user.getEmail() + "\"}");
                y.a requestBuilder = new y.a();
                requestBuilder.g(api()+"paytmmanualrequest");
                requestBuilder.e("POST", requestBody);
                requestBuilder.a("Content-Type","application/json");
                requestBuilder.a("Cookie",sessionCookie);

                y request = requestBuilder.b();
                String jsonData = null;
                try {
                    jsonData = FirebasePerfOkHttpClient.execute(okHttpClient.u(request)).e().w();

                    JSONObject statusObj = new JSONObject(jsonData);
                    int statusCode = Integer.parseInt(statusObj.getString("status"));
                    String message = statusObj.getString("message");
                    if(statusCode == 200){

                        showMessage(message);

                    }else{

                        showMessage(message);
                    }

                }catch (IOException e) {
                    e.printStackTrace();
                }catch (JSONException je){

                    je.printStackTrace();
                }

            }
        });

        thread.start();
    }

    private void showMessage(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(progressDialog!=null){

                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
                d.a dialog = new d.a(RedeemPaytmActivity.this);
                dialog.d(false);
                dialog.h(message);
                dialog.l("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        submitButton.setClickable(true);
                        finish();
                    }
                });
                dialog.o();

            }
        });
    }

    private void showInsufficientCoinsDialog() {

        d.a dialog = new d.a(RedeemPaytmActivity.this);
        dialog.h("You don't have Sufficient Coins to Redeem.");
        dialog.l("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                submitButton.setClickable(true);

            }
        });
        dialog.o();

    }

    private void loadUserInfo() {

        if (user != null) {
            String personId = person();

            g.b().e().j(personId).j(user.O0()).c(new p_2() {

                @Override
                public void b(com.google.firebase.database.a dataSnapshot) {
                    UserInfo userInfoObj = (UserInfo) dataSnapshot.f(UserInfo.class);

                    String coinsInString = userInfoObj.getCoins();
                    coins = Integer.parseInt(coinsInString);
                    String myCodeString = userInfoObj.getMyCode();
                    myCode = Integer.parseInt(myCodeString);
                    loadAutoPaymentStatus();
                }

                @Override
                public void a(com.google.firebase.database.b databaseError) {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadAutoPaymentStatus() {

        if (user != null) {

            g.b().e().j(all()).c(new p_2() {

                @Override
                public void b(com.google.firebase.database.a dataSnapshot) {
                    UserInfo userInfoObj = (UserInfo) dataSnapshot.f(UserInfo.class);

                    String autoPaymentInString = userInfoObj.getAutopayment();
                    autoPayment = Integer.parseInt(autoPaymentInString);
                    if(loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }

                }

                @Override
                public void a(com.google.firebase.database.b databaseError) {
                }
            });
        }

    }

    private void showPaytmNumberError() {

        d.a dialog = new d.a(RedeemPaytmActivity.this);
        dialog.h("Please fill your Paytm Number.");
        dialog.l("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                submitButton.setClickable(true);
            }
        });
        dialog.o();

    }
}
