/*
 * Stands in for com.facebook.AccessToken of Facebook's Android SDK 3.x: a token obtained before,
 * for Session.open. Only the factory the provider calls.
 */
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {
    final String token;
    final Date expires;

    private AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken, expirationTime);
    }
}
