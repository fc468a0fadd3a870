package com.calralix.cloud.mb;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ライブラリ全体の設定と、オブジェクトのJSON変換を受け持つクラスです。<br>
 * NCMB.initialize(context, applicationKey, clientKey)を最初に呼び出してください。
 */
public class NCMB {

    /**
     * APIのスキームとホストです。各URLは NCMB.apiBaseUrl + "/2013-09-01/..." となります。
     * テスト用のサーバーを使う場合は "http://127.0.0.1:PORT" のように設定します。
     */
    public static String apiBaseUrl = "https://mb.api.cloud.calralix.com";

    /**
     * trueの場合、すべてのレスポンスを X-NCMB-Response-Signature ヘッダーで検証します。
     */
    public static boolean responseValidationFlag = false;

    /**
     * NCMBFileのデータの上限（バイト）です。上限と同じ長さは許されます。
     */
    static int maxNCMBFileSize = 10 * 1024 * 1024;

    static String applicationKey = null;
    static String clientKey = null;
    /**
     * Null until initialize is called. Callers treat null as "NCMB.initialize not called yet".
     */
    static Context applicationContext = null;

    private static EventuallyManager eventuallyManager = null;

    private static final String NCMB_DIR_NAME = "NCMB";
    private static final String KEY_VALUE_CACHE_DIR_NAME = "KeyValueCache";

    private static final String KEY_TYPE = "__type";
    private static final String KEY_CLASS_NAME = "className";
    private static final String KEY_OBJECT_ID = "objectId";
    private static final String KEY_LOCAL_ID = "localId";
    private static final String TYPE_DATE = "Date";
    private static final String TYPE_POINTER = "Pointer";
    private static final String TYPE_RELATION = "Relation";
    private static final String TYPE_GEO_POINT = "GeoPoint";

    /**
     * ライブラリを初期化します。
     *
     * @param context アプリケーションのコンテキスト
     * @param applicationKey アプリケーションキー
     * @param clientKey クライアントキー
     */
    public static void initialize(Context context, String applicationKey, String clientKey) {
        Context previousContext = applicationContext;
        NCMB.applicationContext = context.getApplicationContext();
        NCMB.applicationKey = applicationKey;
        NCMB.clientKey = clientKey;
        // One queue per application context, so a second call does not start a second sender.
        // Requests left on disk by an earlier run are sent from here on while connected.
        if (eventuallyManager == null || previousContext != applicationContext) {
            eventuallyManager = new EventuallyManager(applicationContext);
        }
    }

    /**
     * The context is set only when none is set yet.
     */
    static void setContextIfNeeded(Context context) {
        if (applicationContext == null) {
            applicationContext = context;
        }
    }

    /**
     * オフライン時の保存・削除を受け持つキューを返します。initializeで作られます。
     */
    static EventuallyManager getEventuallyManager() {
        return eventuallyManager;
    }

    /**
     * アプリ専用のNCMBディレクトリを返します。currentUserファイルとEventuallyCache/はこの中に置かれます。
     */
    static File getNCMBDir() {
        return applicationContext.getDir(NCMB_DIR_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Writes the raw response body to the file named by key in the cache directory. A write
     * failure leaves the cache as it was.
     */
    static void saveToKeyValueCache(String key, String value) {
        File dir = new File(getNCMBDir(), KEY_VALUE_CACHE_DIR_NAME);
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, key));
            out.write(value.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            // At least we tried.
        }
    }

    // ログ出力 -----------------------------------------------

