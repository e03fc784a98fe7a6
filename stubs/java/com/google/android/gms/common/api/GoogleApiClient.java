// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services); build() makes an in-process client, see InProcessRegistry.Client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public abstract void connect();

    public abstract void disconnect();

    public abstract void reconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * APIs and scopes are accepted but not checked. Failure listeners are not kept, since the
     * stand-in never fails a connection.
     */
    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The API is not kept, so build() works with none, unlike Play services, which throws
         * then.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        /** Each client gets its own id, player id, Nearby endpoint id and device id. */
        public GoogleApiClient build() {
            return new InProcessRegistry.Client(callbacks);
        }
    }
}
