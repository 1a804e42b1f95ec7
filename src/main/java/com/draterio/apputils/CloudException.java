package com.draterio.apputils;

/**
 * Base of the errors that a call to the cloud reports.
 */
public class CloudException extends Exception {

    private static final long serialVersionUID = 1L;

    public CloudException() {
        super();
    }

    public CloudException(String message) {
        super(message);
    }

    public CloudException(Throwable cause) {
        super(cause);
    }
}
