/*
 * Stands in for com.facebook.Request of Facebook's Android SDK 3.x: only the "me" request. The
 * Graph API is not rebuilt: "me" is the user the session's sign-in named (see Session), or none
 * (null) for a session opened from a stored token. The answer comes on the main thread, as the
 * real request's does. (The real executeAsync returns its task; nothing here uses it.)
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public final void executeAsync() {
        final String id = session.getAccessToken() == null ? null : session.userId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = id == null ? null : new GraphUser() {
                    @Override
                    public String getId() {
                        return id;
                    }
                };
                callback.onCompleted(user, new Response());
            }
        });
    }
}
