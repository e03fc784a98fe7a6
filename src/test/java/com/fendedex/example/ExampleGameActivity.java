package com.fendedex.example;

import android.app.Activity;
import android.os.Bundle;

import com.fendedex.model.AppUtils;
import com.fendedex.model.LoginCallback;

/** A small game activity using the SDK's public API only: set up the SDK, then ask the player to log in. */
public class ExampleGameActivity extends Activity {
    /** Set when onCreate gets past initial() to startLogin, and when the LoginCallback answers. */
    static volatile boolean loginStarted;
    static volatile boolean loginAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If initial() throws, loginStarted stays false and startLogin is never reached.
        AppUtils.initial(this);
        loginStarted = true;
        AppUtils.startLogin(this, new LoginCallback() {
            @Override
            public void callback(boolean success, Bundle bundle) {
                loginAnswered = true;
                // The bundle may be null, so unid is read only when a bundle is present.
                System.out.println("login: success=" + success + ", unid=" + (bundle == null ? null : bundle.getString("unid")));
            }
        });
    }
}
