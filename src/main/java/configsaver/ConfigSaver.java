package configsaver;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists the version of the test config in use. */
public class ConfigSaver {
    public static final String PREFS = "teragence_config";
    public static final String KEY_VERSION = "version";

    private final SharedPreferences prefs;

    public ConfigSaver(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void save(int version) {
        prefs.edit().putInt(KEY_VERSION, version).commit();
    }
}
