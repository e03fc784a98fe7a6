/*
 * Wraps the Facebook SDK for login, logout, profile and friend loading, page-like queries, and the
 * like, share and app-invite dialogs, and reports outcomes through small callback interfaces. The
 * constructor initializes the SDK and creates one CallbackManager. The login manager and every
 * dialog register against that manager. The hosting activity must pass its onActivityResult calls
 * to this object, or none of those registered callbacks fire. Most operations first check the
 * current access token and end early with a failure or null result when it is missing or expired.
 * Graph reads run through the SDK's async execution, except the paged likes query, which blocks on
 * the AppUtils executor.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.internal.LikeContent;
import com.facebook.share.internal.LikeDialog;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookCalls {
    static final Logger logger = LoggerFactory.getLogger(FacebookCalls.class);
    /**
     * Shared by the login manager and every dialog registered below; results only reach their
     * callbacks when onActivityResult passes activity results into it.
     */
    private CallbackManager callbackManager;

    public FacebookCalls(Context context) {
        // The SDK is initialized before the callback manager is created, so the SDK calls made
        // later in this class find it ready.
        FacebookSdk.sdkInitialize(context);
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * With no usable token, this registers loginCallback on the shared manager and starts the
     * read-permission login flow, and the outcome arrives later via onActivityResult. With a valid
     * token, no dialog appears: success is reported at once, during this call, with a LoginResult
     * built from the token's granted and declined permissions.
     */
    public void login(final Activity context, final Collection<String> permissions, final LoginCallback loginCallback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            LoginManager loginManager = LoginManager.getInstance();
            // Registration happens before the login starts so the result is routed to
            // loginCallback when the login activity returns.
            loginManager.registerCallback(callbackManager, loginCallback);
            loginManager.logInWithReadPermissions(context, permissions);
        } else {
            if (loginCallback != null) {
                loginCallback.onSuccess(new LoginResult(accessToken, accessToken.getPermissions(), accessToken.getDeclinedPermissions()));
            }
        }
    }

    /**
     * When the SDK says the invite dialog can be shown, success maps to true and cancel or error
     * map to false. When it cannot be shown, false is still delivered, but through a task on the
     * AppUtils executor rather than inside this call.
     */
    public void appInvites(final Activity context, final String appLinkUrl, final String previewImageUrl, final AppInviteCallback callback) {
        logger.info("appInvites:{}", AppInviteDialog.canShow());
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();

            AppInviteDialog dialog = new AppInviteDialog(context);
            // Registered on the shared manager, so these methods only run after onActivityResult
            // forwards the dialog's result.
            dialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    logger.info("invite result:{}", result.getData());
                    logger.info("invite result:{}", result.getData().keySet());
                    callback.status(true);
                }

                @Override
                public void onCancel() {
                    callback.status(false);
                }

                @Override
                public void onError(FacebookException error) {
                    callback.status(false);
                    logger.warn("error", error);
                }
            });
            dialog.show(content);
        } else {
            AppUtils.getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    callback.status(false);
                }
            });
        }
    }

    /**
     * Call this from the hosting activity's onActivityResult. It hands the result to the shared
     * CallbackManager, which dispatches it to whichever login or dialog callback was registered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.info("facebook onActivityResult");
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void logOut() {
        // Clears the SDK's current login, so later token checks here see no token until the next
        // login.
        LoginManager.getInstance().logOut();
    }

    /**
     * Requests the current user's profile. With no valid token, the callback is invoked at once
     * with both arguments null, so callbacks must cope with a null object.
     */
    public void loadMe(final GraphRequest.GraphJSONObjectCallback graphJSONObjectCallback) {
        logger.info("facebook load my data");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            logger.warn("facebook token error");
            graphJSONObjectCallback.onCompleted(null, null);
        } else {
            logger.info("facebook start to load me");
            GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), graphJSONObjectCallback).executeAsync();
        }
    }

    /**
     * True only when a token exists and has not expired, the same test the other methods use as
     * their guard.
     */
    public boolean isTokenLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same token guard as loadMe: without a valid token, the callback gets null, null at once and
     * no request is made.
     */
    public void loadFriend(final GraphRequest.GraphJSONArrayCallback graphJSONArrayCallback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            graphJSONArrayCallback.onCompleted(null, null);
        } else {
            GraphRequest.newMyFriendsRequest(accessToken, graphJSONArrayCallback).executeAsync();
        }
    }

    /**
     * Gathers every page of /me/likes into one JsonObject shaped {"data": [...]} and hands it to
     * callback from the AppUtils executor. Without a valid token, the callback receives null
     * instead, also from the executor.
     */
    public void queryLikedStatus(final ArgCallback<JsonObject> callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            AppUtils.getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    logger.warn("user not login");
                    callback.callback(null);
                }

            });
            return;
        }

        AppUtils.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                final JsonObject result = new JsonObject();
                final JsonArray data = new JsonArray();
                result.add("data", data);
                // The anonymous response callback writes the next cursor here and the loop below
                // reads it; because the request is synchronous, the write happens before the read.
                final AtomicReference<String> nextPage = new AtomicReference<String>();

                // Page through /me/likes until the cursor runs out
                while (true) {
                    Bundle parameters = new Bundle();
                    // The first pass has no cursor, so the first page is fetched; later passes ask
                    // for the page after the stored cursor.
                    if (nextPage.get() != null) {
                        parameters.putString("after", nextPage.get());
                    }
                    logger.debug("queryLikedStatus: start");
                    GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/likes", parameters, HttpMethod.GET, new GraphRequest.Callback() {

                        @Override
                        public void onCompleted(GraphResponse response) {
                            try {
                                // This log line dereferences response before the null check below.
                                // A null response lands in the catch, which ends the paging.
                                logger.debug("queryLikedStatus: loop:{}", response.getJSONObject());
                                if (response != null && response.getError() == null && response.getJSONObject().has("data")) {
                                    JSONObject json = response.getJSONObject();
                                    JsonArray moreData = (new Gson()).fromJson(json.getJSONArray("data").toString(), JsonArray.class);
                                    data.addAll(moreData);
                                    // An empty page ends the paging. For example, pages of 25, 25
                                    // and 0 items take three requests and leave 50 entries in
                                    // data.
                                    if (moreData.size() == 0) {
                                        nextPage.set(null);
                                    } else {
                                        // The next cursor is paging.cursors.after; a response
                                        // without that structure throws a JSONException, which the
                                        // catch turns into the end of paging.
                                        nextPage.set(json.getJSONObject("paging").getJSONObject("cursors").getString("after"));
                                    }
                                } else {
                                    nextPage.set(null);
                                }
                            } catch (Exception e) {
                                logger.warn("Exception", e);
                                nextPage.set(null);
                            }
                        }
                    });
                    // executeAndWait blocks this executor thread until onCompleted has run, so
                    // nextPage reflects this response when it is checked.
                    graphRequest.executeAndWait();
                    if (nextPage.get() == null) {
                        break;
                    }
                }
                // Delivered even after an error or exception, holding whatever pages were gathered
                // before it.
                callback.callback(result);
            }

        });
    }

    /**
     * Fetches likes, name, picture and link for one Graph object by passing its id as a parameter
     * on the root path. The response JSON is converted to a Gson JsonObject for the callback; an
     * error response gives null.
     */
    public void queryObjectId(String objectId, final ArgCallback<JsonObject> callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            AppUtils.getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    logger.warn("user not login");
                    callback.callback(null);
                }

            });
            return;
        }

        Bundle parameters = new Bundle();
        parameters.putString("id", objectId);
        parameters.putString("fields", "likes,name,picture,link");
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/", parameters, HttpMethod.GET, new GraphRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null && response.getError() == null) {
                    callback.callback((new Gson()).fromJson(response.getJSONObject().toString(), JsonObject.class));
                } else {
                    logger.info("queryObjectId error:{}", response.getError());
                    callback.callback(null);
                }

            }
        });
        graphRequest.executeAsync();
    }

    /**
     * Opens the like dialog for objectId and reports whether the object ended up liked. A null
     * objectId or a missing or expired token fails at once, before any dialog is built.
     */
    public void likePage(final Activity context, String objectId, LikeView.ObjectType objectType, final LikeCallback callback) {
        logger.debug("share is started....");
        if (objectId == null) {
            if (callback != null) {
                callback.status(false);
                logger.warn("likePage fail for url null!");
            }
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            logger.warn("likePage fail for accessToken null!");
            callback.status(false);
            return;
        }

        LikeDialog dialog = new LikeDialog(context);
        dialog.registerCallback(callbackManager, new FacebookCallback<LikeDialog.Result>() {
            @Override
            public void onSuccess(LikeDialog.Result result) {
                boolean ok = false;
                try {
                    logger.info("like page data:{}", result.getData());
                    // Bundle.getBoolean gives false when object_is_liked is absent; any exception
                    // while reading the data is caught, leaving ok false.
                    ok = result.getData().getBoolean("object_is_liked");
                } catch (Exception e) {
                    logger.warn("Exception", e);
                }
                callback.status(ok);
            }

            @Override
            public void onCancel() {
                callback.status(false);
            }

            @Override
            public void onError(FacebookException error) {
                logger.warn("share error", error);
                callback.status(false);
            }
        });
        // The object type goes into LikeContent as the type's string ("page", "open_graph").
        dialog.show(new LikeContent.Builder().setObjectId(objectId).setObjectType(objectType.toString()).build());

    }

    /**
     * Shows the share dialog and reports true only on success. Null content, a missing or expired
     * token, a content class the dialog cannot show, cancel, and error all report false.
     */
    public void share(final Activity context, final ShareContent<?, ?> shareContent, final ShareCallback callback) {
        logger.debug("share is started....");
        if (shareContent == null) {
            if (callback != null) {
                callback.status(false);
                logger.warn("share fail for shareContent null!");
            }
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            logger.warn("share fail for accessToken null!");
            callback.status(false);
            return;
        }
        ShareDialog dialog = new ShareDialog(context);
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                callback.status(true);
            }

            @Override
            public void onCancel() {
                callback.status(false);
            }

            @Override
            public void onError(FacebookException error) {
                logger.warn("share error", error);
                callback.status(false);
            }
        });
        // The check is on the content's class; when it fails, the dialog registered above is never
        // shown and false is reported directly.
        if (!ShareDialog.canShow(shareContent.getClass())) {
            callback.status(false);
            logger.warn("share can not show type:{}!", callback.getClass());
            return;
        } else {
            logger.debug("share dialog is start to Show");
            dialog.show(shareContent);
        }

    }

    /**
     * Receives true only when the invite dialog reports success.
     */
    public interface AppInviteCallback {
        void status(boolean ok);
    }

    /**
     * Extends the raw FacebookCallback type, so implementers override onSuccess(Object) and
     * receive the LoginResult as an Object.
     */
    public interface LoginCallback extends FacebookCallback {
    }

    public interface ShareCallback {
        void status(boolean ok);
    }

    public interface LikeCallback {
        void status(boolean ok);
    }
}
