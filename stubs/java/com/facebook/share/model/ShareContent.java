// Stand-in for com.facebook.share.model.ShareContent (Facebook SDK); abstract with no members, tests subclass it.
package com.facebook.share.model;

public abstract class ShareContent<P, E> {
}
