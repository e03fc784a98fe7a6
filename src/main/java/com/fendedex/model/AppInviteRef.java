package com.fendedex.model;

/**
 * A Facebook app invite built by the game, with an optional callback for the result.
 */
public class AppInviteRef {

    private final String appLinkUrl;
    private final String previewImageUrl;
    /**
     * May be null; callback(boolean) then does nothing.
     */
    private final ArgCallback<Boolean> callback;

    public AppInviteRef(String appLinkUrl, String previewImageUrl, ArgCallback<Boolean> callback) {
        this.appLinkUrl = appLinkUrl;
        this.previewImageUrl = previewImageUrl;
        this.callback = callback;
    }

    public String getAppLinkUrl() {
        return appLinkUrl;
    }

    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    /**
     * May return null.
     */
    public ArgCallback<Boolean> getCallback() {
        return callback;
    }

    /**
     * Hands the result to the held callback, if there is one.
     */
    public void callback(boolean ok) {
        if (callback != null) {
            callback.callback(ok);
        }
    }
}
