/*
 * Robolectric tests of AccountManagerActivity in select mode, opened by the ACCOUNT_SELECT intent
 * another app sends. They cover single choice with radio buttons, multiple choice with checkboxes,
 * filtering by system ID, preselection from earlier unique IDs, keeping a choice across
 * recreation, and adding an account from a filtered list. Helpers tap or read rows by position
 * through AccountListTest.row, and done returns the unique IDs the activity sends back.
 */
package com.draterio.accountmanager10;

import static com.draterio.accountmanager10.AccountListTest.BUILT_IN;
import static com.draterio.accountmanager10.AccountListTest.add;
import static com.draterio.accountmanager10.AccountListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountSelectTest {

    /** The intent another app sends to pick accounts, routed by the manifest. */
    private static ActivityController<AccountManagerActivity> select(String choice, String[] previous, String... filter) {
        // Filter values come in pairs, such as "SYSTEM_ID", "acme", and a previous list preselects
        // accounts by unique_id.
        Intent intent = new Intent("com.draterio.accountmanager10.ACCOUNT_SELECT").putExtra("choice_type", choice);
        if (filter.length > 0) {
            intent.putExtra("account_filter", new ArrayList<>(Arrays.asList(filter)));
        }
        if (previous != null) {
            intent.putExtra("account_guid_list", previous);
        }
        // A bundle the activity must hand back unchanged in its result, as done() checks.
        Bundle helper = new Bundle();
        helper.putString("caller", "kept");
        intent.putExtra("helper_extra", helper);
        // Resolving through the package manager proves that the manifest routes this action to the
        // activity, not only that the activity accepts the intent.
        assertEquals(AccountManagerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(AccountManagerActivity.class, intent).setup();
    }

    private static String checked(AccountManagerActivity list, int box) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getListView().getCount(); i++) {
            // One character per row, so ".x" means only the second of two rows is checked.
            s.append(((CompoundButton) row(list, i).findViewById(box)).isChecked() ? 'x' : '.');
        }
        return s.toString();
    }

    private static void tapBox(AccountManagerActivity list, int position, int box) {
        row(list, position).findViewById(box).performClick();
    }

    private static ArrayList<String> done(AccountManagerActivity list) {
        list.findViewById(R.id.account_manager_main_done).performClick();
        ShadowActivity shadow = shadowOf(list);
        // Done leaves the activity open when nothing is selected; null tells the test that no
        // result came.
        if (!list.isFinishing()) return null;
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("kept", shadow.getResultIntent().getBundleExtra("helper_extra").getString("caller"));
        return shadow.getResultIntent().getStringArrayListExtra("response_account_guid_list");
    }

    private static void threeAccounts() {
        // Unique IDs follow add's pattern: id-ann@acme, id-ben@beta and id-cid@acme, with only ann
        // as the default.
        add("ann", "acme", BUILT_IN, "true", null);
        add("ben", "beta", BUILT_IN, "false", null);
        add("cid", "acme", BUILT_IN, "false", null);
    }

    @Test
    public void singleSelectFiltersPreselectsAndSurvivesRestart() {
        threeAccounts();
        int radio = R.id.account_manager_list_item_single;
        // The acme filter leaves ann and cid, and the previous id-cid@acme checks row 1.
        ActivityController<AccountManagerActivity> c = select("SINGLE", new String[] {"id-cid@acme"}, "SYSTEM_ID", "acme");
        assertEquals(".x", checked(c.get(), radio));
        tapBox(c.get(), 0, radio);
        assertEquals("x.", checked(c.get(), radio));

        // Recreating the activity must keep the choice made by tapping, not fall back to the
        // preselection.
        c.recreate();
        assertEquals("x.", checked(c.get(), radio));
        assertEquals(Arrays.asList("id-ann@acme"), done(c.get()));
    }

    @Test
    public void multiSelectTogglesAndDoneWithNoneToasts() {
        threeAccounts();
        int box = R.id.account_manager_list_item_multi;
        // With no filter all three rows show, and ann is checked from the previous list.
        AccountManagerActivity list = select("MULTI", new String[] {"id-ann@acme"}).get();
        assertEquals("x..", checked(list, box));
        tapBox(list, 2, box);
        tapBox(list, 0, box);
        // Each box toggles on its own; tapping ann cleared her preselection.
        assertEquals("..x", checked(list, box));
        tapBox(list, 2, box);
        // With nothing checked Done is disabled, yet done() still clicks it; the activity stays
        // open and the no-selection toast shows.
        assertFalse(list.findViewById(R.id.account_manager_main_done).isEnabled());
        assertNull(done(list));
        assertEquals(list.getString(R.string.account_manager_main_no_selection), ShadowToast.getTextOfLatestToast());

        tapBox(list, 1, box);
        assertEquals(Arrays.asList("id-ben@beta"), done(list));
    }

    @Test
    public void addFromFilteredSelectionSelectsNewAccount() {
        add("ben", "beta", BUILT_IN, "true", null);
        add("ann", "acme", BUILT_IN, "false", null);
        // Only ben's system ID, beta, passes the filter, since gamma matches no account; with no
        // previous list the single row starts checked.
        AccountManagerActivity list = select("SINGLE", null, "SYSTEM_ID", "beta", "SYSTEM_ID", "gamma").get();
        assertEquals("x", checked(list, R.id.account_manager_list_item_single));
        list.findViewById(R.id.account_manager_main_create_account).performClick();
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("com.draterio.android10", add.intent.getStringExtra("authtokenType"));
        // The add screen is given beta, the first system ID in the filter.
        assertEquals("beta", add.intent.getStringExtra("systemid"));

        UserCredentialsActivity screen = Robolectric.buildActivity(UserCredentialsActivity.class, add.intent).setup().get();
        ((EditText) screen.findViewById(R.id.user_credentials_url)).setText("#localhost");
        // The "#localhost" address set just above signs in without a network, as LocalSignInTest
        // checks.
        screen.findViewById(R.id.user_credentials_btn_authenticate).performClick();
        // Hands the credentials screen's result back to the list, as the system would on return.
        shadowOf(list).receiveResult(add.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Arrays.asList(shadowOf(screen).getResultIntent().getStringExtra("unique_id")), done(list));
        // The new account, third in AccountManager order, belongs to beta.
        assertEquals("beta", AccountListTest.am().getUserData(AccountListTest.am().getAccountsByType(AccountListTest.TYPE)[2], "customer"));
    }
}
