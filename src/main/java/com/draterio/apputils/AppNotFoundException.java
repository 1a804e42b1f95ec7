package com.draterio.apputils;

/**
 * The cloud does not know the app.
 */
public class AppNotFoundException extends CloudException {

    private static final long serialVersionUID = 1L;

    public AppNotFoundException(String message) {
        super(message);
    }
}
