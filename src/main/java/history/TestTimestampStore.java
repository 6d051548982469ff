package history;

import android.content.Context;
import android.content.SharedPreferences;

/** When each test server was last tested, kept in SharedPreferences. */
public class TestTimestampStore {
    private static final String PREFS = "teragence_tests";

    private final SharedPreferences prefs;

    public TestTimestampStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void put(int serverId, long timestamp) {
        prefs.edit().putLong("server_" + serverId, timestamp).commit();
    }
}
