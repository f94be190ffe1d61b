/*
 * Acts as the theme's launcher entry. It asks ThemeManager whether an accepted main program shares
 * this package's user id. If one does, it opens that program's main activity with a weather view
 * URI and closes. If none does, it shows a dialog offering to uninstall this theme or to open the
 * store page for the main program. Every branch, including cancelling the dialog and pressing
 * back, ends by finishing the activity.
 */
package com.sylerex.weather.themeplus.identify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sylerex.weather.themeplus.dragon.R;

/**
 * theme install activity
 * 
 */
public class ThemeActivity extends Activity {

    /**
     * The launch below always targets this fixed package, whichever of the accepted main program
     * names ThemeManager found.
     */
    static private final String sMainProgramPackName = "com.sylerex.bgtweather";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ThemeManager thememanager = new ThemeManager(this);
        String mainProgramPackageName = thememanager.getMainProgramPackageName();

        // ThemeManager returns an empty string when no accepted program is found. The null test
        // adds a second guard.
        if (mainProgramPackageName != null && !mainProgramPackageName.equals("")) {
            // start main activity
            Intent intent = new Intent();
            try {
                // CONTEXT_IGNORE_SECURITY allows loading the other package's context without
                // requiring that its code be trusted. The context is used here only to name the
                // target class.
                Context targetContext = createPackageContext(sMainProgramPackName,
                        Context.CONTEXT_IGNORE_SECURITY);
                intent.setClassName(targetContext, "com.sylerex.bgtweather.MainActivity");
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("weather://weather/url?"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Finishes right after launching, so this theme activity does not stay on the back
            // stack.
            finish();
        } else {
            String btnInstall = getResources().getString(R.string.button_install);
            String btnUninstall = getResources().getString(R.string.button_uninstall);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // The dialog is created before its title, icon, message and buttons are set on the
            // AlertDialog itself, not on the builder.
            AlertDialog alert = dialog.create();
            alert.setTitle(R.string.install_main);
            alert.setIcon(R.drawable.bgt_w_launcher32x32);
            alert.setMessage(getResources().getString(R.string.description));
            // This button asks the system to delete this theme's own package, named by the
            // application context.
            alert.setButton(btnUninstall, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String packageURIstring = getApplicationContext().getPackageName();
                    Uri packageURI = Uri.parse("package:" + packageURIstring);
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(uninstallIntent);
                    finish();
                }
            });
            // This button opens the store details page for the main program. Both buttons then
            // close the activity.
            alert.setButton2(btnInstall, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("market://details?id=com.sylerex.bgtweather");
                    intent.setData(uri);

                    startActivity(intent);
                    finish();
                }
            });
            // Closing the dialog with back or by touching outside it also ends the activity, so no
            // blank layout is left on screen.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            alert.show();
        }
    }

    /**
     * Back finishes the activity and is still passed on to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
