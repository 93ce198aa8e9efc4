package com.drateto.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.d;

import com.anupkumarpanwar.scratchview.ScratchView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.IOException;

import o1.u;
import o1.v;
import o1.y;
import o1.z;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratchActivity extends AppCompatActivity {

    public Dialog loadingDialog;
    ScratchView scratchView;
    int randomCoins = 0;
    private ImageView backButton;
    private String gameId = "YOUR_UNITY_GAME_ID";
    private String placementId = "Interstitial_Android";
    public native String api();
    static {

        System.loadLibrary("api-keys");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sractch);
        getSupportActionBar().l();

        UnityAds.addListener(new ScratchAdsListener());
        UnityAds.initialize(ScratchActivity.this,gameId);

        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setCancelable(false);
        backButton = findViewById(R.id.back);
        generateRandomCoins();
        scratchView = findViewById(R.id.ScratchView);
        scratchView.setRevealListener(new ScratchView.b() {

            @Override
            public void b(ScratchView scratchView, float visiblePercent) {
            }
            @Override
            public void a(ScratchView scratchView) {

                FirebaseAuth.getInstance().d().K0(true).addOnCompleteListener(new OnCompleteListener<com.google.firebase.auth.u>() {
                    public void onComplete(Task<com.google.firebase.auth.u> task) {
                        if (task.isSuccessful()) {
                            loadingDialog.show();
                            String idToken = task.getResult().c();
                            authenticateThenScratch(idToken,randomCoins);
                        } else {
                            Toast.makeText(ScratchActivity.this, String.valueOf(task.getException()), Toast.LENGTH_SHORT).show();

                        }
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void authenticateThenScratch(final String idToken, final int coins) {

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

                    sendScratchRequest(sessionCookie,coins);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

        thread.start();
    }

    private void sendScratchRequest(final String sessionCookie, final int coins){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                v okHttpClient = new v().s().a();
                final z requestBody = z.c(u.d("application/json"),"{ \"coins\":\"" + coins + "\"}");
                y.a requestBuilder = new y.a();
                requestBuilder.g(api()+"scratchapi");
                requestBuilder.e("POST", requestBody);
                requestBuilder.a("Content-Type","application/json");
                requestBuilder.a("Cookie",sessionCookie);

                y request = requestBuilder.b();
                String jsonData = null;
                try {
                    jsonData = FirebasePerfOkHttpClient.execute(okHttpClient.u(request)).e().w();

                    JSONObject statusObj = new JSONObject(jsonData);
                    int statusCode = Integer.parseInt(statusObj.getString("statuscode"));
                    String message = statusObj.getString("message");

                    if(statusCode == 200){

                        final String finalMessage = message;
                        showResultDialog(finalMessage);

                    }else{

                        final String finalMessage = message;
                        showResultDialog(finalMessage);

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

    private void generateRandomCoins(){

        randomCoins = (int)(Math.random()*10) +0;
        TextView coinsText = (TextView) findViewById(R.id.randomcoinstext);
        coinsText.setText(String.valueOf(randomCoins));

    }
    private void showResultDialog(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                d.a dialog = new d.a(ScratchActivity.this);
                dialog.d(false);
                dialog.h(message);
                dialog.l("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        generateRandomCoins();
                        scratchView.k();
                        loadingDialog.dismiss();
                        if(UnityAds.isReady(placementId)){
                            UnityAds.show(ScratchActivity.this,placementId);
                        }
                    }
                });
                dialog.o();

            }
        });
    }

    private class ScratchAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String s) {
        }

        @Override
        public void onUnityAdsStart(String s) {

        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

        }
    }
}
