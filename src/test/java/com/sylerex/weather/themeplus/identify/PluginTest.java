/*
 * Robolectric tests of the plug-in's theme and identify activities. With the main program
 * installed, the theme screen forwards to it and finishes. Without it, a dialog offers install or
 * uninstall, and every way out finishes the activity. PluginLauncher reuses the static helpers
 * here.
 */
package com.sylerex.weather.themeplus.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.sylerex.weather.themeplus.dragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /** What the launcher icon sends. */
    static Intent launcherIntent() {
        // Uses the same action, category and explicit component a launcher uses, so the activity
        // starts as it would from its icon.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ThemeActivity.class.getName());
    }

    /** Installs the main program under the plug-in's uid, as the shared user id does. */
    static void installMainProgram() {
        // Gives the package the plug-in's own uid, matching what a shared user id yields.
        PackageInfo main = new PackageInfo();
        main.packageName = "com.sylerex.bgtweather";
        main.applicationInfo = new ApplicationInfo();
        main.applicationInfo.packageName = main.packageName;
        main.applicationInfo.uid = RuntimeEnvironment.getApplication().getApplicationInfo().uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(main);
    }

    static ThemeActivity startThemeActivity() {
        // setup drives create, start and resume, so whatever the activity does on launch has
        // happened by the time this returns.
        return Robolectric.buildActivity(ThemeActivity.class, launcherIntent()).setup().get();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the messages the click posted, so its effects are visible to
        // the asserts that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsTheMainProgramWhenItIsInstalled() {
        installMainProgram();
        ThemeActivity activity = startThemeActivity();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The forwarded intent names the main program's activity explicitly, with a view action, a
        // fixed data URI and no animation.
        assertEquals("com.sylerex.bgtweather.MainActivity", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("weather://weather/url?", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheMainProgramTheDialogOffersItsInstall() {
        ThemeActivity activity = startThemeActivity();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.install_main), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.description), shadowOf(dialog).getMessage());
        // The icon is checked through the resource id its drawable was created from.
        ImageView icon = dialog.findViewById(android.R.id.icon);
        assertEquals(R.drawable.bgt_w_launcher32x32, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Install", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Install is the negative button, and it opens the store's details page for the main
        // program.
        click(AlertDialog.BUTTON_NEGATIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.sylerex.bgtweather", started.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uninstallCancelAndBackEachFinish() {
        ThemeActivity uninstalled = startThemeActivity();
        assertEquals("Uninstall", ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Uninstall is the positive button, and it asks the system to delete the plug-in's own
        // package.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(uninstalled).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("package:com.sylerex.weather.themeplus.dragon", started.getDataString());
        assertTrue(uninstalled.isFinishing());

        ThemeActivity cancelled = startThemeActivity();
        // Cancelling the dialog without a button must also finish the activity; the idle lets the
        // cancel callback run.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());

        ThemeActivity back = startThemeActivity();
        // Back is sent to the activity itself rather than through the dialog.
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
    }

    @Test
    public void identifyActivityAnswersOk() {
        // The identify activity sets RESULT_OK and finishes during setup, with no user input.
        Activity activity = Robolectric.buildActivity(AndroidIdentifyActivity.class).setup().get();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
