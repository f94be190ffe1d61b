/*
 * Runs license checks for the host app against every store client found on the device and delivers
 * one verdict per request. checkAccess queues a LicenseValidator, and runChecks drains the queue
 * at once, giving each validator to every Client together with one shared ResultListener. Client
 * answers arrive through result(), which moves them onto a private background HandlerThread;
 * handleResponse counts them and finishCheck reports allow or dontAllow. mChecksInProgress ties
 * the two sides together: answers for a callback no longer in the set are ignored, and onDestroy
 * empties it and stops the looper.
 */
package net.peltarel.android.licensing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.peltarel.android.licensing.smart.ResourceFactory;
import net.peltarel.android.licensing.smart.SMartClientUtils;

public class LicenseChecker {
    
    private static final String PREFS_FILE = "net.peltarel.android.licensing.LicenseChecker";
    private static final String KEY_FACTORY_ALGORITHM = "DSA";
    
    /**
     * Built once per instance and shared by every LicenseValidator to verify client responses.
     */
    private final PublicKey mPublicKey;
    
    private final String mAndroidId;
    private final String mPackageName;
    private final String mVersionCode;

    /**
     * Callbacks still waiting for client answers; membership decides whether a late answer is
     * still handled.
     */
    private final Set<LicenseCheckerCallback> mChecksInProgress;
    /**
     * Requests waiting to be sent; runChecks polls it until it is empty.
     */
    private final Queue<LicenseValidator> mPendingChecks;

    private final Context mContext;
    private final Handler mHandler;
    /**
     * This class only reads it: when a check ends without signed data and no managing client, the
     * value 0 shows the no-network dialog instead of calling the callback.
     */
    public static int networkOpen = -1;
    

