/*
 * Signs a user in with Facebook and turns the result into the authData entry the backend stores.
 * authenticate stores the callback and opens a read session on the main thread. The session's
 * status callback then either asks for the user's Graph profile and answers success with id, token
 * and expiry, or answers cancel or error when the session closes. The sign-in activity's result
 * must be forwarded through onActivityResult for the session to finish, and takeCallback makes
 * each sign-in answer at most once. restoreAuthentication rebuilds a session from stored authData,
 * and deauthenticate drops and closes it.
 */
package com.calralix.cloud.mb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebookによる認証を提供するクラスです。authData のサービス名は "facebook" です。<br>
 * authData には Facebook のユーザーID ("id")、アクセストークンと有効期限が入ります。<br>
 * サインインは setActivity で設定した Activity から Facebook のセッションを読み取り用に開きます。
 * その Activity の onActivityResult から NCMBFacebookUtils.finishAuthentication を呼び出してください。
 */
class FacebookAuthenticationProvider extends NCMBAuthenticationProvider {

    private static final String AUTH_TYPE = "facebook";

    private static final String KEY_ID = "id";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRATION_DATE = "expiration_date";

    private final Context applicationContext;
    private final String applicationId;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Activity activity;
    private int activityCode;
    private Collection<String> permissions = Collections.emptyList();

    /**
     * The session this provider currently owns. statusCallback ignores every other session, and
     * this field is replaced on each sign-in and restore.
     */
    private Session session;
    private String userId;
    /**
     * The sign-in in progress is answered here once, then this is cleared.
     */
    private NCMBAuthenticationCallback currentCallback;

    FacebookAuthenticationProvider(Context context, String appId) {
        this.applicationContext = context;
        this.applicationId = appId;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    void setActivityCode(int activityCode) {
        this.activityCode = activityCode;
    }

    void setPermissions(Collection<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    String getAuthType() {
        return AUTH_TYPE;
    }

    /**
     * サーバーに保存する認証情報を作ります。
     *
     * @param facebookId FacebookのユーザーID
     * @param accessToken アクセストークン
     * @param expirationDate アクセストークンの有効期限
     * @return authData の "facebook" の値
     */
    JSONObject getAuthData(String facebookId, String accessToken, Date expirationDate) throws JSONException {
        JSONObject authData = new JSONObject();
        authData.put(KEY_ID, facebookId);
        authData.put(KEY_ACCESS_TOKEN, accessToken);
        // {"__type":"Date","iso":...}, like every date the library sends.
        authData.put(KEY_EXPIRATION_DATE, NCMB.maybeEncodeJSONObject(expirationDate, true));
        return authData;
    }

    /**
     * サインインしたFacebookのユーザーIDを返します。
     */
    String getUserId() {
        return userId;
    }

    Session getSession() {
        return session;
    }

    /**
     * Facebookのセッションを読み取り用に開きます。結果は onActivityResult の後に通知されます。
     */
    @Override
    void authenticate(NCMBAuthenticationCallback callback) {
        // A sign-in still waiting for its result is given up.
        answerCancel();
        synchronized (this) {
            currentCallback = callback;
        }
        // The callback is already stored, so a missing activity is reported through it as an error
        // instead of being thrown.
        if (activity == null) {
            answerError(new IllegalStateException("An activity is needed to open the Facebook session."));
            return;
        }
        // The sign-in starts an activity, so the session is opened on the main thread:
        // NCMBFacebookUtils calls this from a background task.
        final Activity signInActivity = activity;
        final int requestCode = activityCode;
        // The permissions are copied here, so changing them after this call does not affect the
        // sign-in already posted.
        final ArrayList<String> readPermissions = new ArrayList<String>(permissions);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A fresh session is assigned before it opens, so status calls from any older
                // session fail the identity check in statusCallback.
                session = new Session.Builder(applicationContext).setApplicationId(applicationId).build();
                session.openForRead(new Session.OpenRequest(signInActivity)
                        .setPermissions(readPermissions)
                        .setRequestCode(requestCode)
                        .setCallback(statusCallback));
            }
        });
    }

    private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session openedSession, SessionState state, Exception exception) {
            // Calls from a session that was since replaced, or cleared by deauthenticate, are
            // dropped so they cannot answer the current sign-in.
            if (openedSession != session) {
                return;
            }
            // States that are neither opened nor closed, such as opening, leave the sign-in
            // pending.
            if (state.isOpened()) {
                // The backend stores the Facebook user id, which the session does not carry.
                Request.newMeRequest(openedSession, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user == null) {
                            answerError(new FacebookException("The Facebook user could not be read."));
                            return;
                        }
                        // The id is stored before answering, so getUserId already returns it when
                        // the callback runs.
                        userId = user.getId();
                        try {
                            answerSuccess(getAuthData(userId, openedSession.getAccessToken(),
                                    openedSession.getExpirationDate()));
                        } catch (JSONException e) {
                            answerError(e);
                        }
                    }
                }).executeAsync();
            } else if (state.isClosed()) {
                // A user cancelling the login is reported as a cancel, not as an error.
                if (exception instanceof FacebookOperationCanceledException) {
                    answerCancel();
                } else {
                    // A close without an exception still needs something to pass to onError, so
                    // one is made.
                    answerError(exception != null ? exception : new FacebookException("The Facebook session closed."));
                }
            }
        }
    };

    /**
     * サインインの Activity の結果をセッションに渡します。
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no session, are ignored. The activity set by
        // setActivity is handed to the session.
        if (session != null && requestCode == activityCode) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * 保存された認証情報でセッションを開きます。nullの場合はセッションを閉じます。
     */
    @Override
    boolean restoreAuthentication(JSONObject authData) {
        // Null authData closes the session and clears the id, and counts as success.
        if (authData == null) {
            deauthenticate();
            return true;
        }
        try {
            // A missing id or token throws before anything is assigned, so the method returns
            // false with session and userId unchanged.
            String id = authData.getString(KEY_ID);
            String token = authData.getString(KEY_ACCESS_TOKEN);
            // The expiry is optional: anything that does not decode to a Date opens the token with
            // a null expiry.
            Object expiration = NCMB.decodeJSONObject(authData.opt(KEY_EXPIRATION_DATE));
            userId = id;
            // A session that already holds this token (just signed in) is kept.
            if (session == null || !token.equals(session.getAccessToken())) {
                session = new Session.Builder(applicationContext).setApplicationId(applicationId).build();
                // The restored session is opened without statusCallback, so it never answers a
                // pending sign-in.
                session.open(AccessToken.createFromExistingAccessToken(token,
                        expiration instanceof Date ? (Date) expiration : null, null, null, null), null);
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    void deauthenticate() {
        // Forgotten first, so the closing session's callback is ignored.
        Session closing = session;
        session = null;
        userId = null;
        if (closing != null) {
            closing.closeAndClearTokenInformation();
        }
    }

    private void answerSuccess(JSONObject authData) {
        NCMBAuthenticationCallback callback = takeCallback();
        if (callback != null) {
            callback.onSuccess(authData);
        }
    }

    private void answerCancel() {
        NCMBAuthenticationCallback callback = takeCallback();
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void answerError(Throwable error) {
        NCMBAuthenticationCallback callback = takeCallback();
        if (callback != null) {
            callback.onError(error);
        }
    }

    /**
     * Take-and-clear under the lock: whichever of success, cancel or error runs first gets the
     * callback, and later calls get null and do nothing.
     */
    private synchronized NCMBAuthenticationCallback takeCallback() {
        NCMBAuthenticationCallback callback = currentCallback;
        currentCallback = null;
        return callback;
    }
}
