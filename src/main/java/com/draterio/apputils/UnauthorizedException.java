package com.draterio.apputils;

/**
 * The cloud refused the credentials, or the account has no token to send.
 */
public class UnauthorizedException extends CloudException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException() {
        super();
    }

    public UnauthorizedException(String message) {
        super(message);
    }
}
