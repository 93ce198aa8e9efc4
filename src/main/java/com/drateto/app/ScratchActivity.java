/*
 * Shows a scratch card hiding a random coin count from 0 to 9 and claims those coins from the
 * backend once the card is revealed. The reveal callback refreshes the Firebase ID token,
 * authenticateThenScratch trades it at auth/login for a session cookie on a worker thread, and
 * sendScratchRequest posts the coin count with that cookie. showResultDialog reports the reply;
 * its OK draws new coins, re-masks the card, closes the loading dialog and shows a Unity
 * interstitial ad if one is ready.
 */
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
import androidx.appcompat.app.AlertDialog;

import com.anupkumarpanwar.scratchview.ScratchView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratchActivity extends AppCompatActivity {

    /**
     * Shown once a token arrives; only the result dialog's OK dismisses it.
     */
    public Dialog loadingDialog;
    ScratchView scratchView;
    /**
     * Set by generateRandomCoins and read when the card is revealed; this is the value sent to the
     * backend.
     */
    int randomCoins = 0;
    private ImageView backButton;
    /**
     * Passed to UnityAds.initialize; placementId names the ad offered after each result.
     */
    private String gameId = "YOUR_UNITY_GAME_ID";
    private String placementId = "Interstitial_Android";
    /**
     * A single instance, so onDestroy removes the same object that onCreate registered.
     */
    private final ScratchAdsListener adsListener = new ScratchAdsListener();
    public native String api();
    static {

        System.loadLibrary("api-keys");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sractch);
        getSupportActionBar().hide();

        UnityAds.addListener(adsListener);
        UnityAds.initialize(ScratchActivity.this,gameId);

        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setCancelable(false);
        backButton = findViewById(R.id.back);
        // Must follow setContentView because it looks up the coin TextView.
        generateRandomCoins();
        scratchView = findViewById(R.id.ScratchView);
        // Only onRevealed acts; percentage updates are ignored.
        scratchView.setRevealListener(new ScratchView.IRevealListener() {

            @Override
            public void onRevealPercentChangedListener(ScratchView scratchView, float visiblePercent) {
            }
            @Override
            public void onRevealed(ScratchView scratchView) {

                FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            // On token failure only a toast appears, and the card is not
                            // re-masked.
                            loadingDialog.show();
                            String idToken = task.getResult().getToken();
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

    /**
     * Posts the token to auth/login in the body and as a session cookie, keeps the name=value part
     * of the first Set-Cookie header, and hands it to sendScratchRequest, which runs on its own
     * thread. A missing cookie or a network error ends in the retry message.
     */
    private void authenticateThenScratch(final String idToken, final int coins) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient().newBuilder().build();
                final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),"{ \"idToken\" : \"" +idToken + "\"}");
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(api()+"auth/login");
                requestBuilder.method("POST", requestBody);
                requestBuilder.addHeader("Content-Type","application/json");
                requestBuilder.addHeader("Cookie","session="+idToken);
                Request request = requestBuilder.build();

                String sessionCookie = null;
                try (Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request))) {
                    if (response.headers("Set-Cookie").isEmpty()) {
                        throw new IOException("No session cookie in the login reply");
                    }
                    sessionCookie = response.headers("Set-Cookie").get(0).toString();
                    String cookieArray[] = sessionCookie.split(";");
                    sessionCookie = cookieArray[0];

                    sendScratchRequest(sessionCookie,coins);

                } catch (IOException e) {
                    e.printStackTrace();
                    showResultDialog("Please try after some time!");
                }

            }
        });

        thread.start();
    }

    /**
     * Posts only the coin count, as a JSON string, to scratchapi; for 7 the body is {
     * "coins":"7"}. The reply's status comes from statuscode, not status as on the redeem screen,
     * and is parsed to an int; its message is shown either way.
     */
    private void sendScratchRequest(final String sessionCookie, final int coins){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient().newBuilder().build();
                final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),"{ \"coins\":\"" + coins + "\"}");
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(api()+"scratchapi");
                requestBuilder.method("POST", requestBody);
                requestBuilder.addHeader("Content-Type","application/json");
                requestBuilder.addHeader("Cookie",sessionCookie);

                Request request = requestBuilder.build();
                String jsonData = null;
                try {
                    jsonData = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).body().string();

                    JSONObject statusObj = new JSONObject(jsonData);
                    int statusCode = Integer.parseInt(statusObj.getString("statuscode"));
                    String message = statusObj.getString("message");

                    if(statusCode == 200){

                        showResultDialog(message);

                    }else{

                        showResultDialog(message);

                    }

                }catch (IOException e) {
                    e.printStackTrace();
                    showResultDialog("Please try after some time!");
                }catch (JSONException je){

                    je.printStackTrace();
                    showResultDialog("Please try after some time!");
                }

            }
        });

        thread.start();
    }

    private void generateRandomCoins(){

        // Math.random() lies in [0,1), so multiplying by 10 and truncating gives 0 to 9; 0.73
        // gives 7.
        randomCoins = (int)(Math.random()*10);
        TextView coinsText = findViewById(R.id.randomcoinstext);
        coinsText.setText(String.valueOf(randomCoins));

    }
    /**
     * Posts to the UI thread so worker threads can call it. The dialog can't be cancelled, so OK
     * is the only way out and the only place the card resets.
     */
    private void showResultDialog(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ScratchActivity.this);
                dialog.setCancelable(false);
                dialog.setMessage(message);
                dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        generateRandomCoins();
                        scratchView.mask();
                        loadingDialog.dismiss();
                        // isReady guards show, so no ad is attempted before the placement has
                        // loaded.
                        if(UnityAds.isReady(placementId)){
                            UnityAds.show(ScratchActivity.this,placementId);
                        }
                    }
                });
                dialog.show();

            }
        });
    }

    @Override
    protected void onDestroy() {
        // UnityAds keeps listeners in a static registry, so the listener is removed before the
        // activity goes away.
        UnityAds.removeListener(adsListener);
        super.onDestroy();
    }

    /**
     * All callbacks are empty; registering it does not change the flow here.
     */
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
