package com.fendedex.model;

/**
 * Result of liking a Facebook page.
 */
public interface LikePageCallback {
    /**
     * pageId identifies which page the result is for, so one callback can serve several pages.
     */
    void callback(boolean success, String pageId);
}
