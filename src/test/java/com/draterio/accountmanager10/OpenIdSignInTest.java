/*
 * Robolectric tests of adding an account through OpenID sign-in, and of what the authenticator and
 * IdentityProvider then do with the stored tokens. Each test gets a new StubCloud with customer
 * "acme" and user "alice", started in the @Before method and stopped in the @After method. The
 * tests drive the credentials screen through SignInScreen, then read the results from
 * AccountManager user data, the authenticator's result bundles, error dialogs and
 * IdentityProvider.RefreshTokens responses. The cloud's switches (expireAccessTokens,
 * setRotateRefreshTokens, revokeRefreshTokens) are flipped partway through tests to move the code
 * from its success path to its fallback path.
 */
package com.draterio.accountmanager10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.draterio.accountmanager10.openid.IdentityProvider;
import com.draterio.accountmanager10.openid.TokenResponse;
import com.draterio.stubs.AndroidHost;
import com.draterio.stubs.StubCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenIdSignInTest {

    /**
     * Started new for each test, so customers, users and token state added in one test are gone in
     * the next.
     */
    private StubCloud cloud;
    private AccountManager am;

    @Before
    public void startCloud() {
        cloud = StubCloud.start();
        cloud.addCustomer("acme");
        cloud.addUser("acme", "alice", "secret");
        // Accounts are looked up by the type "com.draterio.android10" throughout, so this manager
        // only shows what the sign-in added.
        am = AccountManager.get(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void signInAddsAccount() throws Exception {
        // addAccount returns once the screen is finishing or its button is enabled again, and only
        // the first means the sign-in succeeded.
        assertTrue(SignInScreen.addAccount(cloud, "acme", "alice").get().isFinishing());

        Account[] accounts = am.getAccountsByType("com.draterio.android10");
        assertEquals(1, accounts.length);
        Account a = accounts[0];
        // The account name joins user and system id, so "alice" in "acme" becomes "alice@acme".
        assertEquals("alice@acme", a.name);
        assertEquals("acme", am.getUserData(a, "customer"));
        assertEquals("alice", am.getUserData(a, "username"));
        assertEquals(cloud.baseUrl(), am.getUserData(a, "cloud_address"));
        assertTrue(am.getUserData(a, "authtoken").startsWith("acme^^"));
        assertNotNull(am.getUserData(a, "AccessToken"));
        assertNotNull(am.getUserData(a, "RefreshToken"));
        assertNotNull(am.getUserData(a, "CertString"));
        assertNotNull(am.getUserData(a, "Ipi"));
        assertNotNull(am.getUserData(a, "pubkey"));

        // a later account made default: alice moves behind it with her tokens
        am.setUserData(a, "IsExpired", "FALSE");
        // Snapshot of alice's token data, compared after bob is added to show that reordering the
        // accounts left her tokens alone.
        String aliceTokens = AccountListTest.tokenData(a);
        cloud.addCustomer("beta");
        cloud.addUser("beta", "bob", "secret");
        // The true argument ticks "Default account", which puts bob ahead of alice in the list.
        SignInScreen.addAccount(cloud, "beta", "bob", true);
        assertEquals("bob@beta alice@acme", AccountListTest.names());
        assertEquals("beta", am.getUserData(new Account("bob@beta", "com.draterio.android10"), "customer"));
        assertEquals(aliceTokens, AccountListTest.tokenData(a));
        // The token the authenticator returns for alice is still her stored authtoken user data
        // after the move.
        assertEquals(am.getUserData(a, "authtoken"),
                AndroidHost.getAuthToken(a, "com.draterio.android10").getString(AccountManager.KEY_AUTHTOKEN));
    }

    /**
     * Message of the most recently shown dialog, which must be an AlertDialog for the cast to
     * hold.
     */
    private static String errorDialogText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void failedSignInsShowWhyAndAddNothing() throws Exception {
        // unknown system id: the cloud's error text
        UserCredentialsActivity screen = SignInScreen.tapAuthenticate("nobody", cloud.baseUrl()).get();
        // The authenticate button becoming enabled again marks the end of the failed attempt, so
        // the dialog is up by then.
        AndroidHost.waitFor(() -> screen.findViewById(R.id.user_credentials_btn_authenticate).isEnabled());
        assertEquals("Unknown system id: nobody", errorDialogText());

        // cancelled at the provider: the buttons come back
        UserCredentialsActivity cancelled = SignInScreen.addAccount(cloud, "acme", null).get();
        // A cancelled sign-in leaves the screen open and adds no account.
        assertFalse(cancelled.isFinishing());
        assertEquals(0, am.getAccountsByType("com.draterio.android10").length);

        // the provider's answer reaches a restarted app, which lost its PKCE verifier
        cloud.signInAs("alice");
        ActivityController<UserCredentialsActivity> restarted = SignInScreen.tapAuthenticate("acme", cloud.baseUrl());
        // Waits until the screen has started the browser for the provider.
        AndroidHost.waitFor(() -> shadowOf(restarted.get()).peekNextStartedActivity() != null);
        // Clearing the static verifier stands for a restart, so the answer can't be exchanged and
        // the generic provider error is shown.
        IdentityProvider.pkce = null;
        AndroidHost.returnFromBrowser(restarted);
        AndroidHost.waitFor(() -> restarted.get().findViewById(R.id.user_credentials_btn_authenticate).isEnabled());
        assertEquals(restarted.get().getString(R.string.authenticator_identity_provider_error), errorDialogText());

        // the same user and system again
        SignInScreen.addAccount(cloud, "acme", "alice");
        // The first call added alice, so this second one for the same user and system is refused
        // and the count stays at one.
        UserCredentialsActivity again = SignInScreen.addAccount(cloud, "acme", "alice").get();
        assertFalse(again.isFinishing());
        assertEquals(again.getString(R.string.user_credentials_msg_account_already_exists), errorDialogText());
        assertEquals(1, am.getAccountsByType("com.draterio.android10").length);
    }

    @Test
    public void authenticatorChecksTokensWithTheCloud() throws Exception {
        SignInScreen.addAccount(cloud, "acme", "alice");
        Account alice = new Account("alice@acme", "com.draterio.android10");
        Bundle ok = AndroidHost.getAuthToken(alice, "com.draterio.android10");
        assertEquals(am.getUserData(alice, "authtoken"), ok.getString(AccountManager.KEY_AUTHTOKEN));

        // An account of another type and an unknown token type both give the same invalid token
        // type message.
        Bundle wrongType = AndroidHost.getAuthToken(new Account("x", "other.type"), "com.draterio.android10");
        Bundle unknownTokenType = AndroidHost.getAuthToken(alice, "unknown");
        String invalid = RuntimeEnvironment.getApplication().getString(R.string.authenticator_invalid_authtoken_type);
        assertEquals(invalid, wrongType.getString(AccountManager.KEY_ERROR_MESSAGE));
        assertEquals(invalid, unknownTokenType.getString(AccountManager.KEY_ERROR_MESSAGE));

        // a token the cloud refuses is dropped and the user is sent to sign in again
        cloud.expireAccessTokens();
        // When the cloud refuses the token, the bundle holds an intent instead of a token, the
        // stored authtoken is cleared and the intent reopens the credentials screen for alice with
        // create_account false.
        Intent signIn = AndroidHost.getAuthToken(alice, "com.draterio.android10").getParcelable(AccountManager.KEY_INTENT);
        assertEquals(UserCredentialsActivity.class.getName(), signIn.getComponent().getClassName());
        assertFalse(signIn.getBooleanExtra("create_account", true));
        assertEquals("alice", signIn.getStringExtra("username"));
        assertNull(am.getUserData(alice, "authtoken"));

        Authenticator authenticator = new Authenticator(RuntimeEnvironment.getApplication());
        // addAccount always answers with an intent for a new account, passing the requested token
        // type through.
        Intent add = authenticator.addAccount(null, "com.draterio.android10", "com.draterio.android10", null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertTrue(add.getBooleanExtra("create_account", false));
        assertEquals("com.draterio.android10", add.getStringExtra(UserCredentialsActivity.PARAM_AUTHTOKEN_TYPE));
        // An empty feature list still gives false.
        assertFalse(authenticator.hasFeatures(null, alice, new String[0]).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    @Test
    public void refreshTokensKeepsTheOldRefreshTokenWhenNoneComesBack() throws Exception {
        SignInScreen.addAccount(cloud, "acme", "alice");
        Account alice = new Account("alice@acme", "com.draterio.android10");
        // Built from the stored "Ipi" value, with the stored refresh token set before any call.
        IdentityProvider ip = new IdentityProvider(am.getUserData(alice, "Ipi"));
        ip.RefreshToken = am.getUserData(alice, "RefreshToken");

        TokenResponse rotated = IdentityProvider.RefreshTokens(ip);
        assertNotNull(rotated.AccessToken);
        // By default the cloud rotates refresh tokens, so a new one comes back.
        assertNotEquals(ip.RefreshToken, rotated.RefreshToken);

        cloud.setRotateRefreshTokens(false);
        ip.RefreshToken = rotated.RefreshToken;
        // Without rotation the response still carries a refresh token: the one that was sent.
        assertEquals(rotated.RefreshToken, IdentityProvider.RefreshTokens(ip).RefreshToken);

        cloud.revokeRefreshTokens();
        // A revoked refresh token gives a response with a null access token rather than an
        // exception.
        assertNull(IdentityProvider.RefreshTokens(ip).AccessToken);
    }
}
