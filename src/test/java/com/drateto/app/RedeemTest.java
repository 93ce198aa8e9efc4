/*
 * Tests the redeem flow: the list of options, the Paytm and gift-card detail screens, what each
 * submission writes to the server, and how refusals and failures are shown. openRedeem waits for
 * the list's loading dialog to close. choose taps an option and returns the intent it started, and
 * submit replays that intent into the detail screen with the typed details. Figures come from the
 * seed: the first user holds 12000 coins and may redeem, and the second holds 6000 and is refused
 * each option. Each check on a Redeems entry assumes the server holds one request only.
 */
package com.drateto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

public class RedeemTest extends AppTestBase {

    /** Opens the redeem screen and waits until its data has loaded. */
    private static RedeemActivity openRedeem() throws Exception {
        RedeemActivity redeem = open(RedeemActivity.class, null);
        // Advances the clock so the screen's delayed work runs before the wait for the loading
        // dialog to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForLoad();
        return redeem;
    }

    private static void waitForLoad() throws Exception {
        // The latest dialog is taken to be the screen's loading dialog, and loading counts as done
        // once it is no longer showing.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps the option and answers the screen it opens. */
    private static Intent choose(RedeemActivity redeem, int option) throws Exception {
        redeem.findViewById(option).performClick();
        // The option passes its price as coins and rupee extras, for example 500 and 5 for the
        // smallest Paytm option.
        return nextStarted(redeem);
    }

    /** Opens the screen the option starts, fills in the details and submits them. */
    private static <T extends Activity> T submit(Class<T> screen, Intent intent, String details) throws Exception {
        T activity = open(screen, intent);
        // Waits for the detail screen's own loading dialog to close before typing, so the
        // submission doesn't race the screen's reads.
        waitForLoad();
        ((EditText) activity.findViewById(R.id.details)).setText(details);
        activity.findViewById(R.id.submit).performClick();
        return activity;
    }

    private static JsonObject onlyRedeemRequest() throws Exception {
        // Takes the first entry under Redeems; while only one request has been written, that is
        // the request, whatever key it was filed under.
        return db("Redeems").getAsJsonObject().entrySet().iterator().next().getValue().getAsJsonObject();
    }

    @Test
    public void affordableOptionsOpenTheirScreens() throws Exception {
        signIn("alice-uid");
        RedeemActivity redeem = openRedeem();
        Intent paytm = choose(redeem, R.id.PAYTM5);
        assertEquals(RedeemPaytmActivity.class.getName(), paytm.getComponent().getClassName());
        assertEquals(500, paytm.getIntExtra("coins", 0));
        assertEquals(5, paytm.getIntExtra("rupee", 0));
        Intent giftCard = choose(redeem, R.id.GP50);
        assertEquals(RedeemGPActivity.class.getName(), giftCard.getComponent().getClassName());
        assertEquals(5000, giftCard.getIntExtra("coins", 0));
        assertEquals(50, giftCard.getIntExtra("rupee", 0));
    }

    @Test
    public void refusedOptions() throws Exception {
        signIn("bob-uid");
        RedeemActivity redeem = openRedeem();
        int[] options = {R.id.PAYTM5, R.id.GP50, R.id.GP100};
        // Each option is refused for its own reason, in order: the day's redeem already used,
        // tasks still to finish, and too few coins.
        String[] messages = {"You can redeem only once a time in a day.", "Please complete 2 more task to redeem!",
                "You don't have Sufficient Coins to Redeem."};
        for (int i = 0; i < options.length; i++) {
            redeem.findViewById(options[i]).performClick();
            assertEquals(messages[i], dialogMessage());
            pressOk();
        }
        // None of the refusals may start a detail screen.
        assertEquals(null, shadowOf(redeem).getNextStartedActivity());
    }

    @Test
    public void paytmRedeemSendsPayoutOrManualRequest() throws Exception {
        signIn("alice-uid");
        submit(RedeemPaytmActivity.class, choose(openRedeem(), R.id.PAYTM5), "9876543210");
        assertEquals("Your \u20B95 payout to Paytm is on its way.", dialogMessage());
        // 12000 less the 500-coin price leaves 11500, and the daily redeem counter goes to 1.
        assertEquals("11500", db("Users/alice-uid/coins").getAsString());
        assertEquals("1", db("Daily/alice-uid/dailyredeem").getAsString());
        assertEquals("paytmpayout", onlyRedeemRequest().get("type").getAsString());
        assertEquals("9876543210", onlyRedeemRequest().get("phonenumber").getAsString());
        // The order id ends with the user's own referral code.
        assertTrue(onlyRedeemRequest().get("orderid").getAsString().endsWith("482913"));

        Path seed = Files.createTempFile("seed", ".json");
        // A temp copy of the seed has its autopayment flag switched by text replacement, so the
        // same kind of Paytm option files a manual request instead of a payout.
        Files.writeString(seed, Files.readString(Paths.get("stubs/seed.json")).replace("\"autopayment\": \"0\"", "\"autopayment\": \"1\""));
        // Restarting from the new seed resets the balances, so the 10-rupee option takes 1000 from
        // 12000 and leaves 11000.
        startBackend(10, seed);
        submit(RedeemPaytmActivity.class, choose(openRedeem(), R.id.PAYTM10), "9876543210");
        assertEquals("Your \u20B910 Paytm request is received.", dialogMessage());
        assertEquals("11000", db("Users/alice-uid/coins").getAsString());
        assertEquals("paytmmanualrequest", onlyRedeemRequest().get("type").getAsString());
        assertEquals("alice@example.com", onlyRedeemRequest().get("email").getAsString());
    }

    @Test
    public void paytmRefusals() throws Exception {
        signIn("bob-uid");
        // Extras are built by hand rather than taken from the option list, so the checks inside
        // the detail screen are reached directly.
        Intent tooDear = new Intent().putExtra("coins", 10000).putExtra("rupee", 100);
        submit(RedeemPaytmActivity.class, tooDear, "9876543210");
        assertEquals("You don't have Sufficient Coins to Redeem.", dialogMessage());
        pressOk();
        submit(RedeemPaytmActivity.class, new Intent().putExtra("coins", 500).putExtra("rupee", 5), "");
        assertEquals("Please fill your Paytm Number.", dialogMessage());
        // Neither refusal may take any coins.
        assertEquals("6000", db("Users/bob-uid/coins").getAsString());
    }

    @Test
    public void giftCardRequestTakesCoins() throws Exception {
        signIn("alice-uid");
        Intent giftCard = choose(openRedeem(), R.id.GP50);
        // The same intent is reused for the retry, and the empty email is refused first.
        submit(RedeemGPActivity.class, giftCard, "");
        assertEquals("Please fill your email ID.", dialogMessage());
        pressOk();
        submit(RedeemGPActivity.class, giftCard, "alice.play@example.com");
        assertEquals("Your \u20B950 Google Play gift card request is received.", dialogMessage());
        // The 50-rupee card costs 5000 coins, which from 12000 leaves 7000; the email is stored
        // under the paytm key.
        assertEquals("7000", db("Users/alice-uid/coins").getAsString());
        assertEquals("giftcardmanualrequest", onlyRedeemRequest().get("type").getAsString());
        assertEquals("alice.play@example.com", onlyRedeemRequest().get("paytm").getAsString());
    }

    @Test
    public void failuresAreShownNotLeftLoading() throws Exception {
        signIn("alice-uid");
        Intent fiveRupees = new Intent().putExtra("coins", 500).putExtra("rupee", 5);
        // The server opens no session (its login reply has no cookie), then it can't be reached.
        startBackend(0, Paths.get("stubs/seed.json"));
        // The first pass meets a server that opens no session, and the second meets an API that
        // can't be reached.
        for (int i = 0; i < 2; i++) {
            submit(RedeemPaytmActivity.class, fiveRupees, "9876543210");
            assertEquals(TRY_LATER, dialogMessage());
            pressOk();
            submit(RedeemGPActivity.class, fiveRupees, "alice.play@example.com");
            assertEquals(TRY_LATER, dialogMessage());
            pressOk();
            apiDown();
        }
        // Four failed submissions must leave the seed balance untouched.
        assertEquals("12000", db("Users/alice-uid/coins").getAsString());

        // The database can't be read.
        stopBackend();
        // With the server stopped, each screen's opening database read fails; every loading dialog
        // must close and a toast must report the failure.
        open(RedeemActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        open(RedeemPaytmActivity.class, fiveRupees);
        open(RedeemGPActivity.class, fiveRupees);
        waitUntil(() -> !dialogShowing());
        assertTrue(toast(), toast().contains("Failed to connect"));
    }
}