    /**
     * Gathers ANDROID_ID, the package name and the version code once, and starts a background
     * thread that runs until onDestroy quits its looper.
     */
    public LicenseChecker(Context context, Obfuscator contents) {
        mContext = context;
        mChecksInProgress = new HashSet<>();
        mPendingChecks = new ConcurrentLinkedQueue<>();
        mPublicKey = generatePublicKey();
        final SharedPreferences kSharedPref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(kSharedPref, contents);
        
        mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        mPackageName = mContext.getPackageName();
        mVersionCode = getVersionCode(context, mPackageName);
        HandlerThread handlerThread = new HandlerThread("background thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }
    
    /**
     * Turns the embedded Base64 X.509 key into a DSA PublicKey. A decode or key-spec failure
     * becomes IllegalArgumentException and a missing algorithm becomes RuntimeException, so the
     * constructor never ends up with a null key.
     */
    private static PublicKey generatePublicKey() {
        PublicKey pk = null;
        
        try {
            String encodedPublicKey = "MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAGTbwDdEu9Q10GecHCWCRyreJTvzBhF6W/RzWKG6OeRE/6Wg0apd1PDN58vNtF69n7XK2G7wTbE3w68d6xhck5h9hDkJ1gKk5kkx+8fCLZZmBfXUgo1oz8M3iYYCbAkieG4MUIxSZehFrjNljljdHrXBMdOJCgPDUzOocHy/IGgc=";
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            pk = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (Base64DecoderException e) {
            if(Logger.ERROR) Logger.e("Could not decode from Base64.", e, LicenseChecker.class);
            throw new IllegalArgumentException(e);
        } catch (InvalidKeySpecException e) {
            if(Logger.ERROR) Logger.e("Invalid key specification.", e, LicenseChecker.class);
            throw new IllegalArgumentException(e);
        }
        
        return pk;
    }

    /**
     * No in-app purchase id, so validation skips the in-app license step.
     */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        checkAccess(null, callback);
    }
    
    public synchronized void checkAccess(String inAppPurchaseId, LicenseCheckerCallback callback) {
        // When the update check says the app must close, nothing is queued; the callback is passed
        // only to that check.
        if (!SMartClientUtils.isNeedCloseAppToUpdate(mContext, callback)) {
            final LicenseValidator lv = new LicenseValidator(mPublicKey, mAndroidId,
                    mPackageName, mVersionCode, inAppPurchaseId, callback);
            mPendingChecks.offer(lv);
            runChecks();
        }
    }

    /**
     * Runs on the caller's thread inside synchronized checkAccess and rescans installed packages
     * for every queued request. With no client found, dontAllow is called at once and no listener
     * is created.
     */
    private void runChecks() {
        LicenseValidator lv; 
        while ((lv = mPendingChecks.poll()) != null) {
            final Client[] clients = ClientFactory.getClients(mContext);
            final LicenseCheckerCallback lcc = lv.mLicenseCheckerCallback;
            final String inAppPurchaseId = lv.mInAppPurchaseId;
            
            if (clients.length < 1) {
                lcc.dontAllow(LicenseCheckerCallback.DontAllowReason.MISSING_MARKET_CLIENT, new AcquireLicenseHelper(null, inAppPurchaseId));
            } else {
            
                // Registered before any client is asked, so answers posted to the handler pass the
                // contains test in result().
                mChecksInProgress.add(lcc);
                // The listener finishes on the first accepted license, or once as many
                // non-accepting answers as there are clients have arrived.
                final ResultListener rl = new ResultListener(lcc, clients.length, inAppPurchaseId);
                for (Client client : clients) {
                    if(Logger.INFO) Logger.i("Check license with client[" + client.mPackageName + "]", LicenseChecker.class);
                    client.checkLicense(mContext, mPackageName, lv, rl);
                }
            }
        }
    }
    
    /**
     * Sent only after a successful check, carrying the host package name.
     */
    private void broadcastAppUseAllow() {
        final Intent intent = new Intent("net.peltarel.android.licensing.ACTION.APP_USE_ALLOLW");
        intent.putExtra("package_name", mPackageName);
        mContext.sendBroadcast(intent);
    }
    
    private void sendUserOpenLog(Client client) {
        // The version code string is parsed back to an int for the log call.
        client.sendUserOpenAppLog(mContext, mPackageName, Integer.valueOf(mVersionCode));
    }
    
    /**
     * Per-request aggregator shared by all queried clients. mCheckClientSize counts the answers
     * still expected, mAppManagedClients collects clients later offered through
     * AcquireLicenseHelper, and currentClient is the last client that answered, which receives the
     * open log.
     */
    private class ResultListener implements Client.CheckLicenseListener {
        private final LicenseCheckerCallback mCallback;
        private final ArrayList<Client> mAppManagedClients;
        private int mCheckClientSize;
        private final String mInAppPurchaseId;
        private SignedData mSignedData;
        private Client currentClient;
        
        public ResultListener(LicenseCheckerCallback callback, int clientSize, String inAppPurchaseId) {
            mCallback = callback;
            mCheckClientSize = clientSize;
            mInAppPurchaseId = inAppPurchaseId;
            mAppManagedClients = new ArrayList<>();
        }
        
        /**
         * Removes the callback first, so answers still in flight are dropped. With signed data it
         * broadcasts, logs the open, resets sdkCancel and calls allow. Otherwise it reports
         * NO_LICENSE with the collected clients; if there are none, networkOpen 0 shows a dialog
         * without calling the callback, and any other value reports MISSING_MARKET_CLIENT.
         */
        private synchronized void finishCheck() {
            mChecksInProgress.remove(mCallback);
            
            if (this.mSignedData != null) {
                broadcastAppUseAllow();
                sendUserOpenLog(currentClient);
                Logger.d("sdkCancel=false", getClass());
                sdkCancel = false;
                mCallback.allow();
            } else {
                Client[] clients = null;
                
                synchronized (mAppManagedClients) {
                    final int clientSize = mAppManagedClients.size(); 
                    if (clientSize > 0) {
                        clients = mAppManagedClients.toArray(new Client[clientSize]);
                    }
                }
                
                if (clients != null && clients.length > 0) {
                    AcquireLicenseHelper ald = new AcquireLicenseHelper(clients, mInAppPurchaseId);
                    mCallback.dontAllow(LicenseCheckerCallback.DontAllowReason.NO_LICENSE, ald);
                }
                else if(networkOpen==0){
                    
                    AlertDialog.Builder bdr = new AlertDialog.Builder(mContext);

                    final ResourceBundle rb = ResourceFactory.getResourceBundle(); 
                    bdr.setTitle(rb.getString("S_Club_Message"));
                    bdr.setMessage(rb.getString("DIALOG_NO_NETWORK"));
                    bdr.setPositiveButton(rb.getString("FET_BT_CLOSE"),null);

                    bdr.show();
                }
                else {
                    AcquireLicenseHelper ald = new AcquireLicenseHelper(null, mInAppPurchaseId);
                    mCallback.dontAllow(LicenseCheckerCallback.DontAllowReason.MISSING_MARKET_CLIENT, ald);
                }
            }
            
        }
        
        @Override
        public void result(final int responseCode, final Client client, final SignedData respData) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(Logger.INFO) Logger.i("Client[" + client.mPackageName + "] resp code: " + responseCode, ResultListener.class);
                    // Ignores answers arriving after finishCheck or onDestroy.
                    if (mChecksInProgress.contains(mCallback)) {
                        handleResponse(responseCode, client, respData);
                    }
                }
            });
        }
        
        /**
         * Code 1, which the exception calls LICENSED, may accept at once; code 16 adds the client
         * to mAppManagedClients; every other code only counts down. Example with three clients
         * answering 16, 0, 16: the counter goes 3, 2, 1, 0, then finishCheck reports NO_LICENSE
         * with two clients.
         */
        private void handleResponse(int responseCode, Client client, SignedData signedData) {
            this.currentClient = client;
            if (client == null) {
                throw new NullPointerException("Client cant be null at check license response.");
            }
            
            final Client currentClient = client;
            
            switch (responseCode) {
                case 1: {
                    if (signedData == null) {
                        throw new NullPointerException("SignedData cant be null when response code is LICENSED.");
                    }
                    
                    // Monthly apps re-check the subscription at most once per 24 hours. Inside
                    // that window the license is accepted directly. When a check is due and the
                    // client says not subscribed, the client joins the managed list and the answer
                    // counts as non-accepting.
                    if (signedData.isMonthlyApp()) {
                        if (needCheckSubscribe()) {
                            if (currentClient.isSubscribe(mContext, mPackageName)) {
                                saveCheckSubscribePassTime();
                                mSignedData = signedData;
                                finishCheck();
                                return;
                            }
                            
                            mAppManagedClients.add(client);
                            break;
                        }
                    }
                    
                    // Accepting returns without decrementing; the callback is already removed, so
                    // remaining answers are ignored.
                    mSignedData = signedData;
                    finishCheck();
                    return;
                }
                case 16: {
                    mAppManagedClients.add(client);

                    break;
                }
            }
            
            
            // Only the last outstanding non-accepting answer triggers finishCheck.
            if (--mCheckClientSize == 0) {
                finishCheck();
            }
        }
    }
    
    public synchronized void onDestroy() {
        // Once the looper has quit, later client answers can no longer be posted, and any that
        // were waiting are discarded along with the queued requests.
        mHandler.getLooper().quit();
        mChecksInProgress.clear();
        mPendingChecks.clear();
    }
    
    /**
     * Returns versionCode as a decimal string, or "" when the package is not found.
     */
    static String getVersionCode(Context context, String packageName) {
        String versionCode;
        
        try {
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            if(Logger.ERROR) Logger.e("Package not found. could not get version code.", e, LicenseChecker.class);
            versionCode = "";
        }
        
        return versionCode;
    }

    private final PreferenceObfuscator mPreferences;
    
    /**
     * True when no pass time is stored or it is more than 24 hours old. With a stored value s, a
     * check at exactly s + 86,400,000 ms gives false, and one millisecond later gives true.
     */
    private boolean needCheckSubscribe() {
        String time = mPreferences.getString("checkSubscribePassTime", null);
        boolean needCheck = true;
        
        if (time == null) {
            needCheck = true;
        } else {
            long t = System.currentTimeMillis();
            long ONE_DAY = 24 * 60 * 60 * 1000;
            needCheck = t - ONE_DAY > Long.parseLong(time);
            
            if (Logger.DEBUG) {
                Logger.d("Need Subscribe Check: " + needCheck, LicenseChecker.class);
            }
        }
        
        return needCheck;
    }
    
    /**
     * Stores the current time in milliseconds as a decimal string and commits it right away.
     */
    private void saveCheckSubscribePassTime() {
        long t = System.currentTimeMillis();
        
        mPreferences.putString("checkSubscribePassTime", ""+t);
        mPreferences.commit();
    }
   
    /**
     * Reset to false on every allow; nothing else in this class reads it.
     */
    public static boolean sdkCancel=false;
}
