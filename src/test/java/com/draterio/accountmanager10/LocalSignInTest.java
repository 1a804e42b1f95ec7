package com.draterio.accountmanager10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalSignInTest {

    private UserCredentialsActivity openAddScreen(String systemId, String cloudAddress) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserCredentialsActivity.class);
        intent.putExtra("authtokenType", "com.draterio.android10");
        ActivityController<UserCredentialsActivity> controller = Robolectric.buildActivity(UserCredentialsActivity.class, intent).setup();
        UserCredentialsActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.user_credentials_system_id)).setText(systemId);
        ((EditText) activity.findViewById(R.id.user_credentials_url)).setText(cloudAddress);
        return activity;
    }

    @Test
    public void localhostAddsAccountWithoutNetwork() {
        UserCredentialsActivity activity = openAddScreen("sys1", "#localhost");
        activity.findViewById(R.id.user_credentials_btn_authenticate).performClick();

        AccountManager am = AccountManager.get(activity);
        Account[] accounts = am.getAccountsByType("com.draterio.android10");
        assertEquals(1, accounts.length);
        Account a = accounts[0];
        assertEquals("null@sys1", a.name);
        assertEquals("sys1", am.getUserData(a, "customer"));
        assertEquals("http://127.0.0.1:48080", am.getUserData(a, "cloud_address"));
        assertEquals("123456", am.getUserData(a, "authtoken"));
        assertEquals("true", am.getUserData(a, "default"));
        assertEquals("1", am.getUserData(a, "version"));
        assertNotNull(am.getUserData(a, "unique_id"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void emptySystemIdShowsToastAndAddsNothing() {
        UserCredentialsActivity activity = openAddScreen("", "#localhost");
        activity.findViewById(R.id.user_credentials_btn_authenticate).performClick();

        assertEquals(activity.getString(R.string.user_credentials_msg_all_fields_must_have_values_), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountManager.get(activity).getAccountsByType("com.draterio.android10").length);
    }
}
