/*
 * Stand-in for the parts of an Android device that Robolectric lacks, for tests and the start:
 * the BouncyCastle provider Android registers, a browser that signs in at the identity
 * provider, and the AccountManager asking the app's authenticator for a token.
 */
package com.draterio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.util.function.BooleanSupplier;

public final class AndroidHost {

    private AndroidHost() {}

    /** Android registers BouncyCastle itself; the JVM doesn't. */
    public static void registerProviders() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** Runs the main looper until the condition holds; background threads post their results to it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The browser: waits for the app to open a web page, loads it (the user signs in there) and
     * hands the identity provider's redirect back to the app as a VIEW intent, routed by the
     * manifest to the activity that waits for it.
     */
    public static void returnFromBrowser(ActivityController<? extends Activity> waiting) throws Exception {
        Activity activity = waiting.get();
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
        if (!Intent.ACTION_VIEW.equals(view[0].getAction())) {
            throw new AssertionError("The app opened no web page: " + view[0]);
        }
        HttpURLConnection page = (HttpURLConnection) new URL(view[0].getDataString().replace(" ", "%20")).openConnection();
        page.setInstanceFollowRedirects(false);
        String location = page.getHeaderField("Location");
        page.disconnect();

        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = activity.getPackageManager().resolveActivity(redirect, 0);
        if (target == null || !target.activityInfo.name.equals(activity.getClass().getName())) {
            throw new AssertionError("The redirect " + location + " does not reach " + activity.getClass().getName());
        }
        waiting.pause().newIntent(redirect).resume();
    }

    /**
     * AccountManager's part: binds the app's authenticator service, asks it for the account's
     * token and caches the token it returns. Returns the authenticator's answer.
     */
    public static Bundle getAuthToken(Account account, String authTokenType) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(bind, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(service, bind).create().get().onBind(bind));
        Bundle[] answer = new Bundle[1];
        authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                answer[0] = new Bundle();
                answer[0].putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
            }
        }, account, authTokenType, new Bundle());
        String token = answer[0] == null ? null : answer[0].getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) {
            AccountManager.get(context).setAuthToken(account, authTokenType, token);
        }
        return answer[0];
    }

    /** What the screen shows: each visible text, field and check box, one per line. */
    public static String screen(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CheckBox) {
            out.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) view).getText()).append('\n');
        } else if (view instanceof EditText) {
            out.append("[").append(((EditText) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
