/*
 * Hosts the game's form pages (login, register, settings, forgotten and edited password, binding)
 * in one activity window and switches between them. onCreate first forces the orientation that
 * AppUtils reports. It then sizes the window to a fixed-ratio box and builds one shared progress
 * dialog and handler for all the pages. Each page is registered under its class name, and the
 * current one is shown. Lifecycle events go to AppUtils, activity results go to every page, and
 * the back key walks a fixed page tree, reporting a failed login when it leaves.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.fendedex.sdk.r.R;
import com.facebook.FacebookSdk;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 游戏的所有页面
 */
public class FendeDexActivity extends Activity {

    private static final Logger logger = LoggerFactory.getLogger(FendeDexActivity.class);

    /**
     * Passed to every page and used to post the back-key login callback; onCreate replaces it with
     * a new Handler bound to the thread running onCreate.
     */
    private static Handler handler = new Handler();

    private ProgressDialog progressDialog;

    private WindowManager.LayoutParams layoutParams;
    /**
     * Name of the page on screen; it starts at the login page, only showPage changes it, and the
     * back key picks the next page from it.
     */
    private String currentPageName = LoginPage.class.getName();
    /**
     * Pages keyed by class name, so onActivityResult and onStop visit them in name order; a name
     * not put here in onCreate makes showPage throw a NullPointerException.
     */
    private Map<String, BaseFormDialog> pages = new TreeMap<String, BaseFormDialog>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.checkSignature(this);

        if (logger.isInfoEnabled()) {
            logger.info("FendeDexActivity onCreate(Bundle)");
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FacebookSdk.sdkInitialize(this.getApplicationContext());

        // The target orientation comes from AppUtils, not from the device's current state.
        int orientation = AppUtils.isLandscape()? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        logger.info("FendeDexActivity orientation:{} test for {}",orientation,this.getRequestedOrientation());

        Configuration conf = getResources().getConfiguration();
        int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        logger.info("FendeDexActivity config.orientation:{} {}",orientation,currentOrientation);
        // If neither the requested orientation nor the current configuration matches the target,
        // this run only requests the target and returns, so it builds no pages and leaves
        // layoutParams null.
        if (orientation != this.getRequestedOrientation() && orientation != currentOrientation) {
            setRequestedOrientation(orientation);
            return;
        }

        layoutParams = this.getWindow().getAttributes();


        logger.debug("layoutParams.width:{} height:{}", layoutParams.width, layoutParams.height);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        logger.info("displaymetrics width:{} heigth:{}", displayMetrics.widthPixels, displayMetrics.heightPixels);

        // fit a 2:3 (portrait) or 3:2 (landscape) box into 90% of the screen
        int screenPercent = 90;
        int widthRatio = 2;
        int heightRatio = 3;
        if (AppUtils.isLandscape()) {
            widthRatio = 3;
            heightRatio = 2;
        }
        // Each screen side is divided into ratio units at 90%; for a 1080x1920 portrait screen,
        // layw = 1080*90/2/100 = 486 and layh = 1920*90/3/100 = 576.
        int layw = displayMetrics.widthPixels * screenPercent / widthRatio / 100;
        int layh = displayMetrics.heightPixels * screenPercent / heightRatio / 100;

        // The smaller unit is used so that both sides fit: in the example 486 wins, giving a
        // 972x1458 window inside the 972x1728 limit.
        if (layw < layh) {
            layoutParams.width = widthRatio * layw;
            layoutParams.height = heightRatio * layw;
        } else {
            layoutParams.width = widthRatio * layh;
            layoutParams.height = heightRatio * layh;
        }

        View view;
        logger.info("FendeDexActivity start ok");
        AppUtils.initLang(FendeDexActivity.this);
        AppUtils.onCreate(FendeDexActivity.this);

        handler = new Handler();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // One non-cancelable progress dialog and the handler are handed to every page, so all
        // pages show and hide the same dialog and the back key cannot dismiss it.
        progressDialog = new TimedProgressDialog(FendeDexActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.loading_status));
        progressDialog.setCancelable(false);

