/*
 * Represents a user record stored on the server and keeps one process-wide current user in static
 * fields guarded by currentUserMutex, mirrored to a data file under the key "currentUser".
 * Sign-up, login and provider authentication send the user's fields to the server through the
 * inherited save or a CommonConnection, merge the JSON reply, and on success pass the user to
 * saveCurrentUser and then cleanUpAuthData. The instance field urlType selects the endpoint that
 * getBaseUrl returns, so each operation sets it before the inherited save or fetch runs. Linked
 * external services live in authData and linkedServiceNames, and registered
 * NCMBAuthenticationProvider objects are restored, unlinked or deauthenticated as that data
 * changes. Where both locks are taken, the code takes currentUserMutex before a user's own mutex.
 */
package com.calralix.cloud.mb;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NCMBユーザー情報を管理するクラスです。<br/>
 * <br/>
 * enableAutomaticUser()メソッドがコールされて以降、
 * getCurrentUser()メソッドがコールされ、現在のユーザー情報が無い場合は、匿名ユーザーが自動的に作成されます。<br/>
 *
 * NCMBUserクラスでは、クラス名として"user"を使用します。
 */
@NCMBClassName("user")
public class NCMBUser extends NCMBObject {

    /**
     * Log tag used when a synchronous login request fails.
     */
    private static final String TAG = NCMBUser.class.getName();    
    
    /**
     * ユーザー/ログインURLを示します。
     */
    static final int URL_TYPE_USER     = 0;
    /**
     * パスワードのリセットURLを示します。
     */
    static final int URL_TYPE_PASSWORD_RESET = 1;
    /**
     * メールアドレスの認証URLを示します。
     */
    static final int URL_TYPE_MAIL_ADDRESS_USER_ENTRY = 2;

    /**
     * Set by enableAutomaticUser and cleared by disableAutomaticUser; getCurrentUser reads it
     * through isAutomaticUserEnabled to decide whether to start an anonymous lazy login when no
     * user is found.
     */
    private static boolean autoUserEnabled;
    /**
     * saveCurrentUser writes the current user under this key and getCurrentUser reads it back;
     * logOutEvent deletes the file of the same name in the NCMB directory.
     */
    private static final String CURRENT_USER_KEY = "currentUser";
    /**
     * Providers keyed by getAuthType(); registering another provider with the same type replaces
     * the earlier one. synchronizeAuthData, cleanUpAuthData and logOutWith skip service names that
     * have no entry here.
     */
    private static Map<String, NCMBAuthenticationProvider> authenticationProviders =
            new HashMap<String, NCMBAuthenticationProvider>();
    
    /**
     * Guards currentUser and currentUserMatchesDisk. logOut, logOutInBackground and
     * saveCurrentUser take this lock first and a user's mutex second.
     */
    private static final Object currentUserMutex = new Object();
    /**
     * True when the file holds nothing newer than memory, so getCurrentUser skips reading it.
     * saveCurrentUser and logOutEvent set it; logInLazyUser and clearCurrentUserFromMemory clear
     * it, and the latter makes the next getCurrentUser read the file again.
     */
    private static boolean currentUserMatchesDisk = false;
    /**
     * The in-memory current user; null after logout, and also before the first getCurrentUser call
     * has loaded the file.
     */
    private static NCMBUser currentUser;
    /**
     * Filled from the "sessionToken" field of server replies and cleared by logOutEvent.
     * toJSONObjectForDataFile writes it into the stored copy, so the session can be kept across
     * loads.
     */
    private String sessionToken;
    /**
     * Selects the endpoint getBaseUrl returns. The value stays on the object after use, so signUp,
     * fetch and fetchIfNeeded set it back to URL_TYPE_USER before they run.
     */
    private int urlType = URL_TYPE_USER;
    /**
     * Set to true after signUp or after an authentication POST answered 201, and to false after
     * one answered 200; mergeFromObject copies it from the other user.
     */
    private boolean isNew = false;
    /**
     * Set only on users created by logInLazyUser; isAuthenticated treats such users as
     * authenticated without a session token.
     */
    private boolean isLazy = false;
    /**
     * Maps a service name to its credential object, or to JSONObject.NULL when that link should be
     * removed on the next save. cleanUpAuthData drops the NULL entries after a successful save.
     */
    private final JSONObject authData = new JSONObject();
    /**
     * Names of linked services. A name leaves this set when cleanUpAuthData removes its NULL
     * entry, or at once in stripAnonymity.
     */
    private final Set<String> linkedServiceNames = new HashSet<>();
    /**
     * Marks the object that is the process-wide current user; cleanUpAuthData and
     * synchronizeAuthData do nothing unless it is set.
     */
    private boolean isCurrentUser = false;

    /**
     * 自動的にNCMBのユーザー情報を作成できるように設定します。<br/>
     * このメソッドを利用すると、現在のユーザー情報が無い場合に、匿名ユーザーが自動的に作成されます。
     */
    public static void enableAutomaticUser() {
        autoUserEnabled = true;
    }

    /**
     * ユーザーを会員登録します。<br/>
     * 登録に成功すると、このユーザーが現在のユーザーとして保存されます。
     *
     * @throws NCMBException e エラーが発生した際に通知されます。
     */
    public void signUp() throws NCMBException {
        // Resets the endpoint to the users resource, in case an earlier password-reset or mail
        // request left another URL type on this object.
        setUrlType(URL_TYPE_USER);

        try {
            super.save();
        } catch (NCMBException e) {
            throw e;
        }

        // These steps run only after the save succeeds. A thrown exception leaves the user neither
        // new nor current.
        isNew = true;
        // If another user was current, saveCurrentUser first logs it out and deletes its file,
        // then stores this one. cleanUpAuthData afterwards removes authData entries marked NULL
        // that the save has just sent.
        saveCurrentUser(this);
        cleanUpAuthData();
    }

