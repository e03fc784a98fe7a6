/*
 * Links the user's Facebook account to the app account in one pass. It logs out, logs in again
 * with email, profile and friends permissions, then loads the friends list and the user's profile.
 * The profile goes to a ConnectTask on the AppUtils executor, which calls
 * AccountApi.bindThirdParty with the Facebook user id and name. Each outcome is posted through the
 * activity's Handler, which shows a toast, reports to the global social-connect callback and
 * finishes the activity. When the server returns code 1000 but a false status, the user is asked
 * to confirm and a confirmed bind is sent. Lifecycle events are passed on to AppUtils.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.fendedex.sdk.r.R;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookSocialConnectActivity extends Activity {
    static final Logger logger = LoggerFactory.getLogger(FacebookSocialConnectActivity.class);

    /**
     * Created in onCreate; login results only reach it because onActivityResult forwards them.
     */
    private FacebookCalls facebookCalls;

    /**
     * Created in onCreate on the main thread; executor tasks post their UI work through it.
     */
    Handler handler;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this call, the login callback passed in onCreate never runs.
        facebookCalls.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.checkSignature(this);

        AppUtils.initLang(this);
        AppUtils.onCreate(this);

        handler = new Handler();

        final FacebookSocialConnectActivity activity = this;

        facebookCalls = new FacebookCalls(getApplicationContext());
        // Logging out first leaves no current token, so login() opens the login flow instead of
        // reusing a cached session.
        facebookCalls.logOut();
        facebookCalls.login(this, Arrays.asList("email", "public_profile", "user_friends"), new FacebookCalls.LoginCallback() {


            @Override
            public void onSuccess(Object result) {
                logger.info("facebook do result {}", result);
                facebookCalls.loadFriend(AppUtils.getFriendsCallback());
                boolean connectionSocial = false;
                logger.info("facebook do connectionSocial:{}", connectionSocial);
                facebookCalls.loadMe(new LoadMeCallback(activity));
            }

            @Override
            public void onError(FacebookException error) {
                logger.warn("Exception", error);
                Toast.makeText(activity, R.string.network_fail, Toast.LENGTH_LONG).show();
                if (AppUtils.getSocialConnectCallback() != null) {
                    AppUtils.getSocialConnectCallback().callback(false);
                }
                activity.finish();
            }

            @Override
            public void onCancel() {
                logger.info("user cannel");
                Toast.makeText(activity, android.R.string.cancel, Toast.LENGTH_LONG).show();
                if (AppUtils.getSocialConnectCallback() != null) {
                    AppUtils.getSocialConnectCallback().callback(false);
                }
                activity.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.onStop(this);
    }

    /**
     * Cancel in the confirmation dialog reports false and finishes the activity, reached through
     * the dialog's task.
     */
    static final class CancelClickListener implements View.OnClickListener {
        private final ConnectDialog dialog;

        CancelClickListener(ConnectDialog dialog) {
            this.dialog = dialog;
        }

        public void onClick(View v) {
            if (AppUtils.getSocialConnectCallback() != null) {
                AppUtils.getSocialConnectCallback().callback(false);
            }
            dialog.task.activity.finish();
        }
    }

    /**
     * Confirm starts the second, confirmed bind attempt off the main thread, using the same
     * profile object.
     */
    static final class ConfirmClickListener implements View.OnClickListener {
        ConnectDialog dialog;
        private final JSONObject object;

        ConfirmClickListener(ConnectDialog dialog, JSONObject object) {
            this.dialog = dialog;
            this.object = object;
        }

        public void onClick(View v) {
            AppUtils.getExecutor().execute(new ConfirmTask(this, object));
        }
    }

    /**
     * Does nothing but queue a ConnectTask with confirmed set to true for the same activity and
     * profile.
     */
    static final class ConfirmTask implements Runnable {
        private final ConfirmClickListener listener;
        private final JSONObject object;

        ConfirmTask(ConfirmClickListener listener, JSONObject object) {
            this.listener = listener;
            this.object = object;
        }

        public void run() {
            AppUtils.getExecutor().execute(new ConnectTask(listener.dialog.task.activity, object, true));
        }
    }

    /**
     * Posted to the handler so the confirmation dialog is built on the main thread; its two
     * buttons lead to CancelClickListener or ConfirmClickListener.
     */
    static final class ConnectDialog implements Runnable {
        final ConnectTask task;
        private final JSONObject object;

        ConnectDialog(ConnectTask task, JSONObject object) {
            this.task = task;
            this.object = object;
        }

        public void run() {
            AlertDialogBuilder dialog = new AlertDialogBuilder(task.activity);
            dialog.setTitle(R.string.login_alt_title);
            dialog.setMessage(R.string.connect_social_account);
            dialog.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
            dialog.setPositiveButton(R.string.enter_label, new ConfirmClickListener(this, object));
            dialog.show();
        }
    }

    /**
     * Makes the blocking bind call; every place that starts one runs it on the executor, never on
     * the handler thread.
     */
    static final class ConnectTask implements Runnable {
        final FacebookSocialConnectActivity activity;
        private final boolean confirmed;
        private final JSONObject object;

        ConnectTask(FacebookSocialConnectActivity activity, JSONObject object, boolean confirmed) {
            this.activity = activity;
            this.object = object;
            this.confirmed = confirmed;
        }

        public void run() {
            try {
                logger.info("facebook object:{}", object);
                // The user id comes from the current token and the name from the profile JSON. A
                // null profile, a missing name or a missing token throws, and the catch then
                // reports false.
                final JsonObject connectResult = AccountApi.bindThirdParty(AppUtils.getUnid(), SocialPlatform.FACEBOOK.getCode(), AccessToken.getCurrentAccessToken().getUserId(), object.getString("name"), confirmed);
                // Only a result whose code is 1000 goes on to the status checks; a null result, a
                // missing code or any other code takes this failure branch.
                if (connectResult == null || !connectResult.has("code") || connectResult.get("code").getAsInt() != 1000) {
                    this.activity.handler.post(new Runnable() {
                        public void run() {
                            if (connectResult != null && connectResult.has("codeValue")) {
                                // The toast text is the localized string for codeValue followed by
                                // the code in parentheses, such as text(1001).
                                Toast.makeText(activity, new StringBuilder(String.valueOf(AppUtils.findString(connectResult.get("codeValue").getAsString()))).append("(").append(connectResult.get("code").getAsInt()).append(")").toString(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, R.string.unknown_fail, Toast.LENGTH_LONG).show();
                            }
                            if (AppUtils.getSocialConnectCallback() != null) {
                                AppUtils.getSocialConnectCallback().callback(false);
                            }
                            activity.finish();
                        }
                    });
                } else if (connectResult.getAsJsonObject("data").getAsJsonPrimitive("status").getAsBoolean()) {
                    // The server reported status true: success toast, report true, finish.
                    this.activity.handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.CODE_SUCCESS, Toast.LENGTH_LONG).show();
                            if (AppUtils.getSocialConnectCallback() != null) {
                                AppUtils.getSocialConnectCallback().callback(true);
                            }
                            activity.finish();
                        }
                    });
                } else if (confirmed) {
                    // The confirmed retry still lacked status true, so this gives up rather than
                    // asking again.
                    this.activity.handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.network_fail, Toast.LENGTH_LONG).show();
                            if (AppUtils.getSocialConnectCallback() != null) {
                                AppUtils.getSocialConnectCallback().callback(false);
                            }
                            activity.finish();
                        }
                    });
                } else {
                    // First attempt without status true: ask the user, whose confirmation leads to
                    // a retry with confirmed set to true.
                    activity.handler.post(new ConnectDialog(this, object));
                }
            } catch (Exception e) {
                // Any exception, such as a missing data or status field, reports false and
                // finishes.
                if (AppUtils.getSocialConnectCallback() != null) {
                    AppUtils.getSocialConnectCallback().callback(false);
                }
                activity.finish();
                logger.warn("Exception", e);
            }
        }
    }

    /**
     * Starts the first, unconfirmed ConnectTask with whatever profile arrives, including null when
     * no token was available.
     */
    static final class LoadMeCallback implements GraphRequest.GraphJSONObjectCallback {
        private FacebookSocialConnectActivity activity;

        LoadMeCallback(FacebookSocialConnectActivity activity) {
            this.activity = activity;
        }

        public void onCompleted(JSONObject object, GraphResponse response) {
            logger.info("facebook load me:{}", object);
            AppUtils.getExecutor().execute(new ConnectTask(activity, object, false));
        }
    }
}
