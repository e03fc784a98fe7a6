// Stand-in for com.facebook.FacebookException (Facebook SDK); type only, never thrown by the stand-ins.
package com.facebook;

public class FacebookException extends RuntimeException {
}
