// Stand-in for com.facebook.share.widget.LikeView (Facebook SDK); only the ObjectType enum.
package com.facebook.share.widget;

public final class LikeView {

    private LikeView() {
    }

    public enum ObjectType {
        PAGE
    }
}
