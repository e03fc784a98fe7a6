// Stand-in for com.google.android.gms.nearby.connection.AppIdentifier (Google Play services Nearby); the stand-in does not match advertised apps.
package com.google.android.gms.nearby.connection;

public final class AppIdentifier {

    public AppIdentifier(String identifier) {
    }
}
