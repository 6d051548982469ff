package com.sdk.core;

/**
 * Receives the changes of the personalization state of the SDK.
 */
public interface PersonalizationListener {
    void onPersonalizedStarted();

    void onPersonalizedStopped();

    void onPersonalizationUpdated();
}
