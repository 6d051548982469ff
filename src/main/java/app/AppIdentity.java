package app;

import android.content.Context;

/** The host app as reports name it: its package name. */
public class AppIdentity {
    private final String packageName;

    public AppIdentity(Context context) {
        this.packageName = context.getPackageName();
    }

    @Override
    public String toString() {
        return packageName;
    }
}
