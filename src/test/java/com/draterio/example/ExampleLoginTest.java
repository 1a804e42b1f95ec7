/*
 * Tests of the example app's LoginActivity under ExampleAppRunner, with installed packages faked
 * through the package manager shadow and accounts written straight into AccountManager. start
 * launches the app's launcher activity, answerLatestDialog clicks a dialog's positive button and
 * runs the main looper, and selectInManager plays the account manager's selector by answering the
 * request the screen sent. The tests follow log-on without a manager, a first account selection,
 * try-me mode with and without its intro, account changes and the database they affect, and token
 * invalidation. AccountHelper is read back after each step to check the current account, the
 * database ownership and the install state.
 */
package com.draterio.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.draterio.apputils.AboutActivity;
import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.IFSAccount;
import com.draterio.apputils.R;
import com.draterio.apputils.TryMeIntroActivity;
import com.draterio.stubs.AndroidHost;
import com.draterio.stubs.ExampleAppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** The library's login screen as a new user of the example app meets it. */
@RunWith(ExampleAppRunner.class)
public class ExampleLoginTest {

    /**
     * Field initialisers run for each test instance, so every test reads the application and
     * manager afresh.
     */
    private final ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
    private final AccountManager am = AccountManager.get(app);

    private LoginActivity start() {
        // Uses the package's launch intent, so the screen starts the way a launcher tap starts it.
        return Robolectric.buildActivity(LoginActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // After installPackage the package manager reports the package, so AccountHelper's install
        // and version checks see it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** An account as the account manager leaves it. */
    private void addAccount(String user, String id) {
        // No password is set; the user data keys are the ones the account manager's sign-in
        // stores, with the account marked default.
        Account a = new Account(user + "@acme", IFSAccount.ACCOUNT_TYPE);
        am.addAccountExplicitly(a, null, null);
        am.setUserData(a, "customer", "acme");
        am.setUserData(a, "username", user);
        am.setUserData(a, "cloud_address", "http://127.0.0.1:1");
        am.setUserData(a, "unique_id", id);
        am.setUserData(a, "default", "true");
    }

    private String answerLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Idling the main looper lets work posted by the click run before the test checks its
        // effects.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** The account manager's selector answers the request the screen sent with these ids. */
    private Intent selectInManager(Activity login, Bundle keep, String... ids) {
        IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(AccountHelper.ACTION_IFS_ACCOUNT_SELECTOR, sent.intent.getAction());
        assertEquals(AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID, sent.requestCode);
        Bundle extra = sent.intent.getBundleExtra(AccountHelper.EXTRA_HELPER_EXTRA);
        // Extras to keep are merged into the helper extra the screen sent, which the result then
        // echoes back.
        if (keep != null) {
            extra.putAll(keep);
        }
        Intent result = new Intent().putExtra(AccountHelper.EXTRA_HELPER_EXTRA, extra)
                .putStringArrayListExtra(AccountHelper.RESPONSE_EXTRA_ACCOUNT_GUID_LIST, new ArrayList<>(Arrays.asList(ids)));
        // Delivers RESULT_OK with the chosen ids to the activity's result handling.
        shadowOf(login).receiveResult(sent.intent, Activity.RESULT_OK, result);
        return sent.intent;
    }

    private void assertStartedMain(Activity login) {
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void logOnWithoutManagerOffersInstall() {
        LoginActivity login = start();
        login.findViewById(R.id.log_in_image_button).performClick();
        assertEquals(login.getString(R.string.login_activity_install_acct_manager), answerLatestDialog());
        // With no store app installed, answering the dialog shows a toast instead of opening a
        // store.
        assertEquals(login.getString(R.string.login_activity_play_not_installed), ShadowToast.getTextOfLatestToast());
        assertFalse(AccountHelper.isManagerInstalled(app));
        // The version is -1 when the manager is missing.
        assertEquals(-1, AccountHelper.getInstalledManagerVersion(app));

        install("com.android.vending", 1);
        install("com.draterio.accountmanager10", 7);
        assertTrue(AccountHelper.isManagerInstalled(app));
        assertEquals(7, AccountHelper.getInstalledManagerVersion(app));
        login.findViewById(R.id.log_in_tap_text).performClick();
        assertEquals(login.getString(R.string.login_activity_install_acct_manager), answerLatestDialog());
        // With the store app present, answering opens the manager's market page.
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.draterio.accountmanager10", store.getDataString());
    }

    @Test
    public void firstLogOnSelectsAccountAndLaterStartsLogOnAtOnce() {
        install("com.draterio.accountmanager10", 25);
        addAccount("alice", "id-a");
        LoginActivity login = start();
        login.findViewById(R.id.log_in_image_button).performClick();
        // With a manager installed, the dialog asks to create an account instead of installing.
        assertEquals(login.getString(R.string.login_activity_create_account), answerLatestDialog());

        Intent sent = selectInManager(login, null, "id-a");
        // A first log-on asks the selector for a single account.
        assertEquals("SINGLE", sent.getStringExtra(AccountHelper.EXTRA_CHOICE_TYPE));
        IFSAccount account = AccountHelper.getCurrentAccount(app);
        assertEquals("alice@acme", account.getName());
        assertEquals("alice", account.getUserName());
        assertEquals("acme", account.getSystemID());
        assertEquals("http://127.0.0.1:1", account.getCloudAddress());
        assertEquals("id-a", account.getUniqueId());
        assertTrue(account.isDefault());
        // Selecting an account clears the first-run state and the screen moves on to MainActivity.
        assertFalse(app.isFirstRun());
        assertStartedMain(login);

        // A later start goes straight to MainActivity.
        assertStartedMain(start());
    }

    @Test
    public void tryMeShowsIntroThenLogsInWithoutAccount() {
        LoginActivity login = start();
        login.findViewById(R.id.log_in_try_it_button).performClick();
        IntentForResult intro = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(TryMeIntroActivity.REQUEST_CODE, intro.requestCode);
        Activity screen = Robolectric.buildActivity(TryMeIntroActivity.class, intro.intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        shadowOf(login).receiveResult(intro.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertStartedMain(login);
        assertTrue(app.isTrying());
        assertNull(AccountHelper.getCurrentAccount(app));
    }

    @Test
    public void tryMeWithoutIntroThenMenu() {
        // With the intro activity removed, try-me goes straight to MainActivity.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, TryMeIntroActivity.class));
        LoginActivity first = start();
        first.findViewById(R.id.log_in_try_it_button).performClick();
        assertStartedMain(first);
        assertTrue(app.isTrying());

        // While trying, a new login screen stays open and its button offers to keep trying.
        LoginActivity login = start();
        Button tryMe = login.findViewById(R.id.log_in_try_it_button);
        assertEquals(login.getString(R.string.login_activity_keep_trying), tryMe.getText().toString());
        assertFalse(login.isFinishing());

        assertTrue(shadowOf(login).getOptionsMenu().findItem(R.id.menu_about_item).isVisible());
        shadowOf(login).clickMenuItem(R.id.menu_about_item);
        Intent about = shadowOf(login).getNextStartedActivity();
        // The About screen shows the app's name and version.
        assertTrue(AndroidHost.screen(Robolectric.buildActivity(AboutActivity.class, about).setup().get()).contains("Example 1.0"));

        install("com.draterio.accountmanager10", 25);
        addAccount("alice", "id-a");
        shadowOf(login).clickMenuItem(R.id.menu_select_account_item);
        selectInManager(login, null, "id-a");
        // Selecting an account from the menu in try mode ends trying and restores the first-run
        // state, and the login screen stays open.
        assertFalse(login.isFinishing());
        assertTrue(app.isFirstRun());
        assertFalse(app.isTrying());
        assertEquals(login.getString(R.string.login_try_me), tryMe.getText().toString());

        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, AboutActivity.class));
        // The About item is hidden once AboutActivity can't be resolved.
        assertFalse(shadowOf(start()).getOptionsMenu().findItem(R.id.menu_about_item).isVisible());
    }

    @Test
    public void changingAccountRecreatesDatabase() {
        install("com.draterio.accountmanager10", 25);
        addAccount("alice", "id-a");
        addAccount("bob", "id-b");
        LoginActivity login = start();
        shadowOf(login).clickMenuItem(R.id.menu_select_account_item);
        selectInManager(login, null, "id-a");
        IFSAccount alice = AccountHelper.getCurrentAccount(app);
        assertTrue(AccountHelper.isDatabaseForAccount(app, alice));

        // Creates the database file and sets closeASAP, both of which the account change should
        // undo.
        app.openOrCreateDatabase("example.db", 0, null).close();
        app.setCloseASAP(true);
        shadowOf(login).clickMenuItem(R.id.menu_select_account_item);
        selectInManager(login, null, "id-b");
        IFSAccount bob = AccountHelper.getCurrentAccount(app);
        // Switching to bob deletes the database and resets closeASAP, read here by reflection.
        assertFalse(app.getDatabasePath("example.db").exists());
        assertFalse((Boolean) ReflectionHelpers.getField(app, "closeASAP"));
        assertTrue(AccountHelper.isDatabaseForAccount(app, bob));
        assertFalse(AccountHelper.isDatabaseForAccount(app, alice));

        // an app that asks to keep its database
        Bundle keep = new Bundle();
        keep.putBoolean(AccountHelper.EXTRA_HELPER_EXTRA_RECREATE_DATABASE, false);
        app.openOrCreateDatabase("example.db", 0, null).close();
        shadowOf(login).clickMenuItem(R.id.menu_select_account_item);
        // With recreate false the database survives, but it isn't recorded as alice's until
        // clearDbAccounts.
        selectInManager(login, keep, "id-a");
        assertTrue(app.getDatabasePath("example.db").exists());
        assertEquals("id-a", AccountHelper.getCurrentAccount(app).getUniqueId());
        assertFalse(AccountHelper.isDatabaseForAccount(app, alice));
        AccountHelper.clearDbAccounts(app);
        // clearDbAccounts assigns the database to the current account, alice, and leaves one
        // current account.
        assertTrue(AccountHelper.isDatabaseForAccount(app, alice));
        assertFalse(AccountHelper.isDatabaseForAccount(app, bob));
        assertEquals(1, AccountHelper.getCurrentAccounts(app).size());
    }

    @Test
    public void invalidateAuthTokenDropsCachedToken() throws Exception {
        install("com.draterio.accountmanager10", 25);
        addAccount("alice", "id-a");
        LoginActivity login = start();
        shadowOf(login).clickMenuItem(R.id.menu_select_account_item);
        selectInManager(login, null, "id-a");
        Account account = am.getAccountsByType(IFSAccount.ACCOUNT_TYPE)[0];
        am.setAuthToken(account, IFSAccount.AUTHTOKEN_TYPE, "token-1");

        // invalidateAuthToken runs on a separate thread that is joined before checking that the
        // cached token is gone.
        Thread worker = new Thread(() -> AccountHelper.getCurrentAccount(app).invalidateAuthToken("token-1"));
        worker.start();
        worker.join();
        assertNull(am.peekAuthToken(account, IFSAccount.AUTHTOKEN_TYPE));
    }
}
