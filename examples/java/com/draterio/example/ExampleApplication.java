/* The library's example: an app's application class. */
package com.draterio.example;

import android.os.Build;

import com.draterio.apputils.ICloudClientApplication;
import com.draterio.apputils.IFSApplication;

/**
 * Inherits the stored try-me and first-run flags from IFSApplication, and answers each
 * ICloudClientApplication getter with a fixed value except the OS version.
 */
public class ExampleApplication extends IFSApplication implements ICloudClientApplication {

    @Override
    public String getAppName() {
        return "Example";
    }

    @Override
    public String getAppID() {
        return "example";
    }

    @Override
    public String getOsVersion() {
        // Read from the device on every call, so it follows system updates.
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getAppVersion() {
        return "1.0";
    }

    @Override
    public String getCommsLanguageCode() {
        return "en";
    }
}
