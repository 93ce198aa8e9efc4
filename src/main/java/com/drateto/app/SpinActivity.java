/*
 * Runs a lucky wheel with eight segments labelled 1 to 8 and claims the selected value as coins.
 * Play picks a weighted random target and spins the wheel to it, and the selection callback starts
 * requestSpin, which refreshes the Firebase ID token. authenticateThenSpin trades the token at
 * auth/login for a session cookie on a worker thread, and sendSpinRequest posts the value with
 * that cookie. showResultDialog reports the reply, re-enables play, closes the loading dialog and
 * shows a Unity interstitial if one is ready.
 */
package com.drateto.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import spin.library.LuckyWheelView;
import spin.library.model.LuckyItem;

public class SpinActivity extends AppCompatActivity {

    private Button playButton;
    /**
     * Wheel segments in order; filled once in onCreate and handed to the wheel with setData.
     */
    List<LuckyItem> data = new ArrayList<>();
    private String gameId = "YOUR_UNITY_GAME_ID";
    private String placementId = "Interstitial_Android";
    /**
     * A single instance, so onDestroy removes the same object that onCreate registered.
     */
    private final SpinAdsListener adsListener = new SpinAdsListener();
    /**
     * Shown when a token arrives; only the result dialog's OK dismisses it.
     */
    private Dialog loadingDialog;
    ImageView backButton;

    static {

        System.loadLibrary("api-keys");
    }

    public native String api();

    @Override
    public void onBackPressed() {finish();}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spin);
        getSupportActionBar().hide();

        UnityAds.addListener(adsListener);
        UnityAds.initialize(SpinActivity.this,gameId);
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setCancelable(false);
        LuckyWheelView luckyWheelView = findViewById(R.id.luckyWheel);

        playButton = findViewById(R.id.play);
        backButton = findViewById(R.id.back);

        // Eight segments alternate between two blues, and each topText label is the numbers 1 to
        // 8.
        LuckyItem luckyItem1 = new LuckyItem();
        luckyItem1.topText = "1";
        luckyItem1.color = Color.parseColor("#3686F5");

        data.add(luckyItem1);

        LuckyItem luckyItem2 = new LuckyItem();
        luckyItem2.topText = "2";
        luckyItem2.color = Color.parseColor("#0965F6");
        data.add(luckyItem2);

        LuckyItem luckyItem3 = new LuckyItem();
        luckyItem3.topText = "3";
        luckyItem3.color = Color.parseColor("#3686F5");
        data.add(luckyItem3);

        LuckyItem luckyItem4 = new LuckyItem();
        luckyItem4.topText = "4";
        luckyItem4.color = Color.parseColor("#0965F6");
        data.add(luckyItem4);

        LuckyItem luckyItem5 = new LuckyItem();
        luckyItem5.topText = "5";
        luckyItem5.color = Color.parseColor("#3686F5");
        data.add(luckyItem5);

        LuckyItem luckyItem6 = new LuckyItem();
        luckyItem6.topText = "6";
        luckyItem6.color = Color.parseColor("#0965F6");
        data.add(luckyItem6);

        LuckyItem luckyItem7 = new LuckyItem();
        luckyItem7.topText = "7";
        luckyItem7.color = Color.parseColor("#3686F5");
        data.add(luckyItem7);

        LuckyItem luckyItem8 = new LuckyItem();
        luckyItem8.topText = "8";
        luckyItem8.color = Color.parseColor("#0965F6");
        data.add(luckyItem8);

        luckyWheelView.setData(data);
        // randomRound is called once here, so every spin in this activity uses the same round
        // count, 15 to 24.
        luckyWheelView.setRound(randomRound());


        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stays disabled until the result dialog's OK or a token failure re-enables it, so
                // only one spin is in flight.
                playButton.setClickable(false);
                // The drawn value, 1 to 8, is passed straight to the wheel as the target index.
                int index = pickRandomPrize();
                luckyWheelView.startLuckyWheelWithTargetIndex(index);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        // The index the wheel reports is sent to the backend as the coin count.
        luckyWheelView.setLuckyRoundItemSelectedListener(new LuckyWheelView.LuckyRoundItemSelectedListener() {
            @Override
            public void LuckyRoundItemSelected(int index) {
                requestSpin(index);
            }
        });
    }

    /**
     * Posts the token to auth/login in the body and as a session cookie, keeps the name=value part
     * of the first Set-Cookie header, and hands it with the wheel index to sendSpinRequest on a
     * new thread. A missing cookie or a network error ends in the retry message.
     */
    private void authenticateThenSpin(final String idToken, final int coins) {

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

                    sendSpinRequest(sessionCookie,coins);

                } catch (IOException e) {
                    e.printStackTrace();
                    showResultDialog("Please try after some time!");
                }

            }
        });

        thread.start();
    }

    /**
     * Posts the index as a JSON string to spinapi, e.g. { "coins":"4"} for 4. The reply's
     * statuscode is parsed to an int and its message shown whatever the value; a reply that isn't
     * JSON or lacks a key gives the retry message.
     */
    private void sendSpinRequest(final String sessionCookie, final int coins){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient().newBuilder().build();
                final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),"{ \"coins\":\"" + coins + "\"}");
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(api()+"spinapi");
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

    /**
     * nextInt(10) returns 0 to 9, so the result is 15 to 24; a draw of 3 gives 18.
     */
    private int randomRound() {
        Random r = new Random();
        return r.nextInt(10) + 15;
    }

    /**
     * One of 29 entries is drawn uniformly, so each value's chance is its count over 29: 1 appears
     * five times (5/29), 2 and 3 six times each, 4 four times, 5 three times, 6 and 7 twice each,
     * and 8 once (1/29).
     */
    private int pickRandomPrize(){

        Random r = new Random();
        int[] prizeList = {1,1,1,1,1,2,2,2,2,2,2,3,3,3,3,3,3,4,4,4,4,5,5,5,6,6,7,7,8};
        return prizeList[r.nextInt(prizeList.length)];

    }

    /**
     * Posts to the UI thread so worker threads can call it; the dialog can't be cancelled, so OK
     * is the only path that re-enables play.
     */
    private void showResultDialog(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(SpinActivity.this);
                dialog.setCancelable(false);
                dialog.setMessage(message);
                dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        playButton.setClickable(true);
                        loadingDialog.dismiss();
                        if(UnityAds.isReady(placementId)){
                            UnityAds.show(SpinActivity.this,placementId);
                        }
                    }
                });
                dialog.show();

            }
        });
    }

    /**
     * All callbacks are empty; registering it does not change the flow here.
     */
    private class SpinAdsListener implements IUnityAdsListener {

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

    /**
     * Runs after the wheel stops. On token failure it re-enables play and shows a toast, and no
     * loading or result dialog appears.
     */
    private void requestSpin(final int index){

        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    loadingDialog.show();
                    String idToken = task.getResult().getToken();
                    authenticateThenSpin(idToken,index);
                } else {
                    playButton.setClickable(true);
                    Toast.makeText(SpinActivity.this, String.valueOf(task.getException()), Toast.LENGTH_SHORT).show();

                }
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
}
