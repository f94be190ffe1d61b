package net.peltarel.android.licensing;

import android.content.SharedPreferences;

/**
 * SharedPreferences whose string values are stored through an Obfuscator. Values put are written
 * by commit().
 */
public class PreferenceObfuscator {
    private final SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;
    /**
     * Created by the first putString and cleared by commit, so put values are not seen by
     * getString until committed.
     */
    private SharedPreferences.Editor mEditor;

    public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
        mPreferences = sp;
        mObfuscator = o;
    }

    public String getString(String key, String defValue) {
        String value = mPreferences.getString(key, null);
        return value == null ? defValue : mObfuscator.unobfuscate(value, key);
    }

    public void putString(String key, String value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        mEditor.putString(key, mObfuscator.obfuscate(value, key));
    }

    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
}
