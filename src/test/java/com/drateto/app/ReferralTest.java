/*
 * Covers the referral code screen as the second seeded user. A code the install referrer service
 * hands back is filled in, submitted and credited, while a referrer with letters is ignored.
 * Wrong, own and empty codes are refused, and failed submissions leave the balance alone.
 * installReferrer registers a store package, resolves the referrer bind intent to its service, and
 * binds that intent to an in-process stub. The app's install referrer client can then bind to it
 * and read the referrer.
 */
package com.drateto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReferralTest extends AppTestBase {
    /**
     * Set by the stub when the app asks for the referrer; it is volatile because the binder call
     * may arrive on another thread, and it lets a test wait for the request when nothing visible
     * changes.
     */
    private static volatile boolean referrerAsked;

    @Before
    public void signInAsBob() {
        signIn("bob-uid");
    }

    /** Plays the Play Store's install referrer service, which hands back this referrer. */
    private static void installReferrer(String referrer) {
        // Reset first so that a flag left by an earlier test can't satisfy a wait.
        referrerAsked = false;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        // The bind only succeeds if the package manager resolves this action and component and the
        // shadow maps the same intent to the stub.
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = service.getPackageName();
        resolved.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                // Every request is answered with a bundle that holds the given referrer under
                // install_referrer.
                referrerAsked = true;
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }

    @Test
    public void referrerCodeFromStoreIsSubmittedAndCredited() throws Exception {
        installReferrer("482913");
        InputreferActivity refer = open(InputreferActivity.class, null);
        EditText code = refer.findViewById(R.id.inputrefercode);
        // The field fills in asynchronously, once the service has answered.
        waitUntil(() -> code.getText().toString().equals("482913"));
        refer.findViewById(R.id.refercodesubmit).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(refer).getComponent().getClassName());
        // The seed's 6000 coins plus 200 for the accepted code gives 6200.
        assertEquals("6200", db("Users/bob-uid/coins").getAsString());
    }

    @Test
    public void referrerWithLettersIsNotFilledIn() throws Exception {
        installReferrer("utm_source=google");
        InputreferActivity refer = open(InputreferActivity.class, null);
        // Waiting on referrerAsked rather than on the field proves the referrer arrived before the
        // empty field is checked.
        waitUntil(() -> referrerAsked);
        assertEquals("", ((EditText) refer.findViewById(R.id.inputrefercode)).getText().toString());
    }

    @Test
    public void refusedCodesAndSkip() throws Exception {
        InputreferActivity refer = open(InputreferActivity.class, null);
        // The test waits until the user's own code has loaded, so that the own-code case is
        // refused for the right reason.
        waitUntil(() -> refer.ownReferCode.equals("735120"));
        EditText code = refer.findViewById(R.id.inputrefercode);
        String[][] cases = {
                {"999999", "You have enter the wrong Referral code!"},
                {"735120", "You have enter your Referral Code!"},
                {"", "Please enter the refer code!"}};
        for (String[] refused : cases) {
            code.setText(refused[0]);
            refer.findViewById(R.id.refercodesubmit).performClick();
            assertEquals(refused[1], dialogMessage());
            pressOk();
        }
        assertEquals("6000", db("Users/bob-uid/coins").getAsString());
        refer.findViewById(R.id.skip).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(refer).getComponent().getClassName());
    }

    @Test
    public void failedSubmitsAreShownAndCanBeRetried() throws Exception {
        InputreferActivity refer = open(InputreferActivity.class, null);
        waitUntil(() -> refer.ownReferCode.equals("735120"));
        ((EditText) refer.findViewById(R.id.inputrefercode)).setText("482913");
        // A server that opens no session makes this submission fail, and the failure is reported
        // as a toast rather than a dialog.
        startBackend(0, Paths.get("stubs/seed.json"));
        refer.findViewById(R.id.refercodesubmit).performClick();
        waitUntil(() -> !dialogShowing());
        assertEquals(TRY_LATER, toast());
        apiDown();
        refer.findViewById(R.id.refercodesubmit).performClick();
        // After the second failure the submit button must be enabled again with no dialog left, so
        // the user can retry.
        waitUntil(() -> refer.findViewById(R.id.refercodesubmit).isEnabled() && !dialogShowing());
        assertEquals("6000", db("Users/bob-uid/coins").getAsString());

        // The database can't be read when the screen opens.
        stopBackend();
        // With the server stopped, the read made when the screen opens fails, and the screen must
        // close its loading dialog and toast the error.
        open(InputreferActivity.class, null);
        waitUntil(() -> !dialogShowing());
        assertTrue(toast(), toast().contains("Failed to connect"));
    }
}
