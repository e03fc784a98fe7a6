// Stand-in for com.facebook.share.internal.LikeContent (Facebook SDK).
package com.facebook.share.internal;

/**
 * Values are read through package-private fields, not through getters as in the SDK.
 */
public final class LikeContent {

    /** Read by the LikeDialog stand-in. */
    final String objectId;
    final String objectType;

    private LikeContent(Builder builder) {
        this.objectId = builder.objectId;
        this.objectType = builder.objectType;
    }

    public static class Builder {
        private String objectId;
        private String objectType;

        public Builder setObjectId(String objectId) {
            this.objectId = objectId;
            return this;
        }

        public Builder setObjectType(String objectType) {
            this.objectType = objectType;
            return this;
        }

        public LikeContent build() {
            return new LikeContent(this);
        }
    }
}
