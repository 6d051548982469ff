// Stand-in for androidx.work (Google Maven only, not served here): the one call the code makes. Nothing is scheduled.
package androidx.work;

import android.content.Context;

public final class WorkManager {
    private static final WorkManager INSTANCE = new WorkManager();

    private WorkManager() {
    }

    public static WorkManager getInstance(Context context) {
        return INSTANCE;
    }
}
