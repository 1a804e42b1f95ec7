package com.draterio.accountmanager10;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast Receiver which extracts package name from a service broadcast.
 */
public class PackageNameReceiver extends BroadcastReceiver {
    private static String packageName = null;

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        packageName = intent.getStringExtra("package");
    }

    /**
     * Get the package name from the broadcasted service.
     * 
     * @return the last received package name, or null if none was received
     */
    public static String getPackageName() {
        return packageName;
    }
}
