// Stand-in for com.google.android.gms.nearby.Nearby (Google Play services Nearby); in-process: Connections links the clients of one JVM (the "air").
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.InProcessRegistry;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connections here joins the clients of one JVM through Air's map of stations, not through any
 * radio or network. A client's first call makes its station from the registry client's endpoint
 * and device ids. Every discoverer hears of every advertiser on another client. An accepted
 * request puts a link in both stations, and messages and disconnections follow those links. Each
 * callback is posted through InProcessRegistry rather than raised by a device, and every public
 * call on Air is synchronized on it.
 */
public final class Nearby {
    public static final Api<?> CONNECTIONS_API = new Api<Object>();
    public static final Connections Connections = new Air();

    private Nearby() {
    }

    /**
     * Each client is a station with the endpoint id and device id of its registry client.
     * Discoverers hear of every advertiser on another client; an accepted request links two
     * stations, and messages and disconnections travel over that link.
     */
    private static final class Air implements Connections {
        /** Any status other than 0 is a failure. */
        private static final int STATUS_REFUSED = 1;

        private final Map<GoogleApiClient, Station> stations = new HashMap<GoogleApiClient, Station>();

        private static final class Station {
            final String endpointId;
            final String deviceId;
            String advertisedName;
            /** Non-null while advertising. */
            Connections.ConnectionRequestListener advertiser;
            /**
             * Only passed back in onEndpointFound and never used for matching, so a discoverer
             * finds every advertiser on another client whatever service id it names; the library
             * reports only advertisers of that service id.
             */
            String serviceId;
            /** Non-null while discovering. */
            Connections.EndpointDiscoveryListener discoverer;
            /** Open connection requests, by requester endpoint id. */
            final Map<String, Request> requests = new HashMap<String, Request>();
            /** Links, by peer endpoint id. */
            final Map<String, Link> links = new HashMap<String, Link>();

            Station(InProcessRegistry.Client client) {
                endpointId = client.getEndpointId();
                deviceId = client.getDeviceId();
            }
        }

        private static final class Request {
            final Station from;
            final Connections.ConnectionResponseCallback callback;
            final Connections.MessageListener listener;

            Request(Station from, Connections.ConnectionResponseCallback callback,
                    Connections.MessageListener listener) {
                this.from = from;
                this.callback = callback;
                this.listener = listener;
            }
        }

        /** One end of a link: the peer, and this end's own message listener. */
        private static final class Link {
            final Station peer;
            final Connections.MessageListener listener;

            Link(Station peer, Connections.MessageListener listener) {
                this.peer = peer;
                this.listener = listener;
            }
        }

        private Station station(GoogleApiClient client) {
            Station station = stations.get(client);
            if (station == null) {
                station = new Station((InProcessRegistry.Client) client);
                stations.put(client, station);
            }
            return station;
        }

        private Station byEndpoint(String endpointId) {
            for (Station station : stations.values()) {
                if (station.endpointId.equals(endpointId)) {
                    return station;
                }
            }
            return null;
        }

