/*
 * Robolectric tests of the account list screen: row order and marks, tapping a row to make it the
 * default, the long-press dialog's buttons, Utils.recreateAccountForDefaultFlag, and a broadcast
 * that names the package to launch after sign-in. Static helpers seed AccountManager with the user
 * data an earlier sign-in leaves, open the list through the launch intent, and read row views
 * after idling the main looper. Tests that use a StubCloud stop it in a finally block.
 */
package com.draterio.accountmanager10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.stubs.AndroidHost;
import com.draterio.stubs.StubCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountListTest {

    static final String TYPE = "com.draterio.android10";
    /**
     * Rows of accounts at this address hide the server name, as the "-" in the expected rows below
     * shows.
     */
    static final String BUILT_IN = "https://service.example:8080/";

    /**
     * All accounts live in the Robolectric application's AccountManager, which every helper in a
     * test shares.
     */
    static AccountManager am() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    /** An account as an earlier sign-in leaves it. */
    static Account add(String user, String customer, String server, String isDefault, String expired) {
        // Named user@customer, so add("bob", "acme", ...) gives "bob@acme" with unique_id
        // "id-bob@acme" and authtoken "acme^^key".
        Account a = new Account(user + "@" + customer, TYPE);
        am().addAccountExplicitly(a, null, null);
        String[] data = {"customer", customer, "username", user, "cloud_address", server, "unique_id", "id-" + a.name,
                "default", isDefault, "version", "1", "authtoken", customer + "^^key", "IsExpired", expired};
        // Steps by two: each even index is a key and the next entry is its value.
        for (int i = 0; i < data.length; i += 2) {
            am().setUserData(a, data[i], data[i + 1]);
        }
        return a;
    }

    /** The user data an OpenID sign-in and the cloud client write. */
    static String tokenData(Account a) {
        StringBuilder s = new StringBuilder();
        for (String key : new String[] {"AccessToken", "RefreshToken", "CertString", "Ipi", "IsExpired"}) {
            // A missing value appends "null", so comparing two snapshots also catches a key that
            // appeared or vanished.
            s.append(am().getUserData(a, key)).append(' ');
        }
        return s.toString();
    }

    /** alice@acme as an OpenID sign-in at the stub leaves her. */
    static Account signInAlice(StubCloud cloud) throws Exception {
        cloud.addCustomer("acme");
        cloud.addUser("acme", "alice", "secret");
        SignInScreen.addAccount(cloud, "acme", "alice");
        // Index 0 relies on alice being the only account of the type at this point.
        return am().getAccountsByType(TYPE)[0];
    }

    static String names() {
        StringBuilder s = new StringBuilder();
        for (Account a : am().getAccountsByType(TYPE)) {
            s.append(a.name).append(' ');
        }
        return s.toString().trim();
    }

    static View row(AccountManagerActivity list, int position) {
        // Idling first lets the list's posted layout run so child views exist; getChildAt counts
        // visible children, which match positions only while every row fits on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getListView().getChildAt(position);
    }

    static String mark(View row, int id) {
        TextView t = row.findViewById(id);
        // Hidden views read as "-", so one string records both visibility and text.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-";
    }

    static AccountManagerActivity launch() {
        // The launch intent opens the list in its plain management mode, not the select mode
        // another app requests, so Done stays hidden.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(AccountManagerActivity.class, launcher).setup().get();
    }

    @Test
    public void listMarksSortedRowsAndTapMakesDefault() {
        add("carol", "acme", BUILT_IN, "false", "TRUE");
        add("bob", "acme", BUILT_IN, "false", null);
        add("Bob", "acme", "https://other.example/", "false", null);
        AccountManagerActivity list = launch();

        assertEquals(View.GONE, list.findViewById(R.id.account_manager_main_done).getVisibility());
        // Added as carol, bob, Bob, the rows come out as Bob, bob, carol, with the upper-case name
        // first. carol, the expired one added first, is marked Default although no account has
        // default "true".
        String[] expected = {"Bob@acme https://other.example/ - -", "bob@acme - - -", "carol@acme - Default EXPIRED"};
        for (int i = 0; i < expected.length; i++) {
            View r = row(list, i);
            assertEquals(expected[i], mark(r, R.id.account_manager_list_item_account_name) + " "
                    + mark(r, R.id.account_manager_list_item_server_name) + " "
                    + mark(r, R.id.account_manager_list_item_account_default) + " "
                    + mark(r, R.id.account_manager_list_item_account_expired));
        }

        // Tapping bob@acme, row 1, opens the credentials screen for editing, where the system ID
        // can't be changed.
        list.getListView().performItemClick(row(list, 1), 1, 1);
        UserCredentialsActivity edit = Robolectric.buildActivity(UserCredentialsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertFalse(edit.findViewById(R.id.user_credentials_system_id).isEnabled());
        edit.findViewById(R.id.user_credentials_default_account).performClick();
        edit.findViewById(R.id.user_credentials_btn_authenticate).performClick();
        AndroidHost.waitFor(edit::isFinishing);

        // Making bob the default moves carol, which stood ahead of it, behind the rest, so carol,
        // bob, Bob becomes bob, Bob, carol.
        assertEquals("bob@acme Bob@acme carol@acme", names());
        Account[] now = am().getAccountsByType(TYPE);
        // carol keeps her unique_id, so the reordering carries user data over.
        assertEquals("true false id-carol@acme", am().getUserData(now[0], "default") + " "
                + am().getUserData(now[2], "default") + " " + am().getUserData(now[2], "unique_id"));
    }

    /** Returns the account the dialog names; button 0 leaves it with Back. */
    private static String longPress(AccountManagerActivity list, int position, int button) {
        // Invokes the long-click listener directly instead of simulating a touch, then reads the
        // newest AlertDialog.
        ListView lv = list.getListView();
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, position), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String named = shadowOf(dialog).getMessage().toString();
        if (button == 0) {
            dialog.onBackPressed();
        } else {
            dialog.getButton(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return named;
    }

    @Test
    public void longPressDeletesOrRefreshesExpiredAccount() throws Exception {
        StubCloud cloud = StubCloud.start();
        try {
            Account alice = signInAlice(cloud);
            am().setUserData(alice, "IsExpired", "TRUE");
            add("zed", "acme", BUILT_IN, "false", null);
            AccountManagerActivity list = launch();

            // Row 1 is zed and row 0 is alice; the negative button and Back both leave the
            // accounts untouched, as the names check below shows.
            longPress(list, 1, AlertDialog.BUTTON_NEGATIVE);
            longPress(list, 0, 0);
            assertEquals("zed@acme", longPress(list, 1, AlertDialog.BUTTON_NEUTRAL));
            // Neutral on the unexpired zed starts no activity, while further down, on the expired
            // alice, it opens the credentials screen.
            assertNull(shadowOf(list).getNextStartedActivity());
            assertEquals("alice@acme zed@acme", names());
            longPress(list, 1, AlertDialog.BUTTON_POSITIVE);
            assertEquals("alice@acme", names());
            assertEquals(1, list.getListView().getCount());

            cloud.signInAs("alice");
            longPress(list, 0, AlertDialog.BUTTON_NEUTRAL);
            ActivityController<UserCredentialsActivity> refresh = Robolectric.buildActivity(
                    UserCredentialsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
            AndroidHost.returnFromBrowser(refresh);
            AndroidHost.waitFor(() -> refresh.get().isFinishing());
            assertEquals("FALSE", am().getUserData(alice, "IsExpired"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void recreateForDefaultFlagMovesLeadingAccountsBehindDefault() throws Exception {
        StubCloud cloud = StubCloud.start();
        try {
            Account alice = signInAlice(cloud);
            // alice starts as neither default nor expired, and her token data is saved to check
            // that the move keeps it.
            am().setUserData(alice, "default", "false");
            am().setUserData(alice, "IsExpired", "FALSE");
            String aliceTokens = tokenData(alice);
            add("b", "beta", "https://other.example/", "false", null);
            add("c", "acme", BUILT_IN, "true", null);
            add("d", "acme", BUILT_IN, "false", null);
            // Before the call the AccountManager order is alice, b, c, d, with c the default. The
            // accounts ahead of c move behind it in their order, giving c, d, alice, b.
            Utils.recreateAccountForDefaultFlag(RuntimeEnvironment.getApplication());
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("c@acme d@acme alice@acme b@beta", names());
            // Index 3 is b, which moved to the end; every user data value that add wrote must have
            // been copied.
            Account b = am().getAccountsByType(TYPE)[3];
            assertEquals("beta b https://other.example/ id-b@beta false 1 beta^^key",
                    String.join(" ", am().getUserData(b, "customer"), am().getUserData(b, "username"),
                            am().getUserData(b, "cloud_address"), am().getUserData(b, "unique_id"),
                            am().getUserData(b, "default"), am().getUserData(b, "version"), am().getUserData(b, "authtoken")));
            assertEquals(aliceTokens, tokenData(alice));
            // The authenticator must still hand out the stored authtoken for the moved account.
            assertEquals(am().getUserData(alice, "authtoken"),
                    AndroidHost.getAuthToken(alice, TYPE).getString(AccountManager.KEY_AUTHTOKEN));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void finishedSignInLaunchesPackageNamedByBroadcast() {
        // Registered with a launcher filter so that the caller's package has a launch intent.
        ComponentName caller = new ComponentName("com.example.caller", "com.example.caller.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(caller);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(caller, launcher);
        Intent tell = new Intent(RuntimeEnvironment.getApplication(), PackageNameReceiver.class);
        try {
            // Names the caller's package, so a local sign-in afterwards must start the caller's
            // launcher activity.
            RuntimeEnvironment.getApplication().sendBroadcast(tell.putExtra("package", caller.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();

            UserCredentialsActivity screen = SignInScreen.tapAuthenticate("sys1", "#localhost").get();
            assertEquals(caller, shadowOf(screen).getNextStartedActivity().getComponent());
        } finally {
            // Runs even when an assertion fails, broadcasting again without the extra to undo the
            // first broadcast for later tests in the process.
            tell.removeExtra("package");
            RuntimeEnvironment.getApplication().sendBroadcast(tell);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
