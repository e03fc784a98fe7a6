/*
 * Drives the change-password form: the name field is filled from pref accountid, back returns to
 * SettingDialog, and submit checks the three fields. It then calls AccountApi.editPassword on the
 * shared executor, saves the name with the new password, and hands the reply to
 * ForgetPasswordPage.ReplyTask on the handler's thread.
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
 * Changes the password of the saved account (pref accountid).
 */
class EditPasswordPage extends BaseFormDialog {

    private static final Logger log = LoggerFactory.getLogger(EditPasswordPage.class);

    public EditPasswordPage(Activity activity, ProgressDialog progressDialog, Handler handler) {
        super(R.layout.fendedex_edit_pwd, activity, progressDialog, handler);
    }

    @Override
    public final void showLayout() {
        super.showLayout();
        bindClickListener(R.id.submit_btn);
        bindClickListener(R.id.back_btn);
        ((EditText) getActivity().findViewById(R.id.username_edit)).setText(AppUtils.getPreference("accountid", ""));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.back_btn) {
            showPage(SettingDialog.class.getName());
        } else if (v.getId() == R.id.submit_btn) {
            final String username = ((EditText) getActivity().findViewById(R.id.username_edit)).getEditableText().toString();
            final String oldPassword = ((EditText) getActivity().findViewById(R.id.old_password_edit)).getEditableText().toString();
            final String newPassword = ((EditText) getActivity().findViewById(R.id.new_password_edit)).getEditableText().toString();
            // If any of the three fields fails isNotBlank, only a toast is shown and nothing is
            // sent.
            if (!AdNetworkConfig.isNotBlank(username) || !AdNetworkConfig.isNotBlank(oldPassword) || !AdNetworkConfig.isNotBlank(newPassword)) {
                Toast.makeText(getActivity(), R.string.login_empty, Toast.LENGTH_LONG).show();
            } else {
                // Avoids calling show again when the dialog is already up from an earlier tap.
                if (!getProgressDialog().isShowing()) {
                    getProgressDialog().show();
                }
                // The network call runs off the UI thread; the values were read into final locals
                // first.
                AppUtils.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        log.debug("editPassword {}", username);
                        // editPassword sends its first argument as accountid, so it takes the
                        // account name
                        JsonObject json = AccountApi.editPassword(username, oldPassword, newPassword);
                        // The new password, not the old one, is handed to saveCredentials,
                        // whatever the reply holds.
                        saveCredentials(username, newPassword, json);
                        // ReplyTask closes the progress dialog, shows a toast for the reply, and
                        // on code 1000 returns to SettingDialog.
                        getHandler().post(new ForgetPasswordPage.ReplyTask(EditPasswordPage.this, json));
                    }

                });
            }
        }
    }
}
