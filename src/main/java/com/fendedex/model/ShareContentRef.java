package com.fendedex.model;

import com.facebook.share.model.ShareContent;

/**
 * Facebook share content built by the game, with an optional callback for the result.
 */
public class ShareContentRef {

    private final ShareContent<?, ?> content;
    /**
     * May be null. callback(boolean) checks for that, but getCallback returns it as it is.
     */
    private final ArgCallback<Boolean> callback;

    public ShareContentRef(ShareContent<?, ?> content, ArgCallback<Boolean> callback) {
        this.content = content;
        this.callback = callback;
    }

    public ShareContent<?, ?> getContent() {
        return content;
    }

    public ArgCallback<Boolean> getCallback() {
        return callback;
    }

    /**
     * Hands the result to the held callback, if there is one.
     */
    public void callback(boolean ok) {
        // With no callback, the result is dropped.
        if (callback != null) {
            callback.callback(ok);
        }
    }
}
