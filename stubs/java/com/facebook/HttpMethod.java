// Stand-in for com.facebook.HttpMethod (Facebook SDK).
package com.facebook;

/**
 * Only GET here, unlike the SDK, which also has POST and DELETE.
 */
public enum HttpMethod {
    GET
}
