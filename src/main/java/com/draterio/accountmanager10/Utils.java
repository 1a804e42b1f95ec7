/*
 * Recreates accounts of type com.draterio.android10. It takes the leading run of accounts whose
 * "default" user data is the string "false" and reads thirteen user-data values from each. It then
 * removes each account and, in the removal callback, adds a new account with the same name and
 * writes those values back. The static AccountManager and counter are shared between the method
 * and its callbacks, and every value must be read before removeAccount is called.
 */
package com.draterio.accountmanager10;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;

import java.util.ArrayList;

/**
 * General methods.
 */
public final class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private static AccountManager mAccountManager;
    private static int recreatedAccountCount = 0;

    private Utils() {}

    /**
     * Removes accounts and re-adds them with the same name and user data.
     * Accounts are collected in order while their default flag is "false";
     * collection stops at the first account with any other value.
     * 
     * @param context Context instance
     */
    public static void recreateAccountForDefaultFlag(final Context context) {
        // Kept in a static field that the anonymous removal callbacks also use.
        mAccountManager = AccountManager.get(context.getApplicationContext());
        final Account[] accts = mAccountManager.getAccountsByType("com.draterio.android10");

        // collect leading accounts with default = false for recreation
        ArrayList<Account> acctsToRecreate = new ArrayList<Account>();
        if (accts != null && accts.length > 0) {
            for (Account a : accts) {
                // A null flag and any value other than "false" both end the scan, so only a prefix
                // is collected: for accounts A ("false"), B ("true"), C ("false"), only A is
                // recreated, and a missing flag on the first account collects nothing.
                if (!Boolean.toString(false).equals(mAccountManager.getUserData(a, "default"))) {
                    break;
                }
                acctsToRecreate.add(a);
            }
        }

        // recreation time
        if (acctsToRecreate.size() > 0) {
            // Reset before each batch; each callback that runs increments it once, so after every
            // removal has finished it equals the size of acctsToRecreate.
            recreatedAccountCount = 0;
            for (Account a : acctsToRecreate) {
                final String name = a.name;
                // Captured as finals before removal so the callback can copy them onto the new
                // account; getUserData gives null for a key the account lacks.
                final String authToken = mAccountManager.getUserData(a, "authtoken");
                final String uniqueId = mAccountManager.getUserData(a, "unique_id");
                final String systemId = mAccountManager.getUserData(a, "customer");
                final String username = mAccountManager.getUserData(a, "username");
                final String key = mAccountManager.getUserData(a, "pubkey");
                final String cloudAddress = mAccountManager.getUserData(a, "cloud_address");
                final String defaultAccount = mAccountManager.getUserData(a, "default");
                final String version = mAccountManager.getUserData(a, "version");
                final String accessToken = mAccountManager.getUserData(a, "AccessToken");
                final String refreshToken = mAccountManager.getUserData(a, "RefreshToken");
                final String certString = mAccountManager.getUserData(a, "CertString");
                final String ipi = mAccountManager.getUserData(a, "Ipi");
                final String isExpired = mAccountManager.getUserData(a, "IsExpired");
                // The re-add waits for this callback because an account with the same name and
                // type that is still present would make addAccountExplicitly fail; the null
                // handler means the callback is posted to the main thread.
                mAccountManager.removeAccount(a, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        Account account = new Account(name, "com.draterio.android10");

                        // Added with no password and no user-data bundle; the values are then set
                        // key by key, including the old "default" value, so the new account still
                        // carries "false".
                        mAccountManager.addAccountExplicitly(account, null, null);
                        mAccountManager.setUserData(account, "authtoken", authToken);
                        mAccountManager.setUserData(account, "unique_id", uniqueId);
                        mAccountManager.setUserData(account, "customer", systemId);
                        mAccountManager.setUserData(account, "username", username);
                        mAccountManager.setUserData(account, "pubkey", key);
                        mAccountManager.setUserData(account, "cloud_address", cloudAddress);
                        mAccountManager.setUserData(account, "default", defaultAccount);
                        mAccountManager.setUserData(account, "version", version);
                        mAccountManager.setUserData(account, "AccessToken", accessToken);
                        mAccountManager.setUserData(account, "RefreshToken", refreshToken);
                        mAccountManager.setUserData(account, "CertString", certString);
                        mAccountManager.setUserData(account, "Ipi", ipi);
                        mAccountManager.setUserData(account, "IsExpired", isExpired);

                        if (++recreatedAccountCount >= acctsToRecreate.size()) {
                        }
                    }
                }, null);
            }
        }
    }
}
