// Stand-in for a store client app, an app store and licence server that can't be had: the content
// providers the licensing library queries, and the PackageInfo that installs it into Robolectric's
// package manager. It answers unpaid and holds no licence; what it sells, its network state, its
// version and its SdkProvider/SdkProcess answers are set only by a test's own call. It is never
// signed with the official SMart certificate.
package net.peltarel.android.appstore.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class StoreClient extends ContentProvider {
    public static final String PACKAGE = "net.peltarel.android.appstore.client";
    private static final String[] PROVIDERS = {".provider.sdk.license", ".provider.sdk.appmanaged",
            ".provider.sdk.userinfo", ".provider.sdk.useropen", ".provider.SdkProvider", ".provider.SdkProcess"};

    /** The appmanaged answer: 16 the store sells the app, 17 it does not. */
    public volatile int appManaged = 17;
    public volatile int networkOpen = 1;
    /** A license response (cipher, signature) that a test put in; the store holds none. */
    public volatile byte[][] license;
    /** The support methods SdkProvider answers 1 for, such as "AppSelfPurchase". */
    public final Set<String> supported = ConcurrentHashMap.newKeySet();
    /** Packages whose SDK operation the user cancelled in the client, for SdkProcess. */
    public final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /** When a test sets it, the userinfo query waits until it is counted down. */
    public volatile CountDownLatch hold;

    /** The package as installed: the four licensing providers, SdkProvider and SdkProcess. */
    public static PackageInfo packageInfo(String packageName, int versionCode, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.signatures = new Signature[] {new Signature("5374616e642d696e")};
        pi.providers = new ProviderInfo[PROVIDERS.length];
        for (int i = 0; i < PROVIDERS.length; i++) {
            pi.providers[i] = new ProviderInfo();
            pi.providers[i].packageName = packageName;
            pi.providers[i].name = StoreClient.class.getName();
            pi.providers[i].authority = packageName + PROVIDERS[i];
        }
        return pi;
    }

    public static StoreClient install(String packageName, int versionCode, String label) {
        return install(packageInfo(packageName, versionCode, label));
    }

    /** Installs the package and serves each authority it declares. */
    public static StoreClient install(PackageInfo pi) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        StringBuilder authorities = new StringBuilder();
        for (ProviderInfo p : pi.providers) {
            authorities.append(authorities.length() == 0 ? "" : ";").append(p.authority);
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = authorities.toString();
        info.exported = true;
        return Robolectric.buildContentProvider(StoreClient.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String authority = uri.getAuthority();
        if (authority.endsWith(".userinfo")) {
            awaitHold();
            return row(new String[] {"userId", "userUid", "imei", "iccid", "networkOpen"},
                    null, null, null, null, networkOpen);
        } else if (authority.endsWith(".license")) {
            byte[][] response = license;
            MatrixCursor cursor = new MatrixCursor(new String[] {"cipher", "signature"});
            if (response != null) {
                cursor.addRow(new Object[] {response[0], response[1]});
            }
            return cursor;
        } else if (authority.endsWith(".appmanaged")) {
            return row(new String[] {"responseCode", "detail"}, appManaged, 0);
        } else if (authority.endsWith(".SdkProvider")) {
            return row(new String[] {"support"}, supported.contains(uri.getLastPathSegment()) ? 1 : 0);
        } else if (authority.endsWith(".SdkProcess")) {
            return row(new String[] {"sdk_cancel"}, cancelled.contains(selectionArgs[0]) ? 1 : 0);
        }
        return null;
    }

    private void awaitHold() {
        CountDownLatch latch = hold;
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Cursor row(String[] columns, Object... values) {
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