        pages.put(LoginPage.class.getName(), new LoginPage(FendeDexActivity.this, progressDialog, handler));
        pages.put(RegisterPage.class.getName(), new RegisterPage(FendeDexActivity.this, progressDialog, handler));
        pages.put(SettingDialog.class.getName(), new SettingDialog(FendeDexActivity.this, progressDialog, handler));
        pages.put(ForgetPasswordPage.class.getName(), new ForgetPasswordPage(FendeDexActivity.this, progressDialog, handler));
        pages.put(EditPasswordPage.class.getName(), new EditPasswordPage(FendeDexActivity.this, progressDialog, handler));
        pages.put(BindingPage.class.getName(), new BindingPage(FendeDexActivity.this, progressDialog, handler));

        // On first creation currentPageName still names the login page, so that page is shown.
        pages.get(currentPageName).showLayout();


        // After the page is shown, any focused view loses focus and the soft keyboard is hidden
        // from its window.
        view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder binder = view.getWindowToken();
            im.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Returns the window attributes sized in onCreate, or null when onCreate returned early to
     * change orientation.
     */
    protected final WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("facebook return from result");
        super.onActivityResult(requestCode, resultCode, data);
        // Every registered page receives each result, whatever the request code.
        for (BaseFormDialog page : pages.values()) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
        // Reapplies the AppUtils orientation on every resume, before super.onResume runs.
        if (AppUtils.isLandscape()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
        AppUtils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.onPause(this);
        if (logger.isInfoEnabled()) {
            logger.info("onPause()");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.onDestroy(this);
        if (logger.isInfoEnabled()) {
            logger.info("onDestroy()");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.onStart(this);
        if (logger.isInfoEnabled()) {
            logger.info("onStart()");
        }
    }

    @Override
    protected void onStop() {
        // A still-visible progress dialog is cancelled and every page is reset through onInit
        // before AppUtils.onStop and super.onStop run.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        for (BaseFormDialog dialog : pages.values()) {
            dialog.onInit();
        }

        AppUtils.onStop(this);
        super.onStop();
        if (logger.isInfoEnabled()) {
            logger.info("onStop()");
        }
    }

    @Override
    public void finish() {
        super.finish();

        // The dialog is dismissed after super.finish, but the field keeps its reference.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (logger.isInfoEnabled()) {
            logger.info("finish()");
        }
    }

    /**
     * The page is shown first and then recorded, so later back presses act on the page now
     * visible.
     */
    protected final <T extends BaseFormDialog> void showPage(String pageName) {
        pages.get(pageName).showLayout();
        currentPageName = pageName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Register, settings and binding go back to login; forgotten and edited password go back
        // to settings; any other page, such as login, ends the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (RegisterPage.class.getName().equalsIgnoreCase(currentPageName)) {
                showPage(LoginPage.class.getName());
            } else if (SettingDialog.class.getName().equalsIgnoreCase(currentPageName)) {
                showPage(LoginPage.class.getName());
            } else if (ForgetPasswordPage.class.getName().equalsIgnoreCase(currentPageName)) {
                showPage(SettingDialog.class.getName());
            } else if (EditPasswordPage.class.getName().equalsIgnoreCase(currentPageName)) {
                showPage(SettingDialog.class.getName());
            } else if (BindingPage.class.getName().equalsIgnoreCase(currentPageName)) {
                showPage(LoginPage.class.getName());

            } else {

                // Posting lets the failed-login callback run after this key event has been handled
                // and finish has been called.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.getLoginCallback().callback(false, null);
                    }
                });

                finish();
            }

            // Returning true consumes the back key, so the default back handling never runs on top
            // of this.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (logger.isInfoEnabled()) {
            logger.info("onConfigurationChanged(Configuration)");
        }
        super.onConfigurationChanged(newConfig);
    }

}
