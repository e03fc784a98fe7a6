/*
 * Pairs each supported social platform constant with a fixed integer code from 0 to 5.
 */
package com.fendedex.model;

enum SocialPlatform {
    PLATFORM(0),
    FACEBOOK(1),
    IOS(2),
    ANDROID(3),
    GOOGLE(4),
    GAMECENTER(5);

    private int code;

    private SocialPlatform(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
