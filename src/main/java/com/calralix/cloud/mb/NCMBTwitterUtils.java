package com.calralix.cloud.mb;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a functionality that works in concert with NCMB login and Twitter login.
 *
 * see {@link TwitterAuthenticationProvider}
 *
 */
public class NCMBTwitterUtils {

    private static Twitter twitter;
    private static boolean isInitialized;
    private static TwitterAuthenticationProvider provider;

    /**
     * Return {@link Twitter}
     * @return {@link Twitter}
     */
    public static Twitter getTwitter(){
        // Created lazily with empty consumer key and secret; initialize() fills them in on this
        // same shared instance.
        if ( twitter == null ) {
            twitter = new Twitter("","");
        }
        return twitter;
    }

    /**
     * Initialize settings of Twitter application.
     * @param consumerKey - Consumer key of Twitter application
     * @param consumerSecret - Consumer secret of Twitter application
     */
    public static void initialize(String consumerKey, String consumerSecret) {
        getTwitter().setConsumerKey(consumerKey);
        getTwitter().setConsumerSecret(consumerSecret);
        // Registration lets NCMBUser look up this provider by its auth type during dialog-based
        // login and linking.
        NCMBUser.registerAuthenticationProvider(getAuthenticationProvider());
        // Set only after keys and provider are in place; the dialog-based logIn and link check
        // this flag.
        isInitialized = true;
    }

    /**
     * Log in or register with certified information.
     * Information to communicate API of Twitter, has been exemplified.
     *
     * @param token - Access token
     * @param tokenSecret - Access token secret
     * @param userId - User id
     * @param screenName - Screen name
     * @param callback - The callback to execute on completion.
     */
    public static void logIn(String token, String tokenSecret, String userId, String screenName, final LogInCallback callback){
        try {
            // This token-based path skips checkInitialization, so it works without initialize(). A
            // JSON failure while building auth data goes to the callback with a null user, or is
            // dropped when the callback is null.
            NCMBUser.logInAuthenticateEnd(getAuthenticationProvider().getAuthType(), getAuthenticationProvider().getAuthData(token, tokenSecret, userId, screenName), callback);
        } catch (JSONException e) {
            if (callback != null) {
                callback.internalDone(null, new NCMBException(e));
            }
        }
    }

    /**
     * Show dialog of Twitter using OAuth and log in Application
     * as to the Twitter user information on the user who was authenticated successfully.
     * Besides, if it doesn't exist in the user class of NCMB, it makes an object, and save it.
     *
     * @param context - The context this is being called from.
     * @param doneCallback - The callback to execute on completion.
     */
    public static void logIn(final Context context, final LogInCallback doneCallback) {
        // Throws IllegalStateException before the context is stored or any authentication starts.
        checkInitialization();

        // The context is stored on the shared provider before authentication starts; a later call
        // replaces it.
        getAuthenticationProvider().setContext(context);

        NCMBUser.logInAuthenticate(getAuthenticationProvider().getAuthType(), new NCMBAuthenticationProvider.NCMBAuthenticationCallback() {
            @Override
            public void onSuccess(JSONObject authData) {
                NCMBUser.logInAuthenticateEnd(getAuthenticationProvider().getAuthType(), authData, doneCallback);
            }

            @Override
            public void onError(final Throwable error) {
                if (doneCallback != null) {
                    doneCallback.internalDone(null, new NCMBException(error));
                }
            }

            // A cancelled dialog calls nothing, so doneCallback never runs in that case.
            @Override
            public void onCancel() {}
        });
    }

    /**
     * Link Twitter with certified information.
     * Information to communicate API of Twitter, has been exemplified.
     *
     * @param user - user to link with Twitter.
     * @param token - Access token
     * @param tokenSecret - Access token secret
     * @param userId - User id
     * @param screenName - Screen name
     * @param callback - The callback to execute on completion.
     */
    public static void link(NCMBUser user, String token, String tokenSecret, String userId, String screenName, final SaveCallback callback){
        try {
            // As with token-based logIn, no initialization check is made, and a JSON failure
            // reaches only a non-null callback.
            NCMBUser.linkUser(user, getAuthenticationProvider().getAuthType(), getAuthenticationProvider().getAuthData(token, tokenSecret, userId, screenName), callback);
        } catch (JSONException e) {
            if (callback != null) {
                callback.internalDone(null, new NCMBException(e));
            }
        }
    }