    /**
     * ユーザーを非同期で会員登録します。<br/>
     *
     * @param doneCallback 登録が終了した時に呼ばれるコールバック。エラーが発生しなかった場合、eはnullになります。
     */
    public void signUpInBackground(final SignUpCallback doneCallback) {
        setUrlType(URL_TYPE_USER);

        super.saveInBackground(new SaveCallback() {
            @Override
            public void done(NCMBException e) {
                // Current-user state changes only on success. The callback, if given, always runs,
                // with e null on success.
                if (e == null) {
                    isNew = true;
                    saveCurrentUser(NCMBUser.this);
                    cleanUpAuthData();
                }
                if (doneCallback != null) {
                    doneCallback.internalDone(null, e);
                }
            }            
        });
    }

    /**
     * ユーザーIDでサーバーにログインします。<br/>
     * ログインすると、現在のユーザーが入れ替わります。<br/>
     * アプリの内部では、アプリで端末を操作しているユーザーは常にひとり(現在のユーザー)の為、
     * ログインの度に現在のユーザーの情報が入れ替わります。<br/>
     * 現在のユーザーに属するデータのマージが必要な場合は、アプリ実装側でマージを行ってください。
     *
     * @param username ログイン対象のユーザー名。
     * @param password ログイン対象のパスワード。
     * @return ログインに成功したユーザーの情報。
     * @throws NCMBException ログインに失敗した場合やエラーが発生した場合に通知されます。
     */
    public static NCMBUser logIn(String username, String password)
            throws NCMBException {
        // A username login leaves the e-mail unset, so only userName and password become query
        // parameters.
        return ncmbLogIn(username, null, password);
    }

    /**
     * メールアドレスでサーバーにログインします。<br/>
     * ログインすると、現在のユーザーが入れ替わります。<br/>
     * アプリの内部では、アプリで端末を操作しているユーザーは常にひとり(現在のユーザー)の為、
     * ログインの度に現在のユーザーの情報が入れ替わります。<br/>
     * 現在のユーザーに属するデータのマージが必要な場合は、アプリ実装側でマージを行ってください。<br/>
     * @param email ログイン対象のメールアドレス。
     * @param password ログイン対象のパスワード。
     * @return ログインに成功したユーザーの情報。
     * @throws NCMBException ログインに失敗した場合やエラーが発生した場合に通知されます。
     */    
    public static NCMBUser logInWithMailAddress(String email, String password)
            throws NCMBException {
        // An e-mail login leaves the user name unset, so only mailAddress and password become
        // query parameters.
        return ncmbLogIn(null, email, password);
    }

    /**
     * ユーザーIDでサーバーに非同期でログインします。<br/>
     * ログインすると、現在のユーザーが入れ替わります。<br/>
     * アプリの内部では、アプリで端末を操作しているユーザーは常にひとり(現在のユーザー)の為、
     * ログインの度に現在のユーザーの情報が入れ替わります。<br/>
     * 現在のユーザーに属するデータのマージが必要な場合は、アプリ実装側でマージを行ってください。<br/>
     * @param username ログイン対象のユーザー名。
     * @param password ログイン対象のパスワード。
     * @param callback 非同期ログインが完了した際に呼ばれる処理。resultには、ログイン成功時にログインしたユーザー情報が設定されます。
     */
    public static void logInInBackground(String username, String password, final LogInCallback callback) {
        ncmbLogInInBackground(username, null, password, callback);
    }

    /**
     * メールアドレスでサーバーに非同期でログインします。<br/>
     * ログインすると、現在のユーザーが入れ替わります。<br/>
     * アプリの内部では、アプリで端末を操作しているユーザーは常にひとり(現在のユーザー)の為、
     * ログインの度に現在のユーザーの情報が入れ替わります。<br/>
     * 現在のユーザーに属するデータのマージが必要な場合は、アプリ実装側でマージを行ってください。<br/>
     * @param email ログイン対象のメールアドレス。
     * @param password ログイン対象のパスワード。
     * @param callback 非同期ログインが完了した際に呼ばれる処理。resultには、ログイン成功時にログインしたユーザー情報が設定されます。
     */
    public static void logInWithMailAddressInBackground(String email, String password, final LogInCallback callback) {
        ncmbLogInInBackground(null, email, password, callback);
    }

    /**
     * Builds a temporary user that holds the credentials, turns its pending fields into JSON and
     * sends them as query parameters of a GET to the login endpoint. For example, userName "a b"
     * with password "x" gives "…/login?userName=a+b&password=x", with key order taken from the
     * JSONObject. The reply is merged as complete data, so the returned user carries the session
     * token and the fields sent back.
     */
    private static NCMBUser ncmbLogIn(final String username, final String email, final String password) throws NCMBException {
        NCMBUser user = NCMBObject.create(NCMBUser.class);
        if (username != null) {
            user.setUsername(username);
        }
        if (email != null) {
            user.setEmail(email);
        }
        user.setPassword(password);

        // startSave returns the pending field operations recorded by the setters; here they only
        // feed the query parameters.
        Map<String, NCMBFieldOperation> operations = user.startSave();
        JSONObject paramObject = user.toJSONObjectForSaving(operations);
        String baseUrl = getLogInUrl() + "?";
        String url = makeParamUrl(baseUrl, paramObject);
        // ログイン情報をクエリパラメータとしてGETで送信
        CommonConnection connection = new CommonConnection(
                url,
                CommonConstant.ConnectType.GET,
                getCurrentSessionToken(),
                null);
        // connect runs synchronously in this call. Errors are read back from getException rather
        // than thrown by connect.
        connection.connect();

        NCMBException exception = connection.getException();
        // On failure the raw reply is logged and the exception is thrown. The previous current
        // user stays in place.
        if(exception != null) {
            NCMB.logE(TAG, "error: "+ connection.getResult(), exception);
            throw exception;
        }

        try {
            JSONObject resultJson = new JSONObject(connection.getResult());
            user.mergeAfterFetch(resultJson, true);
        } catch (JSONException e) {
            throw new NCMBException(e);
        }

        // Reached only after the reply parsed, so a failed login never replaces the current user.
        saveCurrentUser(user);
        user.cleanUpAuthData();

        return user;
    }

