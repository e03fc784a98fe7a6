// Stand-in for com.facebook.AccessToken (Facebook SDK); in-process, test members: setCurrentAccessToken(AccessToken), AccessToken(String token, String userId, String name), addFriend(String id, String name).
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A signed-in user. The token a test sets is both the current token and the user signed in on
 * the device; LoginManager.logOut clears only the current token, and a login makes the device
 * user current again.
 */
public final class AccessToken {

    private static volatile AccessToken current;
    private static volatile AccessToken deviceUser;

    private final String token;
    private final String userId;
    final String name;
    private volatile Set<String> permissions = Collections.emptySet();
    /** Friend id to name, in the order added; read by GraphRequest. */
    final Map<String, String> friends = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /** Test member: a user with no permissions granted yet and no friends. */
    public AccessToken(String token, String userId, String name) {
        this.token = token;
        this.userId = userId;
        this.name = name;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Test member: the token becomes current and its user is the one signed in on the device.
     * Null signs the device user out.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
        deviceUser = accessToken;
    }

    /**
     * For the stand-in's own use (LoginManager): makes the device user current with the given
     * permissions. Returns null when no user is signed in on the device.
     */
    public static AccessToken logInDeviceUser(Collection<String> asked) {
        AccessToken user = deviceUser;
        if (user != null) {
            user.permissions = Collections.unmodifiableSet(new LinkedHashSet<String>(asked));
            current = user;
        }
        return user;
    }

    /** For the stand-in's own use (LoginManager.logOut): clears the current token only. */
    public static void logOutCurrent() {
        current = null;
    }

    /** Test member: a friend that the friends request answers for this user. */
    public void addFriend(String id, String name) {
        friends.put(id, name);
    }

    /**
     * Always false here, unlike the SDK, which compares the token's expiry time with now.
     */
    public boolean isExpired() {
        return false;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /**
     * Always empty here, unlike the SDK's token, which keeps the permissions the user declined.
     */
    public Set<String> getDeclinedPermissions() {
        return Collections.emptySet();
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
