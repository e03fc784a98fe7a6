// Stand-in for com.facebook.share.internal.LikeDialog (Facebook SDK); in-process: with a current token the like succeeds and is recorded for that user, without one it is cancelled; an object type that is no LikeView.ObjectType string fails.
package com.facebook.share.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.share.widget.LikeView;

/**
 * The result goes to the registered callback on the main looper.
 */
public class LikeDialog {

    private FacebookCallback<Result> callback;

    public LikeDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(final LikeContent content) {
        final FacebookCallback<Result> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token == null) {
                    target.onCancel();
                    return;
                }
                boolean known = false;
                for (LikeView.ObjectType type : LikeView.ObjectType.values()) {
                    known |= type.toString().equals(content.objectType);
                }
                if (!known) {
                    target.onError(new FacebookException());
                    return;
                }
                GraphRequest.recordLike(token.getUserId(), content.objectId);
                Bundle data = new Bundle();
                data.putBoolean("object_is_liked", true);
                target.onSuccess(new Result(data));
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
