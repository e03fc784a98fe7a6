// Stand-in for the Play licensing check and expansion-file downloader; in-process, always refuses.
package com.fendedex.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The licensing check stays in force and always answers not licensed, so the caller falls back to
 * its own download.
 */
class ObbDownloader {
    // The licensing library's NOT_LICENSED reason.
    private static final int NOT_LICENSED = 561;

    ObbDownloader(Context context, ExpansionFiles expansionFiles, String publicKey) {
    }

    void start(final ExpansionCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onDontAllow(NOT_LICENSED);
            }
        });
    }

    void cancel() {
    }
}
