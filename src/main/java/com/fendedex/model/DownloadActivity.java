/*
 * Downloads the app's expansion data before the host continues, then reports success and the local
 * file paths through the receive callback registered in AppUtils. onCreate fixes the orientation,
 * sizes the window and checks the network type, so download() runs either at once or after the
 * user confirms. download() builds ExpansionFiles with a salted key and lets ObbDownloader choose
 * between two routes: fetching each expansion file in turn, or fetching one HTTP file named by
 * expansionInfo.resData. Each attempt runs on AppUtils' executor and sends progress back through
 * the main-thread handler. The size, last-modified time and ETag of each file are kept in
 * preferences, so isFileUpToDate can skip files already fetched.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendedex.sdk.r.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows itself as a resized window rather than full screen and never calls setResult; the host
 * hears of the outcome only through finishWithResult.
 */
public class DownloadActivity extends Activity {

    /**
     * Shared by every nested callback below, which log attempts, retries and caught exceptions
     * through it.
     */
    static final Logger logger = LoggerFactory.getLogger(DownloadActivity.class);
    // Placeholder salt; supply the real value.
    private static final byte[] secretKey = new byte[]{
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0
    };
    /**
     * Created in onCreate on the main thread, so everything posted to it runs on the UI thread;
     * background download callbacks use it for every view change and every finishWithResult call.
     */
    Handler handler;
    /**
     * Server description of what to fetch: googleKey feeds ObbDownloader, while resData and
     * resSize describe the single-file fallback; null makes download() report failure straight
     * away.
     */
    ServerAppInfo expansionInfo;
    /**
     * Kept only so onDestroy can cancel the OBB session once the activity goes away.
     */
    private ObbDownloader obbDownloader;
    /**
     * Built lazily on the first quick double back press and reused afterwards, so its buttons are
     * wired only once.
     */
    private AlertDialogBuilder exitDialog;
    /**
     * Time of the last back press that did not open the exit dialog; starting at zero means the
     * first press only records a time.
     */
    private long lastBackPressTime = 0;

    /**
     * Looked up after setContentView; only progress events in state 2 move it.
     */
    ProgressBar progressBar;
    /**
     * Replaced at the start of every attempt, so it always refers to the listener handed to the
     * most recent Downloader.download call.
     */
    DownloadListener progressListener;
    /**
     * Holds the attempt runnable for the file being fetched now; the retry buttons and the
     * automatic retries all execute whatever this field holds when they fire, and each new file or
     * route reassigns it.
     */
    Runnable downloadTask;