        private static void found(Station discoverer, Station advertiser) {
            final Connections.EndpointDiscoveryListener listener = discoverer.discoverer;
            final String endpointId = advertiser.endpointId;
            final String deviceId = advertiser.deviceId;
            final String serviceId = discoverer.serviceId;
            final String name = advertiser.advertisedName;
            InProcessRegistry.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEndpointFound(endpointId, deviceId, serviceId, name);
                }
            });
        }

        private static void respond(final Connections.ConnectionResponseCallback callback, final String endpointId,
                final Status status, final byte[] payload) {
            InProcessRegistry.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionResponse(endpointId, status, payload);
                }
            });
        }

        /** Answers 8001 if the client is already advertising; the name defaults to the device id. */
        @Override
        public synchronized PendingResult<Connections.StartAdvertisingResult> startAdvertising(GoogleApiClient client,
                String name, AppMetadata appMetadata, long durationMillis,
                Connections.ConnectionRequestListener connectionRequestListener) {
            // appMetadata and durationMillis are ignored here, so advertising lasts until
            // stopAdvertising, where the library ends it once a nonzero duration has passed.
            Station station = station(client);
            final Status status;
            if (station.advertiser != null) {
                status = new Status(8001);
            } else {
                station.advertiser = connectionRequestListener;
                station.advertisedName = name != null ? name : station.deviceId;
                for (Station other : stations.values()) {
                    if (other != station && other.discoverer != null) {
                        found(other, station);
                    }
                }
                status = new Status(0);
            }
            return InProcessRegistry.<Connections.StartAdvertisingResult>pending(
                    new Connections.StartAdvertisingResult() {
                        @Override
                        public Status getStatus() {
                            return status;
                        }
                    });
        }

        /** Discoverers get onEndpointLost for the client. */
        @Override
        public synchronized void stopAdvertising(GoogleApiClient client) {
            Station station = station(client);
            if (station.advertiser == null) {
                return;
            }
            station.advertiser = null;
            final String endpointId = station.endpointId;
            for (Station other : stations.values()) {
                final Connections.EndpointDiscoveryListener listener = other.discoverer;
                if (other != station && listener != null) {
                    InProcessRegistry.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onEndpointLost(endpointId);
                        }
                    });
                }
            }
        }

        /** Answers 8002 if the client is already discovering, else reports every advertiser on another client. */
        @Override
        public synchronized PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
                long durationMillis, Connections.EndpointDiscoveryListener listener) {
            // durationMillis is ignored here as well, so discovery lasts until stopDiscovery
            // instead of ending after a nonzero duration as in the library.
            Station station = station(client);
            if (station.discoverer != null) {
                return InProcessRegistry.pending(new Status(8002));
            }
            station.discoverer = listener;
            station.serviceId = serviceId;
            for (Station other : stations.values()) {
                if (other != station && other.advertiser != null) {
                    found(station, other);
                }
            }
            return InProcessRegistry.pending(new Status(0));
        }

        @Override
        public synchronized void stopDiscovery(GoogleApiClient client, String serviceId) {
            // The service id is ignored, so any call ends this client's discovery whatever id it
            // gives, where the library stops discovery of that service id only.
            station(client).discoverer = null;
        }

        /** Reaches the advertiser's onConnectionRequest; an unknown endpoint is refused. */
        @Override
        public synchronized PendingResult<Status> sendConnectionRequest(GoogleApiClient client, String name,
                String remoteEndpointId, final byte[] payload,
                Connections.ConnectionResponseCallback connectionResponseCallback,
                Connections.MessageListener messageListener) {
            final Station station = station(client);
            Station advertiser = byEndpoint(remoteEndpointId);
            if (advertiser == null || advertiser == station || advertiser.advertiser == null) {
                // Refusals in this class carry status 1 rather than the status codes the library
                // defines for Nearby connections.
                respond(connectionResponseCallback, remoteEndpointId, new Status(STATUS_REFUSED), null);
                return InProcessRegistry.pending(new Status(STATUS_REFUSED));
            }
            advertiser.requests.put(station.endpointId,
                    new Request(station, connectionResponseCallback, messageListener));
            final Connections.ConnectionRequestListener listener = advertiser.advertiser;
            final String requesterName = name != null ? name : station.deviceId;
            InProcessRegistry.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionRequest(station.endpointId, station.deviceId, requesterName, payload);
                }
            });
            return InProcessRegistry.pending(new Status(0));
        }

        /** Links the two clients and answers the requester's onConnectionResponse with status 0. */
        @Override
        public synchronized PendingResult<Status> acceptConnectionRequest(GoogleApiClient client,
                String remoteEndpointId, byte[] payload, Connections.MessageListener messageListener) {
            Station station = station(client);
            Request request = station.requests.remove(remoteEndpointId);
            if (request == null) {
                return InProcessRegistry.pending(new Status(STATUS_REFUSED));
            }
            station.links.put(request.from.endpointId, new Link(request.from, messageListener));
            request.from.links.put(station.endpointId, new Link(station, request.listener));
            respond(request.callback, station.endpointId, new Status(0), payload);
            return InProcessRegistry.pending(new Status(0));
        }

        /** Answers the requester with a failing status. */
        @Override
        public synchronized PendingResult<Status> rejectConnectionRequest(GoogleApiClient client,
                String remoteEndpointId) {
            Station station = station(client);
            Request request = station.requests.remove(remoteEndpointId);
            if (request != null) {
                respond(request.callback, station.endpointId, new Status(STATUS_REFUSED), null);
            }
            return InProcessRegistry.pending(new Status(0));
        }

        /** Reaches the peer's onMessageReceived(sender endpoint id, bytes, true). */
        @Override
        public synchronized void sendReliableMessage(GoogleApiClient client, String remoteEndpointId,
                byte[] payload) {
            Station station = station(client);
            Link link = station.links.get(remoteEndpointId);
            if (link == null) {
                return;
            }
            final Connections.MessageListener listener = link.peer.links.get(station.endpointId).listener;
            final String senderId = station.endpointId;
            final byte[] bytes = payload.clone();
            InProcessRegistry.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessageReceived(senderId, bytes, true);
                }
            });
        }

        /** Removes the client's links; each peer gets onDisconnected once. */
        @Override
        public synchronized void stopAllEndpoints(GoogleApiClient client) {
            Station station = station(client);
            final String endpointId = station.endpointId;
            List<Link> links = new ArrayList<Link>(station.links.values());
            station.links.clear();
            for (Link link : links) {
                Link back = link.peer.links.remove(endpointId);
                if (back != null) {
                    final Connections.MessageListener listener = back.listener;
                    InProcessRegistry.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDisconnected(endpointId);
                        }
                    });
                }
            }
        }
    }
}
