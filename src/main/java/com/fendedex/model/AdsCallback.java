package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Activity lifecycle hooks that AppUtils forwards; all are no-ops unless overridden. Also holds the
 * MD5 helper used for request signs, file names and pref keys.
 */
abstract class AdsCallback {

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * MD5 of the bytes as 32 lowercase hex characters.
     */
    static String digest(byte[] b) {
        try {
            // Every Java platform must provide MD5, so the catch below is not expected to run.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : md5) {
                // Masking to 0..255 gives exactly two digits per byte, e.g. -1 becomes "ff"; 16
                // bytes give 32 characters.
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same result as digest; the two aliases are kept for their callers.
     */
    static String hash(byte[] b) {
        return digest(b);
    }

    static String encodeName(byte[] b) {
        return digest(b);
    }
}
