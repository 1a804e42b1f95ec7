package com.draterio.apputils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Object representation of a user's Android account
 */
public final class IFSAccount {

    // Identifies the account type for the account manager.
    public static final String ACCOUNT_TYPE = "com.draterio.android10";
    // Identifies the type of authorization token
    public static final String AUTHTOKEN_TYPE = "com.draterio.android10";
    // Key in result bundle for obtaining selected account name
    public static final String INTENT_EXTRA_ACCOUNT_NAME = "com.draterio.accountmanager.accountname";
    // Key in result bundle to determine if access token has expired
    public static String EXPIRED = "IsExpired";
    // Key in result bundle to obtain access token
    public static final String ACCESS_TOKEN = "AccessToken";
    // Key in result bundle to obtain a refresh token
    public static final String REFRESH_TOKEN = "RefreshToken";
    // Key in result bundle to obtain identity provider's issuer (only used for openID login)
    public static final String IPI = "Ipi";
    // Identifies default account 
    public static final String ACCOUNT_DEFAULT = "default";
    // Identifies a unique id for this account
    public static final String ACCOUNT_UNIQUE_ID = "unique_id";
    // Identifies customer (system ID) for this account
    private static final String ACCOUNT_CUSTOMER = "customer";
    private static final String ACCOUNT_CLOUD_ADDRESS = "cloud_address";
    private static final String ACCOUNT_USERNAME = "username";
    // Authorization token type used when invalidating a token
    public static final String AUTHTOKEN_TYPE_INVALID = "com.draterio.android10.invalid";
    
    private static final String TAG = IFSAccount.class.getSimpleName();

    private AccountManager manager;
    private Account account;

    IFSAccount(Context context, Account account) {
        // Rejects a null account or one of any other type before anything is stored, so every
        // accessor below can rely on account being non-null and of ACCOUNT_TYPE.
        if(!ACCOUNT_TYPE.equals(account == null ? null : account.type)) {
            throw new IllegalArgumentException("Invalid account type " 
                    + (account == null ? "null" : account.type));
        }
        this.account = account;
        manager = AccountManager.get(context);
    }
    
    /*
     * Obtains the android account object representation of this account
     */
    Account getAndroidAccount() {
        return account;
    }
    
    /*
     * Try to get system ID from account
     */
    public String getSystemID() {
        // getUserData returns null for a key that was never set, so these getters may return null.
        return manager.getUserData(account, ACCOUNT_CUSTOMER);
    }
    
    /*
     * Try to get cloud address from account
     */
    public String getCloudAddress() {
        return manager.getUserData(account, ACCOUNT_CLOUD_ADDRESS);
    }

    /*
     * Get unique id of account
     */
    public String getUniqueId() {
        return manager.getUserData(account, ACCOUNT_UNIQUE_ID);
    }

    /*
     * Get user name from account
     */
    public String getUserName() {
        // Stored user data wins over the account name; the account name is used only when the key
        // is absent.
        String userName = manager.getUserData(account, ACCOUNT_USERNAME);
        if(userName == null) {
            // android user name
            userName = this.account.name;
        }
        return userName;
    }
    
    /*
     * Try to get access token from account
     */
    public String getAccessToken() {
        return manager.getUserData(account, ACCESS_TOKEN);
    }
    
    /*
     * Get refresh token from account
     */
    public String getRefreshToken() {
        return manager.getUserData(account, REFRESH_TOKEN);
    }
    
    /*
     * IDP's issuer (OpenId)
     */
    public String getIpi() {
        return manager.getUserData(account, IPI);
    }
    
    /*
     * Check if account is default.
     */
    public boolean isDefault() {
        // Only the exact stored text "true" counts as default; a missing value or any other text,
        // such as "TRUE", gives false.
        return Boolean.toString(true).equals(manager.getUserData(account, ACCOUNT_DEFAULT));
    }
    
    /*
     * Get account name
     */
    public String getName() {
        return account.name;
    }

    /*
     * Invalidate the given auth token.
     */
    public void invalidateAuthToken(String authToken) {
        if(account != null) {
            manager.invalidateAuthToken(AUTHTOKEN_TYPE, authToken);
            // This second token request blocks like any other and its result is ignored, so
            // invalidateAuthToken must not be called on the main thread.
            getAuthTokenInternal(AUTHTOKEN_TYPE_INVALID, true);
        }
    }
    
    /**
     * Obtain the authorization token for use by {@link IFSCloudClient} Will obtain the token
     * synchronously. If an authorization token can't be found, or if the current one has expired,
     * or if the user has to confirm access to the account the method will block until a new token
     * is returned by the identity provider.
     */
    String getAuthToken(boolean notifyAuthFailure) {
        return getAuthTokenInternal(AUTHTOKEN_TYPE, notifyAuthFailure);
    }
    
    /**
     * Authenticator errors, cancellation and I/O failures are all logged and reported as null, so
     * a null token does not tell callers which of them occurred.
     */
    private String getAuthTokenInternal(String authTokenType, boolean notifyAuthFailure) {
        String authToken = null;
        try {
            authToken = manager.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        } catch (AuthenticatorException e) {
            Log.e(TAG, "Authentication failed", e);
        } catch (OperationCanceledException e) {
            Log.e(TAG, "Authentication cancelled by user", e);
        } catch (IOException e) {
            Log.e(TAG, "IO error when authenticating", e);
        }
        return authToken;
    }
}
