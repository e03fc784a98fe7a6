// Stand-in for com.amazon.ags.api.AmazonGamesClient (Amazon GameCircle); in-process, test member: setTestPlayer(String playerId, String alias, String avatarUrl).
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.player.AGSignedInListener;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;
import com.amazon.ags.api.player.RequestPlayerResponse;

import java.util.EnumSet;

/**
 * The service is always ready. The signed-in player is the one a test gave; no one can sign in
 * through the sign-in page. Callbacks are posted to the main looper.
 */
public final class AmazonGamesClient {

    private static volatile Player player;

    private final GamePlayerClient playerClient = new GamePlayerClient();

    private AmazonGamesClient() {
    }

    /** Test member: the signed-in player; a null playerId signs the player out. */
    public static void setTestPlayer(final String playerId, final String alias, final String avatarUrl) {
        if (playerId == null) {
            player = null;
            return;
        }
        player = new Player() {
            @Override
            public String getPlayerId() {
                return playerId;
            }

            @Override
            public String getAlias() {
                return alias;
            }

            @Override
            public String getAvatarUrl() {
                return avatarUrl;
            }
        };
    }

    /**
     * The activity and features are ignored in this stub. GameCircle binds through the activity
     * and enables only the features asked for.
     */
    public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        final AmazonGamesClient client = new AmazonGamesClient();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady(client);
            }
        });
    }

    public PlayerClient getPlayerClient() {
        return playerClient;
    }

    /** Reports signed out to the listener, since no one can sign in here. */
    public void showSignInPage(Object... userData) {
        final AGSignedInListener listener = playerClient.listener;
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSignedInStateChange(false);
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class GamePlayerClient implements PlayerClient {
        private volatile AGSignedInListener listener;

        @Override
        public void setSignedInListener(AGSignedInListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isSignedIn() {
            return player != null;
        }

        /** The response carries the player signed in when the callback is set. */
        @Override
        public AGResponseHandle<RequestPlayerResponse> getLocalPlayer(Object... userData) {
            return new AGResponseHandle<RequestPlayerResponse>() {
                @Override
                public void setCallback(final AGResponseCallback<RequestPlayerResponse> callback) {
                    final Player signedIn = player;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(new RequestPlayerResponse() {
                                @Override
                                public Player getPlayer() {
                                    return signedIn;
                                }
                            });
                        }
                    });
                }
            };
        }
    }
}
