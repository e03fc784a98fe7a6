// Stand-in for com.facebook.login.LoginManager (Facebook SDK); in-process: signs in the user a test gave with AccessToken.setCurrentAccessToken, else reports cancel.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * The login result goes to the callback registered last, on the main looper.
 */
public final class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private volatile FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The callback manager is ignored, unlike the SDK, which delivers through its
     * onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * With a user signed in on the device, that user's token becomes current again with the asked
     * permissions and onSuccess follows; without one, onCancel.
     */
    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = AccessToken.logInDeviceUser(permissions);
                if (token == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(token, new LinkedHashSet<String>(permissions), Collections.<String>emptySet()));
                }
            }
        });
    }

    /** Clears only the current token; the device user stays signed in. */
    public void logOut() {
        AccessToken.logOutCurrent();
    }
}