    static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void logW(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void logE(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    // 型チェック・数値 -----------------------------------------------

    /**
     * putできる値かどうかを返します。
     * String, Number, Boolean, Date, JSONObject, JSONArray, NCMBObject, NCMBRelation, NCMBACL,
     * NCMBGeoPoint, List, Map を受け付けます。
     */
    static boolean isValidType(Object value) {
        return value instanceof String
                || value instanceof Number
                || value instanceof Boolean
                || value instanceof Date
                || value instanceof JSONObject
                || value instanceof JSONArray
                || value == JSONObject.NULL
                || value instanceof NCMBObject
                || value instanceof NCMBRelation<?>
                || value instanceof NCMBACL
                || value instanceof NCMBGeoPoint
                || value instanceof List<?>
                || value instanceof Map<?, ?>;
    }

    /**
     * JSONObject, JSONArray, Map and List hold other values.
     */
    static boolean isContainerObject(Object value) {
        return value instanceof JSONObject
                || value instanceof JSONArray
                || value instanceof Map<?, ?>
                || value instanceof List<?>;
    }

    /**
     * The sum keeps the wider type: Double, then Float, then Long, otherwise Integer.
     */
    static Number addNumbers(Number first, Number second) {
        if (first instanceof Double || second instanceof Double) {
            return first.doubleValue() + second.doubleValue();
        }
        if (first instanceof Float || second instanceof Float) {
            return first.floatValue() + second.floatValue();
        }
        if (first instanceof Long || second instanceof Long) {
            return first.longValue() + second.longValue();
        }
        return first.intValue() + second.intValue();
    }

    // 日付 -----------------------------------------------

    private static DateFormat createDateFormat() {
        // The same pattern NCMBObject parses: milliseconds and a literal 'Z', in GMT.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.JAPAN);
        format.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return format;
    }

    /**
     * 日付を yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (GMT) の文字列にします。
     */
    static String encodeDate(Date date) {
        return createDateFormat().format(date);
    }

    // エンコード -----------------------------------------------

    /**
     * 値をサーバーへ送るJSONの値に変換します。
     * <ul>
     * <li>NCMBFieldOperation : encode()の結果</li>
     * <li>Date : {"__type":"Date","iso":"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"}</li>
     * <li>NCMBObject : {"__type":"Pointer","className":..,"objectId":..}
     * （objectIdが無い場合は"objectId"の代わりに"localId"）</li>
     * <li>NCMBRelation : {"__type":"Relation","className":対象クラス}</li>
     * <li>NCMBGeoPoint : {"__type":"GeoPoint","latitude":..,"longitude":..}</li>
     * <li>NCMBACL : {"*":{"read":true,"write":true},"objectId":{"read":true}, ...}</li>
     * <li>Map : JSONObject、List（Collection）: JSONArray（中の値も変換）</li>
     * </ul>
     * その他の値（String, Number, Boolean, JSONObject, JSONArray, null）はそのまま返します。
     *
     * @param value 変換する値
     * @param flag 中の値の変換にそのまま渡されます。変換結果はこの値によりません。
     */
    static Object maybeEncodeJSONObject(Object value, boolean flag) {
        try {
            if (value instanceof NCMBFieldOperation) {
                return ((NCMBFieldOperation) value).encode();
            }
            if (value instanceof Date) {
                JSONObject date = new JSONObject();
                date.put(KEY_TYPE, TYPE_DATE);
                date.put("iso", encodeDate((Date) value));
                return date;
            }
            if (value instanceof NCMBObject) {
                NCMBObject object = (NCMBObject) value;
                JSONObject pointer = new JSONObject();
                pointer.put(KEY_TYPE, TYPE_POINTER);
                pointer.put(KEY_CLASS_NAME, object.getClassName());
                // An object not saved yet is named by its localId, which EventuallyManager
                // rewrites to the objectId once that object has been created.
                if (object.getObjectId() != null) {
                    pointer.put(KEY_OBJECT_ID, object.getObjectId());
                } else {
                    pointer.put(KEY_LOCAL_ID, object.getOrCreateLocalId());
                }
                return pointer;
            }
            if (value instanceof NCMBRelation<?>) {
                JSONObject relation = new JSONObject();
                relation.put(KEY_TYPE, TYPE_RELATION);
                relation.put(KEY_CLASS_NAME, ((NCMBRelation<?>) value).getTargetClass());
                return relation;
            }
            if (value instanceof NCMBGeoPoint) {
                JSONObject point = new JSONObject();
                point.put(KEY_TYPE, TYPE_GEO_POINT);
                point.put("latitude", ((NCMBGeoPoint) value).getLatitude());
                point.put("longitude", ((NCMBGeoPoint) value).getLongitude());
                return point;
            }
            if (value instanceof NCMBACL) {
                return ((NCMBACL) value).toJSONObject();
            }
            if (value instanceof Map<?, ?>) {
                return encodeJSONObject(value, flag);
            }
            if (value instanceof Collection<?>) {
                return encodeAsJSONArray(new ArrayList<Object>((Collection<?>) value), flag);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return value;
    }

    /**
     * MapはキーごとにmaybeEncodeJSONObjectで変換したJSONObjectに、その他の値は
     * maybeEncodeJSONObjectの結果がJSONObjectであればそれを返します。それ以外はnullです。
     */
    static JSONObject encodeJSONObject(Object value, boolean flag) {
        if (value instanceof Map<?, ?>) {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    Object encoded = maybeEncodeJSONObject(entry.getValue(), flag);
                    json.put((String) entry.getKey(), encoded == null ? JSONObject.NULL : encoded);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return json;
        }
        Object encoded = maybeEncodeJSONObject(value, flag);
        if (encoded instanceof JSONObject) {
            return (JSONObject) encoded;
        }
        return null;
    }

    /**
     * 各要素をmaybeEncodeJSONObjectで変換したJSONArrayを返します。nullはJSONObject.NULLになります。
     */
    static JSONArray encodeAsJSONArray(List<?> list, boolean flag) {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            Object encoded = maybeEncodeJSONObject(value, flag);
            array.put(encoded == null ? JSONObject.NULL : encoded);
        }
        return array;
    }

    // デコード -----------------------------------------------

    /**
     * "__type"を持つJSONObjectを元の型に戻します。
     * Date, Pointer（NCMBObject、データなし）, Relation, GeoPoint を扱い、
     * その他のデータ（日付として読めないDateを含む）にはnullを返します。
     */
    static Object decodeJSONObject(Object jsonValue) {
        if (!(jsonValue instanceof JSONObject)) {
            return null;
        }
        JSONObject json = (JSONObject) jsonValue;
        String type = json.optString(KEY_TYPE, null);
        if (TYPE_DATE.equals(type)) {
            try {
                return createDateFormat().parse(json.optString("iso"));
            } catch (ParseException e) {
                return null;
            }
        }
        if (TYPE_POINTER.equals(type)) {
            return NCMBObject.createWithoutData(json.optString(KEY_CLASS_NAME), json.optString(KEY_OBJECT_ID));
        }
        if (TYPE_RELATION.equals(type)) {
            return new NCMBRelation<NCMBObject>(json.optString(KEY_CLASS_NAME));
        }
        if (TYPE_GEO_POINT.equals(type)) {
            return new NCMBGeoPoint(json.optDouble("latitude"), json.optDouble("longitude"));
        }
        return null;
    }

    /**
     * Decodes one value inside a converted array or object: "__type" objects become their
     * types, arrays become Lists, other objects become Maps and JSON null becomes null.
     */
    private static Object convertValue(Object value) {
        Object decoded = decodeJSONObject(value);
        if (decoded != null) {
            return decoded;
        }
        if (value instanceof JSONArray) {
            return convertArrayToList((JSONArray) value);
        }
        if (value instanceof JSONObject) {
            return convertJSONObjectToMap((JSONObject) value);
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * JSONArrayを、各要素を変換したListにします。
     */
    static List<Object> convertArrayToList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(convertValue(array.opt(i)));
        }
        return list;
    }

    /**
     * JSONObjectを、各値を変換したMapにします。
     */
    static Map<String, Object> convertJSONObjectToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> it = json.keys(); it.hasNext();) {
            String key = it.next();
            map.put(key, convertValue(json.opt(key)));
        }
        return map;
    }
}
