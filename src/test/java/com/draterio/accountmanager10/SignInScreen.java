/*
 * Drives UserCredentialsActivity the way a user does: it builds the screen with an authtokenType
 * extra, fills in the system id and cloud address, can tick the default-account box, and clicks
 * authenticate. tapAuthenticate returns right after the click, so callers wait for the outcome
 * themselves. addAccount adds the stub cloud's part: it registers the providers, picks the user
 * the stub provider signs in as, returns from the browser and waits until the screen is either
 * finishing, after success, or has its button enabled again, after an error or cancellation.
 */
package com.draterio.accountmanager10;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.draterio.stubs.AndroidHost;
import com.draterio.stubs.StubCloud;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The user's part on the credentials screen, as the account list's add button opens it. */
public final class SignInScreen {

    private SignInScreen() {}

    public static ActivityController<UserCredentialsActivity> tapAuthenticate(String systemId, String cloudAddress) {
        // Leaves the default-account box unticked.
        return tapAuthenticate(systemId, cloudAddress, false);
    }

    /** tickDefault ticks "Default account" before the tap. */
    public static ActivityController<UserCredentialsActivity> tapAuthenticate(String systemId, String cloudAddress, boolean tickDefault) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserCredentialsActivity.class);
        intent.putExtra("authtokenType", "com.draterio.android10");
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are filled in.
        ActivityController<UserCredentialsActivity> screen = Robolectric.buildActivity(UserCredentialsActivity.class, intent).setup();
        ((EditText) screen.get().findViewById(R.id.user_credentials_system_id)).setText(systemId);
        ((EditText) screen.get().findViewById(R.id.user_credentials_url)).setText(cloudAddress);
        if (tickDefault) {
            ((CheckBox) screen.get().findViewById(R.id.user_credentials_default_account)).setChecked(true);
        }
        // The click only starts the sign-in, and nothing here waits for its result.
        screen.get().findViewById(R.id.user_credentials_btn_authenticate).performClick();
        return screen;
    }

    /** Signs in with OpenID at the stub's identity provider as user; null cancels at the provider. */
    public static ActivityController<UserCredentialsActivity> addAccount(StubCloud cloud, String systemId, String user) throws Exception {
        return addAccount(cloud, systemId, user, false);
    }

    public static ActivityController<UserCredentialsActivity> addAccount(StubCloud cloud, String systemId, String user,
            boolean tickDefault) throws Exception {
        AndroidHost.registerProviders();
        // Set before the tap so the stub provider already knows whom to sign in when the browser
        // returns.
        cloud.signInAs(user);
        ActivityController<UserCredentialsActivity> screen = tapAuthenticate(systemId, cloud.baseUrl(), tickDefault);
        AndroidHost.returnFromBrowser(screen);
        // Either condition ends the wait, and callers tell success from failure by isFinishing.
        AndroidHost.waitFor(() -> screen.get().isFinishing()
                || screen.get().findViewById(R.id.user_credentials_btn_authenticate).isEnabled());
        return screen;
    }
}
