/*
 * Connects the Twitter sign-in to the authentication flow under the service name "twitter".
 * authenticate() runs Twitter.authorize() in the context given by setContext(), then turns the new
 * credentials into an authData object via getAuthData(). restoreAuthentication() writes saved
 * authData back into the Twitter instance, and deauthenticate() clears it. That Twitter object is
 * the only state and is shared with whoever created this provider, so sign-in, restore and
 * sign-out all overwrite the same fields.
 */
package com.calralix.cloud.mb;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitterによる認証を提供するクラスです。authData のサービス名は "twitter" です。<br>
 * authData には Twitter のユーザーID ("id")、スクリーンネーム、コンシューマーキー、
 * アクセストークンとシークレットが入ります。
 */
class TwitterAuthenticationProvider extends NCMBAuthenticationProvider {

    private static final String AUTH_TYPE = "twitter";

    /**
     * Keys inside the "twitter" authData object; restoreAuthentication() requires id, oauth_token
     * and oauth_token_secret, while screen_name is optional.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_SCREEN_NAME = "screen_name";
    private static final String KEY_CONSUMER_KEY = "oauth_consumer_key";
    private static final String KEY_TOKEN = "oauth_token";
    private static final String KEY_TOKEN_SECRET = "oauth_token_secret";

    private final Twitter twitter;
    /**
     * The dialog of the sign-in is shown in this context. NCMBTwitterUtils sets it before each
     * sign-in.
     */
    private Context context;

    TwitterAuthenticationProvider(Twitter twitter) {
        this.twitter = twitter;
    }

    void setContext(Context context) {
        this.context = context;
    }

    @Override
    String getAuthType() {
        return AUTH_TYPE;
    }

    /**
     * サーバーに保存する認証情報を作ります。
     *
     * @param token アクセストークン
     * @param tokenSecret アクセストークンシークレット
     * @param userId TwitterのユーザーID
     * @param screenName スクリーンネーム
     * @return authData の "twitter" の値
     */
    JSONObject getAuthData(String token, String tokenSecret, String userId, String screenName)
            throws JSONException {
        JSONObject authData = new JSONObject();
        authData.put(KEY_ID, userId);
        authData.put(KEY_SCREEN_NAME, screenName);
        // The consumer key is read from Twitter at call time, so whatever key is set then is the
        // one saved.
        authData.put(KEY_CONSUMER_KEY, twitter.getConsumerKey());
        authData.put(KEY_TOKEN, token);
        authData.put(KEY_TOKEN_SECRET, tokenSecret);
        return authData;
    }

    /**
     * Twitterのサインインのダイアログを表示し、成功した場合はその認証情報を通知します。
     */
    @Override
    void authenticate(final NCMBAuthenticationCallback callback) {
        // Without a context the dialog cannot be shown, so the callback gets an error at once and
        // no request is sent.
        if (context == null) {
            callback.onError(new IllegalStateException("A context is needed to show the Twitter sign-in."));
            return;
        }
        twitter.authorize(context, new Twitter.AuthorizeCallback() {
            @Override
            public void onSuccess() {
                try {
                    // Twitter has already stored the new credentials when onSuccess runs, so they
                    // are read back through its getters.
                    callback.onSuccess(getAuthData(twitter.getAuthToken(), twitter.getAuthTokenSecret(),
                            twitter.getUserId(), twitter.getScreenName()));
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    /**
     * 保存された認証情報をTwitterに設定します。nullの場合は消します。
     */
    @Override
    boolean restoreAuthentication(JSONObject authData) {
        // A null authData counts as a successful restore of the signed-out state.
        if (authData == null) {
            deauthenticate();
            return true;
        }
        try {
            // Everything is read before anything is set, so bad data leaves Twitter as it was.
            String userId = authData.getString(KEY_ID);
            String token = authData.getString(KEY_TOKEN);
            String tokenSecret = authData.getString(KEY_TOKEN_SECRET);
            twitter.setUserId(userId);
            twitter.setAuthToken(token);
            twitter.setAuthTokenSecret(tokenSecret);
            // optString with a null fallback lets a record without screen_name still restore,
            // leaving the screen name null.
            twitter.setScreenName(authData.optString(KEY_SCREEN_NAME, null));
            return true;
        } catch (JSONException e) {
            // false reports unreadable data, and the Twitter fields keep their previous values.
            return false;
        }
    }

    @Override
    void deauthenticate() {
        twitter.setAuthToken(null);
        twitter.setAuthTokenSecret(null);
        twitter.setUserId(null);
        twitter.setScreenName(null);
    }
}
