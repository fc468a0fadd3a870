/*
 * Stands in for com.facebook.Session of Facebook's Android SDK 3.x (the served AAR cannot be used
 * whole, see BUILD-NOTES.md). Only the members FacebookAuthenticationProvider and
 * NCMBFacebookUtils call. Facebook's sign-in is not rebuilt: openForRead starts the activity
 * "com.facebook.LoginActivity" for a result, and onActivityResult reads that result:
 *  - RESULT_OK with the extras "access_token", "expires_in" (seconds) and "user_id": the session
 *    opens (the user id is what Request.newMeRequest answers);
 *  - RESULT_OK without "access_token" (an "error" extra tells why): the log in failed;
 *  - RESULT_CANCELED: the user backed out (FacebookOperationCanceledException).
 * The status callback is called at once, on the caller's thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        private final Activity activity;
        private List<String> permissions = Collections.emptyList();
        private int requestCode;
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }

        public final OpenRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public final OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }
    }

    private final String applicationId;
    private SessionState state = SessionState.CREATED;
    private OpenRequest pending;
    private StatusCallback callback;
    private String accessToken;
    private Date expirationDate;
    /** The user the sign-in named; Request.newMeRequest answers it. */
    String userId;

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public final void openForRead(OpenRequest openRequest) {
        pending = openRequest;
        callback = openRequest.callback;
        setState(SessionState.OPENING, null);
        Intent login = new Intent().setClassName(openRequest.activity, "com.facebook.LoginActivity")
                .putExtra("client_id", applicationId)
                .putExtra("scope", String.join(",", openRequest.permissions));
        openRequest.activity.startActivityForResult(login, openRequest.requestCode);
    }

    /** Opens at once with a token obtained before. */
    public final void open(AccessToken accessToken, StatusCallback callback) {
        this.callback = callback;
        this.accessToken = accessToken.token;
        this.expirationDate = accessToken.expires;
        setState(SessionState.OPENED, null);
    }

    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (pending == null || requestCode != pending.requestCode) {
            return false;
        }
        pending = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in canceled."));
        } else if (data == null || data.getStringExtra("access_token") == null) {
            setState(SessionState.CLOSED_LOGIN_FAILED,
                    new FacebookException("Log in failed: " + (data == null ? "no result" : data.getStringExtra("error"))));
        } else {
            accessToken = data.getStringExtra("access_token");
            expirationDate = new Date(System.currentTimeMillis() + data.getLongExtra("expires_in", 0) * 1000);
            userId = data.getStringExtra("user_id");
            setState(SessionState.OPENED, null);
        }
        return true;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final Date getExpirationDate() {
        return expirationDate;
    }

    public final void closeAndClearTokenInformation() {
        accessToken = null;
        expirationDate = null;
        userId = null;
        setState(SessionState.CLOSED, null);
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        if (callback != null) {
            callback.call(this, state, exception);
        }
    }
}
