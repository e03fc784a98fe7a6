/*
 * Hosts a payment flow started by an intent. It brings the screen to the orientation the caller
 * asked for, passes the encrypted payment data from the intent to AppUtils, and returns the
 * outcome to the caller as an activity result. AppUtils receives a result callback and every
 * lifecycle event, and each event is forwarded before the superclass call.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;

public class PayboxActivity extends Activity {
    final static Logger LOG = LoggerFactory.getLogger(PayboxActivity.class);

    /**
     * The result is handled on the UI thread whatever thread the callback arrives on. Success
     * returns thirdOrderId under "pay_other_result" with RESULT_OK, failure returns
     * RESULT_CANCELED with no data, and the activity finishes in both cases.
     */
    private ChargeResultCallback resultListener = new ChargeResultCallback() {
        @Override
        public void onResult(final boolean result, final String goodId, final String info, final String thirdOrderId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LOG.info("pay result:{}", Arrays.toString(new Object[]{result, goodId, info, thirdOrderId}));
                    Intent intent = new Intent();
                    if (result) {
                        intent.putExtra("pay_other_result", thirdOrderId);
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                    finish();


                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Light_NoTitleBar);


        boolean isLand = getIntent().getBooleanExtra(getString(com.fendedex.sdk.r.R.string.otherpay_param_landscape), false);

        int orientation = isLand ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        LOG.info("FendeDexActivity orientation:{} test for {}", orientation, getRequestedOrientation());

        Configuration config = getResources().getConfiguration();
        // The callback is registered before any pay step starts, so results from the flow below
        // reach this activity.
        AppUtils.setChargeResultCallback(resultListener);

        // This stays -1 when the configuration reports neither landscape nor portrait, and then
        // only the requested orientation can match.
        int currentOrientation = -1;
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        LOG.info("FendeDexActivity config.orientation:{} {}", orientation, currentOrientation);
        // Payment starts only when the target orientation is already requested or in effect.
        // Otherwise the target orientation is requested, and this call does nothing more.
        if (orientation == getRequestedOrientation() || orientation == currentOrientation) {
            final String otherPay = getIntent().getStringExtra(getString(com.fendedex.sdk.r.R.string.otherpay_param));
            // Missing or blank payment data cannot start a payment, so the user sees a toast and
            // the activity closes with the default canceled result.
            if (otherPay == null || otherPay.trim().length() == 0) {
                LOG.warn("finish paybox on not data");
                Toast.makeText(this, "not support", Toast.LENGTH_LONG).show();
                finish();
            } else {
                try {
                    // The steps run in this order: configuration from the encrypted data, the
                    // create hook, the allowed pay types, then the payment itself. Any exception
                    // aborts with the same toast and finish.
                    AppUtils.initFromEncryptedConfig(this, otherPay, isLand);
                    AppUtils.onCreate(this);
                    AppUtils.setPayTypes(this, com.fendedex.sdk.r.R.string.pay_type_mol, com.fendedex.sdk.r.R.string.pay_type_mycard);
                    AppUtils.startPayFromEncrypted(this, otherPay);
                } catch (Exception e) {
                    LOG.warn("Exception", e);
                    Toast.makeText(this, "not support", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else {
            setRequestedOrientation(orientation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of screens started by the pay flow go to AppUtils first.
        AppUtils.onActivityResult(PayboxActivity.this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        AppUtils.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppUtils.onStart(this);
        super.onStart();
    }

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
    protected void onPause() {
        AppUtils.onPause(this);
        super.onPause();
    }
}
