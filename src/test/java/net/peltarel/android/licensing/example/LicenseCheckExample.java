package net.peltarel.android.licensing.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.peltarel.android.appstore.client.StoreClient;
import net.peltarel.android.licensing.AcquireLicenseHelper;
import net.peltarel.android.licensing.LicenseChecker;
import net.peltarel.android.licensing.LicenseCheckerCallback;
import net.peltarel.android.licensing.Obfuscator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The caller's part of the licensing library, run against the store client stand-in that sells
 * the app: mvn -q test -Dtest=LicenseCheckExample
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckExample {

    /** An app's activity: checks its licence when it starts, and stops the checker when it ends. */
    public static class ExampleActivity extends Activity implements LicenseCheckerCallback {
        /**
         * Released by either answer; the test waits on it because replies arrive on the checker's
         * thread, not the test's.
         */
        final CountDownLatch answered = new CountDownLatch(1);
        LicenseChecker checker;
        AcquireLicenseHelper helper;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            checker = new LicenseChecker(this, new Obfuscator() {
                public String obfuscate(String original, String key) {
                    return new StringBuilder(original).reverse().toString();
                }

                public String unobfuscate(String obfuscated, String key) {
                    return new StringBuilder(obfuscated).reverse().toString();
                }
            });
            checker.checkAccess(this);
        }

        @Override
        protected void onDestroy() {
            // Stopping the checker here keeps a late reply from reaching the callback, as
            // LicenseCheckerTest shows.
            checker.onDestroy();
            super.onDestroy();
        }

        public void allow() {
            System.out.println("allow");
            answered.countDown();
        }

        public void dontAllow(DontAllowReason reason, AcquireLicenseHelper helper) {
            System.out.println("dontAllow: " + reason);
            // Null when the client must be updated first, which is why the test checks it before
            // use.
            this.helper = helper;
            answered.countDown();
        }
    }

    @Test
    public void checkAndAskForALicense() throws InterruptedException {
        StoreClient.install(StoreClient.PACKAGE, 300, "Store").appManaged = 16;

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Nothing more happens if no answer comes within five seconds, or if the answer was allow
        // and so left helper null.
        if (activity.answered.await(5, TimeUnit.SECONDS) && activity.helper != null) {
            activity.helper.acquireLicense(activity);
            Intent licensing = shadowOf(activity).getNextStartedActivity();
            System.out.println("asked for a licence: " + licensing + " " + licensing.getExtras());
        }
    }
}
