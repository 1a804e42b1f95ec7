/* The library's example: the app's login screen. */
package com.draterio.example;

import android.content.Intent;

import com.draterio.apputils.IFSLoginActivity;

public class LoginActivity extends IFSLoginActivity {

    @Override
    protected Intent getMainActivityIntent() {
        return new Intent(this, MainActivity.class);
    }
}
