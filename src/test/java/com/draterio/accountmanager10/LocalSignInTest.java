/*
 * Tests signing in with the "#localhost" address, which adds an account without using the network,
 * and the check that rejects an empty system ID. The first test also shows that a local account,
 * whose name lacks a username, does not block a later OpenID sign-in at a StubCloud. It also does
 * not stop the credentials screen from finishing when the authenticator reopens a second local
 * account.
 */
package com.draterio.accountmanager10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.draterio.stubs.StubCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalSignInTest {

    @Test
    public void localhostAddsAccountWithoutNetwork() throws Exception {
        UserCredentialsActivity activity = SignInScreen.tapAuthenticate("sys1", "#localhost").get();

        AccountManager am = AccountManager.get(activity);
        Account[] accounts = am.getAccountsByType("com.draterio.android10");
        assertEquals(1, accounts.length);
        Account a = accounts[0];
        // No username was given, so the name reads "null@sys1".
        assertEquals("null@sys1", a.name);
        assertEquals("sys1", am.getUserData(a, "customer"));
        // A local sign-in gets a fixed loopback address and authtoken instead of values from a
        // cloud.
        assertEquals("http://127.0.0.1:48080", am.getUserData(a, "cloud_address"));
        assertEquals("123456", am.getUserData(a, "authtoken"));
        // As the only account of the type, it becomes the default.
        assertEquals("true", am.getUserData(a, "default"));
        assertEquals("1", am.getUserData(a, "version"));
        // The unique_id is generated, so the test checks only that it exists.
        assertNotNull(am.getUserData(a, "unique_id"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // an account without a username doesn't stop a later OpenID sign-in
        StubCloud cloud = StubCloud.start();
        try {
            cloud.addCustomer("acme");
            cloud.addUser("acme", "alice", "secret");
            assertTrue(SignInScreen.addAccount(cloud, "acme", "alice").get().isFinishing());
            assertEquals(2, am.getAccountsByType("com.draterio.android10").length);
        } finally {
            cloud.stop();
        }

        // the authenticator opens a second such account, which the screen can't look up by name
        SignInScreen.tapAuthenticate("sys2", "#localhost");
        // updateCredentials answers with an intent for the credentials screen instead of a token.
        Intent edit = new Authenticator(activity).updateCredentials(null, new Account("null@sys2", "com.draterio.android10"),
                "com.draterio.android10", null).getParcelable(AccountManager.KEY_INTENT);
        UserCredentialsActivity screen = Robolectric.buildActivity(UserCredentialsActivity.class, edit).setup().get();
        screen.findViewById(R.id.user_credentials_btn_authenticate).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptySystemIdShowsToastAndAddsNothing() {
        UserCredentialsActivity activity = SignInScreen.tapAuthenticate("", "#localhost").get();

        // The empty system ID stops sign-in with a toast before any account is created.
        assertEquals(activity.getString(R.string.user_credentials_msg_all_fields_must_have_values_), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountManager.get(activity).getAccountsByType("com.draterio.android10").length);
    }
}
