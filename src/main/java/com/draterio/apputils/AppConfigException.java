package com.draterio.apputils;

/**
 * The cloud has no configuration for the app.
 */
public class AppConfigException extends CloudException {

    private static final long serialVersionUID = 1L;

    public AppConfigException(String message) {
        super(message);
    }
}
