package com.draterio.accountmanager10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.draterio.stubs.StubCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenIdSignInTest {

    private StubCloud cloud;
    private AccountManager am;

    @Before
    public void startCloud() {
        cloud = StubCloud.start();
        cloud.addCustomer("acme");
        cloud.addUser("acme", "alice", "secret");
        am = AccountManager.get(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void signInAddsAccount() throws Exception {
        assertTrue(SignInScreen.addAccount(cloud, "acme", "alice").get().isFinishing());

        Account[] accounts = am.getAccountsByType("com.draterio.android10");
        assertEquals(1, accounts.length);
        Account a = accounts[0];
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
    }
}
