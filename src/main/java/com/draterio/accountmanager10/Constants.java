/*
 * Keys under which the authenticator stores token material and account properties as
 * AccountManager user data; changing a key string makes values saved under the old key unreadable.
 */
package com.draterio.accountmanager10;

public final class Constants {

    public static final int ACCOUNT_CURRENT_VERSION = 1;

    public static final String CERT_STRING = "CertString"; 
    public static final String IPI = "Ipi";
    public static final String REFRESH_TOKEN = "RefreshToken";
    public static final String ACCESS_TOKEN = "AccessToken";

    /**
     * The system id is stored under the key "customer".
     */
    public static final String ACCOUNT_SYSTEM_ID = "customer";
    public static final String ACCOUNT_USERNAME = "username";
    public static final String ACCOUNT_CLOUD_ADDRESS = "cloud_address";
    public static final String ACCOUNT_PUB_KEY = "pubkey";
    public static final String ACCOUNT_UNIQUE_ID = "unique_id";
    public static final String ACCOUNT_DEFAULT_ACCOUNT = "default";
    public static final String ACCOUNT_VERSION = "version";
}
