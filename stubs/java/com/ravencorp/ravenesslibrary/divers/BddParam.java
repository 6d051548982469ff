// Stand-in for the unserved com.ravencorp.ravenesslibrary: the app's settings, kept in SharedPreferences.
package com.ravencorp.ravenesslibrary.divers;

import android.content.Context;
import android.content.SharedPreferences;

public class BddParam {
    private final SharedPreferences prefs;

    public BddParam(Context context) {
        prefs = context.getSharedPreferences("bdd_param", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void set(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
