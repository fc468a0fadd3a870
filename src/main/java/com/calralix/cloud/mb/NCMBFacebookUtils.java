/*
 * Signs a user in with Facebook, attaches Facebook credentials to an existing NCMBUser, and
 * detaches them again, all through static methods. initialize builds one shared
 * FacebookAuthenticationProvider, keeps it in a static field and registers it with NCMBUser. Each
 * method except isLinked and finishAuthentication throws until initialize has run. Interactive
 * login and link first set the activity, request code and permissions on the shared provider, then
 * start an AsyncTask that asks NCMBUser to authenticate and passes the resulting auth data on.
 * Overloads taking an id, token and expiry build the auth data directly, and the hosting activity
 * must forward its activity result to finishAuthentication.
 */
package com.calralix.cloud.mb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.facebook.Session;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NCMBFacebookUtils {

    /**
     * Shared by every call and by both task classes; each interactive call overwrites its
     * activity, request code and permissions, replacing those set by an earlier call.
     */
    static FacebookAuthenticationProvider provider;
    /**
     * Set only after the provider is built and registered, so the guarded methods keep throwing if
     * registration fails.
     */
    private static boolean isInitialized = false;

    private static final String TAG = NCMBFacebookUtils.class.getName();

    /**
     * NCMB.initialize must run first because the provider is built from its application context.
     * Calling this again builds a new provider and registers that one too.
     */
    public static void initialize(String appId) {
        if (NCMB.applicationContext == null) {
            throw new IllegalStateException(
                    "You must call NCMB.initialize() before calling NCMBFacebookUtils.initialize()");
        }
        provider = new FacebookAuthenticationProvider(NCMB.applicationContext, appId);
        NCMBUser.registerAuthenticationProvider(provider);
        isInitialized = true;
    }

    public static void logIn(final Activity activity,
                             final int activityCode,
                             final LogInCallback callback) {
        Collection<String> permissions = Collections.emptyList();
        logIn(permissions, activity, activityCode, callback);
    }

    /**
     * Overloads that omit a request code use 32665, the same default as the link overloads.
     */
    public static void logIn(final Activity activity, final LogInCallback callback) {
        Collection<String> permissions = Collections.emptyList();
        logIn(permissions, activity, 32665, callback);
    }

    /**
     * A null permission collection becomes an empty list. The task is created with null auth data,
     * which selects the interactive branch in doInBackground.
     */
    public static void logIn(Collection<String> permissions, final Activity activity,
                             final int activityCode,final LogInCallback callback) {

        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBFacebookUtils.initialize() before using NCMBFacebookUtils");
        }

        provider.setActivity(activity);
        provider.setActivityCode(activityCode);
        provider.setPermissions(permissions == null ? Collections.<String>emptyList() : permissions);

        FacebookLoginConnection connection = new FacebookLoginConnection();
        connection.setOnCallBack(callback, null);
        connection.execute();
    }

    public static void logIn(Collection<String> permissions, final Activity activity,
                             final LogInCallback callback) {
        logIn(permissions, activity, 32665, callback);
    }

    /**
     * Builds auth data from the given id, token and expiry, so no activity or request code is
     * needed. If getAuthData throws JSONException, the empty object created first is passed on
     * instead; being non-null, it still selects the direct branch.
     */
    public static void logIn(String facebookId, String accessToken, Date expirationDate,
                             final LogInCallback callback) {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBFacebookUtils.initialize() before using NCMBFacebookUtils");
        }

        JSONObject authData = new JSONObject();
        try {
            authData = provider.getAuthData(facebookId, accessToken, expirationDate);
        } catch (JSONException e) {
        }

        FacebookLoginConnection connection = new FacebookLoginConnection();
        connection.setOnCallBack(callback, authData);
        connection.execute();
    }

    /**
     * The link overloads all funnel into the five-argument version, filling in empty permissions,
     * request code 32665 and a null callback where omitted.
     */
    public static void link(NCMBUser user, Activity activity) {
        Collection<String> permissions = Collections.emptyList();
        link(user, permissions, activity, 32665, null);
    }

    public static void link(NCMBUser user, Activity activity, int activityCode) {
        Collection<String> permissions = Collections.emptyList();
        link(user, permissions, activity, activityCode, null);
    }

    public static void link(NCMBUser user, Activity activity, int activityCode, SaveCallback callback) {
        Collection<String> permissions = Collections.emptyList();
        link(user, permissions, activity, activityCode, callback);
    }

    public static void link(NCMBUser user, Activity activity, SaveCallback callback) {
        Collection<String> permissions = Collections.emptyList();
        link(user, permissions, activity, 32665, callback);
    }

    public static void link(NCMBUser user, Collection<String> permissions,
                            Activity activity) {
        link(user, permissions, activity, 32665, null);
    }

    public static void link(NCMBUser user, Collection<String> permissions,
                            Activity activity, int activityCode) {
        link(user, permissions, activity, activityCode, null);
    }

    /**
     * Same guard and provider setup as interactive login; the task gets the user to link and null
     * auth data.
     */
    public static void link(NCMBUser user, Collection<String> permissions,
                            Activity activity, int activityCode, SaveCallback callback) {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBFacebookUtils.initialize() before using NCMBFacebookUtils");
        }
        provider.setActivity(activity);
        provider.setActivityCode(activityCode);
        provider.setPermissions(permissions == null ? Collections.<String>emptyList() : permissions);

        FacebookLinkConnection connection = new FacebookLinkConnection();
        connection.setOnCallBack(callback, user, null);
        connection.execute();
    }

    public static void link(NCMBUser user, Collection<String> permissions,
                            Activity activity, SaveCallback callback) {
        link(user, permissions, activity, 32665, callback);
    }

    public static void link(NCMBUser user, String facebookId, String accessToken, Date expirationDate) {
        link(user, facebookId, accessToken, expirationDate, null);
    }

    /**
     * Passes non-null auth data, so the task links directly without interactive authentication.
     */
    public static void link(NCMBUser user, String facebookId, String accessToken, Date expirationDate, SaveCallback callback) {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBFacebookUtils.initialize() before using NCMBFacebookUtils");
        }

        JSONObject authData = new JSONObject();
        try {
            authData = provider.getAuthData(facebookId, accessToken, expirationDate);
        } catch (JSONException e) {
        }

        FacebookLinkConnection connection = new FacebookLinkConnection();
        connection.setOnCallBack(callback, user, authData);
        connection.execute();
    }


    /**
     * Runs on the calling thread and lets NCMBException from NCMBUser.unlinkUser reach the caller,
     * whereas unlinkInBackground hands the same auth type to NCMBUser's background variant with an
     * optional callback.
     */
    public static void unlink(NCMBUser user) throws NCMBException {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBFacebookUtils.initialize() before using NCMBFacebookUtils");
        }
        NCMBUser.unlinkUser(user, provider.getAuthType());
    }

    public static void unlinkInBackground(NCMBUser user) {
        unlinkInBackground(user, null);
    }

    public static void unlinkInBackground(NCMBUser user, SaveCallback callback) {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBFacebookUtils.initialize() before using NCMBFacebookUtils");
        }
        NCMBUser.unlinkUserInBackground(user, provider.getAuthType(), callback);
    }

    /**
     * Compares against the literal service name "facebook", the same name the tasks pass to
     * logInAuthenticate. It needs no initialization.
     */
    public static boolean isLinked(NCMBUser user) {
        return user.getLinkedServiceNames().contains("facebook");
    }

    public static void saveLatestSessionData(NCMBUser user) {
        saveLatestSessionData(user, null);
    }

    /**
     * Refreshes the stored link by linking again with the provider's current user id plus the
     * token and expiry of its current session. A user with no Facebook link yet is rejected before
     * anything is sent.
     */
    public static void saveLatestSessionData(NCMBUser user, SaveCallback callback) {
        if (!isInitialized) {
            throw new IllegalStateException(
                    "You must call NCMBFacebookUtils.initialize() before using NCMBFacebookUtils");
        }
        if (!isLinked(user)) {
            throw new IllegalStateException(
                    "The user must already be linked to Facebook.");
        }
        link(user, provider.getUserId(), getSession().getAccessToken(), getSession().getExpirationDate(), callback);
    }

    /**
     * Does nothing before initialize; otherwise the request code, result code and intent go to the
     * provider unchanged.
     */
    public static void finishAuthentication(final int reqCode, final int resultCode, final Intent result) {
        if (provider != null) {
            provider.onActivityResult(reqCode, resultCode, result);
        }
    }

    /* The method to get session */
    public static Session getSession() {
        // Checks the provider itself rather than isInitialized.
        if (provider == null) {
            throw new IllegalStateException(
                    "You must initialize NCMBFacebookUtils before calling getSession()");
        }
        return provider.getSession();
    }

    /**
     * Links a user in the background: with null authData it first authenticates interactively
     * through NCMBUser, otherwise it links with the supplied data. setOnCallBack must run before
     * execute, since doInBackground reads the fields it sets.
     */
    static class FacebookLinkConnection extends AsyncTask<Void, Void, Void> {
        SaveCallback callback = null;
        NCMBUser user = null;
        private JSONObject authData = null;

        private FacebookLinkConnection() {
        }

        protected Void doInBackground(Void... voids) {
            if (null == authData) {
                // Normal case.
                NCMBUser.logInAuthenticate("facebook",
                        new NCMBAuthenticationProvider.NCMBAuthenticationCallback() {
                            @Override
                            public void onSuccess(JSONObject authData) {
                                // Links with the auth data the authentication produced, not the
                                // task's own null authData field.
                                NCMBUser.linkUser(user, provider.getAuthType(), authData, callback);
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onError(Throwable ex) {
                                // Errors are wrapped in NCMBException and reported with a null
                                // first argument; without a callback they are dropped.
                                if (null != callback) {
                                    callback.internalDone(null, new NCMBException(ex));
                                }
                            }
                        });
            } else {
                // Using given credentials.
                NCMBUser.linkUser(user, provider.getAuthType(), authData, callback);
            }
            // The task has no result of its own; the outcome reaches the caller only through the
            // callback.
            return null;
        }

        private void setOnCallBack(SaveCallback callback, NCMBUser user, JSONObject authData) {
            this.callback = callback;
            this.user = user;
            this.authData = authData;
        }
    }

    /**
     * Login counterpart of the link task: the same two branches, but both finish with
     * NCMBUser.logInAuthenticateEnd and report to a LogInCallback.
     */
    static class FacebookLoginConnection extends AsyncTask<Void, Void, Void> {
        LogInCallback callback = null;
        private JSONObject authData = null;

        private FacebookLoginConnection() {
        }

        protected Void doInBackground(Void... voids) {
            if (null == authData) {
                // Normal case.
                NCMBUser.logInAuthenticate("facebook",
                        new NCMBAuthenticationProvider.NCMBAuthenticationCallback() {
                            @Override
                            public void onSuccess(JSONObject authData) {
                                // Completes the login with the auth data produced by the
                                // interactive authentication.
                                NCMBUser.logInAuthenticateEnd(provider.getAuthType(), authData,
                                        callback);
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onError(Throwable ex) {
                                // Errors arrive wrapped in NCMBException with a null user
                                // argument.
                                if (null != callback) {
                                    callback.internalDone(null, new NCMBException(ex));
                                }
                            }
                        });
            } else {
                // Using given credentials.
                NCMBUser.logInAuthenticateEnd(provider.getAuthType(), authData, callback);
            }
            // The outcome is delivered only through the callback.
            return null;
        }

        private void setOnCallBack(LogInCallback callback, JSONObject authData) {
            this.callback = callback;
            this.authData = authData;
        }
    }
}
