package counter;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import record.RegistrationRecord;

/** The device's registration (the counter the service gave it), kept in SharedPreferences. */
public class CounterProvider {
    private static final String PREFS = "teragence_registration";
    private static final String KEY_RECORD = "record";

    private final Gson gson = new Gson();
    private final SharedPreferences prefs;

    public CounterProvider(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void save(RegistrationRecord record) {
        prefs.edit().putString(KEY_RECORD, gson.toJson(record)).commit();
    }

    public void clear() {
        prefs.edit().remove(KEY_RECORD).commit();
    }

    public RegistrationRecord getCounter() {
        String json = prefs.getString(KEY_RECORD, null);
        if (json == null) {
            throw new IllegalStateException("Device is not registered");
        }
        return gson.fromJson(json, RegistrationRecord.class);
    }
}
