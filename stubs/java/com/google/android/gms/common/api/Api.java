// Stand-in for com.google.android.gms.common.api.Api (Google Play services); only the type of the API constants.
package com.google.android.gms.common.api;

public final class Api<O> {
}