    /**
     * Every dialog and the whole download flow start from here, but only on a pass where the
     * orientation already matches the preferred one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.info("download start");
        super.onCreate(savedInstanceState);
        // Runs before any window or UI setup, so its checks apply even if the activity is about to
        // be recreated for orientation.
        AppUtils.checkSignature(this);
        // Must come before setContentView, because Android rejects window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The preferred orientation comes from AppUtils.isLandscape and is compared below with
        // both the requested orientation and the actual one.
        int defaultScreenOrientation = AppUtils.isLandscape() ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        logger.info("FendeDexActivity orientation:{} test for {}", defaultScreenOrientation, getRequestedOrientation());
        // Maps Configuration's orientation values onto ActivityInfo constants so they can be
        // compared with defaultScreenOrientation; any other value stays UNSPECIFIED and so never
        // matches.
        Configuration config = getResources().getConfiguration();
        int config_orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            config_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            config_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        logger.info("FendeDexActivity config.orientation:{} {}", defaultScreenOrientation, config_orientation);
        // Setup is skipped only when neither the requested nor the current orientation matches the
        // preferred one; then only the new orientation is requested, and the sizing, layout and
        // download happen on a later pass that reaches the else branch.
        if (defaultScreenOrientation != getRequestedOrientation() && defaultScreenOrientation != config_orientation) {
            setRequestedOrientation(defaultScreenOrientation);
        } else {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            logger.info("displaymetrics width:{} heigth:{}", dm.widthPixels, dm.heightPixels);
            // Window takes 90% of the screen with a 3:2 (landscape) or 2:3 (portrait) aspect ratio
            int ratio_horizontal = defaultScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 3 : 2;
            int ratio_vertical = defaultScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 2 : 3;
            // Multiplies by 90 before dividing so integer division loses as little as possible;
            // each base value is the size of one ratio unit that fits in 90% of that axis.
            int base_width = dm.widthPixels * 90 / ratio_horizontal / 100;
            int base_height = dm.heightPixels * 90 / ratio_vertical / 100;
            // The smaller unit wins so that both sides fit. For a 1920x1080 landscape screen,
            // base_width = 1920*90/3/100 = 576 and base_height = 1080*90/2/100 = 486, so the
            // window is 3*486 = 1458 by 2*486 = 972; a 1080x1920 portrait screen gives 486 and
            // 576, so 972 by 1458.
            if (base_width < base_height) {
                lp.width = ratio_horizontal * base_width;
                lp.height = ratio_vertical * base_width;
            } else {
                lp.width = ratio_horizontal * base_height;
                lp.height = ratio_vertical * base_height;
            }
            logger.info("download onCreate()");
            // Language setup and the AppUtils lifecycle hook run before the layout is inflated, so
            // the views are built after both.
            AppUtils.initLang(this);
            AppUtils.onCreate(this);
            View view = LayoutInflater.from(this).inflate(R.layout.fendedex_download, null);
            // Passing lp here applies the computed width and height to the content instead of the
            // layout's own size.
            setContentView(view, lp);
            progressBar=(ProgressBar) findViewById(R.id.download_progress);
            // May return null, which download() turns into an immediate failure.
            expansionInfo = AppUtils.loadServerAppInfo();
            // Must exist before download() or any dialog button runs, since finishWithResult and
            // all progress updates post through it.
            handler = new Handler();
            // Java matches cases by value, so default, though written first, only catches values
            // other than 1 and 2: type 2 downloads with no prompt, type 1 asks before using it,
            // and anything else shows the no-network dialog.
            switch (AppUtils.getNetworkType(this)) {
                default: {
                    final AlertDialogBuilder dialog = new AlertDialogBuilder(this);
                    dialog.setTitle(R.string.login_alt_title);
                    dialog.setMessage(R.string.phone_network_status_none_msg);
                    dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining ends the flow as a failure with null results.
                            finishWithResult(false, null);
                        }
                    });
                    dialog.setPositiveButton(R.string.retry_lable, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logger.info("file size networkType:{}", AppUtils.getNetworkType(v.getContext()));
                            // The network type is checked again on each tap: any positive value
                            // starts the download, even type 1 without its own prompt, and
                            // otherwise the same dialog is shown again.
                            if (AppUtils.getNetworkType(v.getContext()) > 0)
                                download();
                            else
                                dialog.show();
                        }
                    });
                    dialog.show();
                }
                break;
                case 1: {
                    final AlertDialogBuilder dialog = new AlertDialogBuilder(this);
                    dialog.setTitle(R.string.login_alt_title);
                    dialog.setMessage(R.string.phone_network_status_mobile_msg);
                    dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishWithResult(false, null);
                        }
                    });
                    dialog.setPositiveButton(R.string.enter_label, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts the download only after the user accepts the network warning.
                            download();
                        }
                    });
                    dialog.show();
                }
                break;
                case 2: {
                    download();
                }
                break;
            }
        }
    }

    /**
     * Returns true when the file on disk can be reused. An exact match with the expected size is
     * enough; otherwise the file must match both the size and the last-modified time saved after
     * its last completed download. For example, if the expected size is 0 but the file is 5000
     * bytes and the saved record says size 5000 with the file's current mtime, the file is reused.
     * A missing file, no record or an unreadable record all give false.
     */
    static boolean isFileUpToDate(String targetDir, String targetFile, long originFileSize) {
        File file = new File(targetDir, targetFile);
        if (!file.exists()) {
            return false;
        } else if (originFileSize == file.length()) {
            return true;
        } else {
            try {
                // The record is read under the same "ds_res_" plus file name key that the progress
                // listeners write when a download finishes.
                String saveValue = AppUtils.getPreference("ds_res_" + targetFile, null);
                if (AdNetworkConfig.isNotBlank(saveValue)) {
                    JsonObject jsonObject = new Gson().fromJson(saveValue, JsonObject.class);
                    // A record without "size" or "last_modified" makes get return null, so the
                    // call throws and the catch turns it into false.
                    long fileSize = jsonObject.get("size").getAsLong();
                    long lastModified = jsonObject.get("last_modified").getAsLong();
                    return fileSize == file.length() && file.lastModified() == lastModified;
                }
            } catch (Exception e) {
                logger.warn("Excpetion", e);
            }
            return false;
        }
    }

