/*
 * Presents the sign-in form and runs four ways to sign in: username and password, guest by device
 * id, Facebook, and Google. showLayout binds the form's buttons to handleViewClick and restores
 * the saved account, password and auto-login checkbox. When auto login is on, a method number is
 * stored and a login-in-progress flag is set, it replays that method's click after a cancellable
 * two-second dialog. Each sign-in path shows the progress dialog, runs its network call on
 * AppUtils' executor, and posts a LoginResultTask back through the page handler. That task carries
 * the JSON reply and a method number: 1 password, 2 guest, 3 Facebook, 4 Google.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendedex.sdk.r.R;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both GoogleCalls callbacks, so that connect(activity, this, this) in handleViewClick
 * delivers the Google friend list to postFriends and the signed-in account to postGoogleAccount.
 */
class LoginPage extends BaseFormDialog implements GoogleCalls.FriendsCallback, GoogleCalls.GoogleAccountCallback {

    static final Logger log = LoggerFactory.getLogger(LoginPage.class);

    /**
     * Built from the application context in the constructor; it runs the Facebook login and
     * profile and friend requests, and receives activity results forwarded from onActivityResult.
     */
    private FacebookCalls facebookCalls;



    /**
     * The landscape or portrait layout id is chosen once, from AppUtils.isLandscape(), when the
     * page is constructed.
     */
    public LoginPage(Activity activity, ProgressDialog progressDialog, Handler handler) {
        super(AppUtils.isLandscape() ? R.layout.fendedex_login2 : R.layout.fendedex_login, activity,
                progressDialog, handler);
        this.facebookCalls = new FacebookCalls(activity.getApplicationContext());
    }

    /**
     * Static, so every LoginPage shares it. It is set true when the auto-login delay starts, and
     * cleared by the dialog's cancel button or the back key. When false, the delayed runnable in
     * showLayout skips the replayed click.
     */
    private static boolean autoLoginActive = false;

