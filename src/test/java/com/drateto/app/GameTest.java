/*
 * Plays the scratch card and the spin wheel as a signed-in user, then checks the coins and daily
 * counters the server holds afterwards. scratchAll sweeps a finger over the whole scratch view.
 * spin opens a new spin screen, taps play and advances the clock until the wheel stops. Expected
 * balances start from the seed: 12000 coins for the first user and 6000 for the second, who has
 * already used up the day's spins.
 */
package com.drateto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.nio.file.Paths;
import java.time.Duration;

public class GameTest extends AppTestBase {

    /** Drags a finger across the view, row by row, from top to bottom. */
    private static void scratchAll(View view) {
        // All events share one timestamp; only the order of down, moves and up matters to the
        // view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int row = 0; row < 6; row++) {
            // Each of the six rows sits at the vertical centre of its sixth of the view, so a
            // 600-pixel-high view gives y values of 50, 150 and so on up to 550.
            float y = view.getHeight() * (row + 0.5f) / 6;
            // Even rows sweep left to right and odd rows right to left, a zigzag in which each row
            // starts on the side where the last one ended.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, row % 2 == 0 ? 0 : view.getWidth(), y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, row % 2 == 0 ? view.getWidth() : 0, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void scratchCardCreditsTheCoinsUnderItAndCoversAgain() throws Exception {
        signIn("alice-uid");
        ScratchActivity scratch = open(ScratchActivity.class, null);
        String prize = ((TextView) scratch.findViewById(R.id.randomcoinstext)).getText().toString();
        // The prize shown under the card before any scratching is a single digit.
        assertTrue(prize.matches("[0-9]"));
        scratchAll(scratch.findViewById(R.id.ScratchView));
        assertEquals("You won " + prize + " coins!", dialogMessage());
        // The seed balance of 12000 plus the prize, so a shown 7 must leave 12007.
        assertEquals(String.valueOf(12000 + Integer.parseInt(prize)), db("Users/alice-uid/coins").getAsString());
        pressOk();

        // After OK the card is covered again with a new prize; a second full scratch must pay
        // again and raise the daily counter to 2.
        String next = ((TextView) scratch.findViewById(R.id.randomcoinstext)).getText().toString();
        scratchAll(scratch.findViewById(R.id.ScratchView));
        assertEquals("You won " + next + " coins!", dialogMessage());
        assertEquals("2", db("Daily/alice-uid/dailyscratch").getAsString());
    }

    /** Taps play, lets the wheel turn and stop, and answers the message that shows. */
    private static String spin() throws Exception {
        SpinActivity spin = open(SpinActivity.class, null);
        spin.findViewById(R.id.play).performClick();
        // Five seconds of main-looper time lets the wheel animation run to its end before the
        // result dialog is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return dialogMessage();
    }

    @Test
    public void spinCreditsThePrizeTheWheelStopsOn() throws Exception {
        signIn("alice-uid");
        String message = spin();
        assertTrue(message, message.matches("You won [1-8] coins!"));
        // Every non-digit is stripped, so the message "You won 6 coins!" gives 6.
        int prize = Integer.parseInt(message.replaceAll("[^0-9]", ""));
        assertEquals(String.valueOf(12000 + prize), db("Users/alice-uid/coins").getAsString());
        assertEquals("1", db("Daily/alice-uid/dailySpin").getAsString());
    }

    @Test
    public void spinPastTheDailyLimitIsRefused() throws Exception {
        signIn("bob-uid");
        assertEquals("You have used all 5 spins of today. Come back tomorrow!", spin());
        // The refusal must leave the seeded 6000 coins untouched.
        assertEquals("6000", db("Users/bob-uid/coins").getAsString());
    }

    @Test
    public void failedPlaysAreShownAndCanBeRetried() throws Exception {
        signIn("alice-uid");
        // With zero sessions per minute, the server opens no session.
        startBackend(0, Paths.get("stubs/seed.json"));
        ScratchActivity scratch = open(ScratchActivity.class, null);
        // First the server opens no session (its login reply has no cookie), then it can't be reached.
        for (int i = 0; i < 2; i++) {
            scratchAll(scratch.findViewById(R.id.ScratchView));
            assertEquals(TRY_LATER, dialogMessage());
            pressOk();
            assertEquals(TRY_LATER, spin());
            pressOk();
            // No loading dialog may be left behind under the dismissed error.
            assertFalse(dialogShowing());
            // From the second pass on the API can't be reached; after both failing passes the
            // balance must still be the seed's 12000.
            apiDown();
        }
        assertEquals("12000", db("Users/alice-uid/coins").getAsString());
    }
}
