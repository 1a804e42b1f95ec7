package com.draterio.apputils;

/**
 * The cloud does not accept this version of the app.
 */
public class AppVersionException extends CloudException {

    private static final long serialVersionUID = 1L;

    public AppVersionException(String message) {
        super(message);
    }
}