    /**
     * Link Twitter with certified information.
     * Information to communicate API of Twitter, has been exemplified.
     *
     * @param user - user to link with Twitter.
     * @param token - Access token
     * @param tokenSecret - Access token secret
     * @param userId - User id
     * @param screenName - Screen name
     */
    public static void link(NCMBUser user, String token, String tokenSecret, String userId, String screenName){
        // With a null callback, a JSON failure while building auth data is silently dropped.
        link(user, token, tokenSecret, userId, screenName, null);
    }

    /**
     * Show dialog of Twitter using OAuth and link the given user
     * with the Twitter user information on the user who was authenticated successfully.
     *
     * @param user - user to link with Twitter.
     * @param context - The context this is being called from.
     * @param doneCallback - The callback to execute on completion.
     */
    public static void link(final NCMBUser user, final Context context, final SaveCallback doneCallback) {
        // Throws IllegalStateException before the context is stored or any authentication starts.
        checkInitialization();

        getAuthenticationProvider().setContext(context);

        NCMBUser.logInAuthenticate(getAuthenticationProvider().getAuthType(), new NCMBAuthenticationProvider.NCMBAuthenticationCallback() {
            @Override
            public void onSuccess(JSONObject authData) {
                NCMBUser.linkUser(user, getAuthenticationProvider().getAuthType(), authData, doneCallback);
            }

            @Override
            public void onError(final Throwable error) {
                if (doneCallback != null) {
                    doneCallback.internalDone(null, new NCMBException(error));
                }
            }

            // A cancelled dialog calls nothing, so doneCallback never runs in that case.
            @Override
            public void onCancel() {}
        });
    }

    /**
     * Show dialog of Twitter using OAuth and link the given user
     * with the Twitter user information on the user who was authenticated successfully.
     *
     * @param user - user to link with Twitter.
     * @param context - The context this is being called from.
     */
    public static void link(NCMBUser user, Context context){
        link(user, context, null);
    }

    /**
     * Unlink Twitter.
     *
     * @param user - Current user
     * @throws com.calralix.cloud.mb.NCMBException
     */
    public static void unlink(NCMBUser user) throws NCMBException{
        NCMBUser.unlinkUser(user, getAuthenticationProvider().getAuthType());
    }

    /**
     * Unlink Twitter asynchronously.
     *
     * @param user - Current user
     */
    public static void unlinkInBackground(NCMBUser user) {
        unlinkInBackground(user, null);
    }

    /**
     * Unlink Twitter asynchronously.
     *
     * @param user - Current user
     * @param callback - The callback to execute on completion.
     */
    public static void unlinkInBackground(NCMBUser user, SaveCallback callback){
        NCMBUser.unlinkUserInBackground(user, getAuthenticationProvider().getAuthType(), callback);
    }

    /**
     * Return logged in status of Twitter.
     *
     * @param user - Current user
     * @return true if logged in on Twitter, otherwise false.
     */
    public static boolean isLinked(NCMBUser user){
        // The user must be non-null; the check matches the provider's auth type against the user's
        // linked service names.
        return user.getLinkedServiceNames().contains(getAuthenticationProvider().getAuthType());
    }

    /**
     * One provider is shared by all calls and wraps the shared Twitter instance, so keys set by
     * initialize() reach it.
     */
    private static TwitterAuthenticationProvider getAuthenticationProvider() {
        if (provider == null) {
            provider = new TwitterAuthenticationProvider(getTwitter());
        }
        return provider;
    }

    private static void checkInitialization() {
        if (!isInitialized) {
            throw new IllegalStateException("You must call NCMBTwitterUtils.initialize() before using NCMBTwitterUtils");
        }
    }
}
