package com.fendedex.model;

import android.util.Base64;

/**
 * Base64 without line breaks.
 */
final class Base64Codec {

    static String encode(byte[] data) {
        // NO_WRAP keeps the result on one line; the DEFAULT flag would break it every 76
        // characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * @throws ArchiveException when the input is not Base64
     */
    static byte[] decode(String data) throws ArchiveException {
        try {
            return Base64.decode(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new ArchiveException(e);
        }
    }
}
