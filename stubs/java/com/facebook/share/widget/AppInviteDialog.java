// Stand-in for com.facebook.share.widget.AppInviteDialog (Facebook SDK); in-process: can always show, succeeds with a current token and is cancelled without one.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

/**
 * The result goes to the registered callback on the main looper.
 */
public class AppInviteDialog {

    private FacebookCallback<Result> callback;

    public AppInviteDialog(Activity activity) {
    }

    /**
     * Always true here, unlike the SDK, which checks that the dialog can show.
     */
    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(AppInviteContent content) {
        final FacebookCallback<Result> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AccessToken.getCurrentAccessToken() == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new Result(new Bundle()));
                }
            }
        });
    }

    public static final class Result {
        private final Bundle data;

        Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }
}
