/*
 * Sets up a two-device peer link over the Google Nearby Connections API and exposes it as a
 * ConnectSession. connect checks for Wi-Fi, connects the GoogleApiClient and, once it is
 * connected, shows a dialog to host or join. Hosting advertises and accepts incoming requests.
 * Joining discovers endpoints into a map that NearbyDeviceDialog polls, then sends a request to
 * the endpoint the user picks. The connected, hosting and remoteEndpointId fields are the shared
 * state: the Nearby callbacks set them, and the session reads them. Results reach the
 * ClientConnCallback through an executor, and failures reported by notifyConnectResult end in
 * resetConnection.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendedex.sdk.r.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AppIdentifier;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Google nearby connect strategy
 *
 */
class NearbyConnectStrategy implements ConnectStrategy, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, Connections.ConnectionRequestListener,
        Connections.EndpointDiscoveryListener, Connections.MessageListener {

	// Logger
	static final Logger LOG = LoggerFactory
	        .getLogger(NearbyConnectStrategy.class);

	// nearby connections api client
	private GoogleApiClient googleApiClient;

	/**
	 * Receives connect results and incoming messages; cleared to null after a disconnect.
	 */
	private ClientConnCallback connectCallback;

	// dialog shown while advertising as host
	WaitingAdvertiseDialog advertiseDialog;

	// dialog listing discovered endpoints
	NearbyDeviceDialog discoveryDialog;

	/**
	 * Session handed out by getSession; it reads this object's fields live, so it always
	 * reflects the current connection state.
	 */
	private ConnectSession dataChannel;

	/**
	 * Peer endpoint for write; null means no peer, and sends are then only logged.
	 */
	private String remoteEndpointId;

	/**
	 * True only after this device accepted an incoming request while advertising; false when it
	 * joined as a client or is not connected.
	 */
	private boolean hosting = false;

	/**
	 * Endpoint id to display name, in discovery order; recreated on each connect so old
	 * results do not carry over.
	 */
	private LinkedHashMap<String, String> endpoints;

	/**
	 * Set true by a successful accept or connection response; while it is true,
	 * onConnectionRequest refuses new requests.
	 */
	private boolean connected = false;

	/**
	 * Context for dialogs and string lookups; only connect sets it, so stopDiscovery and the
	 * callbacks need connect to have run first.
	 */
	Activity activity;

	/**
	 * Only builds the session object; the client and connection state are set up later by connect.
	 */
	NearbyConnectStrategy() {
		this.dataChannel = new ConnectSession() {
			@Override
			public final void write(byte[] b) {
				// 发送数据
				if (googleApiClient != null && remoteEndpointId != null
				        && b != null) {
					LOG.debug("send data ok: {} {} {}", googleApiClient,
					        remoteEndpointId, b);
					// Sends on the reliable channel to the single stored peer; the returned result
					// is ignored here.
					Nearby.Connections.sendReliableMessage(googleApiClient,
					        remoteEndpointId, b);
				} else {
					LOG.debug("mGoogleApiClient:{} other:{} b:{}",
					        googleApiClient, remoteEndpointId, b);
				}
			}

			@Override
			public final boolean isHost() {
				return hosting;
			}

			@Override
			public final boolean isConnected() {
				return connected;
			}

			@Override
			public final void close() {
				// 断开连接
				if (googleApiClient != null && remoteEndpointId != null) {
					googleApiClient.disconnect();
					resetConnection();
				}
			}
		};
	}

	@Override
	public final void connect(Activity activity,
	        ClientConnCallback callback, Object... objects) {
		// App连接
		LOG.info("NearbyOp startAppConnect.......");
		this.endpoints = new LinkedHashMap<String, String>();
		this.activity = activity;
		this.connectCallback = callback;
		// Clears peer and role state left from any earlier session before this attempt starts.
		this.remoteEndpointId = null;
		this.hosting = false;
		this.connected = false;
		// Nearby is only attempted on Wi-Fi; without a connected or connecting Wi-Fi network the
		// attempt fails straight away through the executor.
		ConnectivityManager connManager = (ConnectivityManager) this.activity
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager
		        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isConnected = networkInfo != null
		        && networkInfo.isConnectedOrConnecting();
		if (!isConnected) {
			LOG.debug("startAdvertising: not connected to WiFi network.");
			notifyConnectResult(false);
		} else {
			// 获取GoogleApiClient
			if (this.googleApiClient == null) {
				this.googleApiClient = new GoogleApiClient.Builder(activity)
				        .addConnectionCallbacks(this)
				        .addOnConnectionFailedListener(this)
				        .addApi(Nearby.CONNECTIONS_API).build();
			}
			// If already connected, the host/join choice shows now; if connecting, onConnected
			// shows it later; otherwise connecting starts and the callbacks continue.
			if (googleApiClient.isConnected()) {
				showConnectOptions(activity);
			} else if (googleApiClient.isConnecting()) {
				LOG.debug("google is connecting");
			} else {
				this.googleApiClient.connect();
			}
		}
	}

	/**
	 * Runs on the executor, so the callback is never invoked on the calling thread; a failure
	 * resets state, and the reset reports it.
	 */
	protected final void notifyConnectResult(final boolean isSuccess) {
		final NearbyConnectStrategy self = this;
		AppUtils.getExecutor().execute(new Runnable() {
			@Override
			public final void run() {
				// 通知连接结果
				if (isSuccess && self.connectCallback != null) {
					self.connectCallback.connectCallback(isSuccess);
				}
				if (!isSuccess) {
					self.resetConnection();
				}
			}
		});
	}

	/**
	 * The callback gets false here, once for each failure through notifyConnectResult. It is kept,
	 * so a later attempt from the same dialog still reports to it.
	 */
	protected final void resetConnection() {
		final NearbyConnectStrategy self = this;
		AppUtils.getExecutor().execute(new Runnable() {
			@Override
			public final void run() {
				self.connected = false;
				self.hosting = false;
				if (self.connectCallback != null) {
					self.connectCallback.connectCallback(false);
				}
				self.remoteEndpointId = null;
			}
		});
	}

	/**
	 * Both buttons start a 30-second Nearby operation, and its result callback opens the next
	 * dialog (waiting or device list).
	 */
	private void showConnectOptions(final Activity activity) {
		final AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
		// The right_text view works as the cancel control; cancelling reports failure, which
		// resets the state.
		TextView cancelView = (TextView) dialog.findViewById(R.id.right_text);
		cancelView.setText(android.R.string.cancel);
		cancelView.setOnClickListener(
		        new View.OnClickListener() {

			        @Override
			        public void onClick(View v) {
				        dialog.cancel();
				        notifyConnectResult(false);
			        }

		        });
		dialog.setTitle(R.string.nearby_connection);
		dialog.setMessage(R.string.bluetooth_option);
		dialog.setPositiveButton(R.string.client_create_host,
		        new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        LOG.debug("startAdvertising");

				        // Advertises with this app's package name as the only identifier and no
				        // name; this object receives the incoming requests.
				        List<AppIdentifier> list = new ArrayList<AppIdentifier>();
				        list.add(new AppIdentifier(activity.getApplication()
				                .getPackageName()));
				        AppMetadata appMetadata = new AppMetadata(list);
				        // advertise for 30 seconds
				        Nearby.Connections
				                .startAdvertising(googleApiClient, null,
				                        appMetadata, 30000, NearbyConnectStrategy.this)
				                .setResultCallback(
				                        new StartAdvertisingCallback(
				                                NearbyConnectStrategy.this));
			        }
		        });
		dialog.setNegativeButton(R.string.client_connect_host,
		        new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        // Discovery uses the service id from resources; this object receives found
				        // and lost endpoints into the map.
				        String serviceId = activity
				                .getString(R.string.google_play_services_app_id);
				        LOG.debug("startDiscovery:{}", serviceId);
				        // discover for 30 seconds
				        Nearby.Connections
				                .startDiscovery(googleApiClient, serviceId,
				                        30000, NearbyConnectStrategy.this)
				                .setResultCallback(
				                        new StartDiscoveryCallback(
				                                NearbyConnectStrategy.this));
			        }
		        });
		dialog.show();
	}

	/**
	 * Called when the device list stops; it uses the same service id as startDiscovery, and any
	 * exception is only logged.
	 */
	protected final void stopDiscovery() {
		String serviceId = this.activity
		        .getString(R.string.google_play_services_app_id);
		try {
			Nearby.Connections.stopDiscovery(googleApiClient, serviceId);
		} catch (Exception e) {
			LOG.warn("Exception", e);
		}
	}

	/**
	 * Returns the same session object every time, whether or not a connection exists.
	 */
	@Override
	public final ConnectSession getSession() {
		// 获取数据通道
		return dataChannel;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// GoogleApiClient 连接失败
		LOG.debug("onConnectionFailed() called, result: {}", result);
		// If the client cannot connect, the attempt ends as a failed connect.
		notifyConnectResult(false);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// GoogleApiClient 连接成功
		showConnectOptions(activity);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// GoogleApiClient 连接被暂停
		LOG.info("onConnectionSuspended:{}", cause);
		// Reconnects the same client; the resulting onConnected shows the choice dialog again.
		googleApiClient.reconnect();
	}

	/**
	 * Called from the device list with the tapped endpoint; the second argument is only logged.
	 */
	protected final void connectTo(String remoteEndpointId,
	        String remoteDeviceId) {
		LOG.debug("connectTo:{}:{}", remoteEndpointId, remoteDeviceId);
		final NearbyConnectStrategy self = this;
		Nearby.Connections.sendConnectionRequest(googleApiClient,
		        null, // name that will appear to other devices
		        remoteEndpointId, // endpoint id to connect to
		        null,
		        new Connections.ConnectionResponseCallback() {
			        @Override
			        public void onConnectionResponse(String remoteEndpointId,
			                Status status, byte[] bytes) {
				        LOG.debug("connect status:{}", status);
				        // On success this device becomes the non-hosting peer, and closing the
				        // list triggers its onStop, which stops discovery.
				        if (status.isSuccess()) {
					        self.remoteEndpointId = remoteEndpointId;
					        self.connected = true;
					        self.hosting = false;
					        self.discoveryDialog.cancel();//success stop discovery and close dialog
					        notifyConnectResult(true);
				        } else {
					        notifyConnectResult(false);
				        }
			        }
		        }, this);
	}

	/**
	 * Host side: a request that arrives while connected is refused; otherwise it is accepted,
	 * passing the requester's bytes back, and this object receives its messages.
	 */
	@Override
	public void onConnectionRequest(final String remoteEndpointId,
	        String remoteDeviceId, String appId, byte[] bytes) {
		if (connected) {
			Nearby.Connections.rejectConnectionRequest(googleApiClient,
			        remoteEndpointId);
		} else {
			final NearbyConnectStrategy self = this;
			Nearby.Connections
			        .acceptConnectionRequest(googleApiClient, remoteEndpointId,
			                bytes, this)
			        .setResultCallback(new ResultCallback<Status>() {
				        @Override
				        public void onResult(Status status) {
					        LOG.info("connect status:{}", status);
					        if (status.isSuccess()) {
						        // The waiting dialog closes before the state is set, and then
						        // success is reported through the executor.
						        self.advertiseDialog.cancel();
						        LOG.debug("connect success");
						        self.remoteEndpointId = remoteEndpointId;
						        self.connected = true;
						        self.hosting = true;
						        notifyConnectResult(true);
					        } else {
						        LOG.info("status fail:{}", status);
						        notifyConnectResult(false);
					        }
				        }
			        });
		}
	}

	/**
	 * Losing the peer ends the session: endpoints are stopped, false is reported directly, the
	 * client disconnects, and the callback is dropped, so a new connect needs a new callback.
	 */
	@Override
	public void onDisconnected(String endpointId) {
		try {
			Nearby.Connections.stopAllEndpoints(googleApiClient);
		} catch (Exception e) {
			LOG.warn("Exception", e);
		}
		LOG.info("onDisconnected:{}", endpointId);
		this.connected = false;
		this.hosting = false;
		connectCallback.connectCallback(false);
		googleApiClient.disconnect();
		connectCallback = null;
		remoteEndpointId = null;
	}

	/**
	 * Each payload goes to the callback unchanged, whether it was sent reliably or not.
	 */
	@Override
	public void onMessageReceived(String endpointId, byte[] payload, boolean isReliable) {
		// 消息接受
		connectCallback.readCallback(payload);
	}

	/**
	 * Returns a snapshot in discovery order, so the list dialog iterates a copy while the found
	 * and lost callbacks keep changing the map.
	 */
	protected final Map<String, String> getEndpoints() {
		return new LinkedHashMap<String, String>(endpoints);
	}

	@Override
	public void onEndpointFound(String endpointId, String deviceId,
	        String serviceId, String endpointName) {
		// 发现终端
		// connect to the device on an user event
		LOG.debug(
		        "onEndpointFound endpointId:{} deviceId:{} serviceId:{} endpointName:{}",
		        endpointId, deviceId, serviceId, endpointName);
		// A repeated endpoint id keeps its first position in the map but takes the newest name.
		endpoints.put(endpointId, endpointName);
	}

	@Override
	public void onEndpointLost(String endpointId) {
		// 丢失发现的终端
		// remove the device from the list of known devices
		LOG.debug("onEndpointLost endpointId:{}", endpointId);
		// Removing an id that was never found changes nothing.
		endpoints.remove(endpointId);
	}

	/**
	 * Waiting dialog shown while advertising.
	 */
	final class WaitingAdvertiseDialog extends AlertDialogBuilder {

		/**
		 * The enclosing strategy; the cancel handler uses its client and reports failure to it.
		 */
		private NearbyConnectStrategy owner;

		public WaitingAdvertiseDialog(Context context) {
			super(context);
			owner = NearbyConnectStrategy.this;
			setContentView(new ProgressBar(context));
			setTitle(R.string.client_waiting_connect);
			final WaitingAdvertiseDialog dialog = this;
			TextView textView = (TextView) dialog.findViewById(R.id.right_text);
			textView.setText(android.R.string.cancel);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A failing stop is only logged, so failure is still reported and the dialog
					// still closes.
					try {
						Nearby.Connections.stopAdvertising(owner.googleApiClient);
					} catch (Exception e) {
						LOG.warn("Exception", e);
					}
					owner.notifyConnectResult(false);
					dialog.cancel();
				}
			});
		}
	}
}
