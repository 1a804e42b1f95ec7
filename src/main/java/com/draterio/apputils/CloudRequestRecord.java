package com.draterio.apputils;

/**
 * Marks an object that is sent as the JSON body of a request to the cloud's resource path.
 */
public interface CloudRequestRecord {
}
