// Stand-in for com.google.android.gms.nearby.connection.AppMetadata (Google Play services Nearby); the stand-in does not match advertised apps.
package com.google.android.gms.nearby.connection;

import java.util.List;

public final class AppMetadata {

    public AppMetadata(List<AppIdentifier> appIdentifiers) {
    }
}
