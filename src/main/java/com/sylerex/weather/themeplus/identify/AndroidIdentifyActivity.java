/*
 * Finishes with RESULT_OK on every resume, so whoever started it always gets success back from
 * onResume. setInspector builds an inspector whose ServerManagedRule uses an AESEncryptor keyed by
 * the salt, this package name and the device's ANDROID_ID. It then runs inspect on a separate
 * thread. TheInspectorCallback turns each outcome into a result code and closes the activity, and
 * only giveStar reports RESULT_OK.
 */
package com.sylerex.weather.themeplus.identify;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.sylerex.michelin.AESEncryptor;
import com.sylerex.michelin.Constants;
import com.sylerex.michelin.MichelinInspector;
import com.sylerex.michelin.MichelinInspectorCallback;
import com.sylerex.michelin.ServerManagedRule;

public class AndroidIdentifyActivity extends Activity {
    private MichelinInspector mInspector;
    private MichelinInspectorCallback mLicenseCheckerCallback;
    private static final String TAG = "9s-Weather plug-in";

    /**
     * This runs before any check could report, so the result is always RESULT_OK and the activity
     * closes at once.
     */
    public void onResume() {
        super.onResume();

        Log.d(TAG, "android identify:");
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void setInspector() {
        Log.e(TAG, "setInspector() ----for android License check----");
        // ANDROID_ID ties the encryptor, and so the stored rule data, to this device as well as to
        // this package.
        String deviceId = android.provider.Settings.Secure.getString(
                getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        mLicenseCheckerCallback = new TheInspectorCallback();
        mInspector = new MichelinInspector(AndroidIdentifyActivity.this,
                new ServerManagedRule(AndroidIdentifyActivity.this, new AESEncryptor(
                        Constants.SALT, getPackageName(), deviceId)),
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC57QZpCyNR0Akxkf5tGtdKTpHovisKWpAWgTBBB29uFTlPPHveLjPa4dYe1TCzhPDbuMiXtVDNNAnGyj3mIUGLxMlZn2YDUObx6dmkJTA8welE9kEzUO4ao10wlDXoHye1ZGXh0IRC+yNAourn4oL3Vk6wOBDrnTSbFsJPNHlq1QIDAQAB");

        // The inspection runs off the UI thread. Looper.prepare gives this thread a Looper, which
        // Android requires before a Toast can be created here.
        new Thread() {
            public void run() {
                Looper.prepare();
                try {
                    Log.e(TAG, "checking license");
                    mInspector.inspect(mLicenseCheckerCallback);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(AndroidIdentifyActivity.this,
                            "License check error = " + e.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    // Any exception thrown by inspect ends the activity with RESULT_CANCELED, the
                    // same as a refused license.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        }.start();
    }

    /**
     * Every outcome sets a result and then finishes the activity, so each inspection closes it
     * exactly once through one of these methods.
     */
    private class TheInspectorCallback implements MichelinInspectorCallback {

        public void giveStar(int reason) {
            Log.e(TAG, "Allow");
            setResult(Activity.RESULT_OK);
            finish();
        }

        public void doNothing(int inspectStatus, int reason) {
            Log.e(TAG, "Do Nothing");
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        /**
         * The user sees a toast only for a refusal or an inspection error, while doNothing cancels
         * silently.
         */
        public void noStar(int state) {
            Log.e(TAG, "Do Not Allow");
            Toast toast = Toast.makeText(AndroidIdentifyActivity.this, "License not alowed !",
                    Toast.LENGTH_LONG);
            toast.show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        public void inspectionError(InspectionErrorCode errorCode) {
            Log.d(TAG, "inspection error :" + errorCode);
            Toast toast = Toast.makeText(AndroidIdentifyActivity.this, "License inspection error !",
                    Toast.LENGTH_LONG);
            toast.show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
