/*
 * Shows the account settings form and routes its five buttons to this dialog's click handler. The
 * binding button is shown only for a guest session, and the Facebook logout button only while a
 * Facebook access token exists. Clicks open the login, forgot-password, edit-password or binding
 * page through showPage. Facebook logout clears the session, shows a success toast and returns to
 * the login page.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.fendedex.sdk.r.R;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SettingDialog extends BaseFormDialog {
	private static final Logger log = LoggerFactory
			.getLogger(SettingDialog.class);

	public SettingDialog(Activity activity, ProgressDialog progressDialog,
			Handler messageHandler) {
		super(R.layout.fendedex_setting, activity, progressDialog,
				messageHandler);
	}

	@Override
	public final void showLayout() {
		super.showLayout();
		int[] mainButtonIds = new int[] { R.id.cannel_login, R.id.edit_pwd_btn,
				R.id.forget_pwd_btn, R.id.binding, R.id.logout_fb };
		for (int buttonId : mainButtonIds) {
			bindClickListener(buttonId);
		}
		// Any non-blank guest_login preference counts as a guest session; otherwise the binding
		// button is hidden.
		final boolean isGuestLogin = AdNetworkConfig.isNotBlank(AppUtils
				.getPreference("guest_login", ""));
		if (!isGuestLogin) {
			final View bindingButton = getActivity().findViewById(
					R.id.binding);
			// The view lookup may return null, so visibility is changed only when the view exists.
			if (bindingButton != null) {
				bindingButton.setVisibility(View.GONE);
			}
		}
		// With no current Facebook token there is no session to end, so the logout button is
		// hidden.
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) {
			final View logoutButton = getActivity().findViewById(
					R.id.logout_fb);
			if (logoutButton != null) {
				logoutButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The base handler runs first for every click, before any page change.
		super.onClick(v);
		if (v.getId() == R.id.cannel_login) {
			showPage(LoginPage.class.getName());
		} else if (v.getId() == R.id.forget_pwd_btn) {
			showPage(ForgetPasswordPage.class.getName());
		} else if (v.getId() == R.id.edit_pwd_btn) {
			showPage(EditPasswordPage.class.getName());
		} else if (v.getId() == R.id.binding) {
			showPage(BindingPage.class.getName());
		} else if (v.getId() == R.id.logout_fb) {
			final AccessToken accessToken = AccessToken
					.getCurrentAccessToken();
			log.info("facebook status:{}", accessToken);
			// Clears the Facebook session, then shows the success toast and returns to the login
			// page, whether or not a token was present.
			LoginManager.getInstance().logOut();
			Toast.makeText(getActivity(), R.string.CODE_SUCCESS,
					Toast.LENGTH_LONG).show();
			showPage(LoginPage.class.getName());
		}
	}
}
