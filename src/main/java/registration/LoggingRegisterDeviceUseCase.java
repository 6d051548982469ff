/*
 * Logs each register call under a fixed tag, including the callback's string form, then delegates
 * unchanged to the wrapped use case.
 */
package registration;

import com.teragence.client.Logger;

public class LoggingRegisterDeviceUseCase implements RegisterDeviceUseCase {

    private final RegisterDeviceUseCase useCase;

    public LoggingRegisterDeviceUseCase(RegisterDeviceUseCase useCase) {
        this.useCase = useCase;
    }

    @Override
    public void register(RegisterDeviceCallback callback) {
        Logger.log("RegisterDeviceUseCase", "execute() called with: callback = [" + callback + "]");
        useCase.register(callback);
    }
}
