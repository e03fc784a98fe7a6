// Stand-in for com.facebook.FacebookRequestError (Facebook SDK); type only, given by GraphRequest when it has no token.
package com.facebook;

public final class FacebookRequestError {

    FacebookRequestError() {
    }
}
