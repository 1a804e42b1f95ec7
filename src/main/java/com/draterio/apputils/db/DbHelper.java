package com.draterio.apputils.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The database an app keeps for its selected account. The app names it in its manifest's
 * application meta-data "IfsDatabaseName".
 */
public final class DbHelper {

    private static final String DATABASE_META_NAME = "IfsDatabaseName";

    private DbHelper() {}

    public static boolean isDatabaseDeclared(Context context) {
        return getDatabaseName(context) != null;
    }

    /**
     * Deletes the declared database, so the app creates it anew on its next open.
     */
    public static void recreateDatabase(Context context) {
        String name = getDatabaseName(context);
        if (name != null) {
            context.deleteDatabase(name);
        }
    }

    private static String getDatabaseName(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle != null ? bundle.getString(DATABASE_META_NAME) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
