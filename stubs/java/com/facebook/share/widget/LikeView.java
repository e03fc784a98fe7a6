// Stand-in for com.facebook.share.widget.LikeView (Facebook SDK); only the ObjectType enum.
package com.facebook.share.widget;

public final class LikeView {

    private LikeView() {
    }

    /** As in the SDK, toString() gives the type's string for LikeContent. */
    public enum ObjectType {
        /**
         * Only PAGE exists here; the SDK's ObjectType also has UNKNOWN and OPEN_GRAPH.
         */
        PAGE("page");

        private final String value;

        ObjectType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
