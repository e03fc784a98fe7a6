// Stand-in for com.facebook.GraphRequest (Facebook SDK); in-process Graph answering "me", "me/friends", "/" and "/me/likes" from the token and the recorded likes.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers from the token it was made with. executeAsync delivers on the main looper;
 * executeAndWait delivers on the calling thread before it returns. Without a token the response
 * carries an error and no JSON.
 */
public class GraphRequest {

    /** Cursor of the one page of likes; a request with it gets the empty last page. */
    private static final String LIKES_CURSOR = "end";
    /** User id to the ids of the objects that user liked, in the order liked. */
    private static final Map<String, Set<String>> likes = new HashMap<String, Set<String>>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;
    private GraphJSONObjectCallback objectCallback;
    private GraphJSONArrayCallback arrayCallback;

    /**
     * The httpMethod argument is ignored here, while the SDK's GraphRequest sends the request with
     * that method.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        GraphRequest request = new GraphRequest(accessToken, "me", null, HttpMethod.GET, null);
        request.objectCallback = callback;
        return request;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        GraphRequest request = new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, null);
        request.arrayCallback = callback;
        return request;
    }

    /** For the stand-in's own use (LikeDialog): records that the user liked the object. */
    public static void recordLike(String userId, String objectId) {
        synchronized (likes) {
            Set<String> liked = likes.get(userId);
            if (liked == null) {
                liked = new LinkedHashSet<String>();
                likes.put(userId, liked);
            }
            liked.add(objectId);
        }
    }

    public void executeAsync() {
        // The answer is built on the calling thread, and only its delivery is posted to the main
        // looper, whereas the SDK sends the request over the network on a background thread.
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(response);
            }
        });
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        deliver(response);
        return response;
    }

    private void deliver(GraphResponse response) {
        JSONObject json = response.getJSONObject();
        if (objectCallback != null) {
            objectCallback.onCompleted(json, response);
        } else if (arrayCallback != null) {
            arrayCallback.onCompleted(json == null ? null : json.optJSONArray("data"), response);
        } else if (callback != null) {
            callback.onCompleted(response);
        }
    }

    private GraphResponse answer() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError());
        }
        try {
            JSONObject json = new JSONObject();
            if ("me".equals(graphPath)) {
                json.put("id", accessToken.getUserId());
                json.put("name", accessToken.name);
            } else if ("me/friends".equals(graphPath)) {
                JSONArray data = new JSONArray();
                synchronized (accessToken.friends) {
                    for (Map.Entry<String, String> friend : accessToken.friends.entrySet()) {
                        data.put(item(friend.getKey(), friend.getValue()));
                    }
                }
                json.put("data", data);
            } else if ("/".equals(graphPath)) {
                String id = parameters.getString("id");
                json.put("id", id);
                json.put("name", id);
                json.put("link", id);
                json.put("likes", countLikes(id));
            } else if ("/me/likes".equals(graphPath)) {
                JSONArray data = new JSONArray();
                if (parameters.getString("after") == null) {
                    for (String id : likedBy(accessToken.getUserId())) {
                        data.put(item(id, id));
                    }
                }
                json.put("data", data);
                if (data.length() > 0) {
                    json.put("paging", new JSONObject().put("cursors", new JSONObject().put("after", LIKES_CURSOR)));
                }
            }
            return new GraphResponse(json, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject item(String id, String name) throws JSONException {
        return new JSONObject().put("id", id).put("name", name);
    }

    private static List<String> likedBy(String userId) {
        synchronized (likes) {
            Set<String> liked = likes.get(userId);
            return liked == null ? new ArrayList<String>() : new ArrayList<String>(liked);
        }
    }

    private static int countLikes(String objectId) {
        int count = 0;
        synchronized (likes) {
            for (Set<String> liked : likes.values()) {
                if (liked.contains(objectId)) {
                    count++;
                }
            }
        }
        return count;
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }
}
