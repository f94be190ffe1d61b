/*
 * Robolectric tests of the store-client helpers: ServerProductPurchase's argument checks and
 * no-client results, SMartClientUtils' version, feature and cancel checks, and the download
 * dialog's two buttons. Installed clients come from StoreClient.install, and dialogs are driven by
 * clicking and idling the main looper.
 */
package net.peltarel.android.licensing.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import net.peltarel.android.appstore.client.StoreClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SMartClientUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static StoreClient installSmart(int versionCode) {
        // Installs a client under the SMart package name with the given version code.
        return StoreClient.install(SMartClientUtils.CLIENT_PKG_NAME, versionCode, "SMart");
    }

    private static AlertDialog clickOn(String button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the button by its text: positive if it matches, otherwise negative, so tests need
        // not know which side holds which label.
        int which = dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals(button)
                ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void assertDownloadStarted() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString().endsWith("/storeclient.apk"));
    }

    @Test
    public void requestPaymentRejectsBadArguments() {
        // Each call breaks one rule: null context, blank store, empty product id, null
        // description, a dash in the id, or an id of 65 characters. An id of 64 passes the checks
        // in the next test.
        assertThrows(IllegalArgumentException.class, () -> ServerProductPurchase.requestPayment(null, "s", "p1", "d"));
        assertThrows(IllegalArgumentException.class, () -> ServerProductPurchase.requestPayment(activity, " ", "p1", "d"));
        assertThrows(IllegalArgumentException.class, () -> ServerProductPurchase.requestPayment(activity, "s", "", "d"));
        assertThrows(IllegalArgumentException.class, () -> ServerProductPurchase.requestPayment(activity, "s", "p1", null));
        assertThrows(IllegalArgumentException.class, () -> ServerProductPurchase.requestPayment(activity, "s", "p-1", "d"));
        assertThrows(IllegalArgumentException.class,
                () -> ServerProductPurchase.requestPayment(activity, "s", "p".repeat(65), "d"));
    }

    @Test
    public void requestPaymentWithoutGenuineClientStartsNothing() {
        // A SMart-named client at version 400 that lists the feature still gets RETURN_NO_CLIENT,
        // and nothing is started or shown.
        installSmart(400).supported.add("ServerProductPurchase");

        assertEquals(ServerProductPurchase.RETURN_NO_CLIENT,
                ServerProductPurchase.requestPayment(activity, "store", "p".repeat(64), "d"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void requestClientAndPaymentOffersTheDownload() {
        assertEquals(ServerProductPurchase.RETURN_NO_CLIENT,
                ServerProductPurchase.requestClientAndPayment(activity, "store", "order1", "d"));

        AlertDialog dialog = clickOn("Continue");
        assertEquals("Download the store client", shadowOf(dialog).getTitle());
        assertEquals("This purchase needs the store client. Download and install it now?",
                shadowOf(dialog).getMessage());
        assertDownloadStarted();
    }

    @Test
    public void clientChecksWithoutAGenuineClient() {
        assertFalse(SMartClientUtils.isSmartVersionQualified(activity));
        assertFalse(SMartClientUtils.isSupport(SMartClientUtils.SUPPORT_APP_SELF_PURCHASE, activity));
        assertEquals("Store client", SMartClientUtils.getClientAppLabel(activity));

        StoreClient smart = installSmart(159);
        smart.supported.add("AppSelfPurchase");
        // At version 159 the client counts as not installed and fails the version check, yet its
        // label is read from it.
        assertFalse(SMartClientUtils.isClientInstalled(activity));
        assertFalse(SMartClientUtils.isSmartVersionQualified(activity));
        assertFalse(SMartClientUtils.isSupport(SMartClientUtils.SUPPORT_APP_SELF_PURCHASE, activity));
        assertEquals("SMart", SMartClientUtils.getClientAppLabel(activity));
        assertFalse(SMartClientUtils.isNeedCloseAppToUpdate(activity, null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Version 300 passes where 159 failed, so the qualifying bound lies between them.
        smart = installSmart(300);
        smart.supported.add("AppSelfPurchase");
        assertTrue(SMartClientUtils.isSmartVersionQualified(activity));
        assertTrue(SMartClientUtils.isSupport(SMartClientUtils.SUPPORT_APP_SELF_PURCHASE, activity));
        // Support is per feature: only the listed one is true, and an unknown code such as 12 is
        // false.
        assertFalse(SMartClientUtils.isSupport(SMartClientUtils.SUPPORT_SERVER_PORDUCT_PURCHASE, activity));
        assertFalse(SMartClientUtils.isSupport(12, activity));
    }

    @Test
    public void isSdkCancelAnswersForThisApp() {
        assertFalse(SMartClientUtils.isSdkCancel(activity));

        StoreClient store = StoreClient.install(StoreClient.PACKAGE, 1, "Store");
        // isSdkCancel is true only when the store's cancelled list names this app's own package.
        store.cancelled.add("org.example.other");
        assertFalse(SMartClientUtils.isSdkCancel(activity));
        store.cancelled.add(activity.getPackageName());
        assertTrue(SMartClientUtils.isSdkCancel(activity));
    }

    @Test
    public void downloadClientByDialogContinueDownloadsAndCancelOnlyFinishes() {
        SMartClientUtils.downloadClientByDialog(activity);
        clickOn("Continue");
        assertDownloadStarted();
        // Both buttons finish the activity; only Continue starts the download.
        assertTrue(activity.isFinishing());

        // A fresh activity is needed because the first one is already finishing.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SMartClientUtils.downloadClientByDialog(activity);
        clickOn("Cancel");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
