package com.draterio.apputils;

/**
 * The device has no network connection.
 */
public class OfflineException extends CloudException {

    private static final long serialVersionUID = 1L;
}
