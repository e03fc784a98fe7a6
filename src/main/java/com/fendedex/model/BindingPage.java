/*
 * Drives the bind-account form: back returns to LoginPage, and submit checks the three fields,
 * then calls AccountApi.bindAccount on the shared executor with the guest id from pref
 * guest_login. The worker saves the entered credentials and posts a LoginResultTask to the
 * handler, so the reply is handled on the handler's thread.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fendedex.sdk.r.R;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the guest account (the device id saved as pref guest_login) to a new account name and
 * password, then enters the game like a sign-in.
 */
class BindingPage extends BaseFormDialog {

    private static final Logger log = LoggerFactory.getLogger(BindingPage.class);

    public BindingPage(Activity activity, ProgressDialog progressDialog, Handler handler) {
        super(R.layout.fendedex_binding, activity, progressDialog, handler);
    }

    @Override
    public final void showLayout() {
        super.showLayout();
        bindClickListener(R.id.submit_btn);
        bindClickListener(R.id.back_btn);
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first, before the id checks below.
        super.onClick(v);
        if (v.getId() == R.id.back_btn) {
            showPage(LoginPage.class.getName());
        } else if (v.getId() == R.id.submit_btn) {
            final String username = ((EditText) getActivity().findViewById(R.id.username_edit)).getEditableText().toString();
            final String password = ((EditText) getActivity().findViewById(R.id.password_edit)).getEditableText().toString();
            final String email = ((EditText) getActivity().findViewById(R.id.email_edit)).getEditableText().toString();
            // If any of the three fields fails isNotBlank, only a toast is shown and no request is
            // sent.
            if (!AdNetworkConfig.isNotBlank(username) || !AdNetworkConfig.isNotBlank(password) || !AdNetworkConfig.isNotBlank(email)) {
                Toast.makeText(getActivity(), R.string.login_empty, Toast.LENGTH_LONG).show();
            } else {
                // The check skips show when the dialog is already up, for example after a second
                // tap on submit.
                if (!getProgressDialog().isShowing()) {
                    getProgressDialog().show();
                }
                // The field values were read into final locals on the UI thread before this, so
                // the worker never touches the views.
                AppUtils.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        log.debug("bindAccount {}", username);
                        // An unset guest_login pref is sent as the empty string.
                        JsonObject json = AccountApi.bindAccount(AppUtils.getPreference("guest_login", ""),
                                username, password, email);
                        // Runs before the post, so the credentials are saved whatever the reply
                        // holds, before the UI sees it.
                        saveCredentials(username, password, json);
                        getHandler().post(new LoginResultTask(json, 1));
                    }

                });
            }
        }
    }
}
