package com.draterio.apputils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version. An app offers it in the login menu by declaring it in its
 * manifest.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageManager pm = getPackageManager();
        String text = getApplicationInfo().loadLabel(pm).toString();
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            text += " " + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
