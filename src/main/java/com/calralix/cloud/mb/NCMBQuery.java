package com.calralix.cloud.mb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * データストアのオブジェクトを検索するクラスです。<br>
 * 条件は GET {クラスのURL}?where={"key":値} として送られ、
 * whereContainedInは {"key":{"$in":[値, ...]}} となります。
 * 検索先は通常のクラスでは classes/クラス名、会員は users、ファイルは files です。
 *
 * @param <T> 検索結果のオブジェクトの型
 */
public class NCMBQuery<T extends NCMBObject> {

    private final String className;
    private final JSONObject where = new JSONObject();

    private NCMBQuery(String theClassName) {
        this.className = theClassName;
    }

    /**
     * 登録されたサブクラスを検索するクエリを生成します。
     *
     * @param subclass NCMBClassNameを持つサブクラス
     * @return クエリ
     */
    public static <T extends NCMBObject> NCMBQuery<T> getQuery(Class<T> subclass) {
        return new NCMBQuery<T>(NCMBObject.getClassName(subclass));
    }

    /**
     * 指定したクラス名のオブジェクトを検索するクエリを生成します。
     *
     * @param className クラス名
     * @return クエリ
     */
    public static <T extends NCMBObject> NCMBQuery<T> getQuery(String className) {
        return new NCMBQuery<T>(className);
    }

    /**
     * キーの値が指定した値と等しいという条件を追加します。
     *
     * @param key キー
     * @param value 値
     * @return このクエリ
     */
    public NCMBQuery<T> whereEqualTo(String key, Object value) {
        try {
            where.put(key, NCMB.maybeEncodeJSONObject(value, true));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /**
     * キーの値が指定した値のいずれかと等しいという条件を追加します。
     *
     * @param key キー
     * @param values 値の一覧
     * @return このクエリ
     */
    public NCMBQuery<T> whereContainedIn(String key, Collection<?> values) {
        try {
            JSONObject condition = new JSONObject();
            condition.put("$in", NCMB.encodeAsJSONArray(new ArrayList<Object>(values), true));
            where.put(key, condition);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /**
     * 条件に合うオブジェクトを検索します。
     *
     * @return 検索結果
     * @throws NCMBException 検索に失敗した場合
     */
    public List<T> find() throws NCMBException {
        return find(0);
    }

    /**
     * 条件に合うオブジェクトを非同期で検索します。コールバックはUIスレッドで実行されます。
     *
     * @param callback 検索結果を受け取るコールバック
     */
    public void findInBackground(final FindCallback<T> callback) {
        CommonConnection connection = new CommonConnection(makeUrl(0),
                CommonConstant.ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);

        new CommonConnectionTask(connection, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] resultData, NCMBException e,
                    CommonConnectionTask task) {
                List<T> results = null;
                if (e == null) {
                    try {
                        results = parseResults(result);
                    } catch (JSONException e1) {
                        e = new NCMBException(e1);
                    }
                }
                if (callback != null) {
                    callback.internalDone(results, e);
                }
            }
        }).execute();
    }

    /**
     * 条件に合う最初のオブジェクトを返します（limit=1で検索します）。
     *
     * @return オブジェクト。見つからない場合はnull
     * @throws NCMBException 検索に失敗した場合
     */
    public T getFirst() throws NCMBException {
        List<T> results = find(1);
        if (results.size() == 0) {
            return null;
        }
        return results.get(0);
    }

    /**
     * A limit of 0 sends no limit parameter.
     */
    private List<T> find(int limit) throws NCMBException {
        CommonConnection connection = new CommonConnection(makeUrl(limit),
                CommonConstant.ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);
        connection.connect();

        NCMBException e = connection.getException();
        if (e != null) {
            throw e;
        }
        try {
            return parseResults(connection.getResult());
        } catch (JSONException e1) {
            throw new NCMBException(e1);
        }
    }

    /**
     * The class's own object knows its endpoint, so the query goes to the same URL it is saved
     * to. The where JSON is URL-encoded as UTF-8 form data.
     */
    private String makeUrl(int limit) {
        StringBuilder url = new StringBuilder(NCMBObject.createWithoutData(className, null).getBaseUrl());
        String separator = "?";
        if (where.length() > 0) {
            try {
                url.append(separator).append("where=").append(URLEncoder.encode(where.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            separator = "&";
        }
        if (limit > 0) {
            url.append(separator).append("limit=").append(limit);
        }
        return url.toString();
    }

    /**
     * Each element of "results" becomes an object of the queried class, merged as complete data.
     */
    @SuppressWarnings("unchecked")
    private List<T> parseResults(String result) throws JSONException {
        JSONArray array = new JSONObject(result).getJSONArray("results");
        List<T> results = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            T object = (T) NCMBObject.createWithoutData(className, null);
            object.mergeAfterFetch(array.getJSONObject(i), true);
            results.add(object);
        }
        return results;
    }
}
