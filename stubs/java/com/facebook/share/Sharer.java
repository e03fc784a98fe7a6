// Stand-in for com.facebook.share.Sharer (Facebook SDK); only the Result type.
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}
