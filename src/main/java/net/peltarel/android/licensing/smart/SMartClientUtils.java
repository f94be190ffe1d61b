/*
 * Helpers that check the store client app on the device and send the user to get it.
 * isClientInstalled requires the client package to carry the expected signing certificate.
 * isSmartVersionQualified and isSupport gate features on the client's versionCode, and isSupport
 * also runs one content-provider query per feature. isNeedCloseAppToUpdate combines the install
 * and version checks and picks how to prompt from the kind of Context. The dialog and download
 * helpers take their text from ResourceFactory's bundle and open the download page with an
 * ACTION_VIEW intent; isSdkCancel reads a flag that the client keeps for each calling package.
 */
package net.peltarel.android.licensing.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import java.util.ResourceBundle;

import net.peltarel.android.licensing.LicenseCheckerCallback;
import net.peltarel.android.licensing.Logger;

public final class SMartClientUtils {

	public static final String CLIENT_PKG_NAME = "net.smart.appstore.client";

	/**
	 * Compared with the full hex form of each signer certificate; a package with the same name but
	 * a different signer counts as not installed.
	 */
	private static final String OFFICIAL_SIGN = "30820259308201c2a00302010202044ac035ac300d06092a864886f70d01010505003071310b3009060355040613025457310f300d0603550408130654616977616e310f300d06035504071306546169706569310f300d060355040a13066665746e6574310b3009060355040b130269743122302006035504031319636c69656e742e61707073746f72652e736d6172742e6e6574301e170d3039303932383034303335365a170d3337303231333034303335365a3071310b3009060355040613025457310f300d0603550408130654616977616e310f300d06035504071306546169706569310f300d060355040a13066665746e6574310b3009060355040b130269743122302006035504031319636c69656e742e61707073746f72652e736d6172742e6e657430819f300d06092a864886f70d010101050003818d00308189028181008c43cc4f77e5b03395b048531080cdd201045076442955f4eb51589bdb03f3b4c5aa47ba5749254282ec7bd825d6da8a4669ec1c4be876cece47f3c8a8ece800e8d648af077a45a0f7a63837b6ca2033af80a04c98185e176a62141838757cdbf5cd18bdbfdc38e3f61a42ac931f03f1df59594c86bc8ef03324b751b2fa4bb50203010001300d06092a864886f70d01010505000381810042caea4e62ad108484029a5ed7982230efada3e5326dca6f96af2ffa2a0ab9f5fd99d5994888108479f6968800d655f1790838524210524fbfee989bd8529d061f06b42c87fae6e3658c2c8b111ea4e413df95ad4ef66fdd863d014180981f236726c9583721623073c345d02b5726958edaed30bd31328b49f59a5b9f3eb0ba";

	/**
	 * Feature ids accepted by isSupport; any other id makes isSupport return false.
	 */
	public static final int SUPPORT_APP_SELF_PURCHASE = 10;

	public static final int SUPPORT_SERVER_PORDUCT_PURCHASE = 11;

	private static final Uri SDK_PROCESS_CONTENT_URI = Uri
			.parse("content://net.peltarel.android.appstore.client.provider.SdkProcess/Processes");

	/**
	 * Returns true only when an installed, correctly signed client is older than versionCode 300.
	 * A Service then starts the download and stops itself, and an Activity gets a dialog. Any
	 * other Context starts the download and reports MUST_UPDATE_SMART_CLIENT to the callback. A
	 * missing client returns false with no prompt.
	 */
	public static boolean isNeedCloseAppToUpdate(Context ctx, LicenseCheckerCallback licenseCheckerCallback) {
		boolean isClientInstalled = SMartClientUtils.isClientInstalled(ctx);
		if (isClientInstalled && !isSmartVersionQualified(ctx)) {
			if (ctx instanceof Service) {
				downloadClient(ctx);
				((Service) ctx).stopSelf();
			}
			else if (ctx instanceof Activity) {
				downloadClientByDialog(ctx);
			}
			else {
				downloadClient(ctx);
				licenseCheckerCallback.dontAllow(LicenseCheckerCallback.DontAllowReason.MUST_UPDATE_SMART_CLIENT,
						null);
			}
			return true;
		}
		return false;
	}

