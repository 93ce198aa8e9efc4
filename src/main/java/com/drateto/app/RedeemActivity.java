/*
 * Shows the redeem menu and decides whether the signed-in user may redeem. After a fixed
 * three-second delay it makes a chain of Firebase reads, each started from the previous one's
 * callback: coin balance and completed offers, then today's redeem count, then the required task
 * count; only the last read dismisses the loading dialog. Each option's click handler tests these
 * cached fields against a fixed coin threshold, then either opens RedeemPaytmActivity or
 * RedeemGPActivity with "coins" and "rupee" extras or shows an explanation dialog. Tapping Ok in
 * any dialog shows an AppLovin MAX interstitial if one is loaded, and a hidden ad triggers the
 * next load.
 */
package com.drateto.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AdSettings;
import com.drateto.app.Model.UserInfo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The activity registers itself as the interstitial's MaxAdListener, so the ad callbacks at the
 * end of the class run on this instance.
 */
public class RedeemActivity extends AppCompatActivity implements MaxAdListener {

    private ImageView backButton;

    FirebaseAuth auth;
    FirebaseUser user;
    LinearLayout paytm5Layout, paytm10Layout, paytm50Layout, paytm100Layout, gp50Layout, gp100Layout;
    private Dialog loadingDialog;
    /**
     * All four stay 0 until a database callback writes them, and every later change to the watched
     * nodes overwrites them. The click handlers read only these cached values and never query the
     * database themselves.
     */
    int coins = 0, redeemedToday = 0, totalOffer = 0, requiredTasks = 0;
    private MaxInterstitialAd interstitialAd;

    // native library that provides person() and daily()
    static {
        // Runs when the class is initialised, before onCreate can call the native methods; if the
        // library cannot be loaded, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("api-keys");
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super, so it behaves the same as the on-screen back
        // button.
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);
        // Assumes the theme supplies an action bar; getSupportActionBar() returns null when it
        // does not.
        getSupportActionBar().hide();

        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Non-cancelable, so back presses and outside taps cannot close it and the options
        // underneath stay blocked until a read succeeds or fails.
        loadingDialog.setCancelable(false);
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();

        loadingDialog.show();

