/*
 * Implements the Android account authenticator for the app's account type. Adding an account and
 * updating credentials return an intent for UserCredentialsActivity instead of a result, so the
 * framework shows the credentials screen. getAuthToken returns the stored token only after
 * NetworkUtilities.validateAuthTokenOpenId accepts it, and otherwise falls back to that same
 * screen. Tokens and account details live in AccountManager user data under keys from Constants
 * and AccountManager, and createUIBundle reads them back to prefill the screen.
 */
package com.draterio.accountmanager10;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.UnauthorizedException;

public final class Authenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Returns no account directly: the KEY_INTENT bundle makes the framework start
     * UserCredentialsActivity, and the response placed in the intent lets that activity deliver
     * the final result to the waiting caller.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, UserCredentialsActivity.class);
        intent.putExtra(UserCredentialsActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // create_account is true only on this path; createUIBundle sends false for existing
        // accounts.
        intent.putExtra("create_account", true);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Answers with account name, type and token only when a stored token exists and passes server
     * validation; otherwise it returns the credentials intent, or an error message for a wrong
     * account or token type.
     */
    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle loginOptions) {
        Bundle result = new Bundle();
        AccountManager am = AccountManager.get(context);
        String authToken = null;
        String accessToken = null;
        if (!"com.draterio.android10".equals(account.type)) {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.authenticator_invalid_authtoken_type));
        } else {
            // The invalid token type acts as a reset: it erases the stored token, so the
            // empty-token check below returns the credentials screen.
            if ("com.draterio.android10.invalid".equals(authTokenType)) {
                authToken = null;
                am.setUserData(account, AccountManager.KEY_AUTHTOKEN, null);
            } else if ("com.draterio.android10".equals(authTokenType)) {
                // Both values come from user data, not from AccountManager's own token cache, and
                // they are sent to the server together.
                authToken = am.getUserData(account, AccountManager.KEY_AUTHTOKEN);
                accessToken = am.getUserData(account, Constants.ACCESS_TOKEN);
            } else {
                result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.authenticator_invalid_authtoken_type));
                return result;
            }
            if (TextUtils.isEmpty(authToken)) {
                result = createUIBundle(response, account);
            } else {
                // Exceptions other than UnauthorizedException from the first validation are
                // ignored, and the token is kept.
                try {
                    NetworkUtilities.validateAuthTokenOpenId(context, am.getUserData(account, Constants.ACCOUNT_CLOUD_ADDRESS),
                            authToken, accessToken);
                } catch (UnauthorizedException e) {
                    // An unauthorized answer is retried once with the same values. The stored
                    // token is erased only if that retry throws CloudException, which turns the
                    // result below into the credentials screen.
                    try {
                        NetworkUtilities.validateAuthTokenOpenId(context, am.getUserData(account, Constants.ACCOUNT_CLOUD_ADDRESS),
                                authToken, accessToken);
                    } catch (CloudException e1) {
                        authToken = null;
                        am.setUserData(account, AccountManager.KEY_AUTHTOKEN, authToken);
                    }
                } catch (Exception e) {
                }
                if (TextUtils.isEmpty(authToken)) {
                    result = createUIBundle(response, account);
                } else {
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draterio.android10");
                    result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                }
            }
        }
        return result;
    }

    /**
     * authTokenType must not be null, since equals is called on it; every other type gets a null
     * label.
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType.equals("com.draterio.android10") ? context.getString(R.string.account_label) : null;
    }

    /**
     * Reports false for every feature request.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle loginOptions) {
        return createUIBundle(response, account);
    }

    /**
     * Builds the intent for an existing account, prefilled from its user data; the username falls
     * back to the account name when no username is stored.
     */
    private Bundle createUIBundle(AccountAuthenticatorResponse response, Account account) {
        AccountManager am = AccountManager.get(context);
        String systemId = am.getUserData(account, Constants.ACCOUNT_SYSTEM_ID);
        String cloudAddress = am.getUserData(account, Constants.ACCOUNT_CLOUD_ADDRESS);
        String userName = am.getUserData(account, Constants.ACCOUNT_USERNAME);
        if (TextUtils.isEmpty(userName)) {
            userName = account.name;
        }
        // parseBoolean yields false for missing data or any text other than a case-insensitive
        // "true".
        boolean defaultAccount = Boolean.parseBoolean(am.getUserData(account, Constants.ACCOUNT_DEFAULT_ACCOUNT));
        Intent intent = new Intent(context, UserCredentialsActivity.class);
        intent.putExtra("username", userName);
        intent.putExtra("systemid", systemId);
        intent.putExtra(Constants.ACCOUNT_CLOUD_ADDRESS, cloudAddress);
        intent.putExtra(Constants.ACCOUNT_DEFAULT_ACCOUNT, defaultAccount);
        intent.putExtra("create_account", false);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
