/*
 * Starts a server-side product purchase in the store client for the calling activity. Both public
 * entry points share one routine. It validates the arguments, checks that the client is installed
 * and supports the feature, then launches the client's purchase activity with the arguments as
 * intent extras. The force flag decides whether a missing or too-old client also gets a download
 * dialog. The return code tells the caller which path was taken.
 */
package net.peltarel.android.licensing.smart;

import android.app.Activity;
import android.content.Intent;

public final class ServerProductPurchase {

	/**
	 * Return codes of requestPayment and requestClientAndPayment.
	 */
	public static final int RETURN_FORWARD_TO_PURCHASE = 1;

	public static final int RETURN_NO_CLIENT = 2;

	public static final int RETURN_UNSUPPORTED = 3;

	/**
	 * @param activity to start purchase activity.
	 * @param storeName store name, must not be blank.
	 * @param paymentId order id, 1 to 64 letters or digits.
	 * @param dMd5 DMD5 identifier, must not be blank.
	 * @return RETURN_FORWARD_TO_PURCHASE if forwarded to the purchase page, RETURN_NO_CLIENT if the client is
	 *         not installed, RETURN_UNSUPPORTED if the client doesn't support the API.
	 */
	public static final int requestPayment(Activity activity, String storeName, String paymentId, String dMd5) {
		return _requestClientAndPayment(activity, storeName, paymentId, dMd5, false);
	}

	/**
	 * Same as requestPayment, but offers to download the client when it is missing or outdated.
	 */
	public static final int requestClientAndPayment(Activity activity, String storeName, String paymentId, String dMd5) {
		return _requestClientAndPayment(activity, storeName, paymentId, dMd5, true);
	}

	/**
	 * Checks run in a fixed order, so a null activity is reported before blank strings, and blank
	 * strings before the format check.
	 */
	private static final int _requestClientAndPayment(Activity activity, String storeName, String paymentId,
			String dMd5, boolean force) {
		/* validate arguments */
		if (activity == null) {
			throw new IllegalArgumentException("Activity is null.");
		}
		else if (isBlankString(storeName)) {
			throw new IllegalArgumentException("StoreName is blank.");
		}
		else if (isBlankString(paymentId)) {
			throw new IllegalArgumentException("PaymentId is blank.");
		}
		else if (isBlankString(dMd5)) {
			throw new IllegalArgumentException("DMD5 is blank.");
		}
		else if (!paymentId.matches("[0-9a-zA-Z]{1,64}")) {
			throw new IllegalArgumentException("PaymentId(" + paymentId + ") is illegal.");
		}

		// The install check comes before the support check, so an absent or differently signed
		// client always yields RETURN_NO_CLIENT, whatever force is.
		if (!SMartClientUtils.isClientInstalled(activity)) {
			if (force) {
				SMartClientUtils.downloadClient(activity, false);
			}
			return RETURN_NO_CLIENT;
		}
		else if (!SMartClientUtils.isSupport(SMartClientUtils.SUPPORT_SERVER_PORDUCT_PURCHASE, activity)) {
			if (force) {
				// true selects the upgrade message rather than the install message.
				SMartClientUtils.downloadClient(activity, true);
			}
			return RETURN_UNSUPPORTED;
		}
		else {
			Intent intent = new Intent("net.smart.appstore.client.action.SERVER_PROD_PURCHASE");
			// The same SDK version string that isSupport passes to the client.
			intent.putExtra("sdkVer", "3.0.2");
			intent.putExtra("pkgId", activity.getPackageName());
			intent.putExtra("paymentId", paymentId);
			intent.putExtra("storeName", storeName);
			intent.putExtra("dMd5", dMd5);

			/* Call payment activity */
			activity.startActivity(intent);

			// Returned once the intent is started; the outcome of the purchase is not reported
			// here.
			return RETURN_FORWARD_TO_PURCHASE;
		}
	}

	/**
	 * Whitespace-only text also counts as blank.
	 */
	private static final boolean isBlankString(String str) {
		return (str == null || str.trim().length() == 0);
	}
}
