package com.fendedex.model;

/**
 * Result of a plain HTTP download with the path of the file, or null on failure.
 */
interface HttpDownloadCallback {
    /**
     * Check success before using path; on failure path is null.
     */
    void call(boolean success, String path);
}
