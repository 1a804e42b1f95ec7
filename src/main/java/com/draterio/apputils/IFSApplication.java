/*
 * Keeps the try-me and first-run flags as the text "true" or "false" through PropertyUtils, so
 * both survive process restarts, while the close-ASAP flag lives only in this object's field. It
 * also tells whether the app's manifest declares the library's optional TryMe intro and About
 * activities, by asking PackageManager for their component info.
 */
package com.draterio.apputils;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Base of an application that logs on with IFSLoginActivity. The try-me and first-run flags
 * survive restarts.
 */
public class IFSApplication extends Application implements ICloseableApplication {

    private static final String PROPERTY_TRYING = "com.draterio.apputils.trying";
    private static final String PROPERTY_FIRST_RUN = "com.draterio.apputils.first_run";

    private boolean closeASAP;

    public boolean isTrying() {
        // Unset means false, and parseBoolean turns any text other than "true" (ignoring case)
        // into false.
        return Boolean.parseBoolean(PropertyUtils.get(this, PROPERTY_TRYING, Boolean.toString(false)));
    }

    public void setTryMe(boolean trying) {
        PropertyUtils.set(this, PROPERTY_TRYING, Boolean.toString(trying));
    }

    public boolean isFirstRun() {
        // Unset means true, so a new install counts as a first run until false is stored.
        return Boolean.parseBoolean(PropertyUtils.get(this, PROPERTY_FIRST_RUN, Boolean.toString(true)));
    }

    public void setFirstRun(boolean firstRun) {
        PropertyUtils.set(this, PROPERTY_FIRST_RUN, Boolean.toString(firstRun));
    }

    @Override
    public void setCloseASAP(boolean closeASAP) {
        this.closeASAP = closeASAP;
    }

    /**
     * Called when the user selects another account. Override to reload the account's data.
     */
    public void onAccountChanged() {
    }

    public boolean isTryMeIntroActivityDeclared() {
        return isActivityDeclared(TryMeIntroActivity.class);
    }

    public boolean isAboutActivityDeclared() {
        return isActivityDeclared(AboutActivity.class);
    }

    private boolean isActivityDeclared(Class<?> activity) {
        try {
            getPackageManager().getActivityInfo(new ComponentName(this, activity), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing manifest entry throws NameNotFoundException, which reads as not declared.
            return false;
        }
    }
}