	public static boolean isClientInstalled(Context ctx) {
		try {
			// GET_SIGNATURES is needed for info.signatures to be filled in.
			PackageInfo info = ctx.getPackageManager().getPackageInfo(CLIENT_PKG_NAME, PackageManager.GET_SIGNATURES);
			Signature[] ss = info.signatures;
			for (Signature s : ss) {
				String cs = s.toCharsString();
				// One matching signer is enough.
				if (cs.equals(OFFICIAL_SIGN)) {
					return true;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	public static final boolean isSmartVersionQualified(Context ctx) {
		PackageManager pm = ctx.getPackageManager();

		try {
			PackageInfo pi = pm.getPackageInfo(CLIENT_PKG_NAME, PackageManager.GET_ACTIVITIES);
			int versionCode = pi.versionCode;
			Logger.d("Smart versionCode: " + versionCode, SMartClientUtils.class);

			// For example, versionCode 299 returns false and 300 returns true; a missing package
			// also returns false.
			if (versionCode < 300) {
				Logger.d("Smart versionCode < 300 ", SMartClientUtils.class);
				return false;
			}
			else {
				Logger.d("Smart versionCode is >= 300 ", SMartClientUtils.class);
				return true;
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static final boolean isSupport(int supportid, Context ctx) {

		String suuportMethod;
		PackageManager pm = ctx.getPackageManager();

		try {
			PackageInfo pi = pm.getPackageInfo(CLIENT_PKG_NAME, PackageManager.GET_ACTIVITIES);
			int versionCode = pi.versionCode;

			// Clients below 160 are treated as lacking every feature, without querying the
			// provider.
			if (versionCode < 160) {
				return false;
			}
			switch (supportid) {
			case SUPPORT_APP_SELF_PURCHASE:
				suuportMethod = "AppSelfPurchase";
				break;
			case SUPPORT_SERVER_PORDUCT_PURCHASE:
				suuportMethod = "ServerProductPurchase";
				break;
			default:
				return false;
			}

			String sdkVer = "3.0.2";
			// For example, SUPPORT_APP_SELF_PURCHASE queries the Support/AppSelfPurchase path of
			// the client's SdkProvider.
			Uri uri = Uri.parse("content://" + CLIENT_PKG_NAME + ".provider.SdkProvider/Support/" + suuportMethod);

			// The SDK version is passed as the only selection argument with no selection clause,
			// so the provider decides what it means.
			Cursor cur = ctx.getContentResolver().query(uri, null, null, new String[] { sdkVer }, null);
			if (cur == null) {
				return false;
			}

			// Only the first column of the first row counts; 1 means supported, and any other
			// value or a read error means not supported.
			if (cur.moveToNext()) {
				try {
					int can = cur.getInt(0);
					return (can == 1) ? true : false;
				}
				catch (Exception e) {
					Logger.e("ClientUtils.isSupport(" + supportid + ")", e, SMartClientUtils.class);
				}
				finally {
					cur.close();
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return false;
	}

	/**
	 * ctx must be able to show a dialog. Continue, cancel and back all dismiss the dialog and
	 * finish ctx when it is an Activity; only continue also opens the download.
	 */
	public static void downloadClientByDialog(final Context ctx) {
		ResourceBundle br = ResourceFactory.getResourceBundle();
		String NO = br.getString("Btn.cancel");
		String OK = br.getString("Btn.continue");
		String title = br.getString("Msg.downloadClient");
		String msg = br.getString("AppSelfPurchase.clientNeedInstall");

		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
				.setPositiveButton(OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						downloadClient(ctx);
						attemptToFinishByContext(ctx);
					}
				}).setNegativeButton(NO, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						attemptToFinishByContext(ctx);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						attemptToFinishByContext(ctx);
					}
				}).show();
	}

	/**
	 * @param context may not be a Activity, doesn't care.
	 */
	private static boolean attemptToFinishByContext(Context context) {
		if (context instanceof Activity) {
			((Activity) context).finish();
			return true;
		}
		return false;
	}

	/**
	 * Dialog variant used by ServerProductPurchase. The flag picks the upgrade or the install
	 * message, and the activity is never finished, whichever choice is made.
	 */
	static void downloadClient(final Activity activity, boolean updateVersionClient) {
		ResourceBundle br = ResourceFactory.getResourceBundle();
		String NO = br.getString("Btn.cancel");
		String OK = br.getString("Btn.continue");
		String title = br.getString("Msg.downloadClient");
		String msg;
		if (updateVersionClient) {
			msg = br.getString("AppSelfPurchase.clientNeedUpgrade");
		}
		else {
			msg = br.getString("AppSelfPurchase.clientNeedInstall");
		}

		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton(OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						downloadClient(activity);
					}
				}).setNegativeButton(NO, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).show();
	}

	public static final void downloadClient(Context ctx) {
		Uri uri = Uri.parse("http://www.appstore.example/appserver/storeclient.apk");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK lets this start from a non-Activity Context such as a Service.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(it);
	}

	/**
	 * Falls back to the bundle's Client.label text when the client package is not found.
	 */
	public static final String getClientAppLabel(Context ctx) {
		String label;
		PackageManager pm = ctx.getPackageManager();

		try {
			ApplicationInfo ai = pm.getApplicationInfo(CLIENT_PKG_NAME, PackageManager.GET_UNINSTALLED_PACKAGES);
			CharSequence cs = ai.loadLabel(pm);
			label = cs.toString();
		}
		catch (PackageManager.NameNotFoundException e) {
			ResourceBundle br = ResourceFactory.getResourceBundle();
			label = br.getString("Client.label");
		}
		return label;
	}

	/**
	 * @param context
	 * @return Whether Sdk operation was canceled in Client window.
	 */
	public static boolean isSdkCancel(Context context) {
		String packageName = context.getPackageName();
		ContentResolver resolver = context.getContentResolver();

		// Asks for the sdk_cancel column of the row that matches this app's package name.
		Cursor cur = resolver.query(SDK_PROCESS_CONTENT_URI, //
				new String[] { "sdk_cancel" }, //
				"packageName=?", //
				new String[] { packageName }, //
				null);
		if (cur != null) {
			try {
				while (cur.moveToNext()) {
					// The loop returns on the first row, so only that row is read; 1 means
					// canceled.
					return cur.getInt(0) == 1;
				}
			}
			finally {
				try {
					// Close errors are ignored so they cannot replace the result.
					cur.close();
				}
				catch (Exception e) {
				}
			}
		}
		// A null cursor or no matching row gives false.
		return false;
	}

}
