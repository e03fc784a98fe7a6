package com.fendedex.model;

/**
 * Result of the resource download with the paths of the downloaded files, or null on failure.
 */
public interface RecDownloadCallback {
    /**
     * When success is false, paths is null, so check success before reading paths.
     */
    void receive(boolean success, String[] paths);
}
