package com.draterio.apputils;

/**
 * A record whose requests go to the cloud's resources path; the cloud answers with the records
 * wrapped in a JSON string.
 */
public abstract class CloudRecord {
}
