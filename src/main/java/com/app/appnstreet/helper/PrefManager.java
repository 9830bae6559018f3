/*
 * Reads the saved token from the app's private preferences file; with none saved, getToken gives
 * an empty string rather than null.
 */
package com.app.appnstreet.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    private static final String PREF_NAME = "appnstreet";
    private static final String KEY_TOKEN = "token";
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return pref.getString(KEY_TOKEN, "");
    }
}
