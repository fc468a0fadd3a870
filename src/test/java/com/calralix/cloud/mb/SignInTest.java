/*
 * Drives sign-in with Twitter and Facebook through the NCMB utility classes and checks what ends
 * up in the user's authData on the backend. Each test hands a Done to a sign-in call, waits on it,
 * then reads the user record back through stored(). Twitter runs two ways: with tokens given
 * directly, or through a dialog whose WebView the tests steer by posting the authorize form
 * themselves and handing the redirect to the WebViewClient. Facebook likewise runs with tokens, or
 * through a started activity whose result the tests deliver to finishAuthentication. setUp must
 * run first so Twitter calls reach the local TwitterServer.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stub.twitter.TwitterServer;

/** Twitter and Facebook sign-in, against the backend and Twitter stand-ins. */
public class SignInTest extends CloudBaseTest {

    /**
     * Local Twitter API server, started for each test; its consumer key and secret must match
     * those given to NCMBTwitterUtils.initialize, or request tokens are refused, as
     * twitterSignInErrorsAndCancels shows.
     */
    private TwitterServer twitterServer;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        twitterServer = new TwitterServer("consumerKey", "consumerSecret");
        twitterServer.start();
        // Points the Twitter client at the local server, so the sign-in code's Twitter requests
        // reach it.
        Twitter.apiBaseUrl = twitterServer.url();
        NCMBTwitterUtils.initialize("consumerKey", "consumerSecret");
        NCMBFacebookUtils.initialize("fbAppId");
        // A started activity is needed to host the sign-in dialog and to start the Facebook
        // sign-in activity for a result.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        twitterServer.stop();
    }

    /** A sign-in's answer in a Done: the auth data, "cancelled", or the error as its value. */
    private static NCMBAuthenticationProvider.NCMBAuthenticationCallback auth(Done d) {
        // Cancel and error both arrive as the value with a null error, so a test tells the three
        // answers apart by the value: a JSONObject, the string "cancelled", or a Throwable.
        return new NCMBAuthenticationProvider.NCMBAuthenticationCallback() {
            @Override public void onSuccess(JSONObject a) { d.set(a, null); }
            @Override public void onCancel() { d.set("cancelled", null); }
            @Override public void onError(Throwable e) { d.set(e, null); }
        };
    }

    /**
     * Waits for the callback, fails the test if it reported an error, and returns the signed-in
     * user.
     */
    private static NCMBUser user(Done d) throws InterruptedException {
        assertNull(d.await().error);
        return (NCMBUser) d.value;
    }

    /**
     * Reads the record from the backend rather than the local object, so assertions see what was
     * saved; returns null when there is no authData or no entry for the service, which is how the
     * unlink checks see a removed link.
     */
    private JSONObject stored(NCMBUser user, String service) throws Exception {
        JSONObject auth = server.get("user", user.getObjectId()).optJSONObject("authData");
        return auth == null ? null : auth.optJSONObject(service);
    }

    /**
     * Signs up a user with a username and password and no linked service, as the target of the
     * link cases.
     */
    private static NCMBUser signUp(String name) throws Exception {
        NCMBUser user = new NCMBUser();
        user.setUsername(name);
        user.setPassword("pass");
        user.signUp();
        return user;
    }

    // ---------------------------------------------------------------- Twitter

    @Test
    public void twitterLogInLinkAndUnlinkWithTokens() throws Exception {
        Done d = new Done();
        // Token sign-in with no dialog: token t1, secret s1, Twitter id 2001, screen name tama.
        NCMBTwitterUtils.logIn("t1", "s1", "2001", "tama", d.logIn());
        NCMBUser first = user(d);
        assertTrue(first.isNew());
        assertTrue(NCMBTwitterUtils.isLinked(first));
        assertEquals("tama", stored(first, "twitter").getString("screen_name"));
        assertEquals("t1", NCMBTwitterUtils.getTwitter().getAuthToken());

        Done again = new Done();
        // Same Twitter id 2001 with new tokens: the existing account is found, so the object id
        // matches, isNew is false and the stored token becomes t2.
        NCMBTwitterUtils.logIn("t2", "s2", "2001", "tama", again.logIn());
        assertEquals(first.getObjectId(), user(again).getObjectId());
        assertFalse(user(again).isNew());
        assertEquals("t2", stored(first, "twitter").getString("oauth_token"));

        NCMBUser mike = signUp("mike");
        assertFalse(NCMBTwitterUtils.isLinked(mike));
        Done link = new Done();
        NCMBTwitterUtils.link(mike, "t3", "s3", "2002", "mike", link.save());
        assertNull(link.await().error);
        assertTrue(NCMBTwitterUtils.isLinked(mike));
        assertEquals("2002", stored(mike, "twitter").getString("id"));

        // unlink takes no callback here; the next lines expect the link gone both on the object
        // and in the stored record once it returns.
        NCMBTwitterUtils.unlink(mike);
        assertFalse(NCMBTwitterUtils.isLinked(mike));
        assertNull(stored(mike, "twitter"));
    }

    /** The WebView in the sign-in dialog, once it has been asked to load the authorize page. */
    private WebView authorizeDialog() throws Exception {
        // The dialog opens asynchronously, so this polls until the latest dialog exists and is
        // showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The WebView is the first child of the dialog's content view; the assertion below
        // confirms it was asked to load a URL.
        WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(shadowOf(web).getLastLoadedUrl());
        return web;
    }

    /** Plays the user on the authorize page (the form's POST) and returns where it sends the browser. */
    private static String submitAuthorizePage(WebView web, String form) throws Exception {
        // Sends the form as a POST to the URL the WebView last loaded, doing what the browser
        // would do when the user submits.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location, the callback URL, can be read
        // here and handed to the WebViewClient instead.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private static boolean followCallback(WebView web, String url) {
        // Gives the URL to the dialog's WebViewClient as a navigating WebView would; true means
        // the client took the URL over instead of letting the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void twitterDialogLogsInAndLinks() throws Exception {
        Done login = new Done();
        NCMBTwitterUtils.logIn(activity, login.logIn());
        WebView web = authorizeDialog();
        // The form plays a user named tama who grants access; the callback must be taken by the
        // client.
        assertTrue(followCallback(web, submitAuthorizePage(web, "screen_name=tama&allow=1")));
        // Handling the callback closes the dialog before the login result is checked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        NCMBUser tama = user(login);
        assertTrue(NCMBTwitterUtils.isLinked(tama));
        JSONObject auth = stored(tama, "twitter");
        assertEquals("tama", auth.getString("screen_name"));
        // The stored credentials are the access token the Twitter stand-in issued to that user.
        assertEquals(auth.getString("id"), twitterServer.userOf(auth.getString("oauth_token"), auth.getString("oauth_token_secret")));

        NCMBUser mike = signUp("mike");
        Done link = new Done();
        NCMBTwitterUtils.link(mike, activity, link.save());
        web = authorizeDialog();
        followCallback(web, submitAuthorizePage(web, "screen_name=mike&allow=1"));
        assertNull(link.await().error);
        assertTrue(NCMBTwitterUtils.isLinked(mike));
        // The second dialog sign-in as mike yields a different Twitter id, so the link did not
        // reuse tama's credentials.
        assertNotEquals(auth.getString("id"), stored(mike, "twitter").getString("id"));
    }

    @Test
    public void twitterSignInErrorsAndCancels() throws Exception {
        // A wrong consumer secret: Twitter refuses the request token, no dialog shows.
        NCMBTwitterUtils.initialize("consumerKey", "wrongSecret");
        Done refused = new Done();
        NCMBTwitterUtils.logIn(activity, refused.logIn());
        assertNotNull(refused.await().error);
        // Null means no dialog was shown in this test at all, not just that one was closed.
        assertNull(ShadowDialog.getLatestDialog());
        // The right secret is restored before the next cases, which need the dialog.
        NCMBTwitterUtils.initialize("consumerKey", "consumerSecret");

        // The user denies on the authorize page.
        Done denied = new Done();
        // The generic logInAuthenticate takes the same dialog path but answers through an
        // NCMBAuthenticationCallback, so the denial surfaces as "cancelled".
        NCMBUser.logInAuthenticate("twitter", auth(denied));
        WebView web = authorizeDialog();
        followCallback(web, submitAuthorizePage(web, "deny=1"));
        assertEquals("cancelled", denied.await().value);

        // The page fails to load.
        Done failed = new Done();
        NCMBUser.logInAuthenticate("twitter", auth(failed));
        web = authorizeDialog();
        // -2 is WebViewClient's host-lookup error code; a load failure must become an error answer
        // rather than leaving the callback waiting.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "x");
        assertTrue(failed.await().value instanceof Throwable);
        // Neither the denial nor the load failure signed anyone in.
        assertNull(NCMBUser.getCurrentUser());
    }

    // ---------------------------------------------------------------- Facebook

    @Test
    public void facebookLogInLinkAndUnlinkWithTokens() throws Exception {
        // Expiry one hour ahead, 3,600,000 ms.
        Date expires = new Date(System.currentTimeMillis() + 3600000);
        Done d = new Done();
        NCMBFacebookUtils.logIn("fb1", "tokA", expires, d.logIn());
        NCMBUser first = user(d);
        assertTrue(first.isNew());
        assertTrue(NCMBFacebookUtils.isLinked(first));
        assertEquals("tokA", NCMBFacebookUtils.getSession().getAccessToken());

        Done again = new Done();
        // Same Facebook id fb1 with a new token: same account, stored access_token replaced by
        // tokB.
        NCMBFacebookUtils.logIn("fb1", "tokB", expires, again.logIn());
        assertEquals(first.getObjectId(), user(again).getObjectId());
        assertEquals("tokB", stored(first, "facebook").getString("access_token"));
        // The expiry is stored as a date object whose iso field must equal NCMB.encodeDate of the
        // same Date.
        assertEquals(NCMB.encodeDate(expires), stored(first, "facebook").getJSONObject("expiration_date").getString("iso"));

        NCMBUser mike = signUp("mike");
        Done link = new Done();
        NCMBFacebookUtils.link(mike, "fb2", "tokC", expires, link.save());
        assertNull(link.await().error);
        assertTrue(NCMBFacebookUtils.isLinked(mike));
        assertEquals("fb2", stored(mike, "facebook").getString("id"));

        Done unlink = new Done();
        // Unlike the Twitter unlink, this one reports through a callback, which is awaited before
        // the checks.
        NCMBFacebookUtils.unlinkInBackground(mike, unlink.save());
        assertNull(unlink.await().error);
        assertFalse(NCMBFacebookUtils.isLinked(mike));
        assertNull(stored(mike, "facebook"));
    }

    /** Waits for the Facebook sign-in activity and answers it as the app's onActivityResult would. */
    private IntentForResult answerSignIn(int resultCode, Intent result) throws Exception {
        // One-element array so the lambda can keep the intent it finds; once set, the || stops
        // further polling.
        IntentForResult[] started = new IntentForResult[1];
        await(() -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // Delivers the result with the request code the sign-in activity was started with, as
        // onActivityResult would receive it.
        NCMBFacebookUtils.finishAuthentication(started[0].requestCode, resultCode, result);
        return started[0];
    }

    private static Intent signedIn(String userId, String token) {
        // Extras of a successful sign-in: user id, token and an expires_in of 3600 given as a
        // long.
        return new Intent().putExtra("user_id", userId).putExtra("access_token", token).putExtra("expires_in", 3600L);
    }

    @Test
    public void facebookActivityLogsInLinksAndSavesLatestSession() throws Exception {
        Done login = new Done();
        // 77 is the caller's request code; the assertion below shows the sign-in activity was
        // started with it.
        NCMBFacebookUtils.logIn(Arrays.asList("email"), activity, 77, login.logIn());
        assertEquals(77, answerSignIn(Activity.RESULT_OK, signedIn("fb9", "tokS")).requestCode);
        NCMBUser kate = user(login);
        assertTrue(NCMBFacebookUtils.isLinked(kate));
        assertEquals("fb9", stored(kate, "facebook").getString("id"));
        assertEquals("tokS", stored(kate, "facebook").getString("access_token"));

        // A stale token stored by hand is replaced by the session's.
        Done stale = new Done();
        // Linking the same Facebook id with a token expiring now overwrites the stored entry, as
        // the next assertion confirms.
        NCMBFacebookUtils.link(kate, "fb9", "stale", new Date(), stale.save());
        stale.await();
        assertEquals("stale", stored(kate, "facebook").getString("access_token"));
        Done latest = new Done();
        // Writes the current session, still holding tokS from the activity sign-in, back over the
        // stale entry.
        NCMBFacebookUtils.saveLatestSessionData(kate, latest.save());
        assertNull(latest.await().error);
        assertEquals("tokS", stored(kate, "facebook").getString("access_token"));

        NCMBUser mike = signUp("mike");
        Done link = new Done();
        NCMBFacebookUtils.link(mike, activity, link.save());
        answerSignIn(Activity.RESULT_OK, signedIn("fb10", "tokM"));
        assertNull(link.await().error);
        assertTrue(NCMBFacebookUtils.isLinked(mike));
        assertEquals("fb10", stored(mike, "facebook").getString("id"));
    }

    @Test
    public void facebookSignInErrorsAndCancels() throws Exception {
        Done failed = new Done();
        NCMBFacebookUtils.logIn(activity, failed.logIn());
        // RESULT_OK with an error extra and no token counts as a failure, not a cancel: the error
        // is set and the value stays null.
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra("error", "app not allowed"));
        assertNotNull(failed.await().error);
        assertNull(failed.value);

        Done cancelled = new Done();
        NCMBUser.logInAuthenticate("facebook", auth(cancelled));
        answerSignIn(Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", cancelled.await().value);
        assertNull(NCMBUser.getCurrentUser());
        // Neither attempt created a user record on the backend.
        assertTrue(server.objects("user").isEmpty());
    }
}