    /**
     * Sends the same request as ncmbLogIn, but through a CommonConnectionTask. The callback is
     * required because it is the only way the result is delivered.
     */
    private static void ncmbLogInInBackground(final String username, final String email, final String password, final LogInCallback doneCallback) {
        if (doneCallback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }

        final NCMBUser login = NCMBObject.create(NCMBUser.class);
        if (username != null) {
            login.setUsername(username);
        }
        if (email != null) {
            login.setEmail(email);
        }
        login.setPassword(password);

        Map<String, NCMBFieldOperation> operations = login.startSave();
        JSONObject paramObject = login.toJSONObjectForSaving(operations);
        String baseUrl = getLogInUrl() + "?";
        String url = makeParamUrl(baseUrl, paramObject);
        // ログイン情報をクエリパラメータとしてGETで送信
        CommonConnection connection = new CommonConnection(
                url,
                CommonConstant.ConnectType.GET,
                getCurrentSessionToken(),
                null);
        CommonConnectionTask connectionTask = new CommonConnectionTask(
                connection, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String body, byte[] bytes, NCMBException exception,
                    CommonConnectionTask connectionTask) {
                // On success the logged-in user becomes current. The callback then receives that
                // user object together with any exception.
                if (exception == null) {
                    try {
                        // JSONData取得
                        JSONObject jsonObject = new JSONObject(body);

                        // 取得したレスポンス内容を反映
                        login.mergeAfterFetch(jsonObject, true);
                    } catch (JSONException e) {
                        exception = new NCMBException(e);
                    }

                    saveCurrentUser(login);
                    login.cleanUpAuthData();
                }
                doneCallback.internalDone(login, exception);

            }
        });

        // execute returns before the request completes; the callback runs later.
        connectionTask.execute();
    }

    /**
     * 保存しているユーザー情報を破棄します。
     */
    public static void logOut() throws NCMBException {
        // Both locks stay held across the blocking network call, so other current-user access
        // waits until the logout finishes.
        synchronized (currentUserMutex) {
            checkApplicationContext();

            // With no current user nothing is sent to the server; only the local cleanup in
            // logOutEvent runs.
            if (currentUser != null) {
                synchronized (currentUser.mutex) {

                    CommonConnection connection = new CommonConnection(getLogOutUrl(),
                            CommonConstant.ConnectType.GET,
                            getCurrentSessionToken(),
                            null);
                    // 実通信処理
                    connection.connect();

                    NCMBException exception = connection.getException();
                    if(exception != null) {
                        // If the server rejects the logout, the local current user and its file
                        // are kept.
                        throw exception;
                    }
                    // Deauthenticates each linked provider, drops the session token and
                    // current-user state, and deletes the stored file.
                    logOutEvent();
                    return;
                }
            }
            logOutEvent();
        }
    }

    /**
     * 非同期にて保存しているユーザー情報を破棄するリクエストをバックグランドで実行します。<br/>
     * @param doneCallback 呼び出し元プログラムにて処理成功時、エラー発生時に処理されるコールバック
     */
    public static void logOutInBackground(final LogOutCallback doneCallback) {
        // The callback is required because it is the only way the outcome is reported when a
        // request is sent.
        if (doneCallback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }

        synchronized (currentUserMutex) {
            checkApplicationContext();

            if (currentUser != null) {
                synchronized (currentUser.mutex) {

                    CommonConnection connection = new CommonConnection(getLogOutUrl(), 
                            CommonConstant.ConnectType.GET,
                            getCurrentSessionToken(),
                            null);
                    // Both locks are released as soon as execute returns, so the done callback
                    // takes currentUserMutex again before clearing state. On failure the local
                    // user is kept.
                    CommonConnectionTask connectionTask = new CommonConnectionTask(connection, new CommonConnectionCallback() {
                        @Override
                        void done(int statusCode, String body, byte[] bytes, NCMBException exception,
                                CommonConnectionTask connectionTask) {
                            if (exception == null) {
                                synchronized (currentUserMutex) { logOutEvent(); }
                            }
                            doneCallback.internalDone(null, exception);
                        }
                    });
                    connectionTask.execute();
                    return;
                }
            }
            // With no current user, local state is cleared synchronously and the callback is not
            // invoked.
            logOutEvent();
        }
    }

    /**
     * ユーザー情報に任意の値を設定します。<br/>
     * 利用可能な型はString,JSONArray,JSONObject,boolean,double,long,Date,NCMBObject,NCMBRelationいずれかの型となります。<br/>
     * ユーザー名を設定すると、匿名ユーザーとのリンクが解除されます。<br/>
     *
     * @param key 設定するキー。英数字とアンダースコアのみとなります。
     * @param value 設定する値。
     */
    @Override
    public void put(String key, Object value) {
        synchronized (this.mutex) {
            // Setting a real user name ends anonymous status: stripAnonymity marks the "anonymous"
            // link so the next save removes it.
            if ("userName".equals(key)) {
                // ユーザー名を設定した時点で匿名ユーザーではなくなる
                stripAnonymity();
            }
            super.put(key, value);
        }
    }

    /**
     * パスワードリセット申請のメールを送信します。
     *
     * @param email メール送信先のメールアドレス。
     * @throws NCMBException エラーが発生した際に通知されます。
     */
    public static void requestPasswordReset(String email) throws NCMBException {
        // A new user object that holds only the e-mail address. Saving it with
        // URL_TYPE_PASSWORD_RESET sends it to the password-reset endpoint rather than creating a
        // user.
        NCMBUser user = NCMBObject.create(NCMBUser.class);
        user.setEmail(email);
        user.setUrlType(URL_TYPE_PASSWORD_RESET);
        user.save();
    }

    /**
     * パスワードリセット申請のメールを非同期で送信します。
     *
     * @param email メール送信先のメールアドレス。
     * @param doneCallback 登録が終了した時に呼ばれるコールバック。エラーが発生しなかった場合、eはnullになります。
     */
    public static void requestPasswordResetInBackground(String email, final RequestPasswordResetCallback doneCallback) {
        // Same request as requestPasswordReset, run asynchronously. The callback is optional and
        // gets e null on success.
        NCMBUser user = NCMBObject.create(NCMBUser.class);
        user.setEmail(email);
        user.setUrlType(URL_TYPE_PASSWORD_RESET);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(NCMBException e) {
                if (doneCallback != null) {
                    doneCallback.internalDone(null, e);
                }
            }
        });
    }

    /**
     * メールアドレスの認証のため、メールを非同期で送信します。
     *
     * @param email 送信先のメールアドレス。
     */
    public static void requestAuthenticationMailInBackground(String email) {
        // Passing a null callback sends the request with no completion notice.
        requestAuthenticationMailInBackground(email, null);
    }

    /**
     * メールアドレスの認証のため、メールを非同期で送信します。
     *
     * @param email 送信先のメールアドレス。
     * @param doneCallback 登録が終了した時に呼ばれるコールバック。エラーが発生しなかった場合、eはnullになります。
     */
    public static void requestAuthenticationMailInBackground(String email, final RequestAuthenticationMailCallback doneCallback) {
        // Saved with URL_TYPE_MAIL_ADDRESS_USER_ENTRY, so the e-mail goes to the mail-address
        // entry endpoint rather than the users endpoint.
        NCMBUser user = NCMBObject.create(NCMBUser.class);
        user.setEmail(email);
        user.setUrlType(URL_TYPE_MAIL_ADDRESS_USER_ENTRY);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(NCMBException e) {
                if (doneCallback != null) {
                    doneCallback.internalDone(null, e);
                }
            }
        });
    }

    /**
     * ユーザー情報のユーザー名を返します。
     * @return ユーザー情報のユーザー名。
     */
    public String getUsername() {
        // Reads the "userName" field, the same key that put and remove handle specially.
        return getString("userName");
    }

    /**
     * ユーザー情報のメールアドレスを返します。
     * @return ユーザー情報のメールアドレス。
     */
    public String getEmail() {
        // Reads the "mailAddress" field, which setEmail writes and e-mail login sends.
        return getString("mailAddress");
    }

    /**
     * ユーザー情報のユーザー名を設定します。<br/>
     * @param username 設定するユーザー名。
     */
    public void setUsername(String username) {
        put("userName", username);
    }

    /**
     * ユーザー情報のパスワードを設定します。
     * @param password 設定するパスワード。
     */
    public void setPassword(String password) {
        synchronized (this.mutex) {
            // The password goes through put like other fields, and the dirty flag is also set
            // while the mutex is held.
            put("password", password);
            dirty = true;
        }
    }

    /**
     * ユーザー情報のメールアドレスを設定します。
     * @param email 設定するメールアドレス。
     */
    public void setEmail(String email) {
        put("mailAddress", email);
    }

    /**
     * このユーザーの保存されたデータを取得します。
     * @return パラメータに取得した情報を設定した、ユーザー情報を復帰します。
     * @throws NCMBException エラーが発生した際に通知されます。
     */
    @Override
    public NCMBUser fetch() throws NCMBException {
        // Resets the URL type so that a user object used earlier for a reset or mail request
        // fetches from the users endpoint.
        setUrlType(URL_TYPE_USER);
        return (NCMBUser) super.fetch();
    }

    /**
     * このユーザーの保存されたデータを取得します。<br/>
     * このユーザーが既にデータを持っていた場合、このメソッドは何もしません。
     * @return パラメータに取得した情報を設定した、ユーザー情報を復帰します。
     * @throws NCMBException エラーが発生した際に通知されます。
     */
    @Override
    public NCMBUser fetchIfNeeded() throws NCMBException {
        setUrlType(URL_TYPE_USER);
        return (NCMBUser) super.fetchIfNeeded();
    }

    /**
     * このユーザーが新規に登録されたユーザーかどうかを確認します。<br/>
     * @return 新規に登録されたユーザーの場合true。
     */
    public boolean isNew() {
        synchronized (this.mutex) {
            return isNew;
        }
    }

    /**
     * このユーザーが認証されているかどうかを返します。<br/>
     * 匿名の遅延ユーザー、またはセッショントークンを持ち現在のユーザーと同じユーザーの場合、
     * 認証されているとみなされます。
     *
     * @return 認証されている場合true。
     */
    public boolean isAuthenticated() {
        synchronized (this.mutex) {
            // Lazy users count as authenticated without a token. Any other user needs a session
            // token and the same objectId as the current user, so a user returned by a query,
            // without a token, is not authenticated. getCurrentUser here may load the file or
            // start a lazy login.
            return isLazy() || (sessionToken != null &&
                    NCMBUser.getCurrentUser() != null &&
                    getObjectId().equals(NCMBUser.getCurrentUser().getObjectId()));
        }
    }

    /**
     * ユーザー情報のクエリーを取得します。
     * @return ユーザー情報の新しいクエリー。
     */
    public static NCMBQuery<NCMBUser> getQuery() {
        return NCMBQuery.getQuery(NCMBUser.class);
    }

    /**
     * セッショントークンを取得します。<br/>
     * ログインに成功している場合、セッショントークンを含んだレスポンスが返されます。
     * @return セッショントークン。
     */
    public String getSessionToken() {
        synchronized (this.mutex) {
            return sessionToken;
        }
    }

    /**
     * キーとそのキーに関連する値をユーザー情報から削除します。
     * @param key 削除するキー。
     */
    @Override
    public void remove(String key) {
        // The user name can never be removed; any other key goes to the inherited remove.
        if ("userName".equals(key)) {
            throw new IllegalArgumentException("Can't remove the userName key.");
        }
        super.remove(key);
    }
    
    @Override
    protected void beforeDelete() {
        synchronized (this.mutex) {
            // Deletion is refused only when the user is both unauthenticated and has unsaved
            // changes.
            if (!isAuthenticated() && isDirty()) {
                throw new IllegalArgumentException(
                        "Cannot delete a NCMBUser that is not authenticated.");
            }
        }
    }
    
    @Override
    protected void afterDelete() {
        // When the deleted record is the current user, compared by objectId, the local login state
        // is cleared as well.
        if (getCurrentUser() != null &&
                getCurrentUser().getObjectId() != null &&
                getCurrentUser().getObjectId().equals(this.getObjectId())) {
            logOutEvent();
        }
    }

    ///////////////////////////////////////////////////////////
    // Internal Authentication Methods
    ///////////////////////////////////////////////////////////

    /**
     * 名前を提供した先の認証を試み、ユーザーを返します。
     * @param serviceName ほぼ"facebook"や"twitter"です。 ID プロバイダーはauthentication createProviderメソッドで登録されるべきです。
     * @param callback 認証情報を含むユーザーと共に呼び出されます。
     */
    static void logInAuthenticate(String serviceName, NCMBAuthenticationProvider.NCMBAuthenticationCallback callback) {
        // The provider must already be registered under serviceName through
        // registerAuthenticationProvider.
        authenticationProviders.get(serviceName).authenticate(callback);
    }

    /**
     * 名前を提供した先の認証を試み、ユーザーを返します。
     * @param serviceName ほぼ"facebook"や"twitter"です。 ID プロバイダーはauthentication createProviderメソッドで登録されるべきです。
     * @param authData 認証用クレデンシャルが含まれています。
     * @param doneCallback ユーザーに伴って呼び出され、もし既にリンクされていれば認証が成功したことを示します。
     */
    static void logInAuthenticateEnd(final String serviceName, JSONObject authData, final LogInCallback doneCallback) {
        logInAuthenticateEnd(null, serviceName, authData, doneCallback);
    }

    /**
     * 名前を提供した先の認証を試み、ユーザーを返します。
     * @param user 認証情報を設定するユーザー。nullの場合は新しいユーザーが生成されます。
     * @param serviceName ID プロバイダーはauthentication createProviderメソッドで登録されるべきです。
     * @param authData 認証用クレデンシャルが含まれています。
     * @param doneCallback ユーザーに伴って呼び出され、もし既にリンクされていれば認証が成功したことを示します。
     */
    static void logInAuthenticateEnd(NCMBUser user, final String serviceName, 
            JSONObject authData, final LogInCallback doneCallback) {
        // With a null user, a new one is created from the authentication data alone, and the
        // server reply decides whether it matched an existing account.
        if (user == null) {
            user = NCMBObject.create(NCMBUser.class);
        }

        try {
            user.authData.put(serviceName, authData);
            user.linkedServiceNames.add(serviceName);
        } catch (JSONException e) {
            // this should never happen
        }
        
        user.beforeSave();
        // getBaseUrl(int) also stores URL_TYPE_USER in urlType, so later saves of this user go to
        // the users endpoint.
        String baseUrl = user.getBaseUrl(NCMBUser.URL_TYPE_USER);
        final Map<String, NCMBFieldOperation> operations = user.startSave();
        
        // construct CommonConnection
        JSONObject paramObj = user.toJSONObjectForSaving(operations);
        // POSTs the pending fields; toJSONObjectForSaving adds the authData that was just set.
        CommonConnection connection = new CommonConnection(
                baseUrl,
                CommonConstant.ConnectType.POST,
                getCurrentSessionToken(),
                paramObj.toString());
        
        // execute CommonConnectionTask
        final NCMBUser login = user;
        CommonConnectionTask connectionTask = new CommonConnectionTask(connection, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String body, byte[] bytes, NCMBException exception,
                    CommonConnectionTask connectionTask) {
                if (exception == null) {
                    try {
                        JSONObject response = new JSONObject(body);
                        // The reply is merged as a save result. A body that does not parse as JSON
                        // is skipped, and the user still becomes current.
                        login.handleSaveResult(CommonConstant.ConnectType.POST.toString(), response, operations);
                    } catch (JSONException e) {
                        // do nothing
                    }
                    login.afterSave();
                    // 201の場合は新規登録をしたことを示す
                    if (statusCode == HttpStatus.SC_OK) {
                        login.isNew = false;
                    } else if (statusCode == HttpStatus.SC_CREATED) {
                        login.isNew = true;
                    }
                    saveCurrentUser(login);
                    login.cleanUpAuthData();
                }
                if (doneCallback != null) {
                    doneCallback.internalDone(login, exception);
                }
            }
        });
        
        connectionTask.execute();
    }

    /**
     * 自動的に管理されたAuthDataをユーザーに結びつけます。このユーザーの永続性を持って永続化されるでしょう。
     * @param user リンクされるユーザー
     * @param serviceName 名前
     * @param authData 新しいAuthData
     * @param doneCallback 始めのリンクが完了した時に呼ばれます。
     */
    static void linkUser(final NCMBUser user, String serviceName, JSONObject authData, 
            final SaveCallback doneCallback) {
        // The link is recorded locally and the user is marked dirty, so the user counts as changed
        // even though only authData, not a regular field, was modified.
        try {
            user.authData.put(serviceName, authData);
            user.linkedServiceNames.add(serviceName);
            user.dirty = true;
        } catch (JSONException e) {
            if (doneCallback != null) {
                doneCallback.internalDone(null, new NCMBException(e));
            }
            return;
        }

        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(NCMBException e) {
                if (e == null) {
                    // After a successful save, cleanUpAuthData drops any NULL entries; it only
                    // acts if this user is current.
                    user.cleanUpAuthData();
                }
                if (doneCallback != null) {
                    doneCallback.internalDone(null, e);                    
                }
            }
        });
    }

    /**
     * 自動的に管理されたAuthDataをユーザーからアン・リンクさせます。アン・リンクの永続化に対応します。
     * @param user ユーザー
     * @param serviceName 名前
     * @throws NCMBException 例外が発生した際に通知されます。
     */
    static void unlinkUser(final NCMBUser user, String serviceName)
            throws NCMBException {

        try {
            // When the service has no entry, the method returns without saving.
            if (!user.authData.has(serviceName)) {
                return;
            }
            // Stores JSONObject.NULL instead of removing the key, so the save sends a null for
            // that service. cleanUpAuthData deletes the local entry after the save succeeds.
            user.authData.put(serviceName, JSONObject.NULL);
            user.dirty = true;
        } catch (JSONException e) {
            throw new NCMBException(e);
        }

        try {
            user.save();
        } catch (NCMBException e) {
            throw e;
        }
        
        // Removes the NULL entry and its service name and resets the provider, but only if this
        // user is current.
        user.cleanUpAuthData();
    }
    
    /**
     * 自動的に管理されたAuthDataをユーザーからアン・リンクさせます。アン・リンクの永続化に対応します。
     * @param user ユーザー
     * @param serviceName 名前
     * @param doneCallback 始めのリンクが完了した時に呼ばれます。
     */
    static void unlinkUserInBackground(final NCMBUser user, String serviceName,
            final SaveCallback doneCallback) {
        try {
            // A service with no entry counts as already unlinked: the callback gets a null
            // exception and nothing is saved.
            if (!user.authData.has(serviceName)) {
                if (doneCallback != null) {
                    doneCallback.internalDone(null, null);                    
                }
                return;
            }
            user.authData.put(serviceName, JSONObject.NULL);
            user.dirty = true;
        } catch (JSONException e) {
            if (doneCallback != null) {
                doneCallback.internalDone(null, new NCMBException(e));
            }
            return;
        }

        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(NCMBException e) {
                if (e == null) {
                    user.cleanUpAuthData();
                }
                if (doneCallback != null) {
                    doneCallback.internalDone(null, e);                    
                }
            }
        });
    }

    /**
     * 遅延ユーザーとしてログインし、AuthDataをリンクさせます。<br/>
     * 
     * この遅延ユーザーは現在のユーザーとしてメモリ上に保持され、ディスクには保存されません。
     *
     * @param serviceName 名前
     * @param authData 新しいAuthData
     * @return 遅延ユーザー
     */
    static NCMBUser logInLazyUser(String serviceName, JSONObject authData) {
        // The lazy user replaces currentUser without logOutEvent or saveToDisk. The previous
        // user's file and provider state stay as they were, and nothing about this user is written
        // to disk.
        synchronized (currentUserMutex) {
            NCMBUser user = NCMBObject.create(NCMBUser.class);
            user.isCurrentUser = true;
            user.isLazy = true;
            try {
                user.authData.put(serviceName, authData);
                user.linkedServiceNames.add(serviceName);
            } catch (JSONException e) {
                // this should never happen
                throw new RuntimeException(e);
            }
            currentUser = user;
            currentUserMatchesDisk = false;
            return user;
        }
    }

    boolean isLazy() {
        synchronized (this.mutex) {
            return isLazy;
        }
    }

    @Override
    JSONObject toJSONObjectForSaving(Map<String, NCMBFieldOperation> operations) {
        synchronized (this.mutex) {
            JSONObject json = super.toJSONObjectForSaving(operations);
            // authData is attached only when it has entries, which can include NULL entries that
            // mark unlinks to send.
            if (authData.length() > 0) {
                try {
                    json.put("authData", authData);
                } catch (JSONException e) {
                    throw new RuntimeException("could not attach key: authData");
                }
            }
            return json;
        }
    }

    @Override
    JSONObject toJSONObjectForDataFile() {
        synchronized (this.mutex) {
            JSONObject json = super.toJSONObjectForDataFile();
            // Add the session token, if it exists
            if (sessionToken != null) {
                try {
                    json.put("sessionToken", sessionToken);
                } catch (JSONException e) {
                    throw new RuntimeException(
                            "could not encode value for key: sessionToken");                
                }
            }                        
            if (authData.length() > 0) {
                try {
                    json.put("authData", authData);
                } catch (JSONException e) {
                    throw new RuntimeException("could not attach key: authData");
                }
            }
            return json;
        }
    }

    @Override
    void mergeFromObject(NCMBObject other) {
        synchronized (this.mutex) {
            super.mergeFromObject(other);

            // If the other user has any data, use it.
            if (other instanceof NCMBUser) {
                // Unlike mergeFromServer, which adds to authData, this replaces the session token,
                // authData and linkedServiceNames wholesale with the other user's values.
                sessionToken = ((NCMBUser) other).sessionToken;
                isNew = ((NCMBUser) other).isNew();

                // authData is final, so its keys are removed one by one through the iterator
                // instead of assigning a new object.
                Iterator<String> i = authData.keys();
                while (i.hasNext()) {
                    i.next();
                    i.remove();
                }
                i = ((NCMBUser) other).authData.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    try {
                        Object value = ((NCMBUser) other).authData.get(key);
                        authData.put(key, value);
                    } catch (JSONException e) {
                        throw new RuntimeException("A JSONException occurred "
                                + "where one was not possible.");
                    }
                }
                linkedServiceNames.clear();
                linkedServiceNames.addAll(((NCMBUser) other).linkedServiceNames);
            }
        }
    }

    @Override
    void mergeFromServer(JSONObject object, boolean completeData) {
        synchronized (this.mutex) {
            super.mergeFromServer(object, completeData);
            // The session token is overwritten only when the reply contains one, so replies
            // without a token keep the existing session.
            if (object.has("sessionToken")) {
                try {
                    sessionToken = object.getString("sessionToken");
                } catch (JSONException e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
            // ServerからのAuthData更新
            if (object.has("authData")) {
                try {
                    // Entries are merged key by key, so services missing from the reply keep their
                    // local data. NULL values are stored but not added to linkedServiceNames.
                    // synchronizeAuthData then runs for each service and, for the current user,
                    // may unlink it in the background if restoring the provider fails.
                    JSONObject newAuthData = object.optJSONObject("authData");
                    if (newAuthData != null) {
                        for (Iterator<String> iter = newAuthData.keys(); iter.hasNext();) {
                            String serviceName = iter.next();
                            authData.put(serviceName, newAuthData.get(serviceName));
                            if (!newAuthData.isNull(serviceName)) {
                                linkedServiceNames.add(serviceName);
                            }
                            synchronizeAuthData(serviceName);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    boolean isCurrentUser() {
        synchronized (this.mutex) {
            return isCurrentUser;
        }
    }

    /**
     * Runs after successful saves and logins: NULL entries are unlinks already sent to the server,
     * so they are removed locally with their names, and their providers are reset with null.
     */
    void cleanUpAuthData() {
        synchronized (this.mutex) {
            if (!isCurrentUser()) {
                return;
            }

            // Go through each linkedService to determine if we need to
            // deauthenticate or restore
            Iterator<String> i = authData.keys();
            while (i.hasNext()) {
                String serviceName = i.next();

                if (authData.isNull(serviceName)) {
                    i.remove();
                    // The linked service's authData has been wiped out, so
                    // the provider's authentication is cleared as well.
                    linkedServiceNames.remove(serviceName);
                    if (authenticationProviders.containsKey(serviceName)) {
                        NCMBAuthenticationProvider provider = authenticationProviders
                                .get(serviceName);
                        provider.restoreAuthentication(null);
                    }
                }
            }
        }
    }

    /**
     * Only acts when NCMBAnonymousUtils reports an anonymous link. The NULL value and dirty flag
     * make the next save send the removal to the server.
     */
    private void stripAnonymity() {
        synchronized (this.mutex) {
            if (NCMBAnonymousUtils.isLinked(this)) {
                linkedServiceNames.remove("anonymous");
                try {
                    authData.put("anonymous", JSONObject.NULL);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                dirty = true;
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // Internal Persistence Methods
    ///////////////////////////////////////////////////////////

    
    static String getCurrentSessionToken() {
        // Gives the session token sent with requests, or null when there is no current user.
        // getCurrentUser here can load the file or start a lazy login as a side effect.
        synchronized (currentUserMutex) {
            if (getCurrentUser() != null) {
                return getCurrentUser().getSessionToken();
            }
            return null;
        }
    }  
    
    /**
     * Switching to a different user first runs logOutEvent, which deauthenticates the old user's
     * providers and deletes its file; saving the same user again skips that step. Providers are
     * then restored from this user's authData, and the file is rewritten.
     */
    private static void saveCurrentUser(NCMBUser user) {
        synchronized (currentUserMutex) {
            checkApplicationContext();
            if (currentUser != user) {
                logOutEvent();
            }
            synchronized (user.mutex) {
                user.isCurrentUser = true;                
                user.synchronizeAllAuthData();
                user.saveToDisk(NCMB.applicationContext, CURRENT_USER_KEY);                
            }
            
            currentUserMatchesDisk = true;
            currentUser = user;
        }
    }
    
    /**
     * 現在のユーザーを取得します。<br/>
     * メモリ上に無い場合はディスクから読み込みます。
     * @return ユーザーのキャッシュした最後のバージョン。ユーザーがログインされていない場合はnullになることがあります。
     */
    public static NCMBUser getCurrentUser() {
        // Looks in memory first, then in the file, falling back to a lazy anonymous login when
        // automatic users are enabled. The file is read only while currentUserMatchesDisk is
        // false. For example, the first call with no file sets the flag, finds nothing and returns
        // null (or the lazy user); the next call skips the file entirely.
        synchronized (currentUserMutex) {
            checkApplicationContext();
            // 既存のユーザーがあれば、そのまま返す
            if (currentUser != null) {
                return currentUser;
            }

            // ディスクの内容はメモリと一致しているため、ディスクからは読み込まない
            if (currentUserMatchesDisk) {
                // currentUserMatchesDisk true with nothing in memory means the file was already
                // read or deleted, so only the lazy-login fallback remains; currentUser is
                // returned whether or not lazyLogIn set it.
                if (isAutomaticUserEnabled()) {
                    NCMBAnonymousUtils.lazyLogIn();
                }
                return currentUser;
            }
            // Set before the read, so a missing file is not read again on every call.
            currentUserMatchesDisk = true;

            NCMBObject user = NCMBObject.getFromDisk(NCMB.applicationContext, CURRENT_USER_KEY);
            if (user == null) {
                if (isAutomaticUserEnabled()) {
                    NCMBAnonymousUtils.lazyLogIn();
                }
                return currentUser;
            }
            currentUser = (NCMBUser) user;
            // A user loaded from disk is marked current, so the auth-data methods act on it.
            currentUser.isCurrentUser = true;
            return currentUser;
        }
    }

    /**
     * ログアウト時のイベントを実行します。
     */
    static void logOutEvent() {
        // This does not take currentUserMutex itself. The callers logOut, logOutInBackground (in its
        // done callback too) and saveCurrentUser hold it.
        if (currentUser != null) {
            // Each linked service is deauthenticated through its provider; logOutWith skips
            // services that have no registered provider.
            for (String serviceName : currentUser.getLinkedServiceNames()) {
                currentUser.logOutWith(serviceName);
            }
            currentUser.isCurrentUser = false;
            currentUser.sessionToken = null;
        }
        // With the flag true and the file deleted, the next getCurrentUser neither reads the disk
        // nor finds a user; it falls back to a lazy login if that is enabled.
        currentUserMatchesDisk = true;
        currentUser = null;
        (new File(NCMB.getNCMBDir(), CURRENT_USER_KEY)).delete();
    }
    
    /**
     * アプリケーションコンテキストが設定されているかのチェックを行います。
     */
    private static void checkApplicationContext() {
        // The file operations and the current-user lookup depend on NCMB.applicationContext, so
        // every public current-user entry point checks it first.
        if (NCMB.applicationContext == null) {
            throw new RuntimeException(
                    "You must call NCMB.initialize(context, oauthKey, oauthSecret) before using the NCMB library.");
        }
    }    
    
    ///////////////////////////////////////////////////////////
    // Internal Authentication Methods
    ///////////////////////////////////////////////////////////

    final private Set<String> readOnlyLinkedServiceNames = Collections
            .unmodifiableSet(linkedServiceNames);

    /**
     * Returns an unmodifiable live view of linkedServiceNames: callers see later changes but
     * cannot add or remove names.
     */
    Set<String> getLinkedServiceNames() {
        synchronized (this.mutex) {
            return readOnlyLinkedServiceNames;
        }
    }

    /**
     * Acts only for the current user and a registered provider. The provider gets this service's
     * credentials, or null when the entry is missing or NULL because optJSONObject yields null
     * then. If the provider reports it could not restore, the link is removed by a background save
     * with no callback.
     */
    private void synchronizeAuthData(String authType) {
        synchronized (this.mutex) {
            if (!isCurrentUser()) {
                return;
            }

            if (!authenticationProviders.containsKey(authType)) {
                return;
            }
            
            NCMBAuthenticationProvider provider = authenticationProviders.get(authType);
            boolean restored = provider.restoreAuthentication(authData.optJSONObject(provider.getAuthType()));

            if (!restored) {
                unlinkUserInBackground(this, authType, null);
            }
        }
    }
        
    /**
     * Called from saveCurrentUser, so every registered provider named in authData matches the
     * credentials of the new current user.
     */
    private void synchronizeAllAuthData() {
        synchronized (this.mutex) {
            if (authData == null) {
                return;
            }
            Iterator<String> i = authData.keys();
            while (i.hasNext()) {
                String key = i.next();
                this.synchronizeAuthData(key);
            }
        }
    }

    /**
     * A provider registered while a user is already current is restored at once from that user's
     * stored data; getCurrentUser may load the file first.
     */
    static void registerAuthenticationProvider(NCMBAuthenticationProvider provider) {
        authenticationProviders.put(provider.getAuthType(), provider);
        if (getCurrentUser() != null) {
            getCurrentUser().synchronizeAuthData(provider.getAuthType());
        }
    }

    /**
     * The provider is deauthenticated only when it is registered and the service is still linked
     * on this user.
     */
    void logOutWith(String serviceName) {
        synchronized (this.mutex) {
            if (!authenticationProviders.containsKey(serviceName)) {
                return;
            }
            if (!linkedServiceNames.contains(serviceName)) {
                return;
            }
            NCMBAuthenticationProvider authProvider = authenticationProviders.get(serviceName);
            logOutWith(authProvider);
        }
    }

    private void logOutWith(NCMBAuthenticationProvider authProvider) {
        authProvider.deauthenticate();
    }

    ///////////////////////////////////////////////////////////
    // Current User Cache
    ///////////////////////////////////////////////////////////

    /**
     * NCMBUser.enableAutomaticUser()を無効にする内部スタティックメソッド。
     */
    static void disableAutomaticUser() {
        autoUserEnabled = false;
    }    
    
    /**
     * (内部利用)
     * 匿名ユーザーの自動作成が有効かどうかを返します。
     */
    static boolean isAutomaticUserEnabled() {
        return autoUserEnabled;
    }
    
    /**
     * ログインユーザーをメモリ上からクリアします。
     */
    static void clearCurrentUserFromMemory() {
        // Clears memory but leaves the file in place. The flag set to false makes the next
        // getCurrentUser read the file again.
        synchronized (currentUserMutex) {
            currentUser = null;
            currentUserMatchesDisk = false;
        }
    }    

    /**
     * Converts a user parameter JSONObject to a URL.
     *
     * @param baseUrl baseUrl
     * @param jsonObject user parameter
     * @return {@link String} url
     */
    private static synchronized String makeParamUrl(String baseUrl, JSONObject jsonObject) {
        // Appends each key as "key=value&" with the value URL-encoded as UTF-8 after getString,
        // then drops the final "&".
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(baseUrl);

        Iterator<String> keys = jsonObject.keys();
        String key;

        while (keys.hasNext()) {
            key = keys.next();
            try {
                urlBuffer.append(key);
                urlBuffer.append("=");
                urlBuffer.append(URLEncoder.encode(jsonObject.getString(key), "UTF-8"));
                urlBuffer.append("&");
            } catch (UnsupportedEncodingException e) {
                // do nothing.
            } catch (JSONException e) {
                // do nothing.
            }
        }

        // Every appended value ends with "&", so the last character is removed only when at least
        // one key exists. For example, {"password":"x"} gives "…?password=x", while an empty
        // object returns the base URL ending in "?".
        if (jsonObject.length() > 0) {
            urlBuffer.delete(urlBuffer.length() - 1, urlBuffer.length());
        }

        return urlBuffer.toString();
    }

    @Override
    String getBaseUrl() {
        String url = null;
        // Each URL type maps to its own resource path under NCMB.apiBaseUrl. Unknown types fall
        // back to the users endpoint.
        switch (urlType) {
            case URL_TYPE_USER:
                url = NCMB.apiBaseUrl + "/2013-09-01/users";
                break;

            case URL_TYPE_PASSWORD_RESET:
                url = NCMB.apiBaseUrl + "/2013-09-01/requestPasswordReset";
                break;

            case URL_TYPE_MAIL_ADDRESS_USER_ENTRY:
                url = NCMB.apiBaseUrl + "/2013-09-01/requestMailAddressUserEntry";
                break;
            default:
                url = NCMB.apiBaseUrl + "/2013-09-01/users";
                break;
        }
        return url;
    }

    /**
     * URLの種別を設定し、対応したURLを返します。
     *
     * @param type URL type
     * @return baseUrl.
     */
    String getBaseUrl(int type) {
        // The type stays stored on the object, so later calls to getBaseUrl() without arguments
        // return the same endpoint.
        setUrlType(type);
        return getBaseUrl();
    }

    void setUrlType(int type) {
        this.urlType = type;
    }

    private static final String getLogInUrl() {
        // The login endpoint. ncmbLogIn and ncmbLogInInBackground append "?" and the query
        // parameters to it.
        return NCMB.apiBaseUrl + "/2013-09-01/login";
    }

    private static final String getLogOutUrl() {
        // The logout endpoint, called with GET and the current session token.
        return NCMB.apiBaseUrl + "/2013-09-01/logout";
    }
}
