/*
 * Lets the caller of a refused licence check ask a store client for a licence. The checker builds
 * it from the clients it found and the in-app purchase id, and acquireLicense chooses its path by
 * how many clients there are.
 */
package net.peltarel.android.licensing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.peltarel.android.licensing.smart.SMartClientUtils;

/**
 * Handed to LicenseCheckerCallback.dontAllow with the clients that sell the app, so the caller
 * can ask one of them for a license.
 */
public class AcquireLicenseHelper {
    /**
     * May be null or empty, in which case acquireLicense falls back to downloading the store
     * client.
     */
    private final Client[] mClients;
    /**
     * Passed as-is to whichever client's licensing screen is started.
     */
    private final String mInAppPurchaseId;

    AcquireLicenseHelper(Client[] clients, String inAppPurchaseId) {
        mClients = clients;
        mInAppPurchaseId = inAppPurchaseId;
    }

    /**
     * Starts the licensing screen of the client; with several, the user picks one by its label
     * first. With no client, offers the store client's download.
     */
    public void acquireLicense(final Context context) {
        if (mClients == null || mClients.length == 0) {
            SMartClientUtils.downloadClient(context);
        } else if (mClients.length == 1) {
            mClients[0].startActivityForLicensing(context, null, mInAppPurchaseId);
        } else {
            // Labels follow client order, so the index the dialog reports in which picks the
            // client at that same position.
            String[] labels = new String[mClients.length];
            for (int i = 0; i < mClients.length; i++) {
                labels[i] = mClients[i].mLabel;
            }
            new AlertDialog.Builder(context).setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mClients[which].startActivityForLicensing(context, null, mInAppPurchaseId);
                }
            }).show();
        }
    }
}
