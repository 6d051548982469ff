package com.sdk.api;

/**
 * Thrown when the SDK configuration is missing or invalid.
 */
public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }
}
