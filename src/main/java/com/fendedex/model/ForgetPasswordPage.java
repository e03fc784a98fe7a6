/*
 * Drives the password-recovery form: back returns to SettingDialog, and submit checks the name and
 * e-mail, then calls AccountApi.forgetPassword on the shared executor. ReplyTask shows the reply
 * on the handler's thread; EditPasswordPage posts the same task.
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
 * Asks the server to recover the password of an account, given its name and e-mail.
 */
class ForgetPasswordPage extends BaseFormDialog {

    private static final Logger log = LoggerFactory.getLogger(ForgetPasswordPage.class);

    public ForgetPasswordPage(Activity activity, ProgressDialog progressDialog, Handler handler) {
        super(R.layout.fendedex_forget_pwd, activity, progressDialog, handler);
    }

    @Override
    public final void showLayout() {
        super.showLayout();
        bindClickListener(R.id.submit_btn);
        bindClickListener(R.id.back_btn);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.back_btn) {
            showPage(SettingDialog.class.getName());
        } else if (v.getId() == R.id.submit_btn) {
            final String username = ((EditText) getActivity().findViewById(R.id.username_edit)).getEditableText().toString();
            final String email = ((EditText) getActivity().findViewById(R.id.email_edit)).getEditableText().toString();
            // If either field fails isNotBlank, only a toast is shown and no request is sent.
            if (!AdNetworkConfig.isNotBlank(username) || !AdNetworkConfig.isNotBlank(email)) {
                Toast.makeText(getActivity(), R.string.login_empty, Toast.LENGTH_LONG).show();
            } else {
                if (!getProgressDialog().isShowing()) {
                    getProgressDialog().show();
                }
                // The values were read into final locals on the UI thread, so the worker never
                // touches the views.
                AppUtils.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        log.debug("forgetPassword {}", username);
                        JsonObject json = AccountApi.forgetPassword(username, email);
                        getHandler().post(new ReplyTask(ForgetPasswordPage.this, json));
                    }

                });
            }
        }
    }

    /**
     * Shows the server's reply to a password request; on success goes back to the settings page.
     * EditPasswordPage uses it too.
     */
    static final class ReplyTask implements Runnable {
        private final BaseFormDialog page;
        private final JsonObject json;

        /**
         * Takes any BaseFormDialog so both password pages can share it.
         */
        ReplyTask(BaseFormDialog page, JsonObject json) {
            this.page = page;
            this.json = json;
        }

        /**
         * Runs on the handler's thread, so the toasts and page switch happen there.
         */
        public void run() {
            // The dialog is closed before any branch, so no outcome leaves it on screen.
            if (page.getProgressDialog().isShowing()) {
                page.getProgressDialog().cancel();
            }
            // A null reply or one without code is treated as a network failure.
            if (json == null || !json.has("code")) {
                Toast.makeText(page.getActivity(), R.string.network_fail, Toast.LENGTH_LONG).show();
            } else if (json.get("code").getAsInt() == 1000) {
                Toast.makeText(page.getActivity(), R.string.CODE_SUCCESS, Toast.LENGTH_LONG).show();
                page.showPage(SettingDialog.class.getName());
            } else if (!json.has("codeValue")) {
                Toast.makeText(page.getActivity(), R.string.unknown_fail, Toast.LENGTH_LONG).show();
            } else {
                // The text found for codeValue is followed by the numeric code; for example, code
                // 2001 shows that text followed by "(2001)".
                Toast.makeText(page.getActivity(), AppUtils.findString(json.get("codeValue").getAsString())
                        + "(" + json.get("code").getAsInt() + ")", Toast.LENGTH_LONG).show();
            }
        }
    }
}
