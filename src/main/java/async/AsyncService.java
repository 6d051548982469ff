/*
 * Contract for a fetch that reports through a callback, plus stopping it.
 */
package async;

import com.teragence.client.Callback;
import com.teragence.client.service.ServiceResult;

public interface AsyncService {
    void fetch(Callback<ServiceResult> feedback, boolean useNetwork5G);

    void stop();
}
