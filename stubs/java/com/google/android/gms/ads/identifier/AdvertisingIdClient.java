// Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient (Google Play services); answers one fixed id per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Gives one random id per process, without querying Play services as the real client does.
 */
public final class AdvertisingIdClient {
    private static final Info INFO = new Info(UUID.randomUUID().toString());

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return INFO;
    }

    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
