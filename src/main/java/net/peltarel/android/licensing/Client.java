/*
 * Wraps one licensing client app, named by mPackageName, and talks to it through content providers
 * whose authorities are derived from that name. checkLicense starts a worker thread that reads
 * user info and then license data, and verifies them with a LicenseValidator. If any step fails,
 * it falls back to an app-managed query. A 10-second timeout thread races the worker, and a
 * synchronized flag makes sure only the first of them calls the listener. getUserInfo follows the
 * same race pattern. Every query sends the package name together with the SDK version string
 * "3.0.2".
 */
package net.peltarel.android.licensing;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public final class Client {
    public final String mLabel;
    public final String mPackageName;

    /**
     * The code below passes literal numbers that match these constants, for example 1 for
     * LICENSED, 2 for NOT_LICENSED and 0 for TIMEOUT.
     */
    interface CheckLicenseListener {
        public static final int ERROR_CONTACTING_SERVER = 258;
        public static final int ERROR_INVALID_PACKAGE_NAME = 257;
        public static final int ERROR_SERVER_FAILURE = 259;
        public static final int LICENSED = 1;
        public static final int MARKET_MANAGED = 16;
        public static final int NOT_LICENSED = 2;
        public static final int NOT_MARKET_MANAGED = 17;
        public static final int TIMEOUT = 0;

        /**
         * signedData is non-null only in the LICENSED call. Calls arrive on background threads.
         */
        void result(int responseCode, Client client, SignedData signedData);
    }

    interface UserInfoResultListener {
        void response(Client client, String userId, String userUid);
    }

    Client(String packageName, String label) {
        this.mPackageName = packageName;
        this.mLabel = label;
    }

    static final Uri licenseProvderUri(String packageName) {
        return Uri.parse("content://" + packageName + ".provider.sdk.license");
    }

    static final Uri checkAppManagedProvderUri(String packageName) {
        return Uri.parse("content://" + packageName + ".provider.sdk.appmanaged");
    }

    static final Uri userInfoProvderUri(String packageName) {
        return Uri.parse("content://" + packageName + ".provider.sdk.userinfo");
    }

    static final Uri userOpenProviderUri(String packageName) {
        return Uri.parse("content://" + packageName + ".provider.sdk.useropen");
    }

    static final Uri subscribeInfoProvderUri(String packageName) {
        return Uri.parse("content://" + packageName + ".provider.sdk.subscription");
    }

    /**
     * The action string is built from the client package name. The uuid extra is skipped when uuid
     * is null. productId is skipped when it is null or blank; for example, "  " trims to length 0
     * and is left out.
     */
    void startActivityForLicensing(Context context, String uuid, String productId) {
        Logger.d("startActivityForLicensing by Client[" + this.mPackageName + "]", getClass());
        Intent intent = new Intent();
        intent.setAction(this.mPackageName + ".ACTION.LICENSING");
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("sdk_version", "3.0.2");
        if (uuid != null) {
            intent.putExtra("licensed_broadcast", uuid);
        }
        if (productId != null && productId.trim().length() > 0) {
            intent.putExtra("in_app_purchase_id", productId);
        }
        context.startActivity(intent);
    }

    /**
     * Inserts one row of package and version into the client's useropen provider. The returned URI
     * is not checked.
     */
    void sendUserOpenAppLog(Context context, String pkg, Integer versionId) {
        Uri uri = userOpenProviderUri(this.mPackageName);
        ContentValues values = new ContentValues();
        values.put("pkg", pkg);
        values.put("versionId", versionId);
        context.getContentResolver().insert(uri, values);
        Logger.d("sentUserOpenAppLog by using Uri: " + uri, getClass());
    }

    /**
     * True only for one exact client package name.
     */
    private boolean isSmartClient() {
        return "net.smart.appstore.client".equals(this.mPackageName);
    }

    /**
     * True only when the first column of the first row equals 16, the MARKET_MANAGED value. A
     * missing cursor, an empty result or any exception gives false. The cursor is always closed in
     * finally.
     */
    boolean isSubscribe(Context context, String productId) {
        Uri uri = subscribeInfoProvderUri(this.mPackageName);
        Cursor cursor = context.getContentResolver().query(uri, null, null, new String[]{productId, "3.0.2"}, null);
        boolean subscribed = false;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                subscribed = 16 == cursor.getInt(0);
                if (Logger.DEBUG) {
                    Logger.d(new StringBuilder("Subscribed: ").append(subscribed).toString(), Client.class);
                }
            } else if (Logger.DEBUG) {
                Logger.d("No Subscribe Cursor.", Client.class);
            }
        } catch (Exception e) {
            subscribed = false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return subscribed;
    }

    /**
     * The worker thread and its timeout thread both report through responseable, so lrl.result is
     * called exactly once per check. That call comes at the latest about 10 seconds after start.
     */
    void checkLicense(final Context ctx, final String packageName, final LicenseValidator lv, final CheckLicenseListener lrl) {
        new Thread() {
            private static final int TIMEOUT_MS = 10000;
            private boolean responsed;

            // This is an atomic check-and-set, so the first caller wins. For example, if the
            // license result comes at 3 s, the timeout thread gets false at 10 s and stays silent.
            private synchronized boolean responseable() {
                if (this.responsed) {
                    return false;
                }
                this.responsed = true;
                return true;
            }

            private void checkAppManaged(String productId) {
                // This unsynchronized read is only a shortcut. responseable is what actually
                // prevents a second report.
                if (this.responsed) {
                    return;
                }
                int responseCode;
                Uri uri = Client.checkAppManagedProvderUri(Client.this.mPackageName);
                Cursor cursor = ctx.getContentResolver().query(uri, null, null, new String[]{packageName, "3.0.2"}, null);
                try {
                    // A missing or empty app-managed result is reported as NOT_LICENSED (2).
                    if (cursor == null || !cursor.moveToFirst()) {
                        if (Logger.DEBUG) {
                            Logger.d("No App Managed Cursor.", Client.class);
                        }
                        if (responseable()) {
                            lrl.result(2, Client.this, null);
                        }
                        return;
                    }
                    responseCode = cursor.getInt(0);
                    if (16 == responseCode) {
                        // the second column is read but not used
                        cursor.getInt(1);
                    }
                } catch (Exception e) {
                    if (Logger.ERROR) {
                        Logger.e("Get App Managed Cursor data failure.", e, Client.class);
                    }
                    if (responseable()) {
                        lrl.result(2, Client.this, null);
                    }
                    return;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                if (Logger.DEBUG) {
                    Logger.d(new StringBuilder("App Managed Resp Code: ").append(responseCode).toString(), Client.class);
                }
                // Codes 16, 17, 257, 258 and 259 are passed through unchanged. Any other value is
                // reported as NOT_LICENSED; for example, a provider value of 1 becomes 2.
                switch (responseCode) {
                    case 16:
                    case 17:
                    case 257:
                    case 258:
                    case 259:
                        if (responseable()) {
                            lrl.result(responseCode, Client.this, null);
                        }
                        return;
                    default:
                        if (responseable()) {
                            lrl.result(2, Client.this, null);
                        }
                        return;
                }
            }

            // The sleep is about 10 s, and an interrupt only shortens it. TIMEOUT (0) is reported
            // afterwards only if nothing has reported yet.
            private void startTimeout() {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(10000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (responseable()) {
                            if (Logger.DEBUG) {
                                Logger.d("Time out!!", Client.class);
                            }
                            lrl.result(0, Client.this, null);
                        }
                    }
                }.start();
            }

            @Override
            public void run() {
                String userId = null;
                String imei = null;
                String iccid = null;
                int networkOpen = -1;
                byte[] cipher = null;
                byte[] sig = null;
                // The timer starts before the first query, so slow or stuck providers still lead
                // to one result.
                startTimeout();
                Cursor cursor = null;
                try {
                    Uri uri = Client.userInfoProvderUri(Client.this.mPackageName);
                    cursor = ctx.getContentResolver().query(uri, null, null, new String[]{packageName, "3.0.2"}, null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        if (Logger.DEBUG) {
                            Logger.d(new StringBuilder("No userinfo cursor: ").append(cursor).toString(), Client.class);
                        }
                        checkAppManaged(lv.mInAppPurchaseId);
                        return;
                    }
                    // Column layout read here: 0 is userId, 2 is imei, 3 is iccid, 4 is
                    // networkOpen. Column 1 is read as userUid only by getUserInfo.
                    userId = cursor.getString(0);
                    imei = cursor.getString(2);
                    iccid = cursor.getString(3);
                    networkOpen = cursor.getInt(4);
                    // Stored in a static field of LicenseChecker, which shares this value outside
                    // this thread.
                    LicenseChecker.networkOpen = networkOpen;
                    // The first cursor is closed before the variable is reused, so the finally
                    // block only has to close the second one.
                    cursor.close();
                    Uri uri2 = Client.licenseProvderUri(Client.this.mPackageName);
                    cursor = ctx.getContentResolver().query(uri2, null, null, new String[]{packageName, "3.0.2"}, null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        if (Logger.DEBUG) {
                            Logger.d(new StringBuilder("license cursor: ").append(cursor).toString(), Client.class);
                        }
                        checkAppManaged(lv.mInAppPurchaseId);
                        return;
                    }
                    // Column 0 holds the encrypted payload and column 1 its signature, and both
                    // are handed unchanged to verify.
                    cipher = cursor.getBlob(0);
                    sig = cursor.getBlob(1);
                    cursor.close();
                } catch (Exception e) {
                    if (Logger.ERROR) {
                        Logger.e("Get license data from cursor error.", e, Client.class);
                    }
                    checkAppManaged(lv.mInAppPurchaseId);
                    return;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                Logger.d(new StringBuilder("License Cursor Data: \nnetworkopen:").append(networkOpen).toString(), Client.class);
                SignedData responseData = lv.verify(userId, imei, iccid, cipher, sig, networkOpen);
                if (Logger.DEBUG) {
                    Logger.d(new StringBuilder("ResponseData: ").append(responseData).toString(), Client.class);
                }
                // A failed verification falls back to the app-managed check, and so does a monthly
                // app served by any client other than the special one. Only the remaining case
                // reports LICENSED together with the verified data.
                if (responseData == null) {
                    checkAppManaged(lv.mInAppPurchaseId);
                } else if (responseData.isMonthlyApp() && !Client.this.isSmartClient()) {
                    checkAppManaged(lv.mInAppPurchaseId);
                } else if (responseable()) {
                    lrl.result(1, Client.this, responseData);
                }
            }
        }.start();
    }

    /**
     * Same single-report race as checkLicense. The listener gets null values on timeout, on an
     * empty result or on a read exception.
     */
    void getUserInfo(final Context ctx, final String packageName, final UserInfoResultListener uirl) {
        new Thread() {
            private static final int TIMEOUT_MS = 10000;
            private boolean responsed;

            private synchronized boolean responseable() {
                if (this.responsed) {
                    return false;
                }
                this.responsed = true;
                return true;
            }

            private void startTimeout() {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(10000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (responseable()) {
                            uirl.response(Client.this, null, null);
                        }
                    }
                }.start();
            }

            @Override
            public void run() {
                String userId = null;
                String userUid = null;
                startTimeout();
                Uri uri = Client.userInfoProvderUri(Client.this.mPackageName);
                Cursor cursor = ctx.getContentResolver().query(uri, null, null, new String[]{packageName, "3.0.2"}, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        userId = cursor.getString(0);
                        userUid = cursor.getString(1);
                    }
                } catch (Exception e) {
                    if (Logger.ERROR) {
                        Logger.e("Get license data from cursor error.", e, Client.class);
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // An empty or failed query also reports nulls, which the listener cannot tell
                // apart from a timeout.
                if (responseable()) {
                    uirl.response(Client.this, userId, userUid);
                }
            }
        }.start();
    }
}
