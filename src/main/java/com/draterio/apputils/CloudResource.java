package com.draterio.apputils;

/**
 * A record the cloud returns. When the cloud can't answer the request, the record carries an
 * error instead of its values.
 */
public abstract class CloudResource implements CloudRequestRecord {

    private CloudError error;

    public boolean hasError() {
        return error != null;
    }

    public CloudError getError() {
        return error;
    }

    /**
     * The error object inside a resource's JSON.
     */
    public static final class CloudError {

        private String errorText;

        public String getErrorText() {
            return errorText;
        }
    }
}
