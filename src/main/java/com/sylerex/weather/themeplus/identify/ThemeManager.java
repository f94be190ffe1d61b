/*
 * Finds which of three accepted main program packages is installed under the same Linux user id as
 * this package. The constructor runs the steps in order: it reads this package's uid, then lists
 * every package sharing that uid, and keeps the list for getMainProgramPackageName to scan. The
 * package list is built once, so later installs are not seen by an existing instance.
 */
package com.sylerex.weather.themeplus.identify;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Class for themes
 * 
 */
public class ThemeManager {

    private static final String TAG = "ThemeManager";
    /**
     * Null when the system returns no packages for mUserId.
     */
    private String[] mPackageNames;
    private Context mContext;
    /**
     * Stays -1 when this package's own info cannot be found.
     */
    private int mUserId = -1;
    private PackageManager mPackageManager;

    /**
     * ThemeManager constructor
     * 
     * @param context
     *            the context of the calling activity
     */
    public ThemeManager(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        // This must run before getThemesPackageNames, which reads mUserId.
        mUserId = getUserID(mContext, mPackageManager);
        mPackageNames = getThemesPackageNames();
    }

    /**
     * Returns the uid of this package; the main program is looked up among
     * the packages sharing this uid.
     */
    private int getUserID(Context context, PackageManager packagemanager) {
        // Uses the mContext and mPackageManager fields, which the constructor has already set.
        int userid = -1;
        String myPackageName = mContext.getPackageName();
        try {
            PackageInfo myPackageInfo = mPackageManager.getPackageInfo(myPackageName, 0);
            userid = myPackageInfo.applicationInfo.uid;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return userid;
    }

    /**
     * Get all package names of themes belongs to this id user
     * 
     * @return The array of package names of themes belongs to this id user
     */
    private String[] getThemesPackageNames() {
        // Both a null and an empty array are normalised to null.
        String[] packagenames = mContext.getPackageManager().getPackagesForUid(mUserId);
        if (packagenames == null || packagenames.length == 0)
            return null;
        else
            return packagenames;
    }

    /**
     * Finds the installed main program among the packages of this user id.
     * 
     * @return the main program's package name, or an empty string
     */
    public String getMainProgramPackageName() {

        String mainProgName = "";
        int i;

        // This requires mPackageNames to be non-null. The scan stops at the first entry equal to
        // any of the three accepted names. For example, if the list holds this theme and the
        // second accepted name, the result is that second name. With no match, the result stays
        // "".
        for (i = 0; i < mPackageNames.length; i++) {
            if (mPackageNames[i].equals("com.sylerex.bgtweather")) {
                mainProgName = mPackageNames[i];
                break;
            }
            if (mPackageNames[i].equals("com.sylerex.fet.bgtweather")) {
                mainProgName = mPackageNames[i];
                break;
            }
            if (mPackageNames[i].equals("com.sylerex.hamiweather")) {
                mainProgName = mPackageNames[i];
                break;
            }
        }
        return mainProgName;
    }
}