    /**
     * Starts the expansion download. Any exception thrown while setting up is logged and reported
     * as a failure, which closes the activity.
     */
    public void download() {
        try {
            // Without server info neither route can run, so this ends in failure.
            if (expansionInfo != null) {
                logger.info("download start obb download");
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // The key combines the salt bytes with the package name and this device's Android
                // ID, so it differs for each app and device.
                final ExpansionFiles expansionFiles = new ExpansionFiles(this, new SaltedKey(secretKey, getApplication().getPackageName(), androidId));
                // prepare runs before ObbDownloader is built and before the callback calls
                // getCount, getUrl, getSize or getFileName.
                expansionFiles.prepare();
                obbDownloader = new ObbDownloader(this, expansionFiles, expansionInfo.googleKey);
                // start reports one of three outcomes: onAllow fetches the expansion files, while
                // onDontAllow and onApplicationError both fall back to the single resData file.
                obbDownloader.start(new ExpansionCallback() {
                    @Override
                    public void onAllow(int reason) {
                        // Read once for logging; the loop below calls getCount again each time it
                        // needs the file count.
                        final int size = expansionFiles.getCount();
                        logger.info("download obb allow({}) size:{}", reason, size);
                        // One runnable serves every file: each run takes the next index, and the
                        // next run is posted only from the previous file's success callback, so
                        // files are fetched strictly one after another.
                        task = new Runnable() {
                            // Holds one path for each expansion file, filled by index, and is
                            // passed whole to finishWithResult after the last one.
                            String[] results = new String[expansionFiles.getCount()];
                            // Counts files already started; it is shared by every run of task
                            // because the same runnable is posted again.
                            final AtomicInteger index = new AtomicInteger(0);

                            @Override
                            public void run() {
                                // getAndIncrement leaves index at fileIndex + 1. No other run
                                // starts before this file's callback, so index.get() - 1 there
                                // still equals fileIndex.
                                int fileIndex = index.getAndIncrement();
                                logger.info("download obb url:{}", expansionFiles.getUrl(fileIndex));
                                final DownloadActivity activity = DownloadActivity.this;
                                final String url = expansionFiles.getUrl(fileIndex);
                                final long size = expansionFiles.getSize(fileIndex);
                                final String dir = StorageUtils.getObbDirectory(activity);
                                final String filename = expansionFiles.getFileName(fileIndex);
                                // With two files: the first run moves index from 0 to 1, success
                                // stores results[0], and since 1 < 2 task is posted again; the
                                // second run moves it to 2, stores results[1], and 2 >= 2 finishes
                                // with both paths. Any failure ends the whole batch with null
                                // results.
                                final HttpDownloadCallback callback = new HttpDownloadCallback() {

                                    @Override
                                    public void call(boolean success, String path) {
                                        if (success) {
                                            results[index.get() - 1] = path;
                                            if (index.get() >= expansionFiles.getCount()) {
                                                finishWithResult(true, results);
                                            } else {
                                                handler.post(task);
                                            }
                                        } else {
                                            finishWithResult(false, null);
                                        }
                                    }
                                };
                                // A reusable file skips the network entirely; the callback then
                                // runs at once, on the main thread, and moves on to the next file.
                                if (isFileUpToDate(dir, filename, size)) {
                                    callback.call(true, new File(dir, filename).getPath());
                                } else {
                                    // Built for each file but only shown after repeated or thrown
                                    // failures: Cancel fails the batch, and Retry runs
                                    // downloadTask again.
                                    final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
                                    dialog.setTitle(R.string.login_alt_title);
                                    dialog.setMessage(R.string.network_fail);
                                    dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            callback.call(false, null);
                                        }
                                    });
                                    dialog.setPositiveButton(R.string.retry_lable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Executes the field, not a captured reference, so it
                                            // always retries the task assigned most recently.
                                            AppUtils.getExecutor().execute(downloadTask);
                                        }
                                    });
                                    // One runnable covers all attempts for this file. Its attempts
                                    // counter therefore survives retries of the same file, and a
                                    // new file starts with a new runnable whose counter is at
                                    // zero.
                                    downloadTask = new Runnable() {
                                        private final AtomicInteger attempts = new AtomicInteger(0);
                                        @Override
                                        public void run() {
                                            // A new listener for each attempt, so its change
                                            // tracking starts fresh every time Downloader is
                                            // called.
                                            activity.progressListener = new DownloadListener() {
                                                // Starting at 100 with state 0 means the first
                                                // report of a fresh download differs in progress and
                                                // always reaches the UI.
                                                private int progress = 100;
                                                private int state = 0;
                                                private boolean finished = false;

                                                @Override
                                                public void onProgress(final long current, long total, final int state, final boolean finished) {
                                                    // A missing or non-positive total from the download
                                                    // falls back to the expected size; if both are zero
                                                    // or less, the progress shows 0.
                                                    total = total <= 0 ? size : total;
                                                    // Multiplying by a long avoids overflow on large
                                                    // files: 2,500,000 bytes of 10,000,000 gives 25.
                                                    // Readings over 100, when more bytes arrive than
                                                    // expected, are capped at 100.
                                                    int newProgress = total <= 0 ? 0 : (int) (current * 100l / total);
                                                    if (newProgress > 100) newProgress = 100;
                                                    // A UI update is posted only when the percent, state
                                                    // or finished flag changes, so a stream of
                                                    // byte-level reports turns into at most one update
                                                    // per percent step.
                                                    if (this.finished != finished || this.progress != newProgress || this.state !=state) {
                                                        this.progress = newProgress;
                                                        this.finished = finished;
                                                        this.state = state;
                                                        // Formatted on the reporting thread; the posted
                                                        // runnable only applies the text.
                                                        final String progressText = StorageUtils.formatProgress(current, total);
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                final TextView status = (TextView) activity.findViewById(R.id.http_status_text);
                                                                // Codes 0 to 3 map to idle, connecting, transferring
                                                                // and writing; only code 2 shows the byte text and
                                                                // moves the bar, and other codes leave the status
                                                                // text as it is.
                                                                switch (state) {
                                                                    case 0:
                                                                        status.setText(R.string.http_status_none);
                                                                        break;
                                                                    case 1:
                                                                        status.setText(R.string.http_status_connect);
                                                                        break;
                                                                    case 2:
                                                                        status.setText(progressText);
                                                                        // progress here is the listener's field, read when
                                                                        // the runnable runs, so the bar shows the latest
                                                                        // value rather than the one at posting time.
                                                                        activity.progressBar.setProgress(progress);
                                                                        break;
                                                                    case 3:
                                                                        status.setText(R.string.http_status_write);
                                                                        break;
                                                                }
                                                                // The record is saved before the callback, so by the
                                                                // time the next file or the host acts,
                                                                // isFileUpToDate already accepts this file even if
                                                                // its size differs from the expected one.
                                                                if (finished) {
                                                                    File file = new File(dir, filename);
                                                                    Gson gson = new Gson();
                                                                    JsonObject jsonObject = new JsonObject();
                                                                    jsonObject.addProperty("size", file.length());
                                                                    jsonObject.addProperty("last_modified", file.lastModified());
                                                                    AppUtils.saveValue("ds_res_" + filename, gson.toJson(jsonObject));
                                                                    // The activity stays open: the callback posts the next
                                                                    // file's task, or finishes it after the last file.
                                                                    callback.call(true, file.getPath());
                                                                }
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onFailure() {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            final TextView status = (TextView) activity.findViewById(R.id.http_status_text);
                                                            status.setText(R.string.http_status_error);
                                                        }
                                                    });
                                                    // every fourth failure asks the user instead of retrying
                                                    if (attempts.get() % 4 == 3) {
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                dialog.show();
                                                            }
                                                        });
                                                    } else {
                                                        try {
                                                            // The 1.5-second pause blocks the reporting thread
                                                            // before the attempt is queued again; an interrupt
                                                            // only cuts the wait short and is logged.
                                                            Thread.sleep(1500);
                                                        } catch (InterruptedException e) {
                                                            logger.warn("Exception", e);
                                                        }
                                                        logger.info("file size try again {}!", attempts.get());
                                                        attempts.incrementAndGet();
                                                        // Queues whatever task the field holds at this
                                                        // moment on the executor rather than running it
                                                        // inline.
                                                        if (downloadTask != null)
                                                            AppUtils.getExecutor().execute(downloadTask);
                                                    }
                                                }

                                                @Override
                                                public void onEtag(String etag) {
                                                    if (AdNetworkConfig.isNotBlank(etag)) {
                                                        Gson gson = new Gson();
                                                        JsonObject jsonObject = new JsonObject();
                                                        jsonObject.addProperty("etag", etag);
                                                        AppUtils.saveValue("dl_res_" + filename + ".dsdl", gson.toJson(jsonObject));
                                                    }
                                                }
                                            };
                                            try {
                                                // The ETag is stored under a "dl_res_" key, kept
                                                // apart from the "ds_res_" size record, and each
                                                // filename has its own.
                                                String saveValue = AppUtils.getPreference("dl_res_" + filename + ".dsdl", null);
                                                final String etag;
                                                if (AdNetworkConfig.isNotBlank(saveValue)) {
                                                    // A blank stored ETag becomes null. A record without
                                                    // an "etag" member throws here, and the catch below
                                                    // shows the retry dialog instead of downloading.
                                                    String tempEtag = new Gson().fromJson(saveValue, JsonObject.class).get("etag").getAsString();
                                                    etag = AdNetworkConfig.isNotBlank(tempEtag) ? tempEtag : null;
                                                } else {
                                                    etag = null;
                                                }
                                                // Runs on the executor thread; all progress, ETag
                                                // and failure reports come back through the listener
                                                // set just above.
                                                Downloader.download(url, dir, filename, etag, activity.progressListener);
                                            } catch (final Exception e) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.show();
                                                    }
                                                });
                                                logger.warn("Exception", e);
                                            }
                                        }
                                    };
                                    // The first attempt for this file; later attempts come from
                                    // onFailure or the retry button.
                                    AppUtils.getExecutor().execute(downloadTask);
                                }
                            }
                        };
                        // Starts the first file from the main thread; later files are posted from
                        // the success callback.
                        handler.post(task);
                    }

                    // A field of the callback rather than a local, so the runnable built in
                    // onAllow can post itself again for the next file.
                    Runnable task;

                    @Override
                    public void onDontAllow(int reason) {
                        logger.info("download obb dontAllow({})", reason);
                        if (expansionInfo.resData != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("download start http download");
                                    final DownloadActivity activity = DownloadActivity.this;
                                    // The fallback fetches resData directly and takes resSize as
                                    // its expected size for the progress and reuse checks.
                                    final String url = expansionInfo.resData;
                                    final long size = expansionInfo.resSize;
                                    final String dir = StorageUtils.getObbDirectory(activity);
                                    // The local file name, and so both preference keys, come from
                                    // the resData bytes through encodeName.
                                    final String filename = AdsCallback.encodeName(expansionInfo.resData.getBytes());
                                    final HttpDownloadCallback callback = new HttpDownloadCallback() {

                                        @Override
                                        public void call(boolean success, String path) {
                                            // Always passes a one-element array; on failure that
                                            // element is null rather than the array itself.
                                            activity.finishWithResult(success, new String[]{path});
                                        }
                                    };
                                    // A file that passes the reuse check finishes the activity at
                                    // once with its path, without any network access.
                                    if (isFileUpToDate(dir, filename, size)) {
                                        callback.call(true, new File(dir, filename).getPath());
                                    } else {
                                        final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
                                        dialog.setTitle(R.string.login_alt_title);
                                        dialog.setMessage(R.string.network_fail);
                                        dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                callback.call(false, null);
                                            }
                                        });
                                        dialog.setPositiveButton(R.string.retry_lable, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AppUtils.getExecutor().execute(downloadTask);
                                            }
                                        });
                                        // Same attempt and retry scheme as the multi-file route,
                                        // except that completion ends the activity instead of
                                        // moving to a next file.
                                        downloadTask = new Runnable() {
                                            private final AtomicInteger attempts = new AtomicInteger(0);
                                            @Override
                                            public void run() {
                                                activity.progressListener = new DownloadListener() {
                                                    private int progress = 100;
                                                    private int state = 0;
                                                    private boolean finished = false;

                                                    @Override
                                                    public void onProgress(final long current, long total, final int state, final boolean finished) {
                                                        // Falls back to resSize when the response has no
                                                        // usable total, as in the multi-file route.
                                                        total = total <= 0 ? size : total;
                                                        int newProgress = total <= 0 ? 0 : (int) (current * 100l / total);
                                                        if (newProgress > 100) newProgress = 100;
                                                        if (this.finished != finished || this.progress != newProgress || this.state !=state) {
                                                            this.progress = newProgress;
                                                            this.finished = finished;
                                                            this.state = state;
                                                            final String progressText = StorageUtils.formatProgress(current, total);
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    final TextView status = (TextView) activity.findViewById(R.id.http_status_text);
                                                                    switch (state) {
                                                                        case 0:
                                                                            status.setText(R.string.http_status_none);
                                                                            break;
                                                                        case 1:
                                                                            status.setText(R.string.http_status_connect);
                                                                            break;
                                                                        case 2:
                                                                            status.setText(progressText);
                                                                            activity.progressBar.setProgress(progress);
                                                                            break;
                                                                        case 3:
                                                                            status.setText(R.string.http_status_write);
                                                                            break;
                                                                    }
                                                                    if (finished) {
                                                                        File file = new File(dir, filename);
                                                                        Gson gson = new Gson();
                                                                        JsonObject jsonObject = new JsonObject();
                                                                        jsonObject.addProperty("size", file.length());
                                                                        jsonObject.addProperty("last_modified", file.lastModified());
                                                                        // The size and mtime record lets a later start reuse
                                                                        // this file through isFileUpToDate.
                                                                        AppUtils.saveValue("ds_res_" + filename, gson.toJson(jsonObject));
                                                                        // finish is requested directly here, and the
                                                                        // callback then posts the host notification and a
                                                                        // second finish through finishWithResult.
                                                                        activity.finish();
                                                                        callback.call(true, file.getPath());
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure() {
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                final TextView status = (TextView) activity.findViewById(R.id.http_status_text);
                                                                status.setText(R.string.http_status_error);
                                                            }
                                                        });
                                                        // Same cadence as before: three automatic retries
                                                        // 1.5 seconds apart, then the dialog on the fourth
                                                        // failure.
                                                        if (attempts.get() % 4 == 3) {
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    dialog.show();
                                                                }
                                                            });
                                                        } else {
                                                            try {
                                                                Thread.sleep(1500);
                                                            } catch (InterruptedException e) {
                                                                logger.warn("Exception", e);
                                                            }
                                                            logger.info("file size try again {}!", attempts.get());
                                                            attempts.incrementAndGet();
                                                            if (downloadTask != null)
                                                                AppUtils.getExecutor().execute(downloadTask);
                                                        }
                                                    }

                                                    @Override
                                                    public void onEtag(String etag) {
                                                        if (AdNetworkConfig.isNotBlank(etag)) {
                                                            Gson gson = new Gson();
                                                            JsonObject jsonObject = new JsonObject();
                                                            jsonObject.addProperty("etag", etag);
                                                            AppUtils.saveValue("dl_res_" + filename + ".dsdl", gson.toJson(jsonObject));
                                                        }
                                                    }
                                                };
                                                try {
                                                    // Reads the ETag stored for this fallback file name;
                                                    // blank or missing values give null.
                                                    String saveValue = AppUtils.getPreference("dl_res_" + filename + ".dsdl", null);
                                                    final String etag;
                                                    if (AdNetworkConfig.isNotBlank(saveValue)) {
                                                        String tempEtag = new Gson().fromJson(saveValue, JsonObject.class).get("etag").getAsString();
                                                        etag = AdNetworkConfig.isNotBlank(tempEtag) ? tempEtag : null;
                                                    } else {
                                                        etag = null;
                                                    }
                                                    Downloader.download(url, dir, filename, etag, activity.progressListener);
                                                } catch (final Exception e) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dialog.show();
                                                        }
                                                    });
                                                    logger.warn("Exception", e);
                                                }
                                            }
                                        };
                                        // Starts the first fallback attempt on the executor; the
                                        // activity stays open until completion or a dialog choice.
                                        AppUtils.getExecutor().execute(downloadTask);
                                    }
                                }
                            });
                        } else {
                            // No fallback URL, so the refusal ends the flow with failure.
                            finishWithResult(false, null);
                        }
                    }

                    @Override
                    public void onApplicationError(int errorCode) {
                        logger.info("download obb applicationError({})", errorCode);
                        if (expansionInfo.resData != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("download start http download");
                                    final DownloadActivity activity = DownloadActivity.this;
                                    final String url = expansionInfo.resData;
                                    final long size = expansionInfo.resSize;
                                    final String dir = StorageUtils.getObbDirectory(activity);
                                    // The file name comes from the same encodeName derivation, so
                                    // either fallback entry point reuses files and ETags saved by
                                    // the other.
                                    final String filename = AdsCallback.encodeName(expansionInfo.resData.getBytes());
                                    final HttpDownloadCallback callback = new HttpDownloadCallback() {

                                        @Override
                                        public void call(boolean success, String path) {
                                            // Wraps the path the same way; on failure the host
                                            // gets a one-element array holding null.
                                            activity.finishWithResult(success, new String[]{path});
                                        }
                                    };
                                    if (isFileUpToDate(dir, filename, size)) {
                                        callback.call(true, new File(dir, filename).getPath());
                                    } else {
                                        final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
                                        dialog.setTitle(R.string.login_alt_title);
                                        dialog.setMessage(R.string.network_fail);
                                        dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                callback.call(false, null);
                                            }
                                        });
                                        dialog.setPositiveButton(R.string.retry_lable, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AppUtils.getExecutor().execute(downloadTask);
                                            }
                                        });
                                        downloadTask = new Runnable() {
                                            private final AtomicInteger attempts = new AtomicInteger(0);
                                            @Override
                                            public void run() {
                                                activity.progressListener = new DownloadListener() {
                                                    private int progress = 100;
                                                    private int state = 0;
                                                    private boolean finished = false;

                                                    @Override
                                                    public void onProgress(final long current, long total, final int state, final boolean finished) {
                                                        // With total and resSize both zero or less, the
                                                        // percent stays 0 while the byte text still updates.
                                                        total = total <= 0 ? size : total;
                                                        int newProgress = total <= 0 ? 0 : (int) (current * 100l / total);
                                                        if (newProgress > 100) newProgress = 100;
                                                        if (this.finished != finished || this.progress != newProgress || this.state !=state) {
                                                            this.progress = newProgress;
                                                            this.finished = finished;
                                                            this.state = state;
                                                            final String progressText = StorageUtils.formatProgress(current, total);
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    final TextView status = (TextView) activity.findViewById(R.id.http_status_text);
                                                                    switch (state) {
                                                                        case 0:
                                                                            status.setText(R.string.http_status_none);
                                                                            break;
                                                                        case 1:
                                                                            status.setText(R.string.http_status_connect);
                                                                            break;
                                                                        case 2:
                                                                            status.setText(progressText);
                                                                            activity.progressBar.setProgress(progress);
                                                                            break;
                                                                        case 3:
                                                                            status.setText(R.string.http_status_write);
                                                                            break;
                                                                    }
                                                                    if (finished) {
                                                                        File file = new File(dir, filename);
                                                                        Gson gson = new Gson();
                                                                        JsonObject jsonObject = new JsonObject();
                                                                        jsonObject.addProperty("size", file.length());
                                                                        jsonObject.addProperty("last_modified", file.lastModified());
                                                                        // The record is written before finishing, so the
                                                                        // next launch can skip this file.
                                                                        AppUtils.saveValue("ds_res_" + filename, gson.toJson(jsonObject));
                                                                        activity.finish();
                                                                        callback.call(true, file.getPath());
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure() {
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                final TextView status = (TextView) activity.findViewById(R.id.http_status_text);
                                                                status.setText(R.string.http_status_error);
                                                            }
                                                        });
                                                        // The fourth failure of this task asks the user;
                                                        // earlier ones retry after the pause.
                                                        if (attempts.get() % 4 == 3) {
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    dialog.show();
                                                                }
                                                            });
                                                        } else {
                                                            try {
                                                                Thread.sleep(1500);
                                                            } catch (InterruptedException e) {
                                                                logger.warn("Exception", e);
                                                            }
                                                            logger.info("file size try again {}!", attempts.get());
                                                            attempts.incrementAndGet();
                                                            if (downloadTask != null)
                                                                AppUtils.getExecutor().execute(downloadTask);
                                                        }
                                                    }

                                                    @Override
                                                    public void onEtag(String etag) {
                                                        if (AdNetworkConfig.isNotBlank(etag)) {
                                                            Gson gson = new Gson();
                                                            JsonObject jsonObject = new JsonObject();
                                                            jsonObject.addProperty("etag", etag);
                                                            AppUtils.saveValue("dl_res_" + filename + ".dsdl", gson.toJson(jsonObject));
                                                        }
                                                    }
                                                };
                                                try {
                                                    // Preference lookup for the ETag recorded by onEtag
                                                    // on an earlier attempt.
                                                    String saveValue = AppUtils.getPreference("dl_res_" + filename + ".dsdl", null);
                                                    final String etag;
                                                    if (AdNetworkConfig.isNotBlank(saveValue)) {
                                                        String tempEtag = new Gson().fromJson(saveValue, JsonObject.class).get("etag").getAsString();
                                                        etag = AdNetworkConfig.isNotBlank(tempEtag) ? tempEtag : null;
                                                    } else {
                                                        etag = null;
                                                    }
                                                    Downloader.download(url, dir, filename, etag, activity.progressListener);
                                                } catch (final Exception e) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dialog.show();
                                                        }
                                                    });
                                                    logger.warn("Exception", e);
                                                }
                                            }
                                        };
                                        // First attempt of the error fallback, run off the main
                                        // thread.
                                        AppUtils.getExecutor().execute(downloadTask);
                                    }
                                }
                            });
                        } else {
                            finishWithResult(false, null);
                        }
                    }
                });
            } else {
                // No server info: fails without touching ObbDownloader.
                finishWithResult(false, null);
            }
        } catch (Exception e) {
            // Catches failures from building the key, prepare, or starting ObbDownloader; the
            // activity then closes with null results.
            logger.warn("Exception", e);
            finishWithResult(false, null);
        }
    }

    /**
     * Safe to call from any thread because all the work is posted to handler. Each call notifies
     * the registered callback, if there is one, with the flag and paths, then finishes the
     * activity; failures pass null or an array holding null.
     */
    final void finishWithResult(final boolean success, final String[] results) {
        final DownloadActivity activity = DownloadActivity.this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.getRecDownloadCallback() != null)
                    AppUtils.getRecDownloadCallback().receive(success, results);
                activity.finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is checked on the event's key code, and the keyCode parameter is used only when
        // passing other keys to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // a second back press within one second asks whether to stop the download
            if ((System.currentTimeMillis() - lastBackPressTime) < 1000) {
                if (exitDialog == null) {
                    exitDialog = new AlertDialogBuilder(this);
                    exitDialog.setTitle(R.string.login_alt_title);
                    exitDialog.setMessage(R.string.exit_download);
                    // Leaving reports failure with null results and finishes through the handler.
                    exitDialog.setNegativeButton(R.string.exit_lable, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishWithResult(false, null);
                        }
                    });
                    // Continue has an empty handler, so the download keeps running as it was.
                    exitDialog.setPositiveButton(R.string.continue_download_lable, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
                if (!exitDialog.isShowing()) {
                    exitDialog.show();
                }
            } else {
                lastBackPressTime = System.currentTimeMillis();
            }
            // Back never reaches super.onKeyDown, so leaving goes through the exit dialog's
            // button.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        // The preferred orientation is requested again before super.onResume on every resume,
        // keeping it fixed after the activity returns to the foreground.
        if (AppUtils.isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
        // Lifecycle hooks are forwarded to AppUtils after the framework call, as in every other
        // lifecycle override here.
        AppUtils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.onDestroy(this);
        // Only the OBB session is cancelled here; any failure while cancelling is logged and does
        // not stop the teardown.
        if (obbDownloader != null) {
            try {
                obbDownloader.cancel();
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwarded after super so AppUtils sees the activity already started.
        AppUtils.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Forwarded after super, mirroring onStart.
        AppUtils.onStop(this);
    }
}
