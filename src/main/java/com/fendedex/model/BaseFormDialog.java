/*
 * Base for the form pages that a FendeDexActivity shows one at a time as its whole content. A
 * subclass passes a layout id, and showLayout inflates that layout and installs it with a fade-in.
 * The subclass then wires its buttons with bindClickListener and handles them in onClick, calling
 * up so the keyboard is hidden. The activity, progress dialog and handler come from the
 * constructor and are reached through the getters. LoginResultTask turns a login response either
 * into stored state, a callback and a finished activity, or into an error toast.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fendedex.sdk.r.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseFormDialog implements View.OnClickListener {

	private static final Logger logger = LoggerFactory.getLogger(BaseFormDialog.class);
	private Activity activity;
	private ProgressDialog progressDialog;
	private int layoutRes;
	private Handler handler;

	public BaseFormDialog(int layoutRes, Activity activity,
			ProgressDialog progressDialog, Handler handler) {
		this.layoutRes = layoutRes;
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.handler = handler;
	}

	protected void onInit() {

	}

	protected final Activity getActivity() {
		return activity;
	}

	public void showLayout() {
		// A layout id of zero or below means there is nothing to inflate, and the method then
		// changes nothing.
		if (layoutRes > 0) {
			View dialogView = LayoutInflater.from(activity).inflate(
					layoutRes, null);
			// In landscape every page except LoginPage hides the icon, so the layout needs
			// R.id.fendedex_icon in that case.
			if (AppUtils.isLandscape()
					&& !(BaseFormDialog.this instanceof LoginPage)) {
				dialogView.findViewById(R.id.fendedex_icon).setVisibility(View.GONE);
			}
			// The inflated view goes into a new ViewFlipper that carries the fade-in, and the
			// flipper replaces the activity's whole content view.
			ViewFlipper viewFlipper = new ViewFlipper(activity);
			viewFlipper.addView(dialogView);
			Animation anim;
			anim = AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_in);
			viewFlipper.setAnimation(anim);
			activity.setContentView(viewFlipper, ((FendeDexActivity)activity).getLayoutParams());
			final BaseFormDialog dialog = BaseFormDialog.this;
			// Touching the logo area hides the soft keyboard when a focused view with a window
			// token exists. Returning false lets the touch go on to other handlers.
			dialogView.findViewById(R.id.logo_p_layout)
					.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							logger.info("onTouchEvent()");
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								logger.info("onTouchEvent() ACTION_DOWN");
								if (dialog.getActivity().getCurrentFocus() != null
										&& dialog.getActivity()
												.getCurrentFocus()
												.getWindowToken() != null) {
									InputMethodManager imm = (InputMethodManager) dialog
											.getActivity().getSystemService(
													Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											dialog.getActivity()
													.getCurrentFocus()
													.getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
								}
							}
							return false;
						}
					});
		}
	}

	/**
	 * Looks the id up in the activity's content, so it works only after showLayout has installed
	 * the layout.
	 */
	protected final void bindClickListener(int id) {
		activity.findViewById(id).setOnClickListener(this);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public void onClick(View v) {
		// Drops focus from the current field and hides the keyboard; when no view has focus it
		// does nothing.
		View view = activity.getCurrentFocus();
		if (view != null) {
			view.clearFocus();
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected final ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	protected final <T extends BaseFormDialog>void showPage(String pageName) {
		((FendeDexActivity)activity).showPage(pageName);
	}

	protected final Handler getHandler() {
		return handler;
	}

	/**
	 * Stores the name and password only when the response has code 1000. A null response or any
	 * other code leaves the stored values as they were.
	 */
	protected static void saveCredentials(String name, String password,
			JsonObject data) {
		if (data != null && data.has("code")
				&& data.get("code").getAsInt() == 1000) {
			AppUtils.saveValue("accountid", name);
			AppUtils.saveValue("password", password);
		}

	}

	/**
	 * Shows toasts and cancels the progress dialog, so run() has to execute on the UI thread.
	 */
	final class LoginResultTask implements Runnable {
		private JsonObject json;
		private BaseFormDialog owner;
		private int autoLoginStatus;

		LoginResultTask(JsonObject json, int autoLoginStatus) {
			this.owner = BaseFormDialog.this;
			this.json = json;
			this.autoLoginStatus = autoLoginStatus;
		}

		public void run() {
			if (owner.progressDialog.isShowing()) {
				owner.progressDialog.cancel();
			}
			boolean loginSuccess = false;
			// A null response and a response with no code both count as a network failure.
			if (json == null) {
				Toast.makeText(owner.activity,
						R.string.network_fail, Toast.LENGTH_LONG)
						.show();
			} else if (!json.has("code")) {
				Toast.makeText(owner.activity,
						R.string.network_fail, Toast.LENGTH_LONG)
						.show();
			} else if (json.has("code") && json.get("code").getAsInt() == 1000) {
				// 保存用户信息
				loginSuccess = true;
				Bundle result = new Bundle();
				// On success the response must carry a data object with unid, or getAsJsonObject
				// or getAsString throws. location is optional, and null is stored when it is
				// absent.
				JsonObject data = json.get("data").getAsJsonObject();

				AppUtils.saveUnid(data.get("unid").getAsString());

				AppUtils.setContextLocation(data.has("location") ? data.get("location")
						.getAsString() : null);
				// Every data field except pwd, matched ignoring case, goes into the bundle as a
				// string, so each value must be a JSON primitive.
				for (Map.Entry<String, JsonElement> es : data.entrySet()) {
					if (!es.getKey().equalsIgnoreCase("pwd")) {
						result.putString(es.getKey(), es.getValue()
								.getAsString());
					}

				}
				AppUtils.getLoginCallback().callback(true, result);
				// 登录成功
				/**
				 * 更新自动登录标志
				 */
				AppUtils.saveValue("AUTO_LOGIN_STATUS", String.valueOf(autoLoginStatus));
			} else if (!json.has("codeValue")) {
				// 未知错误
				Toast.makeText(owner.activity,
						R.string.unknown_fail, Toast.LENGTH_LONG)
						.show();
			} else {
				// 具体错误信息(包裹错误码)
				StringBuffer sb = new StringBuffer();
				// The toast text is the string AppUtils finds for codeValue followed by the
				// numeric code; for example, code 1003 appends "(1003)".
				sb.append(AppUtils.findString(json.get("codeValue")
						.getAsString()));
				sb.append("(").append(json.get("code").getAsInt()).append(")");
				Toast.makeText(owner.activity, sb.toString(),
						Toast.LENGTH_LONG).show();
			}
			// The activity is finished only after a success, so after a failure the page stays
			// open.
			if (loginSuccess) {
				owner.activity.finish();
			}

		}
	}

}
