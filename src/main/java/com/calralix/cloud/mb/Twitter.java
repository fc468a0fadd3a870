/*
 * Runs a three-step OAuth 1.0a sign-in against Twitter and keeps the resulting credentials on the
 * instance. authorize() POSTs for a request token. showAuthorizeDialog() then shows the authorize
 * page in a WebView dialog and catches the redirect to CALLBACK_URL. requestAccessToken() trades
 * the verifier for an access token and stores the token, secret, user id and screen name in the
 * fields before calling onSuccess. Each POST goes through OAuthTask, which signs it with
 * authorizationHeader(), reads the body with read() and splits it with parseForm(), handing the
 * result back on the main thread.
 */
package com.calralix.cloud.mb;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Twitterアプリケーションのコンシューマーキーとシークレット、サインインしたユーザーの
 * アクセストークン、シークレット、ユーザーID、スクリーンネームを持つクラスです。<br>
 * サインインはOAuth 1.0aで行います（リクエストトークン、認可ページのダイアログ、アクセストークン）。
 */
public class Twitter {

    /**
     * TwitterのAPIのスキームとホストです。テスト用のサーバーを使う場合は "http://127.0.0.1:PORT" のように設定します。
     */
    public static String apiBaseUrl = "https://api.twitter.com";

    /**
     * The authorize page sends the browser here when the user is done. The dialog catches the
     * address instead of loading it.
     */
    static final String CALLBACK_URL = "twitter-oauth://callback";

    /**
     * The app's credentials; authorizationHeader() sends the key with every request and uses the
     * secret as the first half of the HMAC key.
     */
    private String consumerKey;
    private String consumerSecret;
    /**
     * Filled by requestAccessToken() after a successful sign-in, or through the setters; the
     * signing code never reads them, so a new sign-in simply overwrites them.
     */
    private String authToken;
    private String authTokenSecret;
    private String userId;
    private String screenName;

    /**
     * サインインの結果を受け取るコールバックです。成功した場合、認証情報はTwitterに設定されています。
     */
    interface AuthorizeCallback {
        /**
         * Called only after the four credential fields hold the access-token answer, so the
         * getters already return the new values.
         */
        void onSuccess();

        /**
         * Reached when the authorize page answers with a denied parameter, or when the dialog is
         * cancelled by the back key or an outside touch.
         */
        void onCancel();

        /**
         * Receives network and HTTP failures from OAuthTask, answers without the needed tokens,
         * redirects that do not match the request token, and WebView load errors.
         */
        void onError(Throwable error);
    }