    @Override
    public final void showLayout() {
        super.showLayout();
        final Activity context = getActivity();

        // Each id is routed through onClick to handleViewClick; auto_login_text is a label whose
        // click toggles the checkbox in code.
        int[] ids = new int[]{
                R.id.login_btn, R.id.register_btn, R.id.register_btn, R.id.guest_login, R.id.fb_login,
                R.id.auto_login, R.id.setting, R.id.auto_login_text, R.id.gplus_login
        };
        for (int i = 0; i < ids.length; i++) {
            bindClickListener(ids[i]);
        }


        log.info("login onCreate 1");
        // The preference is stored as the text "true" or "false"; Boolean.valueOf reads any other
        // stored text as false, which leaves the checkbox unchecked.
        String autoLogin = AppUtils.getPreference("auto_login", null);
		boolean checkFlag = true;
        if (autoLogin == null) {
            // first, auto login is enabled by default.
            AppUtils.saveValue("auto_login", "true");
            checkFlag = true;
        } else {
            checkFlag = Boolean.valueOf(autoLogin);
        }

        log.info("login onCreate 2");
        EditText text = (EditText) context.findViewById(R.id.username_edit);
        // Restores the last saved account id and password into the form, or empty fields when
        // nothing is stored.
        String usernameStr = AppUtils.getPreference("accountid", "");
        text.setText(usernameStr);
        String passwordStr = AppUtils.getPreference("password", "");
        text = (EditText) context.findViewById(R.id.password_edit);
        text.setText(passwordStr);
        CheckBox checkBox = (CheckBox) context.findViewById(R.id.auto_login);
        checkBox.setChecked(checkFlag);

        // GONE rather than INVISIBLE, so the Google button takes no space when Google accounts are
        // disabled; handleViewClick checks the same flag again before connecting.
        int googleVisibility = (AppUtils.isGoogleAccountEnabled() ? View.VISIBLE : View.GONE);
        context.findViewById(R.id.gplus_login).setVisibility(googleVisibility);

        log.info("login onCreate 3");

        // auto login
        final AtomicInteger status = new AtomicInteger(0);
        // The stored value is read as a number that the delayed runnable maps to a button: 1
        // password, 2 guest, 3 Facebook, 4 Google. This matches the numbering each path passes to
        // LoginResultTask. Text that is not a number is logged and leaves status at 0, which turns
        // auto login off.
        try {
            status.set(Integer.parseInt(AppUtils.getPreference("AUTO_LOGIN_STATUS",
                    "0")));
        } catch (Exception e) {
            log.warn("Exception", e);
        }
        log.debug("auto login status doStatusFlag:{} status:{} AppUtils.isAutoLogin():{}", checkFlag, status
                .get(), AppUtils.isLoginInProgress());
        // All three must hold: auto login checked, a stored method above zero, and the in-progress
        // flag. The flag is cleared at once, so showing the page again does not replay a second
        // time unless the flag is set anew.
        if (checkFlag && status.get() > 0 && AppUtils.isLoginInProgress()) {
            autoLoginActive = true;
            AppUtils.clearLoginInProgress();
            autoLoginDialog = new AutoLoginDialog(context, R.style.dialogTheme);
            log.info("autoadialog created ........");
            log.info("autoadialog ........{}", autoLoginDialog.isShowing());
            // Shown before the delay starts, so the user has the whole two seconds to cancel with
            // the dialog's button or the back key.
            autoLoginDialog.show();
            log.info("autoadialog ........{}", autoLoginDialog.isShowing());
			// Captured because inside the anonymous Runnable, this refers to the Runnable and not
			// the page.
			final LoginPage page = this;
            // After 2000 ms, replays the stored method unless the user cancelled. For example,
            // status 3 becomes handleViewClick(R.id.fb_login). Any status outside 1 to 4 leaves id
            // at 0, so the dialog is only closed.
            getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (autoLoginActive) {
                        int id = 0;
                        switch (status.get()) {
                            case 1:
                                id = R.id.login_btn;
                                break;
                            case 2:
                                id = R.id.guest_login;
                                break;
                            case 3:
                                id = R.id.fb_login;
                                break;
                            case 4:
                                id = R.id.gplus_login;
                                break;
                        }
                        // The dialog is closed whether or not a method was matched, and before the
                        // replayed click can open its own progress dialog.
                        if (autoLoginDialog.isShowing()){
                            autoLoginDialog.cancel();
                        }
                        if (id > 0) {
							page.handleViewClick(id);
                        }
                    }
                }
            }, 2000);

        }
    }

    private Dialog autoLoginDialog;

    /**
     * Modal dialog shown during the auto-login delay. Its show, cancel and dismiss overrides catch
     * and log any exception from the platform call instead of throwing it to the caller.
     */
    final class AutoLoginDialog extends Dialog {

        public AutoLoginDialog(Context context, int theme) {
            super(context, theme);
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, so this inflates
            // fendedex_auto_login with the page's activity inflater.
            setContentView(((LayoutInflater) LoginPage.this.getActivity().getSystemService("layout_inflater")).inflate(R.layout.fendedex_auto_login, null));
            // Outside touches and the default back-key cancel are switched off. That leaves the
            // cannel_auto_login button and the overridden onKeyDown as the only ways out, and both
            // also clear autoLoginActive.
            setCanceledOnTouchOutside(false);
            setCancelable(false);
			final AutoLoginDialog dialog = this;
            findViewById(R.id.cannel_auto_login).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
					dialog.cancel();
                    autoLoginActive = false;
                }


            });

        }

        @Override
        public final void cancel() {
            try {
                super.cancel();
            } catch (Exception e) {
                log.warn("Exception", e);
            }
        }

        @Override
        public final void dismiss() {
            try {
                log.info("autoadialog dismiss........{}", isShowing());
                super.dismiss();
            } catch (Exception e) {
                log.warn("Exception", e);
            }
        }

        @Override
        public final void show() {
            try {
                log.info("autoadialog x........{}", isShowing());
                super.show();
            } catch (Exception e) {
                log.warn("Exception", e);
            }
        }

        @Override
        public final boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                cancel();
                autoLoginActive = false;
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        handleViewClick(v.getId());
    }

    /**
     * Single dispatch for real clicks and for the auto-login replay. Each sign-in branch runs its
     * network call on AppUtils' executor and returns to the UI only through getHandler().
     */
    public final void handleViewClick(final int id) {
        log.debug("view id:{}", id);
        if (id ==R.id.register_btn) {
            showPage(RegisterPage.class.getName());
        } else if (id ==R.id.fb_login) {
            // The key defaults to "true" when absent. After the first successful Facebook sign-in
            // call it is set to "false" and auto_login is forced to "true", so this forcing
            // happens once, not on every Facebook login.
            final String fbKey = "fb_login_do_auto";
            final boolean fbAutoLogin =
                    "true".equalsIgnoreCase(AppUtils.getPreference(fbKey, "true"));
            // Requests email, public profile and friend-list permissions; the callbacks below
            // receive the outcome once onActivityResult forwards the Facebook activity's result.
            facebookCalls.login(getActivity(), Arrays.asList("email", "public_profile", "user_friends"),
                    new FacebookCalls.LoginCallback() {

                        @Override
                        public void onSuccess(Object result) {
                            LoginResult loginResult = (LoginResult) result;
                            log.info("facebook result:{}", loginResult);
                            // The progress dialog is opened through the handler, as is every other
                            // UI change on this path.
                            getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    getProgressDialog().show();
                                }


                            });
                            // Fetches the signed-in user's profile. A null user means the request
                            // failed, and shows network_fail and closes the progress dialog.
                            facebookCalls.loadMe(new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(final JSONObject user, GraphResponse graphResponse) {
                                    log.info("facebook user:{}", user);
                                    if (user == null) {
                                        getHandler().post(new Runnable() {

                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), R.string.network_fail,
                                                        Toast.LENGTH_LONG).show();
                                                getProgressDialog().cancel();
                                            }

                                        });
                                    } else {
                                        // Sign-in runs on the executor using the profile id and
                                        // name and the current access token. A missing JSON key
                                        // makes getString throw, a null current token also throws,
                                        // and either lands in the catch, which shows network_fail.
                                        AppUtils.getExecutor().execute(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    if (log.isDebugEnabled()) {
                                                        log.debug("$Runnable.run() - start");
                                                    }

                                                    JsonObject json = AccountApi.facebookSignIn(user.getString("id"),
                                                            user.getString("name"), AccessToken
                                                                    .getCurrentAccessToken().getToken());
                                                    if (fbAutoLogin) {
                                                        AppUtils.saveValue(fbKey, "false");

                                                        AppUtils.saveValue("auto_login", "true");

                                                    }
                                                    // Handed to LoginResultTask as method 3 on the UI
                                                    // thread.
                                                    getHandler()
                                                            .post(
                                                                    new LoginResultTask(json,
                                                                            3));

                                                    if (log.isDebugEnabled()) {
                                                        log.debug("$Runnable.run() - end");
                                                    }
                                                } catch (Exception e) {
                                                    log.warn("Exception", e);
                                                    getHandler().post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(getActivity(), R.string.network_fail,
                                                                    Toast.LENGTH_LONG).show();
                                                            getProgressDialog().cancel();
                                                        }

                                                    });
                                                }
                                            }

                                        });
                                    }
                                }
                            });

                            // Started right after loadMe without waiting for it, using the shared
                            // friends callback from AppUtils.
                            facebookCalls.loadFriend(AppUtils.getFriendsCallback());
                        }


                        @Override
                        public void onCancel() {
                            log.info("facebook onCancel");
                        }


                        @Override
                        public void onError(FacebookException e) {
                            log.warn("facebook Exception", e);
                            Toast.makeText(getActivity(), R.string.CODE_FB_LOGIN_FAIL, Toast.LENGTH_LONG)
                                    .show();
                        }


                    });
        } else if (id ==R.id.login_btn) {
            // Both fields must be non-blank. Either one blank shows login_empty, closes any
            // progress dialog still showing, and skips the network call.
            final EditText usernameEdit = (EditText) getActivity().findViewById(R.id.username_edit);
            String username = usernameEdit.getEditableText().toString();
            if (!AdNetworkConfig.isNotBlank(username)) {
                Toast.makeText(getActivity(), R.string.login_empty, Toast.LENGTH_LONG).show();
                if (getProgressDialog().isShowing()) {
                    getProgressDialog().cancel();
                }
            } else {
                final EditText passwordEdit = (EditText) getActivity().findViewById(R.id.password_edit);
                final String password = passwordEdit.getEditableText().toString();
                if (!AdNetworkConfig.isNotBlank(password)) {
                    Toast.makeText(getActivity(), R.string.login_empty, Toast.LENGTH_LONG).show();

                    if (getProgressDialog().isShowing()) {
                        getProgressDialog().cancel();
                    }
                } else {
                    // Shown only if not already showing, so a replayed auto login does not open it
                    // twice.
                    if (!getProgressDialog().isShowing()) {
                        getProgressDialog().show();
                    }
                    AppUtils.getExecutor().execute(new Runnable() {

                        @Override
                        public void run() {
                            if (log.isDebugEnabled()) {
                                log.debug("$Runnable.run() - start");
                            }

                            // saveCredentials receives the reply before LoginResultTask is posted.
                            // Whatever it stores is therefore written before the result is handled
                            // on the UI thread as method 1.
                            JsonObject json = AccountApi.signIn(username, password);
                            saveCredentials(username, password, json);
                            getHandler().post(new LoginResultTask(json, 1));


                            if (log.isDebugEnabled()) {
                                log.debug("$Runnable.run() - end");
                            }
                        }

                    });
                }
            }

        } else if (id ==R.id.guest_login) {
            // An empty guest_login preference means no guest key has been used yet. The device uid
            // becomes the key, and the call is treated as a new guest. A stored key marks a
            // returning guest.
            String guestLogin = AppUtils.getPreference("guest_login", "");
            boolean normalGuest = false;
            if ("".equals(guestLogin)) {
                guestLogin = AppUtils.getDeviceUid();
                normalGuest = false;
            } else {
                normalGuest = true;
            }

            // With no key at all, guest_login_error is shown and no network call is made.
            if (guestLogin == null || "".equals(guestLogin)) {
                Toast.makeText(getActivity(), R.string.guest_login_error, Toast.LENGTH_LONG).show();
            } else {
                // Saved before the call, so the next guest tap takes the returning-guest branch
                // even if this sign-in fails.
                AppUtils.saveValue("guest_login", guestLogin);
                if (!getProgressDialog().isShowing()) {
                    getProgressDialog().show();
                }
                final String guestKey = guestLogin;
                final boolean existingGuest = normalGuest;
                AppUtils.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        if (log.isDebugEnabled()) {
                            log.debug("$Runnable.run() - start");
                        }
                        final JsonObject json = AccountApi.anonymousLogin(guestKey);
                        // A returning guest's reply is handled here on the UI thread, rather than
                        // going straight to LoginResultTask, so the player can be offered account
                        // binding first.
                        if (existingGuest) {
                            getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (log.isDebugEnabled()) {
                                        log.debug("$Runnable.run() - start");
                                    }
                                    if (getProgressDialog().isShowing()) {
                                        getProgressDialog().cancel();
                                    }
                                    if (json == null) {
                                        Toast.makeText(getActivity(), R.string.network_fail,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        // A missing code shows network_fail. Code 1000 opens the
                                        // continue-or-bind dialog. Any other code shows the
                                        // looked-up codeValue text followed by the code, for
                                        // example the text for codeValue then "(1005)". If
                                        // codeValue itself is missing, unknown_fail is shown.
                                        if (!json.has("code")) {
                                            Toast.makeText(getActivity(), R.string.network_fail,
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            if (json.has("code")
                                                    && json.get("code").getAsInt() == 1000) {

                                                // The countdown starts at 10. Each run shows the
                                                // current value and decrements: "10s", then "9s",
                                                // down to "1s", one per second. On the run that
                                                // finds 0, about ten seconds after the first, the
                                                // dialog closes and the login continues as method 2.
                                                AtomicInteger counter = new AtomicInteger(10);
                                                final AlertDialogBuilder builder =
                                                        new AlertDialogBuilder(getActivity());
                                                builder.setTitle(R.string.login_alt_title);
                                                builder.setMessage(R.string.tip_guest_bind);

                                                builder.setPositiveButton(R.string.tip_guest_gotogame, new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        // The click already runs on the UI thread, so the
                                                        // result task is run directly instead of being
                                                        // posted.
                                                        builder.cancel();
                                                        new LoginResultTask(json,
                                                                2).run();
                                                    }


                                                });

                                                builder.setNegativeButton(R.string.login_label_binding, new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        builder.cancel();

                                                        // Opens BindingPage instead of finishing the guest
                                                        // login.
                                                        showPage(BindingPage.class.getName());

                                                    }


                                                });

                                                final Dialog dialog = builder;
                                                dialog.show();

                                                // counts down on the dialog, then continues into the game
                                                final Runnable r = new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // Once either button has closed the dialog,
                                                        // isShowing is false and the countdown stops. The
                                                        // login therefore continues only once.
                                                        if (dialog.isShowing()) {
                                                            if (counter.get() > 0) {
                                                                try {
                                                                    ((TextView) dialog.findViewById(R.id.right_text))
                                                                            .setText(counter.get() + "s");
                                                                    counter.decrementAndGet();
                                                                    getHandler().postDelayed(this, 1000);
                                                                } catch (Exception e) {
                                                                    log.warn("Exception", e);
                                                                }
                                                            } else {
                                                                dialog.cancel();
                                                                new LoginResultTask(json,
                                                                        2).run();
                                                            }
                                                        }
                                                    }


                                                };
                                                getHandler().post(r);

                                            } else {
                                                if (!json.has("codeValue")) {
                                                    Toast.makeText(getActivity(), R.string.unknown_fail,
                                                            Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(
                                                            getActivity(),
                                                            AppUtils.findString(json.get("codeValue").getAsString())
                                                                    + "(" + json.get("code").getAsInt() + ")",
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }
                                    if (log.isDebugEnabled()) {
                                        log.debug("$Runnable.run() - end");
                                    }
                                }

                            });

                        } else {
                            // A new guest goes straight to the result as method 2, with auto login
                            // switched on and no dialog.
                            AppUtils.saveValue("auto_login", "true"); // auto login
                            getHandler().post(
                                    new LoginResultTask(json, 2));
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("$Runnable.run() - end");
                        }
                    }

                });
            }
        } else if (id ==R.id.auto_login_text) {
            // auto login
            CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.auto_login);
            // Clicking the label flips the checkbox in code and saves the new state. setChecked
            // does not fire the checkbox's click listener, so the save has to happen here.
            boolean toggleFlag = !checkBox.isChecked();
            checkBox.setChecked(toggleFlag);
            log.debug("auto login is:{}", toggleFlag);
            AppUtils.saveValue("auto_login",
                    String.valueOf(toggleFlag));
        } else if (id ==R.id.auto_login) {
            CheckBox checkBox = (CheckBox) getActivity().findViewById(id);
            // The click has already flipped the checkbox, so its current state is the new value to
            // save.
            boolean autoLoginFlag = checkBox.isChecked();
            log.debug("auto login is:{}", autoLoginFlag);
            AppUtils.saveValue("auto_login",
                    String.valueOf(autoLoginFlag));
        } else if (id ==R.id.setting) {
            showPage(SettingDialog.class.getName());

        } else if (id ==R.id.gplus_login) {
            // Acts only when Google accounts are enabled and the shared helper exists. The account
            // and friend list come back through postGoogleAccount and postFriends.
            if (AppUtils.isGoogleAccountEnabled() && AppUtils.getGoogleCalls() != null) {

                AppUtils.getGoogleCalls().connect(getActivity(), this, this);
            }

        }
    }

    @Override
    public void postFriends(List<GoogleCalls.GoogleAccount> googleAccounts) {
        if (googleAccounts == null || googleAccounts.size() == 0) {
            return;
        }
        final List<JsonObject> friendList = new ArrayList<JsonObject>();
        for (GoogleCalls.GoogleAccount googleAccount : googleAccounts) {
            JsonObject friend = new JsonObject();
            friend.addProperty("id", googleAccount.getId());
            friend.addProperty("name", googleAccount.getDisplayName());
            friend.addProperty("third_party", SocialPlatform.GOOGLE.getCode());
            friendList.add(friend);
        }

        AppUtils.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String json = new Gson().toJson(friendList);
                    AppUtils.saveValue(
                            "FRIEND_STATUS_" + AppUtils.getUnid() + "_"
                                    + SocialPlatform.GOOGLE.getCode(), json);
                    AccountApi.uploadFriends(
                            AppUtils.getGoogleCalls().getAccount().getId(), json);
                } catch (Exception e) {
                    log.warn("Exception", e);
                }
            }

        });
    }

    @Override
    public void postGoogleAccount(final GoogleCalls.GoogleAccount account) {
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                getProgressDialog().show();
            }

        });
        if (account == null) {
            // error
            getHandler().post(new LoginResultTask(null, 4));
        } else {

            AppUtils.getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("$Runnable.run() - start");
                        }

                        final String gplusKey = "gplus_login_do_auto";
                        final boolean gplusAutoLogin =
                                "true".equalsIgnoreCase(AppUtils.getPreference(gplusKey, "true"));
                        JsonObject json = AccountApi.googlePlusSignIn(account.getId(), account.getDisplayName(),
                                account.getEmail(), AppUtils.getDeviceUid());
                        if (gplusAutoLogin) {
                            AppUtils.saveValue(gplusKey, "false");
                            AppUtils.saveValue("auto_login", "true");

                        }
                        getHandler().post(
                                new LoginResultTask(json, 4));

                        if (log.isDebugEnabled()) {
                            log.debug("$Runnable.run() - end");
                        }
                    } catch (Exception e) {
                        log.warn("Exception", e);
                        getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.network_fail,
                                        Toast.LENGTH_LONG).show();
                                getProgressDialog().cancel();
                            }

                        });
                    }
                }

            });

        }
    }

    @Override
    protected final void onInit() {
        if (AppUtils.getGoogleCalls() != null) {
            AppUtils.getGoogleCalls().disconnect();
        }
    }


    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (facebookCalls != null) {
            facebookCalls.onActivityResult(requestCode, resultCode, data);
        }

        if (AppUtils.getGoogleCalls() != null) {
            AppUtils.getGoogleCalls().handleActivityResult(requestCode, resultCode, data);
        }
    }


}
