/*
 * Callbacks a download uses to report failure, progress stages and the server ETag.
 */
package com.fendedex.model;

interface DownloadListener {
    void onFailure();

    void onProgress(long downloadSize, long totalSize, int downloadMode, boolean complete);

    void onEtag(String etag);
}
