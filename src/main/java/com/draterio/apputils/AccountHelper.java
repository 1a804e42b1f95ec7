package com.draterio.apputils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.draterio.apputils.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes care of the entire account selection dialog and related taskes.
 * In addition it provides way to determine if an account is in use.
 */
public final class AccountHelper {

    private static final String TAG = AccountHelper.class.getSimpleName();
    static final String ACCOUNT_MANAGER = "com.draterio.accountmanager10";

    private static final String UPGRADE_DB_ACCOUNT_FILE = "database.prefs";
    private static final String UPGRADE_DB_ACCOUNT_PREF = "account_id";

    private static final String PREFERENCE_ACCOUNT_GUID_LIST = "com.draterio.apputils.ifsaccountmanager.account_guid_list";
    private static final String PREFERENCE_DB_ACCOUNT_GUID_LIST = "com.draterio.apputils.ifsaccountmanager.db_account_guid_list";
    private static final String ACCOUNT_LIST_SEPARATOR = ":";

    /** Intent action for starting selection dialog. */
    public static final String ACTION_IFS_ACCOUNT_SELECTOR = "com.draterio.accountmanager10.ACCOUNT_SELECT";

    /** Intent extra defining how the dialog should behave. Value should be either {@code SINGLE} or {@code MULTI}. * */
    public static final String EXTRA_CHOICE_TYPE = "choice_type";

    /** Intent extra for passing list of accounts to the selector. Value should be the account ID's. */
    public static final String EXTRA_ACCOUNT_GUID_LIST = "account_guid_list";

    /** Intent extra for passing filter for account selection. Value should be list of {@code AccountFilter.Key} and filter value. Odd position is always {@code AccountFilter.Key}. */
    public static final String EXTRA_ACCOUNT_FILTER = "account_filter";

    /** Intent extra for passing extra (optional) to filter for account selection. Value should be {@code Bundle}. */
    public static final String EXTRA_HELPER_EXTRA = "helper_extra";

    /** Extra for passing flag to recreate the database if true otherwise database is not recreated.*/
    public static final String EXTRA_HELPER_EXTRA_RECREATE_DATABASE = "helper_extra.recreate_database";

    /** Result extra containing list of selected accounts in multi-select mode. Value will be a single element list in single-select mode. */
    public static final String RESPONSE_EXTRA_ACCOUNT_GUID_LIST = "response_account_guid_list";

    /** RequestId used for starting {@code IfsAccountSelector} activity. */
    public static final int ACCOUNT_SELECTOR_REQUEST_ID = Math.abs(TAG.hashCode());

    /** Minimum version of Account Manager app required. */
    public static final int ACCOUNT_MANAGER_MIN_VERSION = 8;

    /** Account selector choise types. */
    public enum AccountSelectionMode {
        /** Dialog shows single select accounts with radiobuttons. */
        SINGLE,

        /** Dialog shows multi select accounts with checkboxes. */
        MULTI;
    }

    /**
     * Predefined account filters.
     * <p/>
     * Example: When filtering for accounts having a specific '{@code SYSTEM_ID}'.
     * <pre class="prettyprint">
     * <p/>
     * ...
     * <p/>
     * AccountFilter accountFilter = new AccountFilter(AccountFilter.Key.SYSTEM_ID, "ifsapp");
     * ...
     * <p/>
     * </pre>
     */
    public static final class AccountFilter {
        /** Predefined keys for filtering accounts. */
        public static enum Key {
            /** SystemId value for filtering. */
            SYSTEM_ID;
        }

        private Key key;
        private String value;

        /**
         * Create new filter setting both key and value.
         * @param key The filter key.
         * @param value The filter value.
         */
        public AccountFilter(Key key, String value) {
            this.key = key;
            this.value = value;
        }

