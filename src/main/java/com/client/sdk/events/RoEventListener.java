package com.client.sdk.events;

/**
 * Receives the events the SDK's event tasks raise.
 */
public interface RoEventListener {
    void onEvent(RoEvent event);
}
