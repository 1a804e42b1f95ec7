package com.draterio.apputils;

/**
 * The cloud has no such resource for the app.
 */
public class AppResourceNotFoundException extends CloudException {

    private static final long serialVersionUID = 1L;

    public AppResourceNotFoundException(String message) {
        super(message);
    }
}