        public Key getKey() {
            return this.key;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Create and show account selector.
     *
     * @param activity
     *            Calling activity
     * @param requestId
     *            Request Id defining dialog close event
     * @param choiceType
     *            Selection mode, {@code SINGLE} if null
     * @param accountFilters
     *            Predefined key/value filters
     */
    static final void showAccountSelectionUI(Activity activity, int requestId, AccountSelectionMode choiceType, AccountFilter... accountFilters) {
        showAccountSelectionUI(activity, requestId, null, choiceType, accountFilters);
    }

    /**
     * Create and show account selector.
     *
     * @param activity
     *            Calling activity
     * @param requestId
     *            Request Id defining dialog close event
     * @param inputBundle
     *            Bundle with user specific kex/value pairs
     * @param choiceType
     *            Selection mode, {@code SINGLE} if null
     * @param accountFilters
     *            Predefined key/value filters
     */
    static final void showAccountSelectionUI(Activity activity, int requestId, Bundle inputBundle, AccountSelectionMode choiceType, AccountFilter... accountFilters) {

        Intent intent = createAccountManagerIntent();

        // Choice type
        if (choiceType == null) {
            intent.putExtra(EXTRA_CHOICE_TYPE, AccountSelectionMode.SINGLE.name());
        } else {
            intent.putExtra(EXTRA_CHOICE_TYPE, choiceType.name());
        }

        // Account filtering
        if (accountFilters != null && accountFilters.length > 0) {
            ArrayList<String> filterStrings = new ArrayList<String>();
            for (AccountFilter f : accountFilters) {
                filterStrings.add(f.getKey().name());
                filterStrings.add(f.getValue());
            }
            intent.putExtra(EXTRA_ACCOUNT_FILTER, filterStrings);
        }

        // Set accounts
        String[] accountIDs = getAccountGUIDs(activity);
        if (accountIDs != null && accountIDs.length > 0) {
            intent.putExtra(EXTRA_ACCOUNT_GUID_LIST, accountIDs);
        }

        // Helper extra
        if (inputBundle != null) {
            intent.putExtra(EXTRA_HELPER_EXTRA, inputBundle);
        } else {
            intent.putExtra(EXTRA_HELPER_EXTRA, new Bundle());
        }

        try {
            activity.startActivityForResult(intent, requestId);
        } catch (ActivityNotFoundException ae) {
            Toast.makeText(activity.getApplicationContext(), R.string.account_select_from_menu, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.d(TAG, "showAccountSelectionUI: " + e);
        }
    }

    /**
     *  Process selection result from account selection dialog.
     *
     * @return true if account changed. method only checks for 'recreate database' flag. accountHasChanged is false for default.
     */
    static final boolean processAccountSelectionResult(Activity activity, Intent resultExtras) {

        // Process and  store result
        List<String> ifsAccounts = resultExtras.getStringArrayListExtra(RESPONSE_EXTRA_ACCOUNT_GUID_LIST);
        boolean recreateDatabase = true;
        Bundle inputExtra = resultExtras.getBundleExtra(EXTRA_HELPER_EXTRA);
        if (inputExtra != null) {
            recreateDatabase = inputExtra.getBoolean(EXTRA_HELPER_EXTRA_RECREATE_DATABASE, true);
        }

        return setAccountGUIDs(activity, ifsAccounts, recreateDatabase);
    }

    /**
     * Check if database particular {@code IFSAccount}.
     *
     * @param context Context instance.
     * @param account Android account instance.
     * @return True if account is currently used by {@code DbHelper}.
     */
    public static final boolean isDatabaseForAccount(Context context, IFSAccount account) {

        if (account != null) {
            // Get accounts used by the database
            String[] accounts = getCurrentDbAccountGUIDs(context);
            if (accounts.length == 0) {
                // If proper value not found. Init database accounts from the selected accounts.
                setDbAccountGUIDs(context);
                accounts = getCurrentDbAccountGUIDs(context);
            }

            if (accounts.length > 0) {
                String id = account.getUniqueId();
                for (String a : accounts) {
                    if (id.equals(a)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    // =============================================
    //  Helper classes for setting active accounts.
    // =============================================

    /**
     * Store the active accounts.
     *
     * @param context
     * @param ifsAccounts
     * @return true if the database was recreated
     */

    private static final boolean setAccountGUIDs(Context context, List<String> ifsAccounts, boolean recreateDatabase) {
        // Store the actual account
        // -------------------------------------------
        String[] oldAcc = getAccountGUIDs(context);

        if (ifsAccounts != null && ifsAccounts.size() > 0) {
            StringBuilder accounts = new StringBuilder();
            for (int i = 0; i < ifsAccounts.size(); i++) {
                if (i > 0) {
                    accounts.append(ACCOUNT_LIST_SEPARATOR);
                }
                accounts.append(ifsAccounts.get(i));
            }

            PropertyUtils.set(context, PREFERENCE_ACCOUNT_GUID_LIST, accounts.toString());
        }

        // Recreate database if account has changed.
        // =========================================

        boolean accountHasChanged = false;

        if (DbHelper.isDatabaseDeclared(context) && recreateDatabase) {
            // If only one account selected.

            if (ifsAccounts != null && (ifsAccounts.size() == 1) && (oldAcc.length == 1) && !oldAcc[0].equals(ifsAccounts.get(0))) {
                // Recreate database
                DbHelper.recreateDatabase(context);

                // Set DB accounts
                setDbAccountGUIDs(context);

                // Reset the application's close-ASAP flag
                Context appContext = context.getApplicationContext();
                if (appContext instanceof ICloseableApplication) {
                    ((ICloseableApplication) appContext).setCloseASAP(false);
                }

                accountHasChanged = true;
            }
        }

        return accountHasChanged;
    }

    private static void setDbAccountGUIDs(Context context) {
        // Apply current account's for database...
        String dbAcc = PropertyUtils.get(context, PREFERENCE_ACCOUNT_GUID_LIST, "");
        PropertyUtils.set(context, PREFERENCE_DB_ACCOUNT_GUID_LIST, dbAcc);
    }

    /**
     * Clear the stored accounts.
     *
     * @param context
     */
    public static void clearDbAccounts(Context context) {
        PropertyUtils.set(context, PREFERENCE_DB_ACCOUNT_GUID_LIST, "");
    }

    private static String[] getCurrentDbAccountGUIDs(Context context) {
        String[] accounts = PropertyUtils.get(context, PREFERENCE_DB_ACCOUNT_GUID_LIST, "").split(ACCOUNT_LIST_SEPARATOR);

        if (TextUtils.isEmpty(accounts[0])) {
            accounts = new String[0]; // Reset to zero-length if only empty value
        }

        return accounts;
    }

    private static final String getSingleAccountGUID(Context context) {
        String[] accounts = getAccountGUIDs(context);

        return ((accounts != null) && (accounts.length > 0)) ? accounts[0] : null;
    }

    private static final String[] getAccountGUIDs(Context context) {
        return PropertyUtils.get(context, PREFERENCE_ACCOUNT_GUID_LIST, "").split(ACCOUNT_LIST_SEPARATOR);
    }


    // ==========================
    //  Helper for meta & intents
    // ==========================
    public static final IFSAccount getCurrentAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = getAccounts(context);

        Account activeAcc = null;
        IFSAccount activeIfsAccount = null;

        if (accounts != null && accounts.length > 0) {

            // Only a single selected account is supported here
            String selectedAccount = getSingleAccountGUID(context);

            if (!TextUtils.isEmpty(selectedAccount)) {
                for (Account a : accounts) {
                    if (selectedAccount.equals(am.getUserData(a, "unique_id"))) {
                        activeAcc = a;
                        break;
                    }
                }
            }

            //  Account could not be found. Update from upgrade DB
            if ((activeAcc == null) && TextUtils.isEmpty(selectedAccount)) {
                // Extract single selected account from upgrade db..
                String[] upgradeDBAccount = getUpgradableDbAccountGUIDs(context);
                if (upgradeDBAccount.length == 1 && !TextUtils.isEmpty(upgradeDBAccount[0])) {
                    // Get current account
                    for (Account a : accounts) {
                        if (upgradeDBAccount[0].equals(am.getUserData(a, "unique_id"))) {
                            activeAcc = a;

                            List<String> ifsAccounts = new ArrayList<String>();
                            ifsAccounts.add(upgradeDBAccount[0]);

                            setAccountGUIDs(context, ifsAccounts, false);
                            setDbAccountGUIDs(context);

                            break;
                        }
                    }
                }
            }

            if (activeAcc != null) {
                activeIfsAccount = new IFSAccount(context, activeAcc);
            }
        }


        return activeIfsAccount;
    }

    private static final String[] getUpgradableDbAccountGUIDs(Context context) {
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(UPGRADE_DB_ACCOUNT_FILE, Context.MODE_PRIVATE);
        String[] upgradeAccount = settings.getString(UPGRADE_DB_ACCOUNT_PREF, "").split(ACCOUNT_LIST_SEPARATOR);

        if (TextUtils.isEmpty(upgradeAccount[0])) {
            upgradeAccount = new String[0]; // Reset to zero-length if only empty value
        }

        return upgradeAccount;
    }

    public static final List<IFSAccount> getCurrentAccounts(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = getAccounts(context);

        List<IFSAccount> ifsAccounts = new ArrayList<IFSAccount>();

        if (accounts != null && accounts.length > 0) {

            String[] selectedAccounts = getAccountGUIDs(context);

            if (selectedAccounts != null && selectedAccounts.length > 0) {
                for (Account a : accounts) {
                    String aGuid = am.getUserData(a, "unique_id");
                    for (String sGuid : selectedAccounts) {
                        if (sGuid.equals(aGuid)) {
                            ifsAccounts.add(new IFSAccount(context, a));
                        }
                    }
                }
            }
        }

        return ifsAccounts;
    }


    // ==========================
    //  Helper for meta & intents
    // ==========================

    public static final boolean isManagerInstalled(Context context) {
        boolean managerAvailable = false;
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(ACCOUNT_MANAGER, 0);
            managerAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore exception
        }

        return managerAvailable;
    }

    public static final int getInstalledManagerVersion(Context context) {
        int version = -1;
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo pInfo = pm.getPackageInfo(ACCOUNT_MANAGER, 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore exception
        }

        return version;
    }


    //  =========================
    //  ContentResolver extension
    //  =========================

    public static final void setIsSyncable(IFSAccount account, String authority, int syncable) {
        ContentResolver.setIsSyncable(account.getAndroidAccount(), authority, syncable);
    }

    public static final void setSyncAutomatically(IFSAccount account, String authority, boolean isAutomatic) {
        ContentResolver.setSyncAutomatically(account.getAndroidAccount(), authority, isAutomatic);
    }

    public static final void requestSync(IFSAccount account, String authority, Bundle extras) {
        ContentResolver.requestSync(account.getAndroidAccount(), authority, extras);
    }

    // private methods

    private static Account[] getAccounts(Context context) {
        AccountManager am = AccountManager.get(context);
        return am.getAccountsByType("com.draterio.android10");
    }

    private static Intent createAccountManagerIntent() {
        return new Intent(ACTION_IFS_ACCOUNT_SELECTOR);
    }
}
