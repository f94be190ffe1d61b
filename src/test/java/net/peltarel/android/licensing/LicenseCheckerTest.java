/*
 * Robolectric tests of the licensing flow against the StoreClient test class. They cover the
 * reason dontAllow gets with no client, a client that does not sell the app, or a bad signature,
 * and what the helper then starts. They also cover the no-network dialog, onDestroy silencing late
 * replies, and parsing of a licence document and of installed clients. Replies come on the
 * checker's thread, so tests wait on a latch.
 */
package net.peltarel.android.licensing;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.peltarel.android.appstore.client.StoreClient;
import net.peltarel.android.licensing.LicenseCheckerCallback.DontAllowReason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    /**
     * A licence document in the shape SignedData.parse reads. Some dates are written without zero
     * padding so the parse test can show they are normalised.
     */
    private static final String LICENSE = "<license><appPackageId>com.sylerex.weather.themeplus.dragon</appPackageId>"
            + "<version>3</version><priceType>2</priceType><userId>user1</userId><IMEI>111</IMEI><IMSI>222</IMSI>"
            + "<androidId>a1</androidId><tz>UTC</tz><durationStart>2026-1-5</durationStart>"
            + "<durationEnd>2026-12-31</durationEnd><licensedByUser>true</licensedByUser>"
            + "<licensedByIMEI>false</licensedByIMEI><licensedByIMSI>true</licensedByIMSI>"
            + "<appSelfPurchase><identify>gold</identify><verifyByIMEI>1</verifyByIMEI><verifyByICCID>0</verifyByICCID>"
            + "<verifyByUserID>1</verifyByUserID><verifyByExp>1</verifyByExp><verifyByVersion>1</verifyByVersion>"
            + "<exp>2027-2-3</exp><timezone>Asia/Taipei</timezone></appSelfPurchase></license>";

    private Activity activity;
    private LicenseChecker checker;

    /** The callback an app hands in; replies come on the checker's own thread. */
    static class Answer implements LicenseCheckerCallback {
        /**
         * Counts down once on either answer, so await returns after the first reply.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Written on the checker's thread and read by the test thread after await.
         */
        volatile boolean allowed;
        volatile DontAllowReason reason;
        volatile AcquireLicenseHelper helper;

        @Override
        public void allow() {
            allowed = true;
            latch.countDown();
        }

        @Override
        public void dontAllow(DontAllowReason reason, AcquireLicenseHelper helper) {
            this.reason = reason;
            this.helper = helper;
            latch.countDown();
        }

        /**
         * Fails the test if no answer comes within five seconds, instead of blocking forever.
         */
        Answer await() throws InterruptedException {
            assertTrue("no answer", latch.await(5, SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        checker = new LicenseChecker(activity, new Obfuscator() {
            public String obfuscate(String original, String key) {
                return original;
            }

            public String unobfuscate(String obfuscated, String key) {
                return obfuscated;
            }
        });
    }

    /**
     * Checks with the given in-app purchase id and blocks until the callback answers.
     */
    private Answer check(String inAppPurchaseId) throws InterruptedException {
        Answer answer = new Answer();
        checker.checkAccess(inAppPurchaseId, answer);
        return answer.await();
    }

    @Test
    public void withoutStoreClientTheHelperOffersItsDownload() throws Exception {
        Answer answer = new Answer();
        // No store client is installed, so the reason is MISSING_MARKET_CLIENT and the helper
        // falls back to the client download.
        checker.checkAccess(answer);
        answer.await();
        assertEquals(DontAllowReason.MISSING_MARKET_CLIENT, answer.reason);

        answer.helper.acquireLicense(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString().endsWith("/storeclient.apk"));
    }

    @Test
    public void storeThatSellsTheAppGivesNoLicenseAndItsLicensingScreen() throws Exception {
        // With appManaged at 16 the check reaches NO_LICENSE; the test that sets 17 gets
        // MISSING_MARKET_CLIENT instead.
        StoreClient.install(StoreClient.PACKAGE, 300, "Store").appManaged = 16;

        Answer answer = check("gold");
        assertEquals(DontAllowReason.NO_LICENSE, answer.reason);

        answer.helper.acquireLicense(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The licensing action is built from the store's package name, and the extras carry the
        // caller's package, the SDK version and the purchase id.
        assertEquals(StoreClient.PACKAGE + ".ACTION.LICENSING", started.getAction());
        assertEquals(activity.getPackageName(), started.getStringExtra("package_name"));
        assertEquals("3.0.2", started.getStringExtra("sdk_version"));
        assertEquals("gold", started.getStringExtra("in_app_purchase_id"));
    }

    @Test
    public void withSeveralStoresTheUserPicksOneByItsLabel() throws Exception {
        StoreClient.install(StoreClient.PACKAGE, 300, "Store").appManaged = 16;
        StoreClient.install("org.example.store", 1, "Other store").appManaged = 16;

        Answer answer = check(null);
        assertEquals(DontAllowReason.NO_LICENSE, answer.reason);
        answer.helper.acquireLicense(activity);
        // Two clients make acquireLicense show a list dialog instead of starting a screen
        // directly.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> labels = Arrays.stream(dialog.getItems()).map(CharSequence::toString).toList();
        // Item order is not asserted, so the index is looked up by label before clicking.
        assertTrue(labels.containsAll(Arrays.asList("Store", "Other store")));
        dialog.clickOnItem(labels.indexOf("Other store"));
        assertEquals("org.example.store.ACTION.LICENSING", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void storeThatDoesNotSellTheAppGivesMissingMarketClient() throws Exception {
        StoreClient.install(StoreClient.PACKAGE, 300, "Store").appManaged = 17;

        assertEquals(DontAllowReason.MISSING_MARKET_CLIENT, check(null).reason);
    }

    @Test
    public void withoutNetworkTheNoNetworkDialogShows() throws Exception {
        StoreClient store = StoreClient.install(StoreClient.PACKAGE, 300, "Store");
        store.networkOpen = 0;

        checker.checkAccess(new Answer());
        // The dialog appears from another thread, so the test polls every 20 ms, for up to five
        // seconds, until the dialog exists and is laid out.
        long deadline = System.currentTimeMillis() + 5000;
        AlertDialog dialog;
        while (((dialog = ShadowAlertDialog.getLatestAlertDialog()) == null
                || !dialog.getWindow().getDecorView().isLaidOut()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        checker.onDestroy();
        assertEquals("Message", shadowOf(dialog).getTitle());
        assertEquals("No network connection. Please connect to the network and try again.",
                shadowOf(dialog).getMessage());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void afterOnDestroyALateReplyReachesNoCallback() throws Exception {
        StoreClient store = StoreClient.install(StoreClient.PACKAGE, 300, "Store");
        // hold keeps the store's reply back until released, so onDestroy surely comes before the
        // reply.
        store.hold = new CountDownLatch(1);

        Answer answer = new Answer();
        checker.checkAccess(answer);
        checker.onDestroy();
        store.hold.countDown();
        // Two seconds with no callback is taken as proof that the late reply was dropped.
        assertFalse(answer.latch.await(2, SECONDS));
    }

    @Test
    public void aLicenseSignedWithAnotherKeyIsRefused() throws Exception {
        StoreClient store = StoreClient.install(StoreClient.PACKAGE, 300, "Store");
        store.appManaged = 16;
        // A fresh DSA key pair is made on each run, so the signature cannot match the key the
        // checker verifies with.
        byte[] cipher = LICENSE.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("DSA");
        signer.initSign(KeyPairGenerator.getInstance("DSA").generateKeyPair().getPrivate());
        signer.update(cipher);
        // The store returns the licence as two byte arrays: the document bytes and their
        // signature.
        store.license = new byte[][] {cipher, signer.sign()};

        Answer answer = check(null);
        assertFalse(answer.allowed);
        assertEquals(DontAllowReason.NO_LICENSE, answer.reason);
    }

    @Test
    public void signedDataParsesTheLicenseDocument() {
        // parse takes raw UTF-8 bytes and fills public fields. The IMSI element lands in iccid,
        // and unpadded dates come back zero-padded.
        SignedData data = SignedData.parse(LICENSE.getBytes(StandardCharsets.UTF_8));
        assertEquals("com.sylerex.weather.themeplus.dragon", data.packageName);
        assertEquals("3", data.versionCode);
        assertTrue(data.isMonthlyApp());
        assertEquals("user1", data.userId);
        assertEquals("111", data.imei);
        assertEquals("222", data.iccid);
        assertEquals("a1", data.androidId);
        assertEquals("UTC", data.timezone.getID());
        assertEquals("2026-01-05", data.durationStart);
        assertEquals("2026-12-31", data.durationEnd);
        assertTrue(data.licensedByUser);
        assertFalse(data.licensedByIMEI);
        assertTrue(data.licensedByIMSI);
        assertEquals(1, data.aspLicenses.size());
        SignedData.AppSelfPurchaseLicense gold = data.aspLicenses.get(0);
        assertEquals("gold", gold.identity);
        // The verify elements read 1 as true and 0 as false.
        assertTrue(gold.verifyByIMEI && gold.verifyByUserId && gold.verifyByExp && gold.verifyByVersion);
        assertFalse(gold.verifyByICCID);
        assertEquals("2027-02-03", gold.exp);
        assertEquals("Asia/Taipei", gold.timezone.getID());

        // Malformed XML and a root other than license both give null rather than an exception.
        assertNull(SignedData.parse("<license><appPackageId>x</license>".getBytes(StandardCharsets.UTF_8)));
        assertNull(SignedData.parse("<other><appPackageId>x</appPackageId></other>".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void clientFactoryTakesOnlyPackagesWithAllFourProviders() {
        StoreClient.install(StoreClient.PACKAGE, 300, "Store");
        PackageInfo three = StoreClient.packageInfo("org.example.three", 1, "Three");
        // copyOfRange keeps providers 1 to 3, so this package lacks one of the four and is
        // skipped.
        three.providers = Arrays.copyOfRange(three.providers, 1, 4);
        StoreClient.install(three);
        // Only the first store is returned, so this package is left out as well.
        StoreClient.install("net.smart.appstore.client", 300, "SMart");

        Client[] clients = ClientFactory.getClients(activity);
        assertEquals(1, clients.length);
        assertEquals(StoreClient.PACKAGE, clients[0].mPackageName);
        assertEquals("Store", clients[0].mLabel);
    }
}
