package record;

import api.RegisterDeviceResponse;

public class RegistrationRecord {
    private final RegisterDeviceResponse response;
    private final long registeredAt;

    public RegistrationRecord(RegisterDeviceResponse response, long registeredAt) {
        this.response = response;
        this.registeredAt = registeredAt;
    }

    public long getCount() {
        return response.getCounter();
    }
}
