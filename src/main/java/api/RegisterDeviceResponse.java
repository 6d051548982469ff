package api;

public class RegisterDeviceResponse {
    private long counter;

    public long getCounter() {
        return counter;
    }
}
