/*
 * Runs one stored Facebook operation (share, app invite or page like), chosen by the "facebook_op"
 * preference, and reports its result to the matching static reference. onCreate first checks for
 * an App Links launch: it saves the target URL, starts the package's launch activity and finishes.
 * Otherwise, when the status preference is 0, it fixes the orientation, logs in if no valid token
 * exists, and then performOperation sets status 2 and dispatches. Facebook UI results come back
 * through onActivityResult to FacebookCalls, while login cancel or error reports false and
 * finishes.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.share.widget.LikeView;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareActivity extends Activity {
	
	static final Logger logger = LoggerFactory.getLogger(ShareActivity.class);
	/**
	 * Created only in the status-0 branch whose orientation already matches, so it can still be
	 * null in later callbacks.
	 */
	private FacebookCalls facebookCalls;
	// The stored operation's share, invite and like-page references, set together with facebook_op
	// by the code that starts this activity.
	static ShareContentRef storedShare;
	static AppInviteRef storedInvite;
	static LikePageCallback storedLikePage;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.w("ShareActivity", "onActivityResult()");
		logger.info("onActivityResult() do");
		super.onActivityResult(requestCode, resultCode, data);
		// Guards the case where onCreate took an App Links, orientation-reset or nonzero-status
		// path and never created FacebookCalls.
		if (facebookCalls != null)
		{
			facebookCalls.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	//调用状态 0 未调用 1 已调用 2 已执行操作
	private static int getFacebookStatus()
	{
		// Parses the stored string, so a non-numeric stored value would throw
		// NumberFormatException here and in getFacebookOp.
		return Integer.valueOf(AppUtils.getPreference("facebook_status", "0"));
	}	
	//操作类型
	private static int getFacebookOp()
	{
		//1 分享
		//2 邀请
		//3 like page
		return Integer.valueOf(AppUtils.getPreference("facebook_op", "0"));
	}
	
	
	//调用状态 0 未调用 1 已调用 2 已执行操作
	private static void setFacebookStatus(int status)
	{
		// Stored as a string so that getFacebookStatus can parse it back with Integer.valueOf.
		AppUtils.saveValue("facebook_status", String.valueOf(status));
	}

	
	/**
	 * like page 模块
	 */
	public void likePage()
	{
		// The page URL is read here for the like call and read again inside the callback, so the
		// callback reports whatever the preference holds at that moment.
		facebookCalls.likePage(this, AppUtils.getPreference("facebook_likepage_url", null),
				LikeView.ObjectType.PAGE,
				new FacebookCalls.LikeCallback() {
			@Override
			public void status(boolean val) 
			{
				logger.info("likePage status callback");
				// Assumes the launching code set storedLikePage before op 3 was requested.
				storedLikePage.callback(val, AppUtils.getPreference("facebook_likepage_url", null));
			}
		});
	}

    private void performOperation() 
    {
    	// Status 2 is written before dispatching, so a later onCreate with op 2 or 3 shows an
    	// error and finishes instead of repeating the operation.
    	setFacebookStatus(2);
    	//1 分享
		//2 邀请
		//3 like page
		switch (getFacebookOp()) {
		case 1:
			//分享类型
			final ShareContentRef shareContent = storedShare;
			Log.w("ShareActivity", "share()");
			logger.debug("share to do");
            facebookCalls.share(this, shareContent.getContent(),
                    new FacebookCalls.ShareCallback() {
                		@Override
						public void status(boolean val) 
						{
                			logger.info("share status callback");
							shareContent.callback(val);
						}
					}
                );
			break;
		case 2:
			Log.w("ShareActivity", "invate()");
			final AppInviteRef appInviteRef = storedInvite;

            // Invite content needs a URL for the app link and a URL for the preview image
            String appLinkUrl=appInviteRef.getAppLinkUrl();
            String previewImageUrl=appInviteRef.getPreviewImageUrl();
            
            facebookCalls.appInvites(this, appLinkUrl, previewImageUrl,
            		new FacebookCalls.AppInviteCallback()
            		{
                		@Override
						public void status(boolean val) 
						{
                			logger.info("invate status callback");
							appInviteRef.callback(val);
						}
            		});
			break;
		case 3:
			Log.w("ShareActivity", "likePage()");
			likePage();
			break;
		// For an unknown op, status is already 2 and nothing finishes the activity here.
		default:
			break;
		}
    }

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null target means the activity was started through an App Link rather than for a
		// Facebook operation.
		Uri target_uri = AppLinks.getTargetUrl(getIntent());
		boolean isApplinks=false;
		if(target_uri!=null)
        {
            Log.d("AppLinks", "start by applink:"+target_uri);
            SharedPreferences.Editor prefs_editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            prefs_editor.putString("fendedex_applinks_cb", target_uri.toString());
            // commit writes synchronously, so the saved target is stored before the launch
            // activity starts.
            prefs_editor.commit();

            Intent i = getPackageManager()
                    .getLaunchIntentForPackage( this.getApplicationContext().getPackageName() );
            startActivity(i);
            finish();
            isApplinks=true;
        }

		// Returning here skips AppUtils.setContext and all status handling, since this instance
		// has already called finish.
		if (isApplinks) 
		{
			Log.w("ShareActivity", "handleApplinks() return");
			return ;
		}
		
		// AppUtils.setContext(this) runs before the first status read, since the status and op values are
		// read through AppUtils.
		AppUtils.setContext(this);
		logger.info("onCreate() {}", getFacebookStatus());
		
		// Status 0 means no operation has been started yet, so the full setup runs.
		if (getFacebookStatus() == 0) 
		{
			setTheme(android.R.style.Theme_Light_NoTitleBar);
			boolean res = AppUtils.isLandscape();
			int orientation = res ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			logger.info("ShareActivity orientation:{} test for {}", orientation, getRequestedOrientation());
			
			int configOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			// Converts the Configuration orientation to ActivityInfo constants so it can be
			// compared with the desired value. Any other value stays UNSPECIFIED.
			switch (this.getResources().getConfiguration().orientation)
			{
				case Configuration.ORIENTATION_LANDSCAPE:
					configOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					configOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				default:
					break;
			}
			logger.info("ShareActivity config.orientation:{} {}", orientation, configOrientation);
			// Setup is skipped only when both the requested and the current orientation differ
			// from the desired one. For example, wanting landscape with portrait requested and
			// portrait in the configuration only requests landscape and leaves status at 0, so a
			// later onCreate runs this branch again.
			if (orientation != getRequestedOrientation() && orientation != configOrientation) 
			{
				logger.info("reset view");
				setRequestedOrientation(orientation);
			}
			else 
			{
				AppUtils.initLang(this);
				AppUtils.onCreate(this);
				facebookCalls = new FacebookCalls(this.getApplicationContext());
				// Set before login so that any later onCreate takes the op-based branches below
				// instead of starting a second login.
				setFacebookStatus(1);

				// 判断是否已经登陆
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				// A missing or expired token forces a login first. Otherwise the operation runs at
				// once.
				if (accessToken == null || accessToken.isExpired()) 
				{
					final ShareActivity activity = this;
					facebookCalls.login(this, Arrays.asList("email", "public_profile", "user_friends"),
							new FacebookCalls.LoginCallback() {

						@Override
						public void onSuccess(Object result) {
							activity.performOperation();
						}

						@Override
						public void onCancel() {
							logger.info("facebook login cannel:{}", getFacebookOp());
							// Login was cancelled, so the operation never ran: the current op's
							// reference gets false and status stays 1.
							switch (getFacebookOp()) {
							case 1:
								//分享类型
								Log.w("ShareActivity", "shareContent.callback(false) x");
								final ShareContentRef shareContent = storedShare;
								shareContent.callback(false);
								break;
							case 2:
								Log.w("ShareActivity", "appInviteRef.callback(false) x");
								final AppInviteRef appInviteRef = storedInvite;
								appInviteRef.callback(false);
								break;
							case 3:
								Log.w("ShareActivity", "like page cannel");
								final LikePageCallback likepage = storedLikePage;
								likepage.callback(false, AppUtils.getPreference("facebook_likepage_url", null));
								break;
							default:
								break;
							}
							Log.w("ShareActivity", "finish x");
							activity.finish();
						}

						@Override
						public void onError(FacebookException exception) {
							logger.warn("Exception", exception);
							logger.info("facebook login onError");
							// Handled the same way as a cancel after the exception is logged: the
							// op's reference gets false and the activity finishes.
							switch (getFacebookOp()) {
							case 1:
								//分享类型
								Log.w("ShareActivity", "shareContent.callback(false) y");
								final ShareContentRef shareContent = storedShare;
								shareContent.callback(false);
								break;
							case 2:
								Log.w("ShareActivity", "appInviteRef.callback(false) y");
								final AppInviteRef appInviteRef = storedInvite;
								appInviteRef.callback(false);
								break;
							case 3:
								Log.w("ShareActivity", "like page cannel 2");
								final LikePageCallback likepage = storedLikePage;
								likepage.callback(false, AppUtils.getPreference("facebook_likepage_url", null));
								break;
							default:
								break;
							}
							Log.w("ShareActivity", "finish y");
							activity.finish();
						}
					});
				} 
				else 
				{
					Log.w("ShareActivity", "do logic action");
					performOperation();
				}
					
			}
		}
		else if (getFacebookOp() == 1)
		{
			// Any started share (status 1 or 2) ends here without reporting a result.
			finish();
		}
		else if (getFacebookOp() == 2)
		{
			// With status 1, an invite is still pending, so the activity stays open. Only status 2
			// is treated as an error.
			if (getFacebookStatus() == 2) 
			{
				Log.w("ShareActivity", "finish a");
				Toast.makeText(this, "op error 1", Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else if (getFacebookOp() == 3)
		{
			// Mirrors the invite branch: only an already performed like (status 2) shows an error
			// and finishes.
			if (getFacebookStatus() == 2) 
			{
				Log.w("ShareActivity", "finish a");
				Toast.makeText(this, "op error 2", Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else 
		{
			// Reached when status is nonzero and op is none of 1 to 3.
			Toast.makeText(this, "op error unknown", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	@Override
	protected void onPause() {
		// Each lifecycle event is forwarded to AppUtils before the superclass handles it.
		AppUtils.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		logger.info("onstart");
		AppUtils.onStart(this);
		super.onStart();
		// Makes the window visible explicitly each time the activity starts.
		setVisible(true);
	}
	/**
	 * 应用程序被切换之后的主要处理...
	 */
	@Override
	protected void onStop() {
		AppUtils.onStop(this);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		AppUtils.onDestroy(this);
		super.onDestroy();
	}
	@Override
	protected void onResume() {

		// The orientation is set again on every resume so it follows the current result of
		// AppUtils.isLandscape().
		boolean res = AppUtils.isLandscape();
		// The orientation is chosen from AppUtils.isLandscape(), the same source onCreate uses
		// when first fixing the orientation.
		if (res) 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		AppUtils.onResume(this);
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Checks the level first so the message is only logged when info logging is enabled.
		if (logger.isInfoEnabled()) 
		{
			logger.info("onConfigurationChanged(Configuration)");
		}
		Log.w("ShareActivity", "onConfigurationChanged(Configuration)");
		super.onConfigurationChanged(newConfig);
	}

}
