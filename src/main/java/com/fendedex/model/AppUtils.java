/*
 * Static toolkit that an Android game calls for login, payments, leaderboards, achievements, ads,
 * social sharing, cloud save and peer connections, backed by a remote account service reached
 * through AccountApi. Nearly every path needs the application context that initial (or setContext
 * or initLang) stores, because all persistent state goes through getPreference and saveValue on
 * the default SharedPreferences under one shared lock. Network work runs on a fixed thread pool
 * and results come back through caller callbacks, sometimes on that pool thread and sometimes
 * posted to the UI thread. The activity must forward its lifecycle calls (onCreate, onStart,
 * onResume, onPause, onStop, onDestroy, onActivityResult, onKeyDown) so Chartboost, Facebook,
 * Google services and registered ad callbacks follow it. Server replies are JSON objects whose
 * "code" of 1000 is treated as success, with "codeValue" naming a localized error string looked up
 * by findString.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import bolts.AppLinks;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.player.AGSignedInListener;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.fendedex.sdk.r.R;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.sponsorpay.utils.SponsorPayLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.AndroidLogger;

/**
 * Holds only static state and is never instantiated by callers (the constructor is protected);
 * every field below is shared by the whole process.
 */
public class AppUtils {
    /**
     * Amazon Games objects are built lazily by amazonLogin and kept for later calls, so the
     * listeners are created once per process.
     */
    private static AmazonGamesClient amazonClient;
    private static AGSignedInListener signedInListener;
    private static AmazonGamesCallback amazonCallback;
    private static AGResponseCallback<RequestPlayerResponse> playerResponseCallback;
    /**
     * Stays null when Google Play services are unavailable; most Google methods check this and do
     * nothing or report failure.
     */
    static GoogleCalls googleCalls;
    private static RecDownloadCallback recDownloadCallback;
    private static VoidCallback backDownCallback;
    /**
     * Logged by onCreate so logs show which SDK build is running.
     */
    public static final String VERSION = "1.3.160628";
    static LoginCallback loginCallback;
    private static Context context;
    private static ServerAppInfo serverAppInfo;
    private static boolean debugable;
    static ChargeResultCallback refChargeCallback;
    /**
     * Values are Android Gravity bit combinations handed to addAdmobBanner, for example 81 is
     * BOTTOM (80) OR CENTER_HORIZONTAL (1) and 51 is TOP (48) OR LEFT (3).
     */
    public static final int gravity_bottom_center = 81;
    public static final int gravity_bottom_left = 83;
    public static final int gravity_bottom_right = 85;
    public static final int gravity_center = 17;
    public static final int gravity_top_center = 49;
    public static final int gravity_top_left = 51;
    public static final int gravity_top_right = 53;
    /**
     * Filled by initFromEncryptedConfig or initial; getAppId and getAppKey fall back to resources
     * or saved preferences while these are null.
     */
    private static String appId;
    private static String appKey;
    /**
     * Kept sorted so hasPayType can use Arrays.binarySearch; set by setPayTypes or by initial from
     * the default array resource.
     */
    private static String[] payTypes;
    private static GooglePayment googlePayCalls;
    private static AmazonPurchaseListener amazonPayCalls;
    private static ArgCallback<Boolean> socialConnectCallback;
    private static AdBuyCallback adBuyCallback;
    /**
     * Set by initial and used wherever a live Activity is needed outside a caller-supplied one,
     * such as Facebook and Amazon login and the Google connection helpers.
     */
    static Activity currentActivity;
    static final Logger logger = LoggerFactory.getLogger(AppUtils.class);
    /**
     * Guards every SharedPreferences read and write and the read-modify-write of the pending
     * Google pay results map; it is taken re-entrantly when a locked method calls saveValue.
     */
    private static Object lock = new Object();
    /**
     * Tri-state: null means nobody chose yet, so initial turns the check on;
     * initFromEncryptedConfig sets it to the opposite of the debug flag first.
     */
    private static Boolean signCodeCheckEnabled = null;
    /**
     * Core and maximum size are both 30 with an unbounded queue, so at most 30 tasks run at once
     * and any extra wait in the queue instead of being rejected.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(30, 30, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * One callback per ad type key; a TreeMap so lifecycle forwarding visits them in ascending key
     * order, and a second registration under the same key replaces the first.
     */
    private static Map<Integer, AdsCallback> adsCallbacks = new TreeMap<>();
    private static boolean googleAvailable = false;
    /**
     * Turns the Facebook friend array into objects with id, name and the Facebook platform code,
     * then uploads them with the user's own Facebook id on the pool; a missing access token or
     * malformed entry throws into the catch and nothing is uploaded.
     */
    private static final GraphRequest.GraphJSONArrayCallback friendsCallback = new GraphRequest.GraphJSONArrayCallback() {
        @Override
        public final void onCompleted(JSONArray objects, GraphResponse response) {
            logger.info("facebook friend start load");
            if (objects == null) {
                logger.warn("facebook load data fail!");
                return;
            }
            try {
                final List<JsonObject> friends = new ArrayList<>();
                final String selfFbId = AccessToken.getCurrentAccessToken().getUserId();
                for (int i = 0; i < objects.length(); i++) {
                    JsonObject jo = new JsonObject();
                    JSONObject obj = objects.getJSONObject(i);
                    jo.addProperty("id", obj.getString("id"));
                    jo.addProperty("name", obj.getString("name"));
                    jo.addProperty("third_party", SocialPlatform.FACEBOOK.getCode());
                    friends.add(jo);
                }
                AppUtils.getExecutor().execute(new FacebookFriendsUploadTask(friends, selfFbId));
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
    };
    /**
     * Fetches the app description from the server only while serverAppInfo is still null, and
     * copies each online config entry into preferences under the DR_OL_FIX_ prefix that
     * getOnlineConfig reads. It runs both on its own thread and inline from loadServerAppInfo and
     * startPayInternal.
     */
    private static Runnable serverAppLoader = new Runnable() {
        @Override
        public final void run() {
            if (serverAppInfo == null) {
                try {
                    logger.debug("serverApp data: start");
                    JsonObject result = AccountApi.getAppInfo();
                    logger.info("serverApp:{}", result);
                    // The second null check skips the assignment when another run of this loader
                    // finished while this request was in flight, so the first loaded value wins.
                    if (result != null && result.has("code") && result.get("code").getAsInt() == 1000
                            && serverAppInfo == null) {
                        serverAppInfo = ServerAppInfo.parse(result.get("data").getAsJsonObject());
                        for (JsonModel prop : serverAppInfo.appConfigs.values()) {
                            logger.info("save online value:{} {}", prop.propKey, prop.propValue);
                            saveValue("DR_OL_FIX_" + prop.propKey, prop.propValue);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("serverApp Exception", e);
                }
                logger.debug("serverApp data:{}", serverAppInfo);
            }
        }
    };
    /**
     * Null means not set explicitly, so isLandscape falls back to the fendedex_landscape resource.
     */
    private static Boolean landscape = null;
    /**
     * Store-side product details keyed by productId; they override server prices and titles in
     * loadProductJson.
     */
    private static Map<String, SkuDetails> skuDetailsMap = new TreeMap<>();
    /**
     * Makes the more-apps download in initial happen once per process even if initial is called
     * again.
     */
    private static AtomicBoolean moreAppLoaded = new AtomicBoolean(false);
    /**
     * Set only after Chartboost.onStart succeeds; the other lifecycle hooks skip Chartboost until
     * then.
     */
    private static boolean chartboostStarted = false;
    private static ChartboostListener chartboostListener = new ChartboostListener();
    public static final Locale SIMPLIFIED_CHINESE = Locale.SIMPLIFIED_CHINESE;
    public static final Locale TRADITIONAL_CHINESE = Locale.TRADITIONAL_CHINESE;
    public static final Locale ENGLISH = Locale.ENGLISH;
    private static boolean loginInProgress = false;
    private static FacebookCalls facebookCalls = null;
    /**
     * In-memory set of hashed purchase receipts already being handled; verifyGooglePurchase pairs
     * it with the persisted GP_CB_SENDED_ flag so a receipt is processed once across restarts too.
     */
    private static final Set<String> pendingGooglePurchases = new TreeSet<>();
    /**
     * Banner views keyed by ad unit id so show and hide calls can find them.
     */
    private static Map<String, AdView> admobBanners = new TreeMap<>();
    /**
     * The strategy chosen by the last start...Connect call; the session helpers near the end of
     * the class read it, and it is null when no connection was started or after disAppConnect.
     */
    private static ConnectStrategy connectController = null;
    private static ConnectStrategy bluetoothConnector = new BluetoothConnectStrategy();
    private static ConnectStrategy googleRtConnector = new RealTimeRoomConnector();
    private static ConnectStrategy nearbyConnector = new NearbyConnectStrategy();

    protected AppUtils() {
    }

    /**
     * Returns the cached key, otherwise reads it from resources through currentActivity without
     * caching. Only when that throws, for example because no activity is set yet, does it use the
     * value initial persisted under FENDEDEX_APPKEY and cache it.
     */
    protected static String getAppKey() {
        if (appKey != null) {
            return appKey;
        }
        try {
            return currentActivity.getString(R.string.fendedex_appkey);
        } catch (Exception e) {
            logger.warn("Exception", e);
            String appKey = getPreference("FENDEDEX_APPKEY", null);
            AppUtils.appKey = appKey;
            return appKey;
        }
    }

    /**
     * Same lookup order as getAppKey, with FENDEDEX_APPID as the persisted fallback.
     */
    protected static String getAppId() {
        if (appId != null) {
            return appId;
        }
        try {
            return currentActivity.getString(R.string.fendedex_appid);
        } catch (Exception e) {
            logger.warn("Exception", e);
            String appId = getPreference("FENDEDEX_APPID", null);
            AppUtils.appId = appId;
            return appId;
        }
    }

    /**
     * A null callback is ignored rather than stored, so the lifecycle loops never meet a null
     * entry.
     */
    protected static void addAdsCallback(int adType, AdsCallback ads) {
        if (ads != null) {
            adsCallbacks.put(adType, ads);
        }
    }

    protected static boolean hasAdsCallback(int adType) {
        return adsCallbacks.containsKey(adType);
    }

    /**
     * Looks up a string resource named "CODE_" plus the key, so server code value "FAIL" maps to
     * resource CODE_FAIL. When no such resource exists or the lookup throws, the key itself is
     * returned, which lets callers show raw server codes unchanged.
     */
    protected static String findString(String key) {
        logger.info("findString key:{}", key);
        try {
            int id = context.getResources().getIdentifier("CODE_" + key, "string", context.getPackageName());
            if (id > 0) {
                String v = context.getResources().getString(id);
                if (v != null) {
                    return v;
                }
            }
        } catch (Exception e) {
            logger.warn("Exception", e);
        }
        return key;
    }

    /**
     * Compares the MD5 of the first signing certificate with the apk_sign_code resource. It
     * reports a match when no context is set yet, and a mismatch when the package manager, package
     * info or hashing fails or the hash is empty.
     */
    private static boolean checkApkSignature() {
        if (context == null) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        PackageInfo pa;
        try {
            // Flag 64 is the platform's GET_SIGNATURES flag, which fills pa.signatures.
            pa = pm.getPackageInfo(context.getPackageName(), 64);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Only the first signature is checked; other signers of the package are not compared.
        InputStream is = new ByteArrayInputStream(pa.signatures[0].toByteArray());
        try {
            String md5String = bytesToHexColon(MessageDigest.getInstance("md5").digest(((X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(is)).getEncoded()));
            if (AdNetworkConfig.isNotBlank(md5String)) {
                // Case is ignored, so a resource written in upper-case hex still matches the
                // lower-case output of bytesToHexColon.
                return md5String.equalsIgnoreCase(context.getResources().getString(R.string.apk_sign_code));
            }
            return false;
        } catch (Exception e) {
            logger.warn("Exception", e);
            return false;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                logger.warn("Exception", e);
            }
        }
    }

    /**
     * Formats bytes as colon-separated two-digit lower-case hex, for example {0x0A, 0xFF} gives
     * "0a:ff". Null or empty input gives null, which checkApkSignature treats as a mismatch.
     */
    private static String bytesToHexColon(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (sb.length() > 0) {
                sb.append(":");
            }
            // Masking with 255 turns the signed byte into 0..255, so -1 becomes "ff" instead of a
            // negative hex string.
            String s = Integer.toHexString(bytes[i] & 255);
            // Single-digit values get a leading zero, so 10 becomes "0a" and every byte takes two
            // characters.
            if (s.length() < 2) {
                sb.append(0);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Does nothing before a context is set or when key or value is null, so a null value cannot
     * delete a key; removeValue does that. commit writes synchronously while the lock is held, so
     * a following getPreference sees the value.
     */
    protected static void saveValue(String key, String value) {
        if (context != null) {
            synchronized (lock) {
                if (key != null && value != null) {
                    logger.info("save key:{} value:{}", key, value);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString(key, value);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Deletes one key under the same lock as saveValue; it also does nothing while no context is
     * set.
     */
    protected static void removeValue(String key) {
        if (context != null) {
            synchronized (lock) {
                logger.info("remove key:{}", key);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.remove(key);
                editor.commit();
            }
        }
    }

    /**
     * Restores the cloud save with localFirst false; it differs from fetchStore only in that flag
     * passed to AccountApi.restoreData.
     */
    public static void reloadStore(Activity activity, ResultCallback<String> backCall) {
        downloadStore(activity, false, backCall);
    }

    /**
     * Restores the cloud save with localFirst true; see downloadStore for how the result is
     * applied and reported.
     */
    public static void fetchStore(Activity activity, ResultCallback<String> backCall) {
        downloadStore(activity, true, backCall);
    }

    /**
     * Shows a progress dialog, asks the server for the saved archive on the pool, and extracts it
     * into the app's data directory. The dialog, toast and callback all run on the UI thread
     * afterwards, with a code of 1000 on success, the server's code on a server-side failure, and
     * 0 when no reply came or extraction failed.
     */
    private static void downloadStore(final Activity activity, final boolean localFirst, final ResultCallback<String> backCall) {
        final ProgressDialog progressDialog = new TimedProgressDialog(activity);
        progressDialog.show();
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                JsonObject js = AccountApi.restoreData(AppUtils.getUnid(), AppUtils.deviceUid(), localFirst);
                String message = findString("SUCCESS");
                boolean success = true;
                // Code 1000 is the success marker used throughout; any other reply falls to the
                // else branch and keeps the server object so its code reaches the callback.
                if (js != null && js.get("code").getAsInt() == 1000) {
                    InputStream inputStream = null;
                    try {
                        // The server's "data" field holds the zip archive as Base64 text.
                        inputStream = new ByteArrayInputStream(Base64Codec.decode(js.get("data").getAsString()));
                        // The parent of the files directory is the app's data directory, the same
                        // root packPreferences collects from, so archive paths line up between
                        // upload and restore.
                        ZipUtils.extractZip(context.getFilesDir().getParentFile(), inputStream);
                    } catch (ArchiveException | IOException e) {
                        logger.warn("Exception", e);
                        // reported like a failed request: FAIL and code 0
                        message = findString("FAIL");
                        success = false;
                        // Clearing js makes the callback code 0 below, the same as when the
                        // request failed outright.
                        js = null;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                logger.warn("Exception", e);
                            }
                        }
                    }
                } else {
                    if (js != null && js.has("codeValue")) {
                        message = findString(js.get("codeValue").getAsString());
                    } else {
                        message = findString("FAIL");
                    }
                    success = false;
                }
                final String resultMessage = message;
                final JsonObject jsonObject = js;
                final boolean restored = success;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (resultMessage != null) {
                            Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
                        }
                        // Worked cases: a successful restore gives 1000; a reply with code 2001
                        // and a codeValue gives 2001 and that codeValue's message; no reply gives
                        // 0 and the FAIL message.
                        int code = restored ? 1000
                                : (jsonObject != null && jsonObject.has("code") ? jsonObject.get("code").getAsInt() : 0);
                        backCall.callback(resultMessage, code);
                    }
                });
            }
        });
    }

    /**
     * Uploads with the progress dialog and toast shown.
     */
    public static void uploadStore(Activity activity, String[] prefs, ArgCallback<Boolean> callback) {
        uploadStore(activity, prefs, callback, false);
    }

    /**
     * Packs the named files plus the default preferences file on the calling thread, then uploads
     * on the pool. With useLocal true no dialog or toast appears; the callback always runs on the
     * pool thread with true only for code 1000.
     */
    public static void uploadStore(final Activity activity, String[] prefs, final ArgCallback<Boolean> callback, final boolean useLocal) {
        final ProgressDialog progressDialog = new TimedProgressDialog(activity);
        if (!useLocal) {
            progressDialog.setMessage(activity.getString(R.string.http_status_none));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        // Packing happens before the task is queued, so the archive reflects preferences as they
        // are at call time, not when the upload starts.
        final String packed = packPreferences(prefs);
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                String finalMessage = findString("SUCCESS");
                // A null archive (packing failed) skips the request and is reported like a failed
                // request with the FAIL message.
                JsonObject js = packed == null ? null : AccountApi.storeData(AppUtils.getUnid(), AppUtils.deviceUid(), packed);
                boolean succes;
                if (js != null && js.get("code").getAsInt() == 1000) {
                    succes = true;
                } else {
                    if (js != null && js.has("codeValue")) {
                        finalMessage = findString(js.get("codeValue").getAsString());
                    } else {
                        finalMessage = findString("FAIL");
                    }
                    succes = false;
                }
                // Falls back to the network_fail resource so the toast always has text.
                if (finalMessage == null) {
                    finalMessage = context.getString(R.string.network_fail);
                }
                if (!useLocal) {
                    final String toastMessage = finalMessage;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                callback.callback(succes);
            }
        });
    }

    /**
     * Builds a Base64 zip of the app's data directory limited to the given file names plus the
     * default preferences file. For package com.x and input {"a.xml"}, the list becomes {"a.xml",
     * "com.x_preferences.xml"}. It returns null when zipping throws.
     */
    private static String packPreferences(String... userFiles) {
        String[] files;
        if (userFiles == null) {
            // With no names given, the one slot is filled below with the preferences file, so that
            // file is always included.
            files = new String[1];
        } else {
            files = Arrays.copyOf(userFiles, userFiles.length + 1);
        }
        files[files.length - 1] = context.getPackageName() + "_preferences.xml";
        // The name list is sorted before being handed to ZipUtils.collectFiles for every top-level
        // entry.
        Arrays.sort(files);
        logger.info("file dir:{}", context.getFilesDir());
        TreeMap<String, File> fileMap = new TreeMap<>();
        // Walks every entry directly under the data directory; collectFiles decides which ones go
        // into fileMap.
        for (File subFile : context.getFilesDir().getParentFile().listFiles()) {
            if (subFile.isDirectory()) {
                logger.info("files:{}", Arrays.toString(subFile.list()));
            } else {
                logger.info("file data:{}", subFile);
            }
            ZipUtils.collectFiles("", subFile, fileMap, files);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ZipUtils.zipFiles(fileMap, baos);
        } catch (IOException e) {
            logger.warn("Exception", e);
            return null;
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                logger.warn("Exception", e);
            }
        }
        byte[] packedData = baos.toByteArray();
        logger.info("fileSize:{}", packedData.length);
        return Base64Codec.encode(packedData);
    }

    /**
     * Stored as the text "true" or "false" because every preference here is a string.
     */
    public static void setGoogleAccountEnabled(boolean enable) {
        saveValue("GOOGLE_ACCOUNT_ENABLED", String.valueOf(enable));
    }

    /**
     * Missing means disabled, since the default passed is "false" and comparison ignores case.
     */
    protected static boolean isGoogleAccountEnabled() {
        return "true".equalsIgnoreCase(getPreference("GOOGLE_ACCOUNT_ENABLED", "false"));
    }

    /**
     * Drops the order from the persisted GOOGLE_PAY_RESULT map and writes a marker key (the hash
     * of the order id) so hasGooglePayResult reports the order as finished from then on. Both
     * steps run under the lock so the polling loop cannot interleave.
     */
    private static void removeGooglePayResult(String orderId) {
        synchronized (lock) {
            TreeMap<String, String> data = new TreeMap<>();
            String json = getPreference("GOOGLE_PAY_RESULT", null);
            if (AdNetworkConfig.isNotBlank(json)) {
                Type type = new TypeToken<TreeMap<String, String>>() {
                }.getType();
                data = new Gson().fromJson(json, type);
            }
            data.remove(orderId);
            saveValue("GOOGLE_PAY_RESULT", new Gson().toJson(data));
            saveValue(AdsCallback.hash(orderId.getBytes()), orderId);
        }
    }

    /**
     * True once removeGooglePayResult has written the marker for this order id; the stored value
     * itself is not checked.
     */
    private static boolean hasGooglePayResult(String orderId) {
        synchronized (lock) {
            return getPreference(AdsCallback.hash(orderId.getBytes()), null) != null;
        }
    }

    /**
     * Adds or replaces one order in the persisted map; checkGooglePayResults picks it up on its
     * next polling pass and sends it to the server.
     */
    protected static void saveGooglePayResult(String orderId, String data) {
        synchronized (lock) {
            TreeMap<String, String> payResults = new TreeMap<>();
            String json = getPreference("GOOGLE_PAY_RESULT", null);
            if (AdNetworkConfig.isNotBlank(json)) {
                Type type = new TypeToken<TreeMap<String, String>>() {
                }.getType();
                // An existing map is read back first so earlier unsent orders are kept rather than
                // overwritten.
                payResults = new Gson().fromJson(json, type);
            }
            payResults.put(orderId, data);
            saveValue("GOOGLE_PAY_RESULT", new Gson().toJson(payResults));
        }
    }

    /**
     * Null until a login stores the user id through saveUnid.
     */
    public static String getUnid() {
        return getPreference("fendedex_unid", null);
    }

    /**
     * Appends a dreamskyack parameter carrying the user, device, app and Facebook ids as JSON,
     * encrypted with CipherCodec, Base64-encoded and URL-encoded. "page" becomes
     * "page?dreamskyack=..." and "page?b=1" becomes "page?b=1&dreamskyack=...". Blank ids are left
     * out, and on any exception the link is returned unchanged.
     */
    private static String buildAppLink(String link) {
        String base = link;
        if (!base.contains("?")) {
            base = base + "?";
        }
        if (!(base.endsWith("&") || base.endsWith("?"))) {
            base = base + "&";
        }
        String unid = getUnid();
        String did = deviceUid();
        String aid = getAppId();
        // Needs a current Facebook token; doAppInvites only calls this after ensureFacebookLogin
        // reported success.
        String fbid = AccessToken.getCurrentAccessToken().getUserId();
        JsonObject jo = new JsonObject();
        if (AdNetworkConfig.isNotBlank(unid)) {
            jo.addProperty("unid", unid);
        }
        if (AdNetworkConfig.isNotBlank(did)) {
            jo.addProperty("did", did);
        }
        if (AdNetworkConfig.isNotBlank(aid)) {
            jo.addProperty("aid", aid);
        }
        if (AdNetworkConfig.isNotBlank(fbid)) {
            jo.addProperty("fbid", fbid);
        }
        try {
            String encoded = URLEncoder.encode(Base64Codec.encode(CipherCodec.encrypt(jo.toString().getBytes(), "9tFIrkBh")), "UTF-8");
            String result = base + "dreamskyack=" + encoded;
            Uri.parse(result);
            logger.debug("genlink:{}", result);
            link = result;
        } catch (Exception e) {
            logger.warn("Exception", e);
        }
        return link;
    }

    /**
     * Returns the location saved by setContextLocation at the last login, or null.
     */
    public static String getUserLocation() {
        return getPreference("fendedex_location", null);
    }

    /**
     * Returns the server product map once loaded; otherwise starts a background load and returns
     * an empty map, so callers must call again later to see products.
     */
    protected static Map<String, ProductInfo> getProducts() {
        if (serverAppInfo != null) {
            return serverAppInfo.products;
        }
        startServerAppLoad();
        return new TreeMap<>();
    }

    protected static GraphRequest.GraphJSONArrayCallback getFriendsCallback() {
        return friendsCallback;
    }

    /**
     * Calls back on the pool thread with the server time from "data", or null when there is no
     * reply, the code is not 1000, "data" is missing or parsing throws.
     */
    public static void queryTime(final ArgCallback<Long> callback) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                logger.info("queryTime:nowtime");
                JsonObject retObj = null;
                try {
                    retObj = AccountApi.queryTime();
                    if (retObj == null) {
                        callback.callback(null);
                        return;
                    }
                    if (retObj.has("code") && retObj.getAsJsonPrimitive("code").getAsInt() == 1000 && retObj.has("data")) {
                        callback.callback(retObj.get("data").getAsLong());
                        return;
                    }
                } catch (Exception e) {
                    logger.warn("Exception", e);
                }
                callback.callback(null);
                logger.warn("nowtime error:{}", retObj);
            }
        });
    }

    /**
     * Returns the cached friend JSON array stored for the current user and the given platform
     * code, or null; the same key is read by queryForLBoardFriends.
     */
    public static String loadFriendDataByType(int social) {
        return getPreference("FRIEND_STATUS_" + getUnid() + "_" + social, null);
    }

    /**
     * Returns whether a reward reached a registered ad callback, so callers can tell a delivered
     * reward from one with nowhere to go.
     */
    protected static boolean notifyAdBuyResult(int reward) {
        if (adBuyCallback != null) {
            adBuyCallback.buyResultCallback(reward);
            return true;
        }
        logger.warn("Ads config not have callback...");
        return false;
    }

    protected static void notifyAdContentShow() {
        if (adBuyCallback != null) {
            adBuyCallback.onContentShow();
        } else {
            logger.warn("Ads config not have callback...");
        }
    }

    protected static void notifyAdContentDismiss() {
        if (adBuyCallback != null) {
            adBuyCallback.onContentDismiss();
        } else {
            logger.warn("Ads config not have callback...");
        }
    }

    /**
     * Stores the reward callback, installs the ad settings, and registers a lifecycle bridge under
     * ad type 100 so onStart, onResume, onPause, onStop and onActivityResult forward to AdManager.
     * The ad networks are initialised last, after the bridge exists.
     */
    public static void initAdBuyCallback(Activity activity, AdBuyCallback callback) {
        adBuyCallback = callback;
        logger.info("Ads start to init ...");
        AdSettings.setInstance(new AdSettingsImpl());
        addAdsCallback(100, new AdsCallback() {
            @Override
            public final void onPause(Activity activity) {
                AdManager.pauseAds(activity);
            }

            @Override
            public final void onActivityResult(Activity activity, int requestCode, int resultCode, Intent responseData) {
                AdManager.onActivityResult(requestCode, resultCode, responseData);
            }

            @Override
            public final void onResume(Activity activity) {
                AdManager.resumeAds(activity);
            }

            @Override
            public final void onStart(Activity activity) {
                AdManager.startAds(activity);
            }

            @Override
            public final void onStop(Activity activity) {
                AdManager.stopAds(activity);
            }
        });
        AdManager.initAdNetworks(activity);
        logger.info("Ads config success ...");
    }

    /**
     * The methods from here to isAdBuyEnabled only forward to AdManager; the "ADMOB" name selects
     * that network and the Chartboost methods are separate entry points.
     */
    public static boolean startAdmob() {
        return AdManager.startAd("ADMOB");
    }

    public static boolean isAdmobEnabled() {
        return AdManager.isAdReady("ADMOB");
    }

    public static boolean isMoreAppEnabled() {
        return AdManager.isChartboostAdReady();
    }

    public static boolean isInterstitialEnabled() {
        return AdManager.isChartboostVideoReady();
    }

    public static boolean startMoreApp() {
        return AdManager.showChartboostAd();
    }

    public static boolean startInterstitial() {
        return AdManager.showChartboostVideo();
    }

    public static boolean startAdBuy() {
        return AdManager.startAnyAd();
    }

    public static boolean isAdBuyEnabled() {
        return AdManager.isAnyAdReady();
    }

    /**
     * Without a page index, the leaderboard queries ask for page 0; the scope codes passed on are
     * 1 for world, 2 for location and 3 for friends.
     */
    public static void queryForLBoardWorld(String lbId, int timeType, QueryLBoardInf query) {
        queryForLBoardWorld(lbId, timeType, 0, query);
    }

    public static void queryForLBoardLocation(String lbId, int timeType, QueryLBoardInf query) {
        queryForLBoardLocation(lbId, timeType, 0, query);
    }

    public static void queryForLBoardFriends(String lbId, int timeType, QueryLBoardInf query) {
        queryForLBoardFriends(lbId, timeType, 0, query);
    }

    public static void queryForLBoardWorld(String lbId, int timeType, int pageIndex, QueryLBoardInf query) {
        loadLeaderboard(lbId, timeType, 1, pageIndex, null, query);
    }

    public static void queryForLBoardLocation(String lbId, int timeType, int pageIndex, QueryLBoardInf query) {
        loadLeaderboard(lbId, timeType, 2, pageIndex, null, query);
    }

    /**
     * Builds a map from platform code to friend id list using the cached friend lists for Google
     * and Facebook, then queries scope 3. A platform with no cached list is left out of the map
     * rather than sent empty.
     */
    public static void queryForLBoardFriends(String lbId, int timeType, int pageIndex, QueryLBoardInf query) {
        Map<Integer, List<String>> friendMap = new TreeMap<>();
        Gson gson = new Gson();
        for (int social : new int[]{SocialPlatform.GOOGLE.getCode(), SocialPlatform.FACEBOOK.getCode()}) {
            String json = getPreference("FRIEND_STATUS_" + getUnid() + "_" + social, null);
            if (json != null) {
                JsonArray ja = gson.fromJson(json, JsonArray.class);
                List<String> friendList = new ArrayList<>();
                for (JsonElement element : ja) {
                    friendList.add(element.getAsJsonObject().getAsJsonPrimitive("id").getAsString());
                }
                friendMap.put(social, friendList);
            }
        }
        loadLeaderboard(lbId, timeType, 3, pageIndex, friendMap, query);
    }

    /**
     * Delivers a cached result first and a fresh one second, both on a pool thread. A cached entry
     * goes to cacheCallback straight away; then remoteCallback gets the server result, or the
     * cached status if the request failed, or null when neither exists.
     */
    private static void loadLeaderboard(final String lbId, final int timeType, final int scope, final int pageIndex,
            final Map<Integer, List<String>> friendData, final QueryLBoardInf query) {
        logger.info("friend data:{}", friendData);
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                LBoardStatus status = null;
                logger.debug("loadLBoardStatus start");
                try {
                    Gson gson = new Gson();
                    // The cache key covers every query parameter; app "a1", board "lb7", time type
                    // 0, scope 3, page 2 and user "u9" give QUERY_LOBARD_a1_lb7_0_3_2_u9.
                    String cacheKey = new StringBuffer("QUERY_LOBARD_").append(AppUtils.getAppId()).append("_").append(lbId).append("_").append(timeType).append("_").append(scope).append("_").append(pageIndex).append("_").append(AppUtils.getUnid()).toString();
                    String data = getPreference(cacheKey, null);
                    if (AdNetworkConfig.isNotBlank(data)) {
                        status = LBoardStatus.toLBoardStatus(data);
                        if (status != null) {
                            query.cacheCallback(status);
                        }
                    }
                    logger.info("friend_status friend data:{}", friendData);
                    JsonObject jo = AccountApi.queryLeaderboard(lbId, AppUtils.getUnid(), timeType, scope, pageIndex, gson.toJson(friendData));
                    if (jo != null && jo.has("code") && jo.getAsJsonPrimitive("code").getAsInt() == 1000) {
                        JsonObject statusData = jo.getAsJsonObject("data");
                        if (statusData != null) {
                            // Only a successful reply replaces the cache, so a failed request
                            // leaves the last good result for the next call.
                            saveValue(cacheKey, statusData.toString());
                            status = LBoardStatus.toLBoardStatus(statusData);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Exception", e);
                }
                logger.debug("loadLBoardStatus query.remoteCallback(status)");
                query.remoteCallback(status);
            }
        });
    }

    /**
     * Appends the score to a persisted queue under LBOARD_DATA and, when online, sends every
     * queued entry that has a user id, removing each one the server accepts. Calling it with a
     * null board id only adds missing user ids and flushes, which is how initial resends scores
     * saved while offline.
     */
    public static void putLBoard(final String lbid, final int score) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // A string literal is interned, so every run locks the same object and flushes
                // never overlap.
                synchronized ("LBOARD_DATA") {
                    try {
                        Gson gson = new Gson();
                        String unid = AppUtils.getUnid();
                        String lbData = getPreference("LBOARD_DATA", null);
                        JsonArray json;
                        if (AdNetworkConfig.isNotBlank(lbData)) {
                            json = gson.fromJson(lbData, JsonArray.class);
                        } else {
                            json = new JsonArray();
                        }
                        if (lbid != null) {
                            JsonObject jsonObject = new JsonObject();
                            if (AdNetworkConfig.isNotBlank(unid)) {
                                jsonObject.addProperty("unid", unid);
                            }
                            jsonObject.addProperty("bid", lbid);
                            jsonObject.addProperty("score", score);
                            // The time is recorded when queued, so an entry sent later still
                            // carries the moment the score was made.
                            jsonObject.addProperty("put_time", System.currentTimeMillis());
                            json.add(jsonObject);
                        }
                        List<JsonObject> pending = new ArrayList<>();
                        for (int i = 0; i < json.size(); i++) {
                            JsonObject jsonObj = json.get(i).getAsJsonObject();
                            // Entries queued before login get the user id once one exists, which
                            // lets them be sent.
                            if (AdNetworkConfig.isNotBlank(unid) && !jsonObj.has("unid")) {
                                jsonObj.addProperty("unid", unid);
                            }
                            pending.add(json.get(i).getAsJsonObject());
                        }
                        if (pending.size() != 0) {
                            // The queue is saved before any request, so scores survive a crash or
                            // lack of network.
                            saveValue("LBOARD_DATA", gson.toJson(pending));
                            // Network type 0 means no mobile or Wi-Fi connection; the queue then
                            // stays stored for a later call.
                            if (AppUtils.getNetworkType(AppUtils.context) != 0) {
                                // Iterates a copy because accepted entries are removed from
                                // pending inside the loop.
                                for (JsonObject jo : new ArrayList<>(pending)) {
                                    if (!jo.has("put_time")) {
                                        jo.addProperty("put_time", System.currentTimeMillis());
                                    }
                                    if (jo.has("unid") && !JsonNull.INSTANCE.equals(jo.get("unid")) && AdNetworkConfig.isNotBlank(jo.get("unid").getAsString())) {
                                        JsonObject data = AccountApi.putLeaderboardScore(jo.getAsJsonPrimitive("unid").getAsString(),
                                                jo.getAsJsonPrimitive("bid").getAsString(),
                                                jo.getAsJsonPrimitive("score").getAsInt(),
                                                jo.getAsJsonPrimitive("put_time").getAsLong());
                                        if (data != null && data.has("code") && data.getAsJsonPrimitive("code").getAsInt() == 1000) {
                                            pending.remove(jo);
                                            // Saving after each accepted entry keeps the stored
                                            // queue accurate even if a later request throws.
                                            saveValue("LBOARD_DATA", gson.toJson(pending));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.warn("Exception", e);
                    }
                }
            }
        });
    }

    /**
     * Keeps the callback where the Facebook connect activity can fetch it through
     * getSocialConnectCallback, then starts that activity.
     */
    public static void connectSocialFacebook(Activity activity, ArgCallback<Boolean> callback) {
        socialConnectCallback = callback;
        activity.startActivity(new Intent(activity, FacebookSocialConnectActivity.class));
    }

    /**
     * Logs out locally, asks the server to unbind Facebook from the current user, then calls back
     * on the pool thread whatever the server answered.
     */
    public static void disconnectSocialFacebook(final VoidCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                LoginManager.getInstance().logOut();
                AccountApi.unbindThirdParty(AppUtils.getUnid(), SocialPlatform.FACEBOOK.getCode());
                callback.callback();
            }
        });
    }

    /**
     * Calls back with the Facebook profile name, or null when the token is missing or expired, the
     * request returns no object, or the reply has no name.
     */
    public static void loadConnectSocialFacebookName(final ArgCallback<String> callback) {
        logger.info("facebook load my data");
        GraphRequest.GraphJSONObjectCallback cb = new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public final void onCompleted(JSONObject object, GraphResponse response) {
                if (object == null) {
                    callback.callback(null);
                    return;
                }
                try {
                    callback.callback(object.getString("name"));
                } catch (JSONException e) {
                    logger.warn("Exception", e);
                    callback.callback(null);
                }
            }
        };
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        if (currentToken == null || currentToken.isExpired()) {
            logger.warn("facebook token error");
            // Routing the token failure through cb keeps a single place that reports null.
            cb.onCompleted(null, null);
            return;
        }
        logger.info("facebook start to load me");
        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), cb).executeAsync();
    }

    protected static ArgCallback<Boolean> getSocialConnectCallback() {
        return socialConnectCallback;
    }

    /**
     * Reads a server-provided value stored by serverAppLoader, so "level_cap" reads
     * DR_OL_FIX_level_cap. Values persist, so the last loaded config is still returned after a
     * restart before the next load finishes.
     */
    public static String getOnlineConfig(String key, String defaultValue) {
        return getPreference("DR_OL_FIX_" + key, defaultValue);
    }

    /**
     * Starts a fresh thread on each call while nothing is loaded, so several loads can run
     * together; serverAppLoader keeps only the first result.
     */
    private static void startServerAppLoad() {
        logger.debug("serverApp load:{}", serverAppInfo);
        if (serverAppInfo == null) {
            new Thread(serverAppLoader).start();
        }
    }

    /**
     * Order of precedence: a value from setLandscape, then the fendedex_landscape resource
     * compared with "true", and false when no context exists yet.
     */
    protected static boolean isLandscape() {
        if (landscape != null) {
            logger.debug("isLandscape:{}", landscape);
            return landscape;
        } else if (context == null) {
            return false;
        } else {
            return "true".equalsIgnoreCase(context.getResources().getString(R.string.fendedex_landscape));
        }
    }

    public static void setLandscape(boolean landscapeMode) {
        landscape = landscapeMode;
    }

    /**
     * Returns null, not the default, when no context is set or the key is null; otherwise returns
     * the stored string or the default. Every read is logged with its value.
     */
    protected static String getPreference(String key, String defaultValue) {
        if (context == null || key == null) {
            return null;
        }
        String value;
        synchronized (lock) {
            value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
            logger.info("getvalue key:{} value:{}", key, value);
        }
        return value;
    }

    /**
     * Appends the exception's text and a timestamp to the persisted FENDEDEX_EXCEPTION_ARRAY, then
     * uploads the whole array with logEvent. Passing null adds nothing and only resends what is
     * stored, which initial uses at startup.
     */
    protected static void logException(final Throwable exception) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // The default is an empty JSON array text, so parsing below always yields an array
                // on first use.
                String str = AppUtils.getPreference("FENDEDEX_EXCEPTION_ARRAY", new JsonArray().toString());
                JsonArray expAry = new Gson().fromJson(str, JsonArray.class);
                if (exception != null) {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("time", df.format(new Date()));
                    jsonObject.addProperty("exception", exception.toString());
                    expAry.add(jsonObject);
                    saveValue("FENDEDEX_EXCEPTION_ARRAY", expAry.toString());
                }
                if (expAry.size() > 0) {
                    logEvent("FENDEDEX_EXCEPTION_ARRAY", expAry.toString(), new ExceptionUploadCallback());
                }
            }
        });
    }

    /**
     * Maps the active connection to 0 for none or any other type, 1 for mobile and 2 for Wi-Fi;
     * putLBoard treats 0 as offline.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo == null) {
            return 0;
        }
        int networkType = networkInfo.getType();
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return 2;
        }
        return 0;
    }

    /**
     * Resolves the string id to its text and searches the sorted payTypes; it requires payTypes to
     * have been set by setPayTypes or initial.
     */
    protected static boolean hasPayType(int payStringId) {
        return Arrays.binarySearch(payTypes, context.getString(payStringId)) >= 0;
    }

    /**
     * Stores the resolved pay type names sorted, as hasPayType's binary search needs.
     */
    protected static void setPayTypes(Context context, int... payStringIds) {
        String[] payTypes = new String[payStringIds.length];
        for (int i = 0; i < payStringIds.length; i++) {
            payTypes[i] = context.getString(payStringIds[i]);
        }
        Arrays.sort(payTypes);
        AppUtils.payTypes = payTypes;
    }

    /**
     * Decodes the Base64 config, decrypts it with CipherCodec, and reads fields whose names come
     * from string resources. Debug mode turns the signature check off. Language code 1, 2 or 3
     * selects English, simplified or traditional Chinese, and any other code gives null, which
     * makes updateLang clear the saved language.
     */
    protected static void initFromEncryptedConfig(Activity activity, String da, boolean landscapeMode) throws Exception {
        String config = new String(CipherCodec.decrypt(Base64Codec.decode(da), "9tFIrkBh"));
        JsonObject jsonObject = new Gson().fromJson(config, JsonObject.class);
        setDebugable(jsonObject.get(activity.getString(R.string.otherpay_param_debug)).getAsBoolean());
        setSignCodeCheckEnabled(!isDebugable());
        logger.info("paybox debugable:{}", Boolean.valueOf(debugable));
        // appId and appKey are set before initial, so initial keeps them instead of reading the
        // resource values.
        appId = jsonObject.get(activity.getString(R.string.otherpay_param_appid)).getAsString();
        appKey = jsonObject.get(activity.getString(R.string.otherpay_param_appkey)).getAsString();
        // Setting serverAppInfo here means the server load started by initial finds it present and
        // skips the request.
        serverAppInfo = ServerAppInfo.parse(jsonObject.getAsJsonObject(activity.getString(R.string.otherpay_param_jsonAppInfo)));
        setLandscape(landscapeMode);
        Locale lang = null;
        switch (jsonObject.get(activity.getString(R.string.otherpay_param_lang)).getAsInt()) {
            case 1:
                lang = ENGLISH;
                break;
            case 2:
                lang = SIMPLIFIED_CHINESE;
                break;
            case 3:
                lang = TRADITIONAL_CHINESE;
                break;
            default:
                break;
        }
        initial(activity, lang);
        // Runs after initial because saveValue needs the context that initial sets.
        saveUnid(jsonObject.get(activity.getString(R.string.otherpay_param_unid)).getAsString());
    }

    /**
     * Store details are keyed by productId, so a later batch replaces earlier details for the same
     * product.
     */
    protected static void addProducts(Collection<SkuDetails> details) {
        if (details != null) {
            for (SkuDetails sd : details) {
                skuDetailsMap.put(sd.productId, sd);
            }
        }
    }

    /**
     * Merges server products, with "US$" prefixed to the price, and store product details into one
     * JSON array sorted by productId. Store entries are added second, so they win on a shared id:
     * server "p1" at "0.99" gives "US$0.99" unless the store also lists "p1", whose own price and
     * description are used.
     */
    public static String loadProductJson() {
        Map<String, JsonObject> productMap = new TreeMap<>();
        if (serverAppInfo != null) {
            for (ProductInfo productInfo : serverAppInfo.products.values()) {
                ProductJsonBuilder productInfoBuilder = new ProductJsonBuilder();
                productInfoBuilder.productId = productInfo.productId;
                productInfoBuilder.price = "US$" + productInfo.price;
                productInfoBuilder.title = productInfo.title;
                productMap.put(productInfo.productId, productInfoBuilder.toJson());
            }
        }
        for (SkuDetails skuDetails : skuDetailsMap.values()) {
            ProductJsonBuilder productInfoBuilder = new ProductJsonBuilder();
            productInfoBuilder.productId = skuDetails.productId;
            productInfoBuilder.price = skuDetails.price;
            productInfoBuilder.title = skuDetails.description;
            productMap.put(skuDetails.productId, productInfoBuilder.toJson());
        }
        JsonArray jsonArray = new JsonArray();
        for (JsonObject jsonObj : productMap.values()) {
            jsonArray.add(jsonObj);
        }
        logger.warn("make google json:{} {}", productMap.values(), new Gson().toJson(jsonArray));
        return new Gson().toJson(jsonArray);
    }

    /**
     * Must run before most other methods because it sets the application context. In order it
     * fetches the advertising id in the background, fills default pay types, resolves and persists
     * app id and key, checks required resources, starts the server load and tracking, starts the
     * pay-result polling loop, flushes queued scores, resets the language, starts Chartboost,
     * checks the signature, sends any pending app-link acknowledgement, resends stored exceptions,
     * sets up Google services and the image loader, and downloads the more-apps list once.
     */
    public static void initial(final Activity activity, Locale lang) {
        AppInitializer.init();
        // The application context is kept rather than the activity so the stored reference does
        // not tie up an activity.
        context = activity.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                String adid = null;
                try {
                    adid = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
                } catch (Exception e) {
                    logger.warn("Exception", e);
                } catch (Error err) {
                    logger.error("error", err);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (AppUtils.debugable) {
                                Toast.makeText(activity, "google sdk error", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // Errors are rethrown after the optional debug toast, so a missing Google
                    // library still fails the pool task rather than being hidden.
                    throw err;
                }
                Log.i("fendedex", "AdvertisingId:" + adid);
                logger.info("AdvertisingId:{}", adid);
                if (!AdNetworkConfig.isNotBlank(adid)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(activity, "adid fail", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (AppUtils.debugable) {
                    final String advertisingId = adid;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(activity, "adid:" + advertisingId, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        if (payTypes == null) {
            String[] defaultArray = context.getResources().getStringArray(R.array.pay_array_default);
            // The otherpay type is added only when a raw resource named sign_paybox exists in the
            // app.
            if (context.getResources().getIdentifier("sign_paybox", "raw", context.getPackageName()) > 0) {
                defaultArray = Arrays.copyOf(defaultArray, defaultArray.length + 1);
                defaultArray[defaultArray.length - 1] = context.getResources().getString(R.string.pay_type_otherpay);
            }
            // Sorted because hasPayType searches it with binarySearch.
            Arrays.sort(defaultArray);
            payTypes = defaultArray;
        }
        // Resource ids are used only when no non-blank id and key were set earlier, for example by
        // initFromEncryptedConfig.
        if (!AdNetworkConfig.isNotBlank(appId) || !AdNetworkConfig.isNotBlank(appKey)) {
            appId = activity.getResources().getString(R.string.fendedex_appid);
            appKey = activity.getResources().getString(R.string.fendedex_appkey);
        }
        if (!AdNetworkConfig.isNotBlank(appId) || !AdNetworkConfig.isNotBlank(appKey)) {
            throw new RuntimeException("appid,appkey is empty!");
        }
        // Persisted so getAppId and getAppKey can still answer after a restart when no activity is
        // available to read resources.
        saveValue("FENDEDEX_APPID", appId);
        saveValue("FENDEDEX_APPKEY", appKey);
        currentActivity = activity;
        // Both resources must be non-blank; a blank one throws with the entry's name and resource
        // id in the message.
        Map<String, Integer> notNullMap = new LinkedHashMap<>();
        notNullMap.put("appsflyer_dev_key", R.string.appsflyer_dev_key);
        notNullMap.put("facebook_app_id", R.string.facebook_app_id);
        for (Map.Entry<String, Integer> entry : notNullMap.entrySet()) {
            if (!AdNetworkConfig.isNotBlank(context.getResources().getString(entry.getValue()))) {
                throw new RuntimeException(entry.getKey() + "=" + entry.getValue() + " is empty!");
            }
            logger.debug("conf: {}={}", entry.getKey(), entry.getValue());
        }
        startServerAppLoad();
        AppsFlyerLib.setAppsFlyerKey(context.getResources().getString(R.string.appsflyer_dev_key));
        AppsFlyerLib.sendTracking(context);
        AppEventsLogger.activateApp(context);
        // Waits 10 seconds after start, then calls checkGooglePayResults once a second; nothing
        // shown sets running to false, so it keeps one pool thread busy for as long as it runs.
        executor.execute(new Runnable() {
            private boolean running = true;

            @Override
            public final void run() {
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    logger.warn("Exception", e);
                }
                while (this.running) {
                    try {
                        Thread.sleep(1000L);
                        logger.warn("GOOGLE check result...");
                        AppUtils.checkGooglePayResults();
                    } catch (InterruptedException e) {
                        logger.warn("Exception", e);
                    }
                }
            }
        });
        // A null board id adds no score and only flushes scores queued earlier.
        putLBoard(null, 0);
        // Passing the lang given to initial, null when called through initial(Activity), clears
        // any saved language.
        updateLang(lang);
        if (hasChartboostConfig(activity)) {
            try {
                Chartboost.startWithAppId(activity, activity.getResources().getString(R.string.chartboost_appid),
                        activity.getResources().getString(R.string.chartboost_appkey));
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
        logger.debug("debug buid:{}", true);
        // The check defaults to on unless initFromEncryptedConfig already chose a value.
        if (signCodeCheckEnabled == null) {
            setSignCodeCheckEnabled(true);
        }
        // With the check on and a mismatch, this opens the store page and ends the process, so
        // nothing after it runs.
        checkSignature(activity);
        // Written only on the first start, so loadAppConfigTime reports when the app was first
        // configured.
        if (getPreference("APP_CONFIG_TIME", null) == null) {
            saveValue("APP_CONFIG_TIME", String.valueOf(System.currentTimeMillis()));
        }
        BluetoothDeviceReceiver.getInstance(context);
        // Sends the acknowledgement for an app-link URL stored by onCreate and removes it only on
        // code 1000, so a failed send is retried on the next initial.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    String targetUrlStr = getPreference("fendedex_applinks_cb", null);
                    if (targetUrlStr != null) {
                        JsonObject retInf = AccountApi.sendAck(targetUrlStr);
                        if (retInf != null && retInf.get("code").getAsInt() == 1000) {
                            AppUtils.removeValue("fendedex_applinks_cb");
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Exception", e);
                }
            }
        });
        // Null adds no new entry; it only uploads exceptions stored by earlier runs.
        logException(null);
        // GoogleCalls is created only when Play services report available; onResume tries again
        // later when Google pay is configured.
        if (googleCalls == null) {
            try {
                checkGooglePlayServices(activity);
                if (googleAvailable) {
                    googleCalls = new GoogleCalls(context);
                } else {
                    logger.warn("googleinit fail.... 1");
                }
            } catch (Throwable t) {
                logger.warn("Exception", t);
                logger.warn("googleinit fail.... 2");
            }
        } else {
            logger.warn("googleinit fail.... 3");
        }
        Context appContext = activity.getApplicationContext();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(appContext);
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 52428800 bytes is 50 MiB of disk cache; LIFO order loads the most recently requested
        // image first.
        builder.diskCacheSize(52428800);
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.writeDebugLogs();
        ImageLoader.getInstance().init(builder.build());
        // The flag is set before queuing, so a second initial does not download the list again
        // even while the first download runs.
        if (!moreAppLoaded.get()) {
            moreAppLoaded.set(true);
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        JsonObject result = AccountApi.queryMoreAppList();
                        logger.info("moreApp load:{}", result);
                        // Only a successful reply with a non-empty array is saved; startMyMoreApp
                        // shows its dialog only when MORE_APPS_SAVE is non-blank.
                        if (result.get("code").getAsInt() == 1000 && result.has("data") && result.get("data").isJsonArray() && result.getAsJsonArray("data").size() > 0) {
                            JsonArray jsonArray = result.getAsJsonArray("data");
                            AppUtils.saveValue("MORE_APPS_SAVE", jsonArray.toString());
                            for (JsonElement jsonElement : jsonArray) {
                                FileOutputStream fos = null;
                                String remoteUrl = jsonElement.getAsJsonObject().get("pic").getAsString();
                                // Each picture is stored under the hash of its URL, so an image
                                // already on disk is not downloaded again.
                                String saveName = AdsCallback.hash(remoteUrl.getBytes());
                                File file = new File(AppUtils.getSaveFilePath(activity.getApplicationContext()), saveName);
                                if (!file.exists()) {
                                    try {
                                        byte[] data = Downloader.fetchBytes(remoteUrl);
                                        File parentFile = file.getParentFile();
                                        if (!parentFile.exists()) {
                                            parentFile.mkdirs();
                                        }
                                        if (data != null && data.length > 0) {
                                            fos = new FileOutputStream(file);
                                            fos.write(data);
                                        }
                                    } catch (Exception e) {
                                        logger.warn("Exception", e);
                                    } finally {
                                        if (fos != null) {
                                            fos.close();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.warn("Exception", e);
                    }
                }
            });
        }
    }

    /**
     * Returns the first-start time in milliseconds as text, or "[EMPTY]" when initial has never
     * stored it.
     */
    public static String loadAppConfigTime() {
        return getPreference("APP_CONFIG_TIME", "[EMPTY]");
    }

    /**
     * With the check enabled and the signature not matching, opens the app's store page, finishes
     * the activity and ends the process. With no context yet, checkApkSignature reports a match
     * and nothing happens.
     */
    static void checkSignature(Activity activity) {
        logger.info("load apkSignCheck:{}", signCodeCheckEnabled);
        if (signCodeCheckEnabled != null && signCodeCheckEnabled.booleanValue() && !checkApkSignature()) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            activity.startActivity(intent);
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    public static void setSignCodeCheckEnabled(boolean enable) {
        signCodeCheckEnabled = Boolean.valueOf(enable);
        logger.info("set apkSignCheck:{}", signCodeCheckEnabled);
    }

    /**
     * Chartboost is used only when both its app id and key resources are non-blank.
     */
    private static boolean hasChartboostConfig(Context context) {
        String appId = context.getResources().getString(R.string.chartboost_appid);
        String appSignature = context.getResources().getString(R.string.chartboost_appkey);
        return AdNetworkConfig.isNotBlank(appId) && AdNetworkConfig.isNotBlank(appSignature);
    }

    /**
     * Each ad callback runs in its own try, so one failing callback does not stop the rest from
     * pausing.
     */
    public static void onPause(Activity activity) {
        if (chartboostStarted && hasChartboostConfig(activity)) {
            try {
                Chartboost.onPause(activity);
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
        try {
            AppEventsLogger.deactivateApp(activity);
        } catch (Exception e) {
            logger.warn("Exception", e);
        }
        for (AdsCallback ac : adsCallbacks.values()) {
            try {
                ac.onPause(activity);
            } catch (Exception e) {
                logger.warn("AdApp is not config...");
            }
        }
    }

    /**
     * Disconnects the Google client when it exists, then stops Chartboost if started and every
     * registered ad callback.
     */
    public static void onStop(Activity activity) {
        if (googleCalls != null) {
            googleCalls.disconnect();
        }
        if (chartboostStarted && hasChartboostConfig(activity)) {
            try {
                Chartboost.onStop(activity);
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
        for (AdsCallback ac : adsCallbacks.values()) {
            try {
                ac.onStop(activity);
            } catch (Exception e) {
                logger.warn("AdApp is not config...");
            }
        }
    }

    public static void onDestroy(Activity activity) {
        if (chartboostStarted && hasChartboostConfig(activity)) {
            try {
                Chartboost.onDestroy(activity);
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
    }

    /**
     * chartboostStarted is set only after Chartboost.onStart returns, so a failure here keeps the
     * other Chartboost hooks disabled.
     */
    public static void onStart(Activity activity) {
        if (hasChartboostConfig(activity)) {
            try {
                Chartboost.onStart(activity);
                chartboostStarted = true;
            } catch (Throwable t) {
                logger.warn("Exception", t);
            }
        }
        for (AdsCallback ac : adsCallbacks.values()) {
            try {
                ac.onStart(activity);
            } catch (Throwable th) {
                logger.warn("AdApp is not config...");
            }
        }
    }

    /**
     * Checks the signature again on every resume. When Google pay is configured but Play services
     * were unavailable before, it checks again and creates the Google helpers once they are
     * available. It then resumes Facebook events, Chartboost, Amazon purchase state and each ad
     * callback, logging how long each callback took.
     */
    public static void onResume(Activity activity) {
        checkSignature(activity);
        try {
            if (!googleAvailable && hasPayType(R.string.pay_type_google)) {
                checkGooglePlayServices(activity);
                if (googleAvailable) {
                    googleCalls = new GoogleCalls(activity);
                    googlePayCalls = new GooglePayment(activity);
                }
            }
        } catch (Throwable t) {
            logger.warn("Throwable", t);
        }
        try {
            AppEventsLogger.activateApp(activity);
        } catch (Exception e) {
            logger.warn("Exception", e);
        }
        if (chartboostStarted && hasChartboostConfig(activity)) {
            try {
                Chartboost.onResume(activity);
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
        if (amazonPayCalls != null) {
            try {
                AmazonPurchaseListener.syncAmazonState();
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
        for (AdsCallback ac : adsCallbacks.values()) {
            long startTime = System.currentTimeMillis();
            logger.info("init ref start:{} ", ac);
            try {
                ac.onResume(activity);
            } catch (Throwable th) {
                logger.warn("AdApp is not config...", th);
            }
            logger.info("init ref end:{} time:{}", ac, System.currentTimeMillis() - startTime);
        }
    }

    /**
     * A status of 0 means services are available and sets googleAvailable; nothing here sets it
     * back to false. A user-resolvable error shows the platform's dialog, and cancelling it shows
     * a toast with the status code.
     */
    private static void checkGooglePlayServices(final Activity activity) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final int status = api.isGooglePlayServicesAvailable(activity);
        if (status == 0) {
            googleAvailable = true;
        } else {
            logger.warn("google service error:{}", status);
            if (api.isUserResolvableError(status)) {
                api.getErrorDialog(activity, status, 0, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Toast.makeText(activity, "google service error:" + status, Toast.LENGTH_LONG).show();
                    }
                }).show();
            }
        }
    }

    public static void enabledFyberLog() {
        SponsorPayLogger.enableLogging(true);
    }

    /**
     * Stores an incoming app-link target, starts Chartboost and Facebook, and picks one payment
     * helper: Google when that pay type is configured, otherwise Amazon when that is configured.
     * It depends on payTypes being set, since hasPayType reads them.
     */
    public static void onCreate(Activity activity) {
        try {
            Uri targetUrl = AppLinks.getTargetUrl(activity.getIntent());
            if (targetUrl != null) {
                logger.info("start by applink:{}", targetUrl);
                // Writes through the activity's own context, so the target is stored even if
                // initial has not yet set the shared context that saveValue needs.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
                editor.putString("fendedex_applinks_cb", targetUrl.toString());
                editor.commit();
            }
        } catch (Exception e) {
            logger.warn("Exception", e);
        }
        logger.info("fendedex sdk version:{}", VERSION);
        if (hasChartboostConfig(activity)) {
            try {
                Chartboost.setDelegate(chartboostListener);
                Chartboost.onCreate(activity);
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
        if (hasPayType(R.string.pay_type_google)) {
            logger.warn("googleinit  pay start");
            try {
                // googleAvailable is only true after checkGooglePlayServices ran, so when onCreate
                // comes first no GooglePayment is made here and onResume creates it later.
                if (googleAvailable) {
                    googlePayCalls = new GooglePayment(activity);
                } else {
                    logger.warn("googleinit  pay fail 1");
                }
            } catch (Exception e) {
                logger.warn("Exception", e);
                logger.warn("googleinit  pay fail 2");
            }
        } else if (hasPayType(R.string.pay_type_amazon)) {
            logger.warn("amazoninit  pay start");
            try {
                amazonPayCalls = new AmazonPurchaseListener(activity);
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        } else {
            logger.warn("not config pay method googleinit ,amazoninit....");
        }
        try {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
            facebookCalls = new FacebookCalls(activity.getApplicationContext());
        } catch (Error err) {
            logger.warn("Exception", err);
        }
    }

    public static void initial(Activity activity) {
        initial(activity, null);
    }

    /**
     * Runs the loader on the calling thread when nothing is loaded, so it blocks for the network
     * request and may still return null if the request fails.
     */
    protected static ServerAppInfo loadServerAppInfo() {
        logger.info("serverAppinfo 1:{}", serverAppInfo);
        if (serverAppInfo != null) {
            return serverAppInfo;
        }
        serverAppLoader.run();
        logger.info("serverAppinfo 2:{}", serverAppInfo);
        return serverAppInfo;
    }

    protected static void setContext(Context context) {
        AppUtils.context = context.getApplicationContext();
    }

    /**
     * Null clears the saved language so loadSavedLocale returns null and initLang leaves the
     * system locale alone.
     */
    public static void updateLang(Locale lang) {
        if (lang == null) {
            removeValue("APP_LANG");
            return;
        }
        logger.debug("langsetting save:{}", lang.toString());
        saveValue("APP_LANG", lang.toString());
    }

    /**
     * Applies the saved locale to this context's resources; with no saved language the
     * configuration is untouched.
     */
    public static void initLang(Context context) {
        Locale lang = loadSavedLocale(context);
        Resources resources = context.getResources();
        if (lang != null) {
            Configuration config = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            config.locale = lang;
            logger.debug("langsetting:{}", lang);
            resources.updateConfiguration(config, dm);
        }
    }

    /**
     * Uses the stored context: English when none was ever set, null when no language is saved.
     */
    public static Locale findLang() {
        return loadSavedLocale(null);
    }

    /**
     * A non-null context replaces the stored application context. The saved text is compared with
     * Locale.toString(), such as "zh_CN" or "zh_TW", ignoring case; any other saved value gives
     * English.
     */
    private static Locale loadSavedLocale(Context context) {
        if (context != null) {
            AppUtils.context = context.getApplicationContext();
        } else if (AppUtils.context == null) {
            return ENGLISH;
        }
        String str = getPreference("APP_LANG", null);
        if (str == null) {
            return null;
        }
        logger.debug("langsetting str:{}", str);
        if (SIMPLIFIED_CHINESE.toString().equalsIgnoreCase(str)) {
            return SIMPLIFIED_CHINESE;
        }
        if (TRADITIONAL_CHINESE.toString().equalsIgnoreCase(str)) {
            return TRADITIONAL_CHINESE;
        }
        return ENGLISH;
    }

    /**
     * Debug mode sets the logger to the lower, more verbose level and normal mode to the higher
     * one, which also controls the many info logs in this class.
     */
    public static void setDebugable(boolean isDebugable) {
        debugable = isDebugable;
        if (debugable) {
            AndroidLogger.setLogLevel(2);
        } else {
            AndroidLogger.setLogLevel(5);
        }
    }

    /**
     * Loads server info first when missing, on a new thread that runs the loader and calls this
     * method again, so the second pass takes the loaded branch. A product missing from the server
     * config fails through refChargeCallback, and Google is preferred over Amazon when both
     * helpers exist.
     */
    private static void startPayInternal(final Activity activity, final String productId, final String payload) {
        if (serverAppInfo == null) {
            new Thread() {
                @Override
                public final void run() {
                    try {
                        AppUtils.serverAppLoader.run();
                        logger.debug("testing start 1");
                        if (AppUtils.serverAppInfo == null) {
                            refChargeCallback.onResult(false, productId, null, "app info is not loaded!");
                            return;
                        }
                        // In this branch the purchase is started from the background thread
                        // created above, not the caller's thread.
                        AppUtils.startPayInternal(activity, productId, payload);
                        logger.debug("testing start 2");
                    } catch (Exception e) {
                        logger.warn("Excpetion", e);
                    }
                }
            }.start();
        } else if (!serverAppInfo.products.containsKey(productId)) {
            logger.warn("productId [{}] is not config!", productId);
            refChargeCallback.onResult(false, productId, null, "productId is not config!");
        } else {
            logger.warn("fendedex googlePayCalls status:{}", googlePayCalls);
            logger.warn("fendedex amazonPayCalls status:{}", amazonPayCalls);
            if (googlePayCalls != null) {
                logger.warn("start to pay google");
                googlePayCalls.startPurchase(activity, new OrderInfo(productId, payload));
            } else if (amazonPayCalls != null) {
                logger.warn("start to pay amazon");
                amazonPayCalls.startPurchase(activity, new OrderInfo(productId, payload));
            } else {
                logger.warn("start to pay fail google,amazon");
                refChargeCallback.onResult(false, productId, null, "productId is not config!");
            }
        }
    }

    /**
     * Wraps the public callback; the error message is dropped and only success, product id and
     * order code are passed on.
     */
    public static void initChargeCallback(final ChargeCallback callback) {
        refChargeCallback = new ChargeResultCallback() {
            @Override
            public final void onResult(boolean success, String productId, String orderCode, String errorMessage) {
                callback.callback(success, productId, orderCode);
            }
        };
    }

    protected static void setChargeResultCallback(ChargeResultCallback callback) {
        refChargeCallback = callback;
    }

    public static boolean isDebugable() {
        return debugable;
    }

    public static void startPay(Activity activity, String productId, String payload) {
        startPayInternal(activity, productId, payload);
    }

    public static void startMyMoreApp(Activity activity) {
        if (AdNetworkConfig.isNotBlank(getPreference("MORE_APPS_SAVE", null))) {
            MoreAppsDialog moreAppsDialog = new MoreAppsDialog(activity);
            moreAppsDialog.setCancelable(true);
            moreAppsDialog.show();
        }
    }

    /**
     * Decrypts the Base64 pay request the same way as initFromEncryptedConfig and starts a
     * purchase with its product id and payload fields.
     */
    protected static void startPayFromEncrypted(Activity currentActivity, String config) throws Exception {
        String finalConfig = new String(CipherCodec.decrypt(Base64Codec.decode(config), "9tFIrkBh"));
        JsonObject jsonObject = new Gson().fromJson(finalConfig, JsonObject.class);
        startPay(currentActivity, jsonObject.get(currentActivity.getString(R.string.otherpay_param_product)).getAsString(), jsonObject.get(currentActivity.getString(R.string.otherpay_param_payload)).getAsString());
    }

    /**
     * Synchronized on the class so two finishing purchases do not both replace the helper at once.
     * After each purchase the Google helper is disposed and recreated for the next one. The
     * activity is finished only when neither payment helper exists.
     */
    protected static synchronized void onPayFinished(Activity activity, boolean success, String productId, String orderCode, String errorMessage) {
        if (googlePayCalls != null) {
            googlePayCalls.dispose();
            googlePayCalls = new GooglePayment(activity);
        }
        if (refChargeCallback != null) {
            logger.info("dogoogle refChargeCallback.callback:{}", orderCode);
            refChargeCallback.onResult(success, productId, orderCode, errorMessage);
        } else {
            logger.error("ChargeCallback is NULL");
        }
        if (googlePayCalls == null && amazonPayCalls == null && activity != null) {
            activity.finish();
        }
    }

    /**
     * Also sets the AppsFlyer user id; String.valueOf passes null as the text "null" there, while
     * saveValue ignores a null id.
     */
    protected static void saveUnid(String unid) {
        try {
            AppsFlyerLib.setAppUserId(String.valueOf(unid));
        } catch (Exception e) {
            logger.warn("Exception", e);
        }
        saveValue("fendedex_unid", unid);
    }

    protected static void setContextLocation(String location) {
        saveValue("fendedex_location", location);
    }

    protected static LoginCallback getLoginCallback() {
        return loginCallback;
    }

    protected static void clearLoginInProgress() {
        loginInProgress = false;
    }

    protected static boolean isLoginInProgress() {
        return loginInProgress;
    }

    /**
     * Directory for downloaded more-app pictures, resolved through StorageUtils from the
     * application context.
     */
    public static String getSaveFilePath(Context context) {
        return StorageUtils.getObbDirectory(context.getApplicationContext());
    }

    /**
     * Reports true immediately with a valid token; otherwise starts Facebook login from
     * currentActivity and reports true on success and false on cancel or error.
     */
    private static void ensureFacebookLogin(final ArgCallback<Boolean> callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            callback.callback(true);
        } else {
            facebookCalls.login(currentActivity, Arrays.asList(new String[]{"email", "public_profile", "user_friends"}), new FacebookCalls.LoginCallback() {
                @Override
                public final void onSuccess(Object rs) {
                    callback.callback(true);
                }

                @Override
                public final void onCancel() {
                    callback.callback(false);
                }

                @Override
                public final void onError(FacebookException error) {
                    logger.warn("Exception", error);
                    callback.callback(false);
                }
            });
        }
    }

    /**
     * Builds the tracking app link only after login succeeds; a failed login reports false through
     * ref.
     */
    public static void doAppInvites(final Activity activity, final AppInviteRef ref) {
        ensureFacebookLogin(new ArgCallback<Boolean>() {
            @Override
            public final void callback(Boolean loggedIn) {
                if (loggedIn) {
                    String applinkUrl = AppUtils.buildAppLink(ref.getAppLinkUrl());
                    AppUtils.facebookCalls.appInvites(activity, applinkUrl, ref.getPreviewImageUrl(), new InviteStatusCallback(ref));
                    return;
                }
                ref.callback(false);
            }
        });
    }

    /**
     * Likes the page only after login succeeds; otherwise reports false with the page name.
     */
    public static void doLikePage(final Activity activity, final String pageName, final LikePageCallback likeCallback) {
        ensureFacebookLogin(new ArgCallback<Boolean>() {
            @Override
            public final void callback(Boolean loggedIn) {
                if (loggedIn) {
                    AppUtils.facebookCalls.likePage(activity, pageName, LikeView.ObjectType.PAGE, new LikeStatusCallback(likeCallback, pageName));
                    return;
                }
                likeCallback.callback(false, pageName);
            }
        });
    }

    /**
     * Two requests in a row: the object lookup supplies id, likes, link, name and an optional
     * picture URL, then the liked-status query finishes the status. Null from the lookup is passed
     * straight to the caller.
     */
    public static void queryLikeStatus(Activity activity, String objectUrl, final ArgCallback<FbLikedStatus> query) {
        final FacebookCalls calls = new FacebookCalls(activity);
        calls.queryObjectId(objectUrl, new ArgCallback<JsonObject>() {
            @Override
            public final void callback(JsonObject rs) {
                if (rs == null) {
                    query.callback(null);
                    return;
                }
                String id = rs.get("id").getAsString();
                int likes = rs.get("likes").getAsInt();
                String pic = null;
                if (rs.has("picture") && rs.getAsJsonObject("picture").has("url")) {
                    pic = rs.getAsJsonObject("picture").get("url").getAsString();
                }
                String link = rs.get("link").getAsString();
                final FbLikedStatus status = new FbLikedStatus();
                status.setId(id);
                status.setLikes(likes);
                status.setLink(link);
                status.setName(rs.get("name").getAsString());
                status.setPic(pic);
                logger.info("queryObjectId ret:{}", rs);
                calls.queryLikedStatus(new LikedStatusQueryCallback(query, status));
            }
        });
    }

    /**
     * Shares only after login succeeds; otherwise ref is told false.
     */
    public static void doShare(final Activity activity, final ShareContentRef ref) {
        ensureFacebookLogin(new ArgCallback<Boolean>() {
            @Override
            public final void callback(Boolean loggedIn) {
                if (loggedIn) {
                    logger.debug("share to do");
                    AppUtils.facebookCalls.share(activity, ref.getContent(), new ShareStatusCallback(ref));
                    return;
                }
                ref.callback(false);
            }
        });
    }

    /**
     * A blank key fails at once on the calling thread with the CODE_FAIL text. Otherwise the
     * server call runs on the pool: no reply or no code gives the network error text, code 1000
     * passes "data" as the reward, and other codes pass the looked-up codeValue message.
     */
    public static synchronized void useCdkey(final String cdkey, final CdkeyCallback callback) {
        if (AdNetworkConfig.isNotBlank(cdkey)) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    JsonObject jo = AccountApi.useCdKey(AppUtils.getUnid(), cdkey);
                    if (jo == null || !jo.has("code")) {
                        callback.cdkeyCallback(false, null, context.getResources().getString(R.string.CODE_CDKEY_NETWORK_ERROR));
                    } else if (jo.get("code").getAsInt() == 1000) {
                        callback.cdkeyCallback(true, jo.get("data").getAsString(), null);
                    } else {
                        callback.cdkeyCallback(false, null, AppUtils.findString(jo.get("codeValue").getAsString()));
                    }
                }
            });
        } else {
            callback.cdkeyCallback(false, null, context.getResources().getString(R.string.CODE_FAIL));
        }
    }

    protected static GoogleCalls getGoogleCalls() {
        return googleCalls;
    }

    /**
     * A player cached by an earlier successful login skips the Amazon client and signs in with the
     * server directly. Otherwise the flow is: initialize the client, onServiceReady sets the
     * sign-in listener and reconnects, and a signed-in player is fetched and passed to
     * AmazonLoginTask, while a failed sign-in runs LoginFailRunnable.
     */
    public static synchronized void amazonLogin(Activity activity, LoginCallback callback) {
        loginCallback = callback;
        String playerJsonStr = getPreference("AMAZON_LOGIN", null);
        if (playerJsonStr != null) {
            try {
                JsonObject playerJson = new Gson().fromJson(playerJsonStr, JsonObject.class);
                executor.execute(new AmazonLoginTask(playerJson));
                return;
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
        // The listener and callbacks are created only once and read the static amazonClient, so
        // later calls reuse them.
        if (signedInListener == null) {
            signedInListener = new AGSignedInListener() {
                public final void onSignedInStateChange(boolean isSignedIn) {
                    logger.info("onSignedInStateChange:{}", isSignedIn);
                    if (isSignedIn) {
                        AppUtils.amazonClient.getPlayerClient().getLocalPlayer(new Object[0]).setCallback(playerResponseCallback);
                        return;
                    }
                    AppUtils.getExecutor().execute(new LoginFailRunnable());
                }
            };
        }
        if (playerResponseCallback == null) {
            playerResponseCallback = new AGResponseCallback<RequestPlayerResponse>() {
                public final void onComplete(RequestPlayerResponse requestGcPlayerResponse) {
                    logger.info("onComplete:{}", requestGcPlayerResponse);
                    Player player = requestGcPlayerResponse.getPlayer();
                    JsonObject playerJson = new JsonObject();
                    playerJson.addProperty("playerId", player.getPlayerId());
                    playerJson.addProperty("alias", player.getAlias());
                    playerJson.addProperty("avatarUrl", player.getAvatarUrl());
                    AppUtils.getExecutor().execute(new AmazonLoginTask(playerJson));
                }
            };
        }
        if (amazonCallback == null) {
            amazonCallback = new AmazonGamesCallback() {
                public final void onServiceNotReady(AmazonGamesStatus reason) {
                    logger.warn("onServiceNotReady:{}", reason);
                }

                public final void onServiceReady(AmazonGamesClient agsClient) {
                    AppUtils.amazonClient = agsClient;
                    // Calling connectAmazonGames again now that amazonClient is set moves on to
                    // the player or sign-in branch.
                    AppUtils.amazonClient.getPlayerClient().setSignedInListener(AppUtils.signedInListener);
                    AppUtils.connectAmazonGames();
                    logger.info("onServiceReady:{}", agsClient);
                    logger.debug("onServiceReady:{}", AppUtils.amazonClient.getPlayerClient());
                    logger.debug("onServiceReady:{}", AppUtils.amazonClient.getPlayerClient().isSignedIn());
                }
            };
        }
        connectAmazonGames();
    }

    /**
     * Three steps depending on state: with no client it initializes one (the callback continues
     * the flow), a signed-in client fetches the local player, and otherwise the sign-in page is
     * shown.
     */
    private static void connectAmazonGames() {
        if (amazonClient == null) {
            try {
                EnumSet<AmazonGamesFeature> features = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards, AmazonGamesFeature.Whispersync);
                AmazonGamesClient.initialize(currentActivity, amazonCallback, features);
            } catch (Throwable e) {
                logger.warn("Excpetion", e);
            }
        } else if (amazonClient.getPlayerClient().isSignedIn()) {
            amazonClient.getPlayerClient().getLocalPlayer(new Object[0]).setCallback(playerResponseCallback);
        } else {
            amazonClient.showSignInPage(new Object[0]);
        }
    }

    /**
     * On success it loads the user's profile, which continues the login, and fetches the friend
     * list for upload; cancel and error are reported through runnables on the UI thread.
     */
    public static synchronized void facebookLogin(final Activity activity, LoginCallback callback) {
        loginCallback = callback;
        facebookCalls.login(activity, Arrays.asList(new String[]{"email", "public_profile", "user_friends"}), new FacebookCalls.LoginCallback() {
            @Override
            public final void onSuccess(Object rs) {
                LoginResult result = (LoginResult) rs;
                logger.info("facebook result:{}", result);
                AppUtils.loadFacebookMe();
                AppUtils.facebookCalls.loadFriend(AppUtils.getFriendsCallback());
            }

            @Override
            public final void onCancel() {
                logger.info("facebook onCancel");
                activity.runOnUiThread(new FacebookLoginCancelRunnable(activity));
            }

            @Override
            public final void onError(FacebookException error) {
                logger.warn("facebook Exception", error);
                activity.runOnUiThread(new FacebookLoginErrorRunnable(activity));
            }
        });
    }

    static void loadFacebookMe() {
        facebookCalls.loadMe(new FacebookUserCallback());
    }

    /**
     * Fails at once when Google services are unavailable. With silence set and an account saved by
     * an earlier login, it signs in with the server without connecting; otherwise it connects with
     * one adapter serving as both callbacks. A thrown connect is reported as a failed login
     * through postGoogleAccount(null).
     */
    public static synchronized void googleLogin(Activity activity, boolean silence, LoginCallback callback) {
        loginCallback = callback;
        if (googleCalls == null) {
            callback.callback(false, null);
            return;
        }
        GoogleCallbackAdapter client = new GoogleCallbackAdapter(activity);
        if (silence) {
            String account = getPreference("google_plus_account_save", null);
            if (account != null) {
                GoogleCalls.GoogleAccount googleAccount = GoogleCalls.GoogleAccount.toGoogleAccount(account);
                if (googleAccount != null) {
                    client.postGoogleAccount(googleAccount);
                    return;
                }
            }
        }
        try {
            googleCalls.connect(activity, client, client);
        } catch (Throwable t) {
            logger.warn("Excepion", t);
            client.postGoogleAccount(null);
        }
    }

    /**
     * Offers the result to every handler, since each checks its own request codes; ad callbacks
     * run in separate tries so one failure does not stop the rest.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        logger.warn("onActivityResult:{} {} {}", new Object[]{requestCode, resultCode, data});
        if (googleCalls != null) {
            googleCalls.handleActivityResult(requestCode, resultCode, data);
        }
        if (facebookCalls != null) {
            facebookCalls.onActivityResult(requestCode, resultCode, data);
        }
        logger.warn("googlePayCalls retinto");
        if (googlePayCalls != null) {
            logger.warn("googlePayCalls retinto:{}", googlePayCalls);
            googlePayCalls.handleActivityResult(requestCode, resultCode, data);
        }
        for (Map.Entry<Integer, AdsCallback> ac : adsCallbacks.entrySet()) {
            logger.info("AcrMap:{}", ac.getKey());
            try {
                ac.getValue().onActivityResult(activity, requestCode, resultCode, data);
            } catch (Throwable th) {
                logger.warn("AcrError:" + ac.getKey(), th);
            }
        }
    }

    /**
     * The device id and user id variants below differ only in which identifier they send; the
     * device id exists before login, the user id only after.
     */
    public static void logEvent(String eventName, String data, ArgCallback<String> callback) {
        logEvent(getDeviceUid(), eventName, data, callback);
    }

    public static void logEventByUnid(String eventName, String data, ArgCallback<String> callback) {
        logEvent(getUnid(), eventName, data, callback);
    }

    public static void queryLastEvent(String eventName, ArgCallback<String> callback) {
        queryLastEvent(getDeviceUid(), eventName, callback);
    }

    public static void queryLastEventByUnid(String eventName, ArgCallback<String> callback) {
        queryLastEvent(getUnid(), eventName, callback);
    }

    /**
     * Calls back on the pool thread with the server's "data" as JSON text, or null for a blank id
     * or a failed request. Because toString is used, a string value "abc" arrives as "\"abc\""
     * with its quotes.
     */
    public static void logEvent(final String unique, final String evtName, final String data, final ArgCallback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (!AdNetworkConfig.isNotBlank(unique)) {
                    callback.callback(null);
                    return;
                }
                JsonObject result = AccountApi.logEvent(unique, evtName, data);
                logger.debug("log event result:{}", result);
                String rs = null;
                if (result != null && result.has("code") && result.get("code").getAsInt() == 1000 && result.has("data")) {
                    rs = result.get("data").toString();
                }
                callback.callback(rs);
            }
        });
    }

    /**
     * Same rules as logEvent: null for a blank id or failed request, and "data" returned as JSON
     * text.
     */
    public static void queryLastEvent(final String unique, final String evtName, final ArgCallback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (!AdNetworkConfig.isNotBlank(unique)) {
                    callback.callback(null);
                    return;
                }
                JsonObject result = AccountApi.queryLastEvent(unique, evtName);
                logger.debug("query event result:{}", result);
                String rs = null;
                if (result != null && result.has("code") && result.get("code").getAsInt() == 1000 && result.has("data")) {
                    rs = result.get("data").toString();
                }
                callback.callback(rs);
            }
        });
    }

    /**
     * The flag stays set until clearLoginInProgress; in debug mode the saved language is applied
     * before the toast so it uses that language.
     */
    public static synchronized void startLogin(Activity activity, LoginCallback lcb) {
        loginInProgress = true;
        loginCallback = lcb;
        if (debugable) {
            initLang(activity);
            Toast.makeText(activity, R.string.debug_login, Toast.LENGTH_LONG).show();
        }
        activity.startActivity(new Intent(activity, FendeDexActivity.class));
    }

    /**
     * Handles each receipt once: its hash must be in neither the in-memory set nor the persisted
     * sent flag. The signature is checked with the server's Google key, and success is reported
     * only when an order log exists for the receipt's developer payload; every other path reports
     * failure with the best known product id. It expects serverAppInfo to be loaded already.
     */
    protected static synchronized void verifyGooglePurchase(String productId, String rd, String rs) {
        String orderLog = null;
        synchronized (pendingGooglePurchases) {
            String eqip = AdsCallback.hash(rd.getBytes());
            if (!pendingGooglePurchases.contains(eqip) && !"true".equalsIgnoreCase(getPreference("GP_CB_SENDED_" + eqip, null))) {
                pendingGooglePurchases.add(eqip);
                // The flag is written before verification, so a receipt is not handled again after
                // a crash mid-way.
                saveValue("GP_CB_SENDED_" + eqip, "true");
                logger.info("dogoogle purchasebackEnd start:{}", productId);
                String str2;
                if (AdNetworkConfig.isNotBlank(serverAppInfo.googleKey)) {
                    try {
                        GooglePurchaseResult gpr = PurchaseVerifier.verify(loadServerAppInfo().googleKey, rd, rs);
                        // The verified receipt's product id replaces the caller's, so the failure
                        // report below names the product actually bought.
                        productId = gpr.getProductId();
                        orderLog = getPreference("GP_ORDER_LOG_" + gpr.getDeveloperPayload(), null);
                        if (orderLog != null) {
                            logger.info("dogoogle purchasebackEnd 1 end:{}", productId);
                            onPayFinished(currentActivity, true, gpr.getProductId(), orderLog, null);
                            return;
                        }
                        str2 = productId;
                    } catch (PaymentException e) {
                        logger.warn("Exception", e);
                        str2 = productId;
                    }
                } else {
                    logger.warn("gooogle key is null");
                    str2 = productId;
                }
                if (str2 == null) {
                    str2 = "";
                }
                // orderLog is still null on this path, so the callback gets no order code.
                onPayFinished(currentActivity, false, str2, orderLog, null);
            }
        }
    }

    protected static ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public static String deviceUid() {
        return getDeviceUid();
    }

    /**
     * Computed once and persisted under GUEST_TAG_FLAG. It is the telephony device id followed by
     * ANDROID_ID, each skipped when unavailable, for example "A1" and "B2" give "A1B2", and a
     * random UUID when both are missing. Later calls return the stored value unchanged.
     */
    protected static String getDeviceUid() {
        String guestTag = getPreference("GUEST_TAG_FLAG", null);
        if (guestTag == null) {
            String telId;
            try {
                // Reading the device id can throw when the app lacks the phone permission; that
                // case counts as missing.
                telId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
                logger.warn("Exception", e);
                telId = null;
            }
            String androidId;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                logger.warn("Exception", e);
                androidId = null;
            }
            StringBuffer sb = new StringBuffer();
            if (telId != null) {
                sb.append(telId);
            }
            if (androidId != null) {
                sb.append(androidId);
            }
            if (sb.length() == 0) {
                sb.append(UUID.randomUUID());
            }
            saveValue("GUEST_TAG_FLAG", sb.toString());
            guestTag = sb.toString();
        }
        return guestTag;
    }

    /**
     * With no user id yet, it performs a guest login on a new thread and starts the purchase on
     * the UI thread once that succeeds; a failed login reports failure through the charge callback
     * when one is set.
     */
    public static void asynStartPay(final Activity activity, final String productId, final String optionalPayTag) {
        if (getUnid() == null) {
            new Thread() {
                @Override
                public final void run() {
                    AppUtils.guestLogin(new LoginCallback() {
                        @Override
                        public final void callback(boolean success, Bundle bundle) {
                            if (success) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        AppUtils.startPay(activity, productId, optionalPayTag);
                                    }
                                });
                            } else if (refChargeCallback != null) {
                                refChargeCallback.onResult(false, productId, null, null);
                            }
                        }
                    });
                }
            }.start();
        } else {
            startPay(activity, productId, optionalPayTag);
        }
    }

    /**
     * Performs a guest login whose result is only logged; the context argument is not used.
     */
    public static void asynLogin(Context context) {
        guestLogin(new LoginCallback() {
            @Override
            public final void callback(boolean success, Bundle bundle) {
                logger.info("login status:{} bundle:{}", success, bundle);
            }
        });
    }

    /**
     * Sends a guest login with a tag stored under guest_login, taken from the device id the first
     * time. On code 1000 it stores user id and location and returns every field except pwd in the
     * bundle; other outcomes call back false. The callback runs on the pool thread.
     */
    private static void guestLogin(final LoginCallback callback) {
        String guestTag = getPreference("guest_login", "");
        // An empty default means nothing is stored yet; the tag then becomes the device id and is
        // saved below so later logins reuse it.
        if ("".equals(guestTag)) {
            guestTag = getDeviceUid();
        }
        saveValue("guest_login", guestTag);
        final String savedGuestTag = guestTag;
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                JsonObject retObj = AccountApi.anonymousLogin(savedGuestTag);
                if (!retObj.has("code")) {
                    logger.warn("network_fail");
                    callback.callback(false, null);
                } else if (retObj.has("code") && retObj.get("code").getAsInt() == 1000) {
                    JsonObject userData = retObj.get("data").getAsJsonObject();
                    saveUnid(userData.get("unid").getAsString());
                    String location = null;
                    if (userData.has("location")) {
                        location = userData.get("location").getAsString();
                    }
                    setContextLocation(location);
                    Bundle bundle = new Bundle();
                    for (Map.Entry<String, JsonElement> entry : userData.entrySet()) {
                        if (!entry.getKey().equalsIgnoreCase("pwd")) {
                            bundle.putString(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                    callback.callback(true, bundle);
                } else if (!retObj.has("codeValue")) {
                    logger.warn("unknown_fail");
                    callback.callback(false, null);
                } else {
                    // The log reads as the message name with its code, for example
                    // "USER_LOCKED(2001)".
                    logger.warn(retObj.get("codeValue").getAsString() + "(" + retObj.get("code").getAsInt() + ")");
                    callback.callback(false, null);
                }
            }
        });
    }

    protected static RecDownloadCallback getRecDownloadCallback() {
        return recDownloadCallback;
    }

    /**
     * Shows a non-cancellable dialog, loads server info on the pool with a blocking call, and
     * posts the result handler to the calling thread's looper. A second timer cancels the dialog
     * after 10 seconds if it is still open, even when loading has not finished.
     */
    public static void startResDownload(final Activity activity, final RecDownloadCallback backCall) {
        final ProgressDialog progressDialog = new TimedProgressDialog(activity);
        recDownloadCallback = backCall;
        progressDialog.setMessage(context.getResources().getText(R.string.loading_status));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        logger.info("serverAppinfo start to load");
        // A Handler made without a looper binds to the calling thread, so this method must be
        // called from a thread with a looper, normally the UI thread.
        final Handler handler = new Handler();
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                logger.info("serverAppinfo:start");
                final ServerAppInfo serverAppInfo = AppUtils.loadServerAppInfo();
                logger.info("serverAppinfo:end");
                handler.post(new AppInfoLoadedRunnable(serverAppInfo, progressDialog, backCall, activity));
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }
        }, 10000L);
    }

    public static void addAdmobBanner(Activity activity, String unitid, int gravity) {
        addAdmobBanner(activity, unitid, gravity, AdSize.BANNER);
    }

    /**
     * Creates a banner, starts loading it, and adds it hidden to the activity's content with the
     * given gravity; showAdmobBanner makes it visible. In debug mode the device is added as a test
     * device using the upper-case digest of its ANDROID_ID.
     */
    public static void addAdmobBanner(Activity activity, String unitid, int gravity, AdSize adSize) {
        if (logger.isInfoEnabled()) {
            logger.info("addAdmobBanner(Activity, String, int, AdSize) - unitid={}, gravity={}, adSize={}", new Object[]{unitid, gravity, adSize});
        }
        AdView adView = new AdView(activity);
        adView.setAdSize(adSize);
        adView.setAdUnitId(unitid);
        // The view id comes from the unit id's hash, so the same unit id always gets the same view
        // id.
        adView.setId(unitid.hashCode());
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        adParams.gravity = gravity;
        AdRequest.Builder builder = new AdRequest.Builder();
        if (debugable) {
            builder.addTestDevice(AdsCallback.digest(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes()).toUpperCase(Locale.US));
        }
        adView.loadAd(builder.build());
        adView.setVisibility(View.GONE);
        activity.addContentView(adView, adParams);
        admobBanners.put(unitid, adView);
    }

    public static boolean isHadAdmobBanner(String unitId) {
        return admobBanners.get(unitId) != null;
    }

    public static void hiddenAdmobbanner(String unitId) {
        if (isHadAdmobBanner(unitId)) {
            admobBanners.get(unitId).setVisibility(View.GONE);
        }
    }

    public static void showAdmobBanner(String unitId) {
        if (isHadAdmobBanner(unitId)) {
            admobBanners.get(unitId).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The controller is assigned before connecting, so the session helpers use this strategy even
     * if connect then throws and failure is reported.
     */
    public static void startBluethoothConnect(Activity activity, ClientConnCallback cccb) {
        try {
            connectController = bluetoothConnector;
            connectController.connect(activity, cccb);
        } catch (Exception e) {
            logger.warn("Exception", e);
            cccb.connectCallback(false);
        }
    }

    /**
     * Same pattern as the Bluetooth connect with the nearby strategy.
     */
    public static void startNearbyConnect(Activity activity, ClientConnCallback cccb) {
        logger.info("startNearbyConnect..........");
        try {
            connectController = nearbyConnector;
            connectController.connect(activity, cccb);
        } catch (Exception e) {
            logger.warn("Exception", e);
            cccb.connectCallback(false);
        }
    }

    /**
     * The status flag decides whether cancelling the dialog reports failure: success paths cancel
     * while status is still true, so no failure callback fires; failure paths set it false first,
     * so the cancel message calls connectCallback(false). Already connected clients start the room
     * connect at once; otherwise the connect callback decides.
     */
    public static void startGoogleRtConnect(final Activity activity, final ClientConnCallback cccb) {
        logger.info("startGoogleRtConnect");
        final AtomicBoolean status = new AtomicBoolean(true);
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.loading_status));
        progressDialog.setCanceledOnTouchOutside(false);
        // The cancel message runs on a Handler on this thread whenever the dialog is cancelled,
        // whoever cancels it.
        progressDialog.setCancelMessage(Message.obtain(new Handler(), new Runnable() {
            @Override
            public final void run() {
                if (!status.get()) {
                    cccb.connectCallback(false);
                }
            }
        }));
        progressDialog.show();
        if (googleCalls == null) {
            logger.info("googleCalls is null");
            status.set(false);
            progressDialog.cancel();
        } else if (googleCalls.getClient().isConnected()) {
            logger.warn("login success and start");
            progressDialog.cancel();
            connectController = googleRtConnector;
            connectController.connect(activity, cccb, googleCalls.getClient());
        } else {
            logger.info("start googleCall");
            googleCalls.connect(activity, new GoogleCalls.GoogleAccountCallback() {
                @Override
                public final void postGoogleAccount(GoogleCalls.GoogleAccount ga) {
                    logger.debug("postGoogleAccount() {}", ga);
                    try {
                        if (status.get() && googleCalls.getClient().isConnected()) {
                            logger.warn("login success and start");
                            progressDialog.cancel();
                            connectController = googleRtConnector;
                            connectController.connect(activity, cccb, googleCalls.getClient());
                        } else {
                            status.set(false);
                            logger.info("login fail and callback gac status:{} {}", googleCalls.getClient().isConnected(), googleCalls.getClient().isConnecting());
                            progressDialog.cancel();
                            Toast.makeText(activity, activity.getString(R.string.network_fail), Toast.LENGTH_LONG).show();
                        }
                    } catch (Throwable t) {
                        status.set(false);
                        logger.warn("Exception", t);
                        try {
                            progressDialog.cancel();
                        } catch (Throwable e) {
                            logger.warn("Exception", e);
                            // Failure is reported here only when cancelling the dialog itself
                            // throws, because then the cancel message will not run.
                            cccb.connectCallback(false);
                        }
                    }
                }
            }, null);
        }
    }

    /**
     * Runs the action at once when connected, otherwise after a connect that yields an account. A
     * failed connect drops the action, and nothing happens when Google services are unavailable.
     */
    private static void runWithGoogleConnection(Activity currentActivity, final Runnable action) {
        if (googleCalls != null) {
            if (googleCalls.getClient().isConnected()) {
                action.run();
            } else {
                googleCalls.connect(currentActivity, new GoogleCalls.GoogleAccountCallback() {
                    @Override
                    public final void postGoogleAccount(GoogleCalls.GoogleAccount ga) {
                        if (ga != null) {
                            action.run();
                        }
                    }
                }, null);
            }
        }
    }

    /**
     * Shows achievements once connected and passes the caller's callback to GoogleCalls.
     */
    public static void achievements_show(final Activity currentActivity, final VoidCallback callback) {
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                googleCalls.showAchievements(currentActivity, callback);
            }
        });
    }

    /**
     * Same as above with an empty callback.
     */
    public static void achievements_show(final Activity currentActivity) {
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                googleCalls.showAchievements(currentActivity, new VoidCallback() {
                    @Override
                    public final void callback() {
                    }
                });
            }
        });
    }

    /**
     * The score submission calls below differ only in tags and in whether a result callback is
     * passed to GoogleCalls.
     */
    public static void submitGoogleScore(Activity currentActivity, final String lBoard, final long score) {
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                googleCalls.submitScore(lBoard, score);
            }
        });
    }

    public static void submitGoogleScoreImmediate(Activity currentActivity, final String lBoard, final long score, final ArgCallback<Leaderboards.SubmitScoreResult> callback) {
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                googleCalls.submitScoreAsync(lBoard, score, callback);
            }
        });
    }

    public static void submitGoogleScore(Activity currentActivity, final String lBoard, final long score, final String scoreTag) {
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                googleCalls.submitScoreWithTag(lBoard, score, scoreTag);
            }
        });
    }

    public static void submitGoogleScoreImmediate(Activity currentActivity, final String lBoard, final long score, final String scoreTag, final ArgCallback<Leaderboards.SubmitScoreResult> callback) {
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                googleCalls.submitScoreWithTagAsync(lBoard, score, scoreTag, callback);
            }
        });
    }

    public static void showGoogleScoreView(final String lBoard, final VoidCallback callback) {
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                googleCalls.showLeaderboard(lBoard, callback);
            }
        });
    }

    /**
     * Hands the connected client to the caller; a failed connect means the callback is never
     * called.
     */
    public static void callGoogleApi(final ArgCallback<GoogleApiClient> callback) {
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                callback.callback(googleCalls.getClient());
            }
        });
    }

    /**
     * The operation is recorded in the persisted achievement log with a random log id before
     * connecting, so it is kept even if the connect fails. The same id goes to GoogleCalls, and
     * removeAchievementLog deletes entries by that id.
     */
    public static void achievements_increment(Activity currentActivity, final String achievementId, final int numSteps) {
        final String logId = UUID.randomUUID().toString();
        JsonObject logEvt = new JsonObject();
        logEvt.addProperty("log_id", logId);
        logEvt.addProperty("type", "increment");
        logEvt.addProperty("achievementId", achievementId);
        logEvt.addProperty("val", numSteps);
        saveAchievementLog(logEvt);
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                googleCalls.incrementAchievement(achievementId, numSteps, logId);
            }
        });
    }

    /**
     * Same logging pattern as achievements_increment, with type "reveal" and no value.
     */
    public static void achievements_reveal(Activity currentActivity, final String achievementId) {
        final String logId = UUID.randomUUID().toString();
        JsonObject logEvt = new JsonObject();
        logEvt.addProperty("log_id", logId);
        logEvt.addProperty("type", "reveal");
        logEvt.addProperty("achievementId", achievementId);
        saveAchievementLog(logEvt);
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                googleCalls.revealAchievement(achievementId, logId);
            }
        });
    }

    /**
     * Same logging pattern, recording the target step count as "val".
     */
    public static void achievements_setSteps(Activity currentActivity, final String achievementId, final int steps) {
        final String logId = UUID.randomUUID().toString();
        JsonObject logEvt = new JsonObject();
        logEvt.addProperty("log_id", logId);
        logEvt.addProperty("type", "setSteps");
        logEvt.addProperty("achievementId", achievementId);
        logEvt.addProperty("val", steps);
        saveAchievementLog(logEvt);
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                googleCalls.setAchievementSteps(achievementId, steps, logId);
            }
        });
    }

    /**
     * Reads the whole log, appends one entry and writes it back.
     */
    private static void saveAchievementLog(JsonObject evt) {
        JsonArray ary = getAchievementLogs();
        ary.add(evt);
        saveValue("key_achievement", ary.toString());
    }

    /**
     * Returns an empty array when nothing is stored.
     */
    protected static JsonArray getAchievementLogs() {
        String json = getPreference("key_achievement", null);
        JsonArray ja = new JsonArray();
        if (json != null) {
            ja = new Gson().fromJson(json, JsonArray.class);
        }
        return ja;
    }

    /**
     * Rewrites the log without entries whose log_id matches, ignoring case; an unknown id leaves
     * the log unchanged.
     */
    protected static void removeAchievementLog(String logId) {
        JsonArray ary = new JsonArray();
        for (JsonElement element : getAchievementLogs()) {
            if (!logId.equalsIgnoreCase(element.getAsJsonObject().get("log_id").getAsString())) {
                ary.add(element);
            }
        }
        saveValue("key_achievement", ary.toString());
    }

    /**
     * Same logging pattern as the other achievement operations, with type "unlock".
     */
    public static void achievements_unlock(Activity currentActivity, final String achievementId) {
        final String logId = UUID.randomUUID().toString();
        JsonObject logEvt = new JsonObject();
        logEvt.addProperty("log_id", logId);
        logEvt.addProperty("type", "unlock");
        logEvt.addProperty("achievementId", achievementId);
        saveAchievementLog(logEvt);
        runWithGoogleConnection(currentActivity, new Runnable() {
            @Override
            public final void run() {
                googleCalls.unlockAchievement(achievementId, logId);
            }
        });
    }

    /**
     * Without Google services the callback gets "[]" at once; otherwise achievements are loaded
     * after connecting.
     */
    public static void ahievements_load(Activity currentActivity, final ArgCallback<String> callback) {
        if (googleCalls == null) {
            callback.callback(new JsonArray().toString());
        } else {
            runWithGoogleConnection(currentActivity, new Runnable() {
                @Override
                public final void run() {
                    googleCalls.loadAchievements(callback);
                }
            });
        }
    }

    public static void initBackDownCallback(VoidCallback callback) {
        backDownCallback = callback;
    }

    /**
     * Consumes only the back key and only when a back callback is registered; any other case
     * returns false so normal handling goes on.
     */
    public static boolean onKeyDown(Activity currentActivity, int keyCode, KeyEvent event) {
        if (backDownCallback == null || keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        backDownCallback.callback();
        return true;
    }

    /**
     * Synchronized so writes do not interleave; data is dropped without error when no controller
     * or session exists, and write failures are only logged.
     */
    public static synchronized void writeDataToConnect(byte[] data) {
        if (connectController == null) {
            logger.info("not connect");
        } else {
            try {
                ConnectSession connectSession = connectController.getSession();
                if (connectSession != null) {
                    connectSession.write(data);
                }
            } catch (Throwable t) {
                logger.error("Exception", t);
            }
        }
    }

    /**
     * False when no controller or session exists or the query throws.
     */
    public static boolean isConnectHost() {
        boolean host = false;
        if (connectController != null) {
            try {
                ConnectSession connectSession = connectController.getSession();
                if (connectSession != null) {
                    host = connectSession.isHost();
                }
            } catch (Throwable t) {
                logger.warn("Exception", t);
            }
        }
        return host;
    }

    /**
     * Same fallbacks as isConnectHost, reporting false when there is no controller or session.
     */
    public static boolean isAppConnected() {
        boolean connected = false;
        if (connectController == null) {
            logger.warn("connectOp is null");
        } else {
            try {
                ConnectSession connectSession = connectController.getSession();
                if (connectSession == null) {
                    logger.warn("ConnectController is null");
                } else {
                    connected = connectSession.isConnected();
                }
            } catch (Throwable t) {
                logger.warn("Exception", t);
            }
        }
        return connected;
    }

    /**
     * Closes the current session and forgets the strategy so later session queries report not
     * connected.
     */
    public static void disAppConnect() {
        if (connectController != null) {
            try {
                ConnectSession connectSession = connectController.getSession();
                if (connectSession == null) {
                    return;
                }
                connectSession.close();
                connectController = null;
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
        connectController = null;
    }

    /**
     * Called once a second by the polling loop in initial. It copies the persisted order map under
     * the lock and handles each order outside it: an order already marked finished is dropped,
     * others are sent to the server up to three times. Code 1000, or a reply whose data has
     * clearData true, removes the order; any other outcome keeps it for the next pass.
     */
    static void checkGooglePayResults() {
        TreeMap<String, String> rq = new TreeMap<>();
        synchronized (lock) {
            String dox = getPreference("GOOGLE_PAY_RESULT", null);
            if (dox == null) {
                logger.debug("doGoogle play result:null");
            } else {
                logger.info("doGoogle play result:{}", dox);
            }
            if (dox != null) {
                Type type = new TypeToken<TreeMap<String, String>>() {
                }.getType();
                rq = new Gson().fromJson(dox, type);
            }
        }
        logger.info("doGoogle for array:{}", Integer.valueOf(rq.size()));
        for (Map.Entry<String, String> val : rq.entrySet()) {
            if (hasGooglePayResult(val.getKey())) {
                removeGooglePayResult(val.getKey());
                logger.warn("doGoogle has done result..........");
                continue;
            }
            logger.debug("doGoogle result new thread");
            String order = val.getKey();
            String rd = val.getValue();
            logger.debug("doGoogle result start thread");
            // A finished marker found at this point ends the whole pass rather than moving to the
            // next order.
            if (hasGooglePayResult(order)) {
                logger.info("doGoogle not to do");
                break;
            }
            logger.debug("doGoogle start http");
            JsonObject js = null;
            // Trace: count 3, 2 and 1 each make one attempt and the loop stops when count reaches
            // 0, so a reply or three attempts end it.
            int count = 3;
            // up to three attempts until the server answers
            while (true) {
                int count2 = count - 1;
                if (count <= 0) {
                    break;
                }
                js = AccountApi.finishGoogleOrder(order, rd);
                if (js != null) {
                    break;
                }
                count = count2;
            }
            logger.debug("doGoogle send google pay result:{}", js);
            if (js != null && js.has("code")) {
                if (js.get("code").getAsInt() == 1000) {
                    logger.info("doGoogle send google pay result end 1");
                    removeGooglePayResult(order);
                } else {
                    try {
                        if (js.has("data")) {
                            logger.info("doGoogle send google pay result end 2");
                            JsonObject jo = js.getAsJsonObject("data");
                            if (jo.has("clearData") && jo.get("clearData").getAsBoolean()) {
                                removeGooglePayResult(order);
                            }
                        }
                    } catch (Exception e) {
                        logger.warn("Exception", e);
                    }
                }
                logger.info("doGoogle send google pay result end 3");
            }
        }
    }

    /**
     * Signs the Amazon player in with the server on a pool thread, then reports on the UI thread.
     * On code 1000 it stores user id, location and the player JSON under AMAZON_LOGIN, which lets
     * the next amazonLogin skip the Amazon client. The bundle excludes the pwd field.
     */
    static final class AmazonLoginTask implements Runnable {
        private JsonObject playerJson;

        public AmazonLoginTask(JsonObject playerJson) {
            this.playerJson = playerJson;
        }

        @Override
        public final void run() {
            // playerId, alias and avatarUrl must all be present, whether the JSON came from the
            // player response or from the cached AMAZON_LOGIN value.
            final JsonObject response = AccountApi.amazonSignIn(playerJson.get("playerId").getAsString(), playerJson.get("alias").getAsString(), playerJson.get("avatarUrl").getAsString());
            try {
                AppUtils.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Bundle bundle = new Bundle();
                        try {
                            if (response == null) {
                                AppUtils.loginCallback.callback(false, bundle);
                                Toast.makeText(AppUtils.currentActivity, R.string.network_fail, Toast.LENGTH_LONG).show();
                            } else if (!response.has("code")) {
                                AppUtils.loginCallback.callback(false, bundle);
                                Toast.makeText(AppUtils.currentActivity, R.string.network_fail, Toast.LENGTH_LONG).show();
                            } else {
                                // The message for a server error is the looked-up codeValue
                                // followed by the numeric code in brackets.
                                if (response.has("code") && response.get("code").getAsInt() == 1000) {
                                    JsonObject userData = response.get("data").getAsJsonObject();
                                    AppUtils.saveUnid(userData.get("unid").getAsString());
                                    AppUtils.setContextLocation(userData.has("location") ? userData.get("location").getAsString() : null);
                                    for (Map.Entry<String, JsonElement> entry : userData.entrySet()) {
                                        if (!entry.getKey().equalsIgnoreCase("pwd")) {
                                            bundle.putString(entry.getKey(), entry.getValue().getAsString());
                                        }
                                    }
                                    AppUtils.saveValue("AMAZON_LOGIN", playerJson.toString());
                                    AppUtils.loginCallback.callback(true, bundle);
                                    return;
                                }
                                if (!response.has("codeValue")) {
                                    AppUtils.loginCallback.callback(false, bundle);
                                    Toast.makeText(AppUtils.currentActivity, R.string.unknown_fail, Toast.LENGTH_LONG).show();
                                } else {
                                    AppUtils.loginCallback.callback(false, bundle);
                                    Toast.makeText(AppUtils.currentActivity,
                                            AppUtils.findString(response.get("codeValue").getAsString()) + "(" + response.get("code").getAsInt() + ")",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e) {
                            AppUtils.loginCallback.callback(false, bundle);
                            AppUtils.logger.warn("Exception", e);
                            Toast.makeText(AppUtils.currentActivity, R.string.unknown_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception e) {
                AppUtils.logger.warn("Exception", e);
                Toast.makeText(AppUtils.currentActivity, R.string.network_fail, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Serves as both friend and account callback for googleLogin. Friends are uploaded on the
     * pool. A null account reports failure on the UI thread, and a real one signs in with the
     * server on the pool.
     */
    static final class GoogleCallbackAdapter implements GoogleCalls.FriendsCallback, GoogleCalls.GoogleAccountCallback {
        Activity activity;

        public GoogleCallbackAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public final void postFriends(List<GoogleCalls.GoogleAccount> friends) {
            // An empty or null friend list uploads nothing.
            if (friends != null && friends.size() != 0) {
                final List<JsonObject> friendList = new ArrayList<>();
                for (GoogleCalls.GoogleAccount account : friends) {
                    JsonObject jo = new JsonObject();
                    jo.addProperty("id", account.getId());
                    jo.addProperty("name", account.getDisplayName());
                    jo.addProperty("third_party", SocialPlatform.GOOGLE.getCode());
                    friendList.add(jo);
                }
                AppUtils.getExecutor().execute(new GoogleFriendsUploadTask(friendList));
            }
        }

        @Override
        public final void postGoogleAccount(final GoogleCalls.GoogleAccount ga) {
            if (ga == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        AppUtils.loginCallback.callback(false, new Bundle());
                        Toast.makeText(GoogleCallbackAdapter.this.activity, R.string.CODE_GPLUS_LOGIN_FAIL, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                AppUtils.getExecutor().execute(new Runnable() {
                    @Override
                    public final void run() {
                        Bundle bundle = new Bundle();
                        AppUtils.logger.debug("start to login by googleId:{}", ga.getId());
                        JsonObject gpLoginObject = AccountApi.googlePlusSignIn(ga.getId(), ga.getDisplayName(), ga.getEmail(), AppUtils.getDeviceUid());
                        if (gpLoginObject != null && gpLoginObject.has("code") && gpLoginObject.get("code").getAsInt() == 1000) {
                            JsonObject userData = gpLoginObject.get("data").getAsJsonObject();
                            AppUtils.saveUnid(userData.get("unid").getAsString());
                            String location = null;
                            if (userData.has("location")) {
                                location = userData.get("location").getAsString();
                            }
                            AppUtils.setContextLocation(location);
                            for (Map.Entry<String, JsonElement> entry : userData.entrySet()) {
                                if (!entry.getKey().equalsIgnoreCase("pwd")) {
                                    bundle.putString(entry.getKey(), entry.getValue().getAsString());
                                }
                            }
                            // The saved account lets a later silent googleLogin sign in without
                            // connecting.
                            AppUtils.saveValue("google_plus_account_save", ga.toJsonString());
                            AppUtils.loginCallback.callback(true, bundle);
                            return;
                        }
                        final String failMessage;
                        if (gpLoginObject == null || !gpLoginObject.has("codeValue")) {
                            failMessage = AppUtils.context.getString(R.string.CODE_FAIL);
                        } else {
                            failMessage = AppUtils.findString(gpLoginObject.get("codeValue").getAsString());
                        }
                        // The failure callback runs on the pool thread with a null bundle, while
                        // the toast is posted to the UI thread.
                        AppUtils.loginCallback.callback(false, null);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(activity, failMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        }
    }
}
