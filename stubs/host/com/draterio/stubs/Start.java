/*
 * The start: runs the account manager app, and the library's example app, as Android would,
 * under Robolectric (the Android host here), with the stub cloud on loopback, and prints what
 * the screens show. Robolectric starts apps only through JUnit, hence the runner below.
 */
package com.draterio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.draterio.accountmanager10.R;
import com.draterio.accountmanager10.UserCredentialsActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class, Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Opens the launcher activity that an app's manifest names. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    static void print(String title, Activity activity) {
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        System.out.print(AndroidHost.screen(activity));
    }

    @Test
    public void accountManager() throws Exception {
        AndroidHost.registerProviders();
        StubCloud cloud = StubCloud.start();
        cloud.addCustomer("acme");
        cloud.addUser("acme", "alice", "secret");
        cloud.signInAs("alice");
        try {
            ActivityController<? extends Activity> list = launch();
            print("Account manager", list.get());

            // the user taps Add account, types the system id and the cloud's address and signs in
            list.get().findViewById(R.id.account_manager_main_create_account).performClick();
            Intent add = shadowOf(list.get()).getNextStartedActivity();
            ActivityController<UserCredentialsActivity> credentials = Robolectric.buildActivity(UserCredentialsActivity.class, add).setup();
            ((EditText) credentials.get().findViewById(R.id.user_credentials_system_id)).setText("acme");
            ((EditText) credentials.get().findViewById(R.id.user_credentials_url)).setText(cloud.baseUrl());
            print("Add account", credentials.get());
            credentials.get().findViewById(R.id.user_credentials_btn_authenticate).performClick();
            AndroidHost.returnFromBrowser(credentials);
            AndroidHost.waitFor(() -> credentials.get().isFinishing());

            list.pause().resume();
            print("Account manager after signing in as alice at " + cloud.baseUrl(), list.get());
        } finally {
            cloud.stop();
        }
    }

    /** The library's example app, installed in place of the account manager. */
    @RunWith(ExampleAppRunner.class)
    public static class Example {

        @Test
        public void loginScreen() throws Exception {
            print("Example app", launch().get());
        }
    }
}
