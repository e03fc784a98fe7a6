/*
 * Starts PayboxActivity the way another app would: the config JSON is encrypted with CipherCodec
 * under a key, Base64-encoded, and passed as an intent extra; the test then checks what onCreate
 * kept and how it ended. A config encrypted under PROTOCOL_KEY is taken in, so its app id,
 * products and language land in AppUtils. The activity still finishes cancelled with a "not
 * support" toast, and no order request reaches the server. A missing config, a blank config, or
 * one encrypted under another key is refused and leaves that state unchanged. Every extra name
 * comes from an otherpay_param string resource.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fendedex.sdk.r.R;
import com.fendedex.stubserver.AccountServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * PayboxActivity started by another app with an encrypted config. Runs in a surefire execution of its own:
 * a taken-in config arms the signature check for the rest of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PayboxActivityTest {
    /**
     * The shared stub server from TestSupport; its request log shows whether a startorder call was
     * made.
     */
    private static final AccountServer SERVER = TestSupport.SERVER;
    /**
     * The key PayboxActivity decrypts with; a config encrypted under any other key is refused.
     */
    private static final String PROTOCOL_KEY = "9tFIrkBh";

    @Test
    public void configIsTakenInThenTheRunStopsAtTheSignatureCheck() throws Exception {
        // Language 2 in the config comes back from findLang as SIMPLIFIED_CHINESE.
        PayboxActivity paybox = start(encrypt(config("box-app", "box_gems", 2), PROTOCOL_KEY));

        assertEquals("box-app", AppUtils.getAppId());
        // The product map is rewritten: product_id becomes productId, and the price 1.99 becomes
        // "US$1.99".
        assertEquals("[{\"productId\":\"box_gems\",\"price\":\"US$1.99\",\"title\":\"box_gems title\"}]",
                AppUtils.loadProductJson());
        assertEquals(AppUtils.SIMPLIFIED_CHINESE, AppUtils.findLang());
        // initial() set the language just before checkSignature and stopped there: the next step never ran.
        assertNull(AppUtils.getPreference("APP_CONFIG_TIME", null));
        assertCanceled(paybox);
        // No request path contains startorder, so no order was started.
        assertTrue(SERVER.getRequests().stream().noneMatch(r -> r.getPath().contains("startorder")));
    }

    @Test
    public void missingBlankOrForeignConfigIsRefused() throws Exception {
        // With null, the config extra is left out entirely; " " sends a blank config.
        assertCanceled(start(null));
        assertCanceled(start(" "));
        assertCanceled(start(encrypt(config("foreign-app", "foreign_gems", 3), "notTheKy")));

        // assertNotEquals is used because the stored values may be non-empty from before; only the
        // foreign app id, product and language must be absent.
        assertNotEquals("foreign-app", AppUtils.getAppId());
        assertFalse(AppUtils.loadProductJson().contains("foreign_gems"));
        assertNotEquals(AppUtils.TRADITIONAL_CHINESE, AppUtils.findLang());
    }

    /** Starts PayboxActivity as a calling app would; it finishes within onCreate. */
    private static PayboxActivity start(String config) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PayboxActivity.class);
        // Landscape is always sent as false; the config extra is added only when non-null, so
        // start(null) tests a missing extra.
        intent.putExtra(app.getString(R.string.otherpay_param_landscape), false);
        if (config != null) {
            intent.putExtra(app.getString(R.string.otherpay_param), config);
        }
        // Only create() runs, because the activity finishes inside onCreate.
        return Robolectric.buildActivity(PayboxActivity.class, intent).create().get();
    }

    private static void assertCanceled(PayboxActivity paybox) {
        // The toast is checked by its text.
        assertTrue(ShadowToast.showedToast("not support"));
        assertTrue(paybox.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paybox).getResultCode());
        // Clears the toast record so that the next assertCanceled in the same test sees only its
        // own toast.
        ShadowToast.reset();
    }

    /** The config a calling app sends, with debug false. */
    private static String config(String appId, String productId, int lang) {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject json = new JsonObject();
        json.addProperty(app.getString(R.string.otherpay_param_debug), false);
        json.addProperty(app.getString(R.string.otherpay_param_appid), appId);
        // The app key is the app id with "-key" appended, for example "box-app-key".
        json.addProperty(app.getString(R.string.otherpay_param_appkey), appId + "-key");
        // For productId box_gems this builds
        // {"productMap":{"box_gems":{"product_id":"box_gems","price":"1.99","title":"box_gems
        // title"}}}.
        json.add(app.getString(R.string.otherpay_param_jsonAppInfo), JsonParser.parseString("{\"productMap\":{\""
                + productId + "\":{\"product_id\":\"" + productId + "\",\"price\":\"1.99\",\"title\":\""
                + productId + " title\"}}}"));
        json.addProperty(app.getString(R.string.otherpay_param_lang), lang);
        json.addProperty(app.getString(R.string.otherpay_param_unid), "10001");
        json.addProperty(app.getString(R.string.otherpay_param_product), productId);
        json.addProperty(app.getString(R.string.otherpay_param_payload), "box-tag");
        return json.toString();
    }

    private static String encrypt(String json, String key) throws Exception {
        // The JSON is encoded in the platform default charset, encrypted under the key, and then
        // Base64-encoded, the form the config extra takes.
        return Base64Codec.encode(CipherCodec.encrypt(json.getBytes(), key));
    }
}