        // The no-argument Handler binds to the current thread's looper, which is the main thread
        // in onCreate, so loadUserInfo starts there after 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadUserInfo();
            }
        }, 3000);

        paytm5Layout = findViewById(R.id.PAYTM5);
        paytm10Layout = findViewById(R.id.PAYTM10);
        paytm50Layout = findViewById(R.id.PAYTM50);
        paytm100Layout = findViewById(R.id.PAYTM100);
        gp50Layout = findViewById(R.id.GP50);
        gp100Layout = findViewById(R.id.GP100);

        backButton = findViewById(R.id.back);

        AppLovinSdk.getInstance(this).setMediationProvider("max");
        // The initialisation callback is empty, and the interstitial below is created and loaded
        // without waiting for it to finish.
        AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
            }
        });

        interstitialAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID", this);
        interstitialAd.setListener(this);
        // Only this load runs at startup; after that, onAdHidden starts each new load, so
        // isReady() in the dialogs reflects the latest load.
        interstitialAd.loadAd();


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });


        paytm5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Disabled while the checks run so a second tap cannot start a second activity;
                // every branch below re-enables it before returning.
                paytm5Layout.setEnabled(false);

                // Checks run in order: coins, then the daily count, then tasks. Example: coins
                // 700, redeemedToday 0, totalOffer 3, requiredTasks 5 passes the first two, fails
                // 3 >= 5, and shows a dialog asking for 2 more tasks.
                if (coins >= 500) {


                    // Paytm options need redeemedToday to be exactly 0; any other value, negative
                    // ones included, leads to the daily-limit dialog.
                    if (redeemedToday == 0) {

                        if (totalOffer >= requiredTasks) {

                            Intent intent = new Intent(RedeemActivity.this, RedeemPaytmActivity.class);
                            intent.putExtra("coins", 500);
                            intent.putExtra("rupee", 5);

                            startActivity(intent);
                            // startActivity returns at once, so the option is enabled again while
                            // the next screen is opening.
                            paytm5Layout.setEnabled(true);

                        } else {

                            paytm5Layout.setEnabled(true);
                            showTasksRemainingDialog();

                        }

                    } else {
                        paytm5Layout.setEnabled(true);
                        showDailyLimitDialog();
                    }

                } else {

                    paytm5Layout.setEnabled(true);
                    showInsufficientCoinsDialog();
                }
            }
        });

        // Same three checks as above, at 1000 coins for 10 rupees.
        paytm10Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                paytm10Layout.setEnabled(false);
                if (coins >= 1000) {

                    if (redeemedToday == 0) {

                        if (totalOffer >= requiredTasks) {

                            Intent intent = new Intent(RedeemActivity.this, RedeemPaytmActivity.class);
                            intent.putExtra("coins", 1000);
                            intent.putExtra("rupee", 10);

                            startActivity(intent);
                            paytm10Layout.setEnabled(true);

                        } else {

                            paytm10Layout.setEnabled(true);
                            showTasksRemainingDialog();

                        }

                    } else {
                        paytm10Layout.setEnabled(true);
                        showDailyLimitDialog();
                    }

                } else {

                    paytm10Layout.setEnabled(true);
                    showInsufficientCoinsDialog();

                }
            }
        });

        // Same three checks, at 5000 coins for 50 rupees.
        paytm50Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                paytm50Layout.setEnabled(false);
                if (coins >= 5000) {

                    if (redeemedToday == 0) {

                        if (totalOffer >= requiredTasks) {

                            Intent intent = new Intent(RedeemActivity.this, RedeemPaytmActivity.class);
                            intent.putExtra("coins", 5000);
                            intent.putExtra("rupee", 50);

                            startActivity(intent);
                            paytm50Layout.setEnabled(true);

                        } else {
                            paytm50Layout.setEnabled(true);
                            showTasksRemainingDialog();

                        }

                    } else {
                        // Here the dialog is shown before re-enabling; both calls run
                        // synchronously on the UI thread, so the order has no visible effect.
                        showDailyLimitDialog();
                        paytm50Layout.setEnabled(true);
                    }

                } else {

                    paytm50Layout.setEnabled(true);
                    showInsufficientCoinsDialog();

                }
            }
        });

        // Same three checks, at the 10000-coin, 100-rupee level.
        paytm100Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                paytm100Layout.setEnabled(false);

                if (coins >= 10000) {

                    if (redeemedToday == 0) {

                        if (totalOffer >= requiredTasks) {

                            Intent intent = new Intent(RedeemActivity.this, RedeemPaytmActivity.class);
                            intent.putExtra("coins", 10000);
                            intent.putExtra("rupee", 100);

                            startActivity(intent);
                            paytm100Layout.setEnabled(true);

                        } else {
                            paytm100Layout.setEnabled(true);
                            showTasksRemainingDialog();

                        }

                    } else {
                        paytm100Layout.setEnabled(true);
                        showDailyLimitDialog();
                    }

                } else {

                    paytm100Layout.setEnabled(true);
                    showInsufficientCoinsDialog();
                }
            }
        });

        // Gift card options skip the daily-redeem check: only the balance and the task count
        // decide, and the request goes to RedeemGPActivity.
        gp50Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                gp50Layout.setEnabled(false);

                if (coins >= 5000) {


                    if (totalOffer >= requiredTasks) {

                        Intent intent = new Intent(RedeemActivity.this, RedeemGPActivity.class);
                        intent.putExtra("coins", 5000);
                        intent.putExtra("rupee", 50);

                        startActivity(intent);
                        gp50Layout.setEnabled(true);

                    } else {

                        gp50Layout.setEnabled(true);
                        showTasksRemainingDialog();

                    }

                } else {

                    gp50Layout.setEnabled(true);
                    showInsufficientCoinsDialog();
                }
            }
        });

        // Same two checks as the 50-rupee gift card, at 10000 coins.
        gp100Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                gp100Layout.setEnabled(false);

                if (coins >= 10000) {


                    if (totalOffer >= requiredTasks) {

                        Intent intent = new Intent(RedeemActivity.this, RedeemGPActivity.class);
                        intent.putExtra("coins", 10000);
                        intent.putExtra("rupee", 100);

                        startActivity(intent);

                        gp100Layout.setEnabled(true);

                    } else {
                        gp100Layout.setEnabled(true);
                        showTasksRemainingDialog();

                    }
                } else {

                    gp100Layout.setEnabled(true);
                    showInsufficientCoinsDialog();
                }
            }
        });
    }


    /**
     * Second read in the chain, called from loadUserInfo. It reads the node named by daily() under
     * the user's uid. The node must exist and its dailyredeem field must hold a numeric string, or
     * parsing fails. Because addValueEventListener keeps listening, each later change re-parses
     * redeemedToday and calls loadRequiredTasks again.
     */
    private void loadDailyRedeem() {
        if (user != null) {
            String uId = user.getUid();
            FirebaseDatabase.getInstance().getReference().child(daily()).child(uId).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    UserInfo userInfo = snapshot.getValue(UserInfo.class);
                    String userDailyRedeem = userInfo.getDailyredeem();
                    redeemedToday = Integer.parseInt(userDailyRedeem);
                    loadRequiredTasks();


                }

                @Override
                public void onCancelled(DatabaseError error) {
                    loadingDialog.dismiss();
                    Toast.makeText(RedeemActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }


    /**
     * The isEnabled tests in the Ok handler only skip redundant calls: all four Paytm options end
     * up enabled, and the interstitial is shown only if a load has completed.
     */
    private void showInsufficientCoinsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(RedeemActivity.this);
        builder.setMessage("You don't have Sufficient Coins to Redeem.");

// add a button

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (interstitialAd.isReady()) {

                    interstitialAd.showAd();

                }

                if (!paytm5Layout.isEnabled()) {

                    paytm5Layout.setEnabled(true);
                }

                if (!paytm10Layout.isEnabled()) {

                    paytm10Layout.setEnabled(true);
                }

                if (!paytm50Layout.isEnabled()) {
                    paytm50Layout.setEnabled(true);
                }


                if (!paytm100Layout.isEnabled()) {
                    paytm100Layout.setEnabled(true);
                }


            }
        });


