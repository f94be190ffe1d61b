/*
 * Runs the plug-in's two activities under Robolectric and prints, rather than asserts, what a user
 * would meet. It shows either the activity the theme screen launches or the dialog it shows, then
 * the identify activity's result code.
 */
package com.sylerex.weather.themeplus.identify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the plug-in under Robolectric as Android does and prints what the user sees:
 * mvn -q test -Dtest=PluginLauncher [-DmainProgram=true]
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLauncher {

    @Test
    public void launch() {
        // Boolean.getBoolean reads a JVM system property, so -DmainProgram=true installs the main
        // program before the launch.
        if (Boolean.getBoolean("mainProgram")) {
            PluginTest.installMainProgram();
        }
        ThemeActivity theme = PluginTest.startThemeActivity();
        Intent started = shadowOf(theme).getNextStartedActivity();
        // With no started activity the dialog branch runs, printing the latest dialog's title,
        // message and both button texts.
        if (started != null) {
            System.out.println("ThemeActivity started " + started.toUri(0) + " and finished: " + theme.isFinishing());
        } else {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }

        Activity identify = Robolectric.buildActivity(AndroidIdentifyActivity.class).setup().get();
        // Only RESULT_OK is named; any other code prints as RESULT_CANCELED.
        System.out.println("AndroidIdentifyActivity result: "
                + (shadowOf(identify).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
    }
}
