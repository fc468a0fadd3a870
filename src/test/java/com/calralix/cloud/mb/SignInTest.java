package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackendServer;
import stub.twitter.TwitterServer;

/** S1 (Twitter) and S2 (Facebook) sign-in, against the backend and Twitter stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private BackendServer backend;
    private TwitterServer twitterServer;
    private Activity activity;

    /**
     * What a callback was answered. {@code new Answer() {{ call(..., logIn()); }}} starts a call
     * that answers this Answer.
     */
    private static class Answer {
        volatile boolean done, cancelled;
        volatile NCMBUser user;
        volatile Throwable error;

        LogInCallback logIn() {
            return new LogInCallback() {
                @Override
                public void done(NCMBUser u, NCMBException e) { user = u; error = e; done = true; }
            };
        }

        SaveCallback save() {
            return new SaveCallback() {
                @Override
                public void done(NCMBException e) { error = e; done = true; }
            };
        }

        NCMBAuthenticationProvider.NCMBAuthenticationCallback auth() {
            return new NCMBAuthenticationProvider.NCMBAuthenticationCallback() {
                @Override public void onSuccess(JSONObject a) { done = true; }
                @Override public void onCancel() { cancelled = true; done = true; }
                @Override public void onError(Throwable e) { error = e; done = true; }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer("appKey", "clientKey");
        backend.start();
        NCMB.apiBaseUrl = backend.url();
        NCMB.initialize(RuntimeEnvironment.getApplication(), "appKey", "clientKey");
        NCMBUser.disableAutomaticUser();
        NCMBUser.logOutEvent();
        twitterServer = new TwitterServer("consumerKey", "consumerSecret");
        twitterServer.start();
        Twitter.apiBaseUrl = twitterServer.url();
        NCMBTwitterUtils.initialize("consumerKey", "consumerSecret");
        NCMBFacebookUtils.initialize("fbAppId");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
        twitterServer.stop();
    }

    /** Runs the main looper until the condition holds (background tasks answer on it). */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        throw new AssertionError("timed out");
    }

    private static Answer await(Answer answer) throws Exception {
        await(() -> answer.done);
        return answer;
    }

    private JSONObject stored(NCMBUser user, String service) throws Exception {
        JSONObject auth = backend.get("user", user.getObjectId()).optJSONObject("authData");
        return auth == null ? null : auth.optJSONObject(service);
    }

    private static NCMBUser signUp(String name) throws Exception {
        NCMBUser user = new NCMBUser();
        user.setUsername(name);
        user.setPassword("pass");
        user.signUp();
        return user;
    }

    // ---------------------------------------------------------------- S1 Twitter

    @Test
    public void twitterLogInLinkAndUnlinkWithTokens() throws Exception {
        NCMBUser first = await(new Answer() {{ NCMBTwitterUtils.logIn("t1", "s1", "2001", "tama", logIn()); }}).user;
        assertTrue(first.isNew());
        assertTrue(NCMBTwitterUtils.isLinked(first));
        assertEquals("tama", stored(first, "twitter").getString("screen_name"));
        assertEquals("t1", NCMBTwitterUtils.getTwitter().getAuthToken());

        Answer again = await(new Answer() {{ NCMBTwitterUtils.logIn("t2", "s2", "2001", "tama", logIn()); }});
        assertEquals(first.getObjectId(), again.user.getObjectId());
        assertFalse(again.user.isNew());
        assertEquals("t2", stored(first, "twitter").getString("oauth_token"));

        NCMBUser mike = signUp("mike");
        assertFalse(NCMBTwitterUtils.isLinked(mike));
        assertNull(await(new Answer() {{ NCMBTwitterUtils.link(mike, "t3", "s3", "2002", "mike", save()); }}).error);
        assertTrue(NCMBTwitterUtils.isLinked(mike));
        assertEquals("2002", stored(mike, "twitter").getString("id"));

        NCMBTwitterUtils.unlink(mike);
        assertFalse(NCMBTwitterUtils.isLinked(mike));
        assertNull(stored(mike, "twitter"));
    }

    /** The WebView in the sign-in dialog, once it has been asked to load the authorize page. */
    private WebView authorizeDialog() throws Exception {
        Dialog dialog = await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null);
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(shadowOf(web).getLastLoadedUrl());
        return web;
    }

    /** Plays the user on the authorize page (the form's POST) and returns where it sends the browser. */
    private static String submitAuthorizePage(WebView web, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private static boolean followCallback(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void twitterDialogLogsInAndLinks() throws Exception {
        Answer login = new Answer();
        NCMBTwitterUtils.logIn(activity, login.logIn());
        WebView web = authorizeDialog();
        assertTrue(followCallback(web, submitAuthorizePage(web, "screen_name=tama&allow=1")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        NCMBUser tama = await(login).user;
        assertNull(login.error);
        assertTrue(NCMBTwitterUtils.isLinked(tama));
        JSONObject auth = stored(tama, "twitter");
        assertEquals("tama", auth.getString("screen_name"));
        // The stored credentials are the access token the Twitter stand-in issued to that user.
        assertEquals(auth.getString("id"), twitterServer.userOf(auth.getString("oauth_token"), auth.getString("oauth_token_secret")));

        NCMBUser mike = signUp("mike");
        Answer link = new Answer();
        NCMBTwitterUtils.link(mike, activity, link.save());
        web = authorizeDialog();
        followCallback(web, submitAuthorizePage(web, "screen_name=mike&allow=1"));
        assertNull(await(link).error);
        assertTrue(NCMBTwitterUtils.isLinked(mike));
        assertNotEquals(auth.getString("id"), stored(mike, "twitter").getString("id"));
    }

    @Test
    public void twitterSignInErrorsAndCancels() throws Exception {
        // A wrong consumer secret: Twitter refuses the request token, no dialog shows.
        NCMBTwitterUtils.initialize("consumerKey", "wrongSecret");
        Answer refused = await(new Answer() {{ NCMBTwitterUtils.logIn(activity, logIn()); }});
        assertTrue(refused.error instanceof NCMBException);
        assertNull(ShadowDialog.getLatestDialog());
        NCMBTwitterUtils.initialize("consumerKey", "consumerSecret");

        // The user denies on the authorize page.
        Answer denied = new Answer();
        NCMBUser.logInAuthenticate("twitter", denied.auth());
        WebView web = authorizeDialog();
        followCallback(web, submitAuthorizePage(web, "deny=1"));
        assertTrue(await(denied).cancelled);

        // The user closes the dialog with the back key.
        Answer closed = new Answer();
        NCMBUser.logInAuthenticate("twitter", closed.auth());
        authorizeDialog();
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(await(closed).cancelled);

        // The page fails to load.
        Answer failed = new Answer();
        NCMBUser.logInAuthenticate("twitter", failed.auth());
        web = authorizeDialog();
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "x");
        assertNotNull(await(failed).error);
        assertNull(NCMBUser.getCurrentUser());
    }

    // ---------------------------------------------------------------- S2 Facebook

    @Test
    public void facebookLogInLinkAndUnlinkWithTokens() throws Exception {
        Date expires = new Date(System.currentTimeMillis() + 3600000);
        NCMBUser first = await(new Answer() {{ NCMBFacebookUtils.logIn("fb1", "tokA", expires, logIn()); }}).user;
        assertTrue(first.isNew());
        assertTrue(NCMBFacebookUtils.isLinked(first));
        assertEquals("tokA", NCMBFacebookUtils.getSession().getAccessToken());

        NCMBUser again = await(new Answer() {{ NCMBFacebookUtils.logIn("fb1", "tokB", expires, logIn()); }}).user;
        assertEquals(first.getObjectId(), again.getObjectId());
        assertEquals("tokB", stored(first, "facebook").getString("access_token"));
        assertEquals(NCMB.encodeDate(expires), stored(first, "facebook").getJSONObject("expiration_date").getString("iso"));

        NCMBUser mike = signUp("mike");
        assertNull(await(new Answer() {{ NCMBFacebookUtils.link(mike, "fb2", "tokC", expires, save()); }}).error);
        assertTrue(NCMBFacebookUtils.isLinked(mike));
        assertEquals("fb2", stored(mike, "facebook").getString("id"));

        assertNull(await(new Answer() {{ NCMBFacebookUtils.unlinkInBackground(mike, save()); }}).error);
        assertFalse(NCMBFacebookUtils.isLinked(mike));
        assertNull(stored(mike, "facebook"));
    }

    /** Waits for the Facebook sign-in activity and answers it as the app's onActivityResult would. */
    private IntentForResult answerSignIn(int resultCode, Intent result) throws Exception {
        IntentForResult started = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        NCMBFacebookUtils.finishAuthentication(started.requestCode, resultCode, result);
        return started;
    }

    private static Intent signedIn(String userId, String token) {
        return new Intent().putExtra("user_id", userId).putExtra("access_token", token).putExtra("expires_in", 3600L);
    }

    @Test
    public void facebookActivityLogsInLinksAndSavesLatestSession() throws Exception {
        Answer login = new Answer();
        NCMBFacebookUtils.logIn(Arrays.asList("email"), activity, 77, login.logIn());
        assertEquals(77, answerSignIn(Activity.RESULT_OK, signedIn("fb9", "tokS")).requestCode);
        NCMBUser kate = await(login).user;
        assertNull(login.error);
        assertTrue(NCMBFacebookUtils.isLinked(kate));
        assertEquals("fb9", stored(kate, "facebook").getString("id"));
        assertEquals("tokS", stored(kate, "facebook").getString("access_token"));

        // A stale token stored by hand is replaced by the session's.
        await(new Answer() {{ NCMBFacebookUtils.link(kate, "fb9", "stale", new Date(), save()); }});
        assertEquals("stale", stored(kate, "facebook").getString("access_token"));
        assertNull(await(new Answer() {{ NCMBFacebookUtils.saveLatestSessionData(kate, save()); }}).error);
        assertEquals("tokS", stored(kate, "facebook").getString("access_token"));

        NCMBUser mike = signUp("mike");
        Answer link = new Answer();
        NCMBFacebookUtils.link(mike, activity, link.save());
        answerSignIn(Activity.RESULT_OK, signedIn("fb10", "tokM"));
        assertNull(await(link).error);
        assertTrue(NCMBFacebookUtils.isLinked(mike));
        assertEquals("fb10", stored(mike, "facebook").getString("id"));
    }

    @Test
    public void facebookSignInErrorsAndCancels() throws Exception {
        Answer failed = new Answer();
        NCMBFacebookUtils.logIn(activity, failed.logIn());
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra("error", "app not allowed"));
        assertTrue(await(failed).error instanceof NCMBException);
        assertNull(failed.user);

        Answer cancelled = new Answer();
        NCMBUser.logInAuthenticate("facebook", cancelled.auth());
        answerSignIn(Activity.RESULT_CANCELED, null);
        assertTrue(await(cancelled).cancelled);
        assertNull(NCMBUser.getCurrentUser());
        assertTrue(backend.objects("user").isEmpty());
    }
}
