package com.cytefen.shadowvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Static wrapper over the default SharedPreferences. init must run before any read or write. Every
 * write commits synchronously.
 */
public class Setting {
    //prepare key strings
    static final String KEY_APP_LIST= "pref_app_list";
    static final String KEY_BYPASS_MODE = "pref_bypass_mode";
    static final String KEY_PER_APP_ROUTE = "pref_per_app_route";
    private static SharedPreferences mInstance;

    public static void init(Context context){
        // Later calls keep the first instance, so the first context passed wins.
        if (mInstance == null) {
            mInstance = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    private Setting() {}

    public static String read(String key, String defValue) {
        return mInstance.getString(key, defValue);
    }

    public static void write(String key, String value) {
        SharedPreferences.Editor editor = mInstance.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean read(String key, boolean defValue) {
        return mInstance.getBoolean(key, defValue);
    }

    public static void write(String key, boolean value) {
        SharedPreferences.Editor editor = mInstance.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static int read(String key, int defValue) {
        return mInstance.getInt(key, defValue);
    }

    public static void write(String key, int value) {
        SharedPreferences.Editor editor = mInstance.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static Set<String> read(String key, Set<String> set) {
        //Note: don't use return mInstance.getStringset() directly.
        //getStringSet returns reference to the underly data structure. So it
        //cannot be modified. The only way to treat the return value of getStringSet(string, set) as non-null is copy construction
        //by using returned reference as parameter.
        Set<String> ret = mInstance.getStringSet(key, null);
        // Callers get a fresh HashSet they may change. When the key is absent, the given default
        // is returned as is.
        return (ret != null) ? new HashSet<>(ret) : set;
    }

    public static void write(String key, Set<String> value) {
        SharedPreferences.Editor editor = mInstance.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }
}
