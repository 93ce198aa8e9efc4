/*
 * Checks the home screen's two lists against the seed and that each control starts the matching
 * screen. It then checks the invite screen's referral link, share sheet and back button. rowText
 * binds a list row off-screen so its text can be read without any scrolling. The signed-in user
 * throughout is the first seeded user, and the invite link ends with that user's referral code.
 */
package com.drateto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class HomeTest extends AppTestBase {

    @Before
    public void signInAsAlice() {
        signIn("alice-uid");
    }

    /** The text of view id in the row at position of the list, once the list has rows rows. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String rowText(RecyclerView list, int rows, int position, int id) throws Exception {
        // Waits until the adapter holds the expected number of rows, since the adapter is set only
        // once the single database read has answered.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a fresh holder of view type 0 rather than reading a laid-out row, so
        // rows at any position can be checked.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void homeListsTasksAndHistoryAndOpensEachScreen() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        RecyclerView tasks = home.findViewById(R.id.tasks);
        assertEquals("Word Puzzle", rowText(tasks, 2, 0, R.id.app_name));
        assertEquals("Install and finish level 5", rowText(tasks, 2, 0, R.id.desc));
        assertEquals("300", rowText(tasks, 2, 0, R.id.taskscoins));
        RecyclerView history = home.findViewById(R.id.history);
        // Position 1 of the history list is the second child of the history node in key order.
        assertEquals("Spin wheel", rowText(history, 2, 1, R.id.infoTv));
        assertEquals("+5", rowText(history, 2, 1, R.id.statusTv));
        assertEquals("14/12/2026 18:40", rowText(history, 2, 1, R.id.dateTv));

        // A short idle lets the list lay out its rows, so that findViewHolderForAdapterPosition
        // finds row 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tasks.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        // The task row opens its URL through an ACTION_VIEW intent rather than an explicit screen.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/apps/word-puzzle", view.getDataString());

        int[] controls = {R.id.spin, R.id.scratch, R.id.redeem, R.id.invite};
        Class<?>[] screens = {SpinActivity.class, ScratchActivity.class, RedeemActivity.class, InviteActivity.class};
        // Controls and screens are matched by index, and each click must start an intent that
        // names that activity class.
        for (int i = 0; i < controls.length; i++) {
            home.findViewById(controls[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void inviteShowsAndSharesOwnCode() throws Exception {
        InviteActivity invite = open(InviteActivity.class, null);
        TextView link = invite.findViewById(R.id.refercodetext);
        // The code arrives from a database read, so the test waits for the link's suffix before
        // checking the whole text.
        waitUntil(() -> link.getText().toString().endsWith("&referrer=482913"));
        assertEquals("https://play.google.com/store/apps/details?id=com.drateto.app&referrer=482913", link.getText().toString());

        invite.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND intent in a chooser, and the inner intent carries the text
        // with the code.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Referral Code - 482913"));

        invite.findViewById(R.id.back).performClick();
        // Back finishes the screen instead of starting another one.
        assertTrue(invite.isFinishing());
    }
}
