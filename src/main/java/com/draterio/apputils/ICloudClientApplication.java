package com.draterio.apputils;

/**
 * Implemented by an application that names itself to the cloud in each request.
 */
public interface ICloudClientApplication {

    String getAppName();

    String getAppID();

    String getOsVersion();

    String getAppVersion();

    /** The language code used when communicating with the cloud. */
    String getCommsLanguageCode();
}
