/*
 * Supplies the device UUID by asking DeviceUuidStore with the stored context on each call, keeping
 * no copy itself.
 */
package registration;

import android.content.Context;

import com.teragence.client.service.DeviceUuidStore;

import java.util.UUID;

public class ContextUuidProvider implements UuidSource {

    private final Context context;

    public ContextUuidProvider(Context context) {
        this.context = context;
    }

    @Override
    public UUID getUuid() {
        return DeviceUuidStore.getUuid(context);
    }
}
