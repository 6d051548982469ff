/*
 * Supplies the UUID that is sent as the device identifier in registration requests.
 */
package registration;

import java.util.UUID;

public interface UuidSource {
    UUID getUuid();
}