// create and show the alert dialog
        builder.show();

    }


    /**
     * First read in the chain. It reads the person() node for this uid and parses coins and
     * totaloffer from strings to ints, then starts loadDailyRedeem. When no user is signed in,
     * nothing is read. The listener stays attached, so each change to this node also starts
     * loadDailyRedeem again.
     */
    private void loadUserInfo() {
        if (user != null) {
            String uId = user.getUid();
            FirebaseDatabase.getInstance().getReference().child(person()).child(uId).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    UserInfo userInfo = snapshot.getValue(UserInfo.class);
                    String coinsValue = userInfo.getCoins();
                    coins = Integer.parseInt(coinsValue);

                    String totalofferValue = userInfo.getTotaloffer();
                    totalOffer = Integer.parseInt(totalofferValue);
                    loadDailyRedeem();

                }

                @Override
                public void onCancelled(DatabaseError error) {
                    loadingDialog.dismiss();
                    Toast.makeText(RedeemActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Same Ok behaviour as the insufficient-coins dialog; only the message differs.
     */
    private void showDailyLimitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(RedeemActivity.this);
        builder.setMessage("You can redeem only once a time in a day.");

// add a button

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (interstitialAd.isReady()) {

                    interstitialAd.showAd();

                }

                if (!paytm5Layout.isEnabled()) {
                    paytm5Layout.setEnabled(true);
                }

                if (!paytm10Layout.isEnabled()) {

                    paytm10Layout.setEnabled(true);
                }

                if (!paytm50Layout.isEnabled()) {
                    paytm50Layout.setEnabled(true);
                }


                if (!paytm100Layout.isEnabled()) {
                    paytm100Layout.setEnabled(true);
                }


            }
        });
        // create and show the alert dialog
        builder.show();

    }


    private void showTasksRemainingDialog() {

        // Only called when totalOffer < requiredTasks, so the result is positive: requiredTasks 10
        // and totalOffer 7 give "Please complete 3 more task to redeem!".
        int remainingTasks = requiredTasks - totalOffer;

        AlertDialog.Builder builder = new AlertDialog.Builder(RedeemActivity.this);
        builder.setMessage("Please complete " + remainingTasks + " more task to redeem!");

// add a button

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (interstitialAd.isReady()) {

                    interstitialAd.showAd();

                }


                if (!paytm5Layout.isEnabled()) {
                    paytm5Layout.setEnabled(true);
                }

                if (!paytm10Layout.isEnabled()) {

                    paytm10Layout.setEnabled(true);
                }

                if (!paytm50Layout.isEnabled()) {
                    paytm50Layout.setEnabled(true);
                }


                if (!paytm100Layout.isEnabled()) {
                    paytm100Layout.setEnabled(true);
                }


            }
        });
        // create and show the alert dialog
        builder.show();

    }

    /**
     * Last read in the chain. It reads the shared "Values" node, which is not per user, into a
     * UserInfo and parses requiredtaskoffer. On success it is the only step that dismisses the
     * loading dialog. The user check only gates the read; the uid is not used.
     */
    private void loadRequiredTasks() {

        if (user != null) {

            FirebaseDatabase.getInstance().getReference().child("Values").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    UserInfo userInfo = snapshot.getValue(UserInfo.class);

                    String requiredTasksValue = userInfo.getRequiredtaskoffer();
                    requiredTasks = Integer.parseInt(requiredTasksValue);
                    loadingDialog.dismiss();

                }

                @Override
                public void onCancelled(DatabaseError error) {
                    loadingDialog.dismiss();
                    Toast.makeText(RedeemActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        }

    }

    /**
     * Left empty because readiness is polled with isReady() when a dialog's Ok is tapped.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Only logs; nothing retries here, so isReady() stays false until onAdHidden starts a new
        // load.
        Log.d("Applovin", String.valueOf(error));
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Loads the next ad as soon as the user closes one, so a later dialog can show it.
        interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

    }

    @Override
    protected void onDestroy() {
        // Releases the interstitial's resources before the activity is torn down.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Implemented in the native library; its result names the top-level database child that
     * loadUserInfo reads.
     */
    public native String person();

    /**
     * Implemented in the native library; its result names the top-level database child that
     * loadDailyRedeem reads.
     */
    public native String daily();

}
