/*
 * Contract for registering the device, with the result reported through a success or an error
 * callback.
 */
package registration;

public interface RegisterDeviceUseCase {

    interface RegisterDeviceCallback {
        void onSuccess();
        void onError(Exception error);
    }

    void register(RegisterDeviceCallback callback);

}