    /**
     * Tokens, user id and screen name stay null until a sign-in succeeds or the setters fill them.
     */
    public Twitter(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthTokenSecret() {
        return authTokenSecret;
    }

    public void setAuthTokenSecret(String authTokenSecret) {
        this.authTokenSecret = authTokenSecret;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Twitterのサインインを行います。メインスレッドから呼び出してください。<br>
     * リクエストトークンを取得し、認可ページをダイアログのWebViewで表示し、
     * コールバックURLで受け取ったベリファイアでアクセストークンを取得します。
     *
     * @param context ダイアログを表示するコンテキスト（Activity）
     * @param callback 結果を受け取るコールバック。メインスレッドで呼ばれます。
     */
    void authorize(final Context context, final AuthorizeCallback callback) {
        // The first step sends only oauth_callback and passes a null token secret, so it is signed
        // with an empty token secret.
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_callback", CALLBACK_URL);
        new OAuthTask(apiBaseUrl + "/oauth/request_token", params, null) {
            @Override
            void done(Map<String, String> result, Exception error) {
                // error is non-null exactly when result is null, so the branches below may read
                // result safely.
                if (error != null) {
                    callback.onError(error);
                } else if (!"true".equals(result.get("oauth_callback_confirmed"))
                        || result.get("oauth_token") == null) {
                    // A request token is used only when the server confirms the callback and sends
                    // oauth_token; otherwise the whole parsed answer goes into the error message.
                    callback.onError(new IOException("Twitter gave no usable request token: " + result));
                } else {
                    // The request token secret is carried along because the access-token request
                    // must be signed with it.
                    showAuthorizeDialog(context, result.get("oauth_token"),
                            result.get("oauth_token_secret"), callback);
                }
            }
        }.execute();
    }

    private void showAuthorizeDialog(Context context, final String requestToken,
            final String requestTokenSecret, final AuthorizeCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every other address, including the authorize page and the links on it, loads
                // normally inside the WebView.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                // dismiss, unlike cancel, does not run the cancel listener below.
                dialog.dismiss();
                Uri uri = Uri.parse(url);
                String verifier = uri.getQueryParameter("oauth_verifier");
                // A denied parameter means the user refused on the authorize page, which counts as
                // a cancel rather than an error.
                if (uri.getQueryParameter("denied") != null) {
                    callback.onCancel();
                } else if (verifier == null || !requestToken.equals(uri.getQueryParameter("oauth_token"))) {
                    // A missing verifier, or an oauth_token different from the request token shown
                    // in this dialog, means the redirect does not answer this sign-in, so no
                    // access token is requested.
                    callback.onError(new IOException("Not the answer to this authorization: " + url));
                } else {
                    requestAccessToken(requestToken, requestTokenSecret, verifier, callback);
                }
                // Returning true stops the WebView from trying to load the callback scheme itself.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The dialog closes with dismiss, so the cancel listener does not add an onCancel
                // after this error.
                dialog.dismiss();
                callback.onError(new IOException(description + ": " + failingUrl));
            }
        });
        // The back key or a touch outside closes the dialog: the user gave up.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                callback.onCancel();
            }
        });
        dialog.setContentView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dialog.show();
        // The request token is percent-encoded so that it stays a single query value.
        webView.loadUrl(apiBaseUrl + "/oauth/authorize?oauth_token=" + percentEncode(requestToken));
    }

    private void requestAccessToken(String requestToken, String requestTokenSecret, String verifier,
            final AuthorizeCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // The access-token step signs the request token and verifier, with the request token
        // secret as the token secret.
        params.put("oauth_token", requestToken);
        params.put("oauth_verifier", verifier);
        new OAuthTask(apiBaseUrl + "/oauth/access_token", params, requestTokenSecret) {
            @Override
            void done(Map<String, String> result, Exception error) {
                // A 200 answer without oauth_token is turned into an error, so the fields are left
                // untouched when no token came back.
                if (error == null && result.get("oauth_token") == null) {
                    error = new IOException("Twitter gave no access token: " + result);
                }
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                // The fields are set before onSuccess so its handler can read them through the
                // getters; a missing key such as screen_name becomes null.
                authToken = result.get("oauth_token");
                authTokenSecret = result.get("oauth_token_secret");
                userId = result.get("user_id");
                screenName = result.get("screen_name");
                callback.onSuccess();
            }
        }.execute();
    }

    /**
     * POSTs an OAuth-signed request with an empty body on a background thread and hands the
     * form-encoded answer to done() on the main thread.
     */
    private abstract class OAuthTask extends AsyncTask<Void, Void, Map<String, String>> {
        private final String url;
        private final Map<String, String> oauthParams;
        private final String tokenSecret;
        /**
         * Written on the background thread when the request fails, then handed to done() together
         * with a null result.
         */
        private Exception error;

        OAuthTask(String url, Map<String, String> oauthParams, String tokenSecret) {
            this.url = url;
            this.oauthParams = oauthParams;
            this.tokenSecret = tokenSecret;
        }

        abstract void done(Map<String, String> result, Exception error);

        @Override
        protected Map<String, String> doInBackground(Void... voids) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Authorization", authorizationHeader(url, oauthParams, tokenSecret));
                    connection.setDoOutput(true);
                    // Opening and closing the output stream sends the POST with an empty body; the
                    // OAuth parameters travel only in the Authorization header.
                    connection.getOutputStream().close();
                    int status = connection.getResponseCode();
                    // For statuses of 400 and above the text is on the error stream, which may be
                    // null; read() then returns an empty string.
                    String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    // Any status other than 200, even another 2xx or a 3xx, becomes an IOException
                    // holding the body. For example, a 401 gives "Twitter answered 401: " followed
                    // by the error text.
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Twitter answered " + status + ": " + body);
                    }
                    return parseForm(body);
                } finally {
                    // Runs on success and failure alike, after the body has been read.
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Any exception, including a signing failure in authorizationHeader(), ends here,
                // so the task reports it instead of throwing on the background thread.
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            // Runs on the main thread, so done() may touch the dialog and the callbacks directly.
            done(result, error);
        }
    }

    /**
     * The OAuth 1.0a Authorization header: HMAC-SHA1 keyed by the consumer secret and the token
     * secret over "POST&url&params" (RFC 5849 3.4).
     */
    private String authorizationHeader(String url, Map<String, String> oauthParams, String tokenSecret)
            throws Exception {
        // Every parameter is oauth_* with plain characters, so sorting by raw key is the order
        // the specification asks of the encoded keys.
        Map<String, String> params = new TreeMap<String, String>(oauthParams);
        // The fixed OAuth parameters join the caller's parameters in the same sorted map, so they
        // take part in both the signature and the header.
        params.put("oauth_consumer_key", consumerKey);
        // A UUID without dashes gives a 32-character hex nonce, new for each request.
        params.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        params.put("oauth_signature_method", "HMAC-SHA1");
        // Seconds since the epoch, taken from the millisecond clock.
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_version", "1.0");
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Pairs are joined by & in key order, for example
            // oauth_callback=...&oauth_consumer_key=....
            normalized.append(normalized.length() == 0 ? "" : "&")
                    .append(percentEncode(param.getKey())).append('=').append(percentEncode(param.getValue()));
        }
        // The URL is used as given, with no query string, and the joined parameter string is
        // encoded a second time as one part of the base string.
        String baseString = "POST&" + percentEncode(url) + "&" + percentEncode(normalized.toString());
        // Without a token secret the key ends in a bare &; for example, consumer secret "abc"
        // gives "abc&". The request-token step is signed this way.
        String key = percentEncode(consumerSecret) + "&" + percentEncode(tokenSecret == null ? "" : tokenSecret);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        // The signature is added after signing, so it is not part of the base string; the TreeMap
        // then places it by name among the other header parameters.
        params.put("oauth_signature", Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> param : params.entrySet()) {
            // "OAuth " is six characters long, so only the first pair is written without a leading
            // comma.
            header.append(header.length() == 6 ? "" : ", ")
                    .append(percentEncode(param.getKey())).append("=\"").append(percentEncode(param.getValue())).append('"');
        }
        return header.toString();
    }

    /**
     * RFC 3986 percent-encoding: only letters, digits and "-._~" stay as they are.
     */
    private static String percentEncode(String value) {
        try {
            // URLEncoder writes a space as +, keeps * and encodes ~, so these three are swapped.
            // For example, "a b*~" becomes "a+b*%7E" and then "a%20b%2A~".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<String, String>();
        // An empty body splits into one empty pair and so yields an empty map.
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without = or with an empty name are skipped; only the first = splits a pair,
            // so a value may itself contain =.
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream() may return null when there is no body, and that reads as an empty
        // string.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding happens only after the whole stream is in memory, so a multi-byte character
            // split across two reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
