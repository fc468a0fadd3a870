/*
 * Holds one record of a backend class and keeps it in step with the REST API through blocking,
 * background and deferred calls. Three maps share one mutex. serverData keeps the last state the
 * server reported, operationSetQueue keeps pending field operations with the newest batch last,
 * and estimatedData is serverData with that last batch applied, which the field getters read. Most
 * setters go through performOperation. The save methods call startSave to freeze the current batch
 * before sending it, then either merge the response or drop the added batch on failure. Static
 * registries map class names to registered subclasses, and helpers persist the server state as
 * JSON files.
 */
package com.calralix.cloud.mb;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * NCMB.NCMBObjectは、ローカルのデータとNifty Cloud mBackenにおけるモバイルバックエンドのデータをやりとりするための入れ物となります。
 * NCMBObjectに格納されたデータはJSON形式で保存されます。(NCMBObjectの各フィールドは一般的なオブジェクトのような型あり値のセットとして扱えます。)
 * NCMB.NCMBObjectによってあらかじめ用意されている主なサブクラス
 * <ul>
 * <li>NCMB.NCMBPush : プッシュ通知のデータを操作する際に使用する（ユーザーが上書きを加えることはできません）</li>
 * <li>NCMB.NCMBUser : ユーザ情報を操作する際に使用する（パスワードの照合やユーザ名の一意性チェックなど、NCMB特有の機能を提供します）</li>
 * <li>NCMB.NCMBRole : ACL設定の際に強い権限を持つグループを設定する</li>
 * <li>NCMB.NCMBInstallation : 各モバイル端末における登録状態の管理すたに使用する（このNCMB.NCMBInstallationを使う場合でもユーザーが上書きを加えることはできません）</li>
 * <li>NCMB.NCMBFile : ファイルを直接操作する際に使用する（ファイル名の操作やデータベース上に紐つくURLを参照する）</li>
 * </ul>
 */
public class NCMBObject {

  /**
   * Log tag passed to NCMB.logE and NCMB.logW, so messages from this class are grouped under its
   * fully qualified name.
   */
  private static final String TAG = NCMBObject.class.getName();
  
  /**
   * Lock taken by the accessors and merge methods below. The maps and the operation queue are only
   * consistent with each other while it is held, so new code that touches them should synchronize
   * on it too.
   */
  final Object mutex = new Object();
  
  /**
   * Cache from subclass to the value of its NCMBClassName annotation, filled lazily by
   * getClassName so the annotation is looked up once per class. Concurrent maps are used because
   * registration and lookups may run on any thread.
   */
  private static final Map<Class<? extends NCMBObject>, String> classNames =
      new ConcurrentHashMap<Class<? extends NCMBObject>, String>();
  /**
   * Registry of class name to the subclass that create instantiates and that the constructor
   * checks against. registerSubclass fills it, and the static block below adds the built-in
   * subclasses.
   */
  private static final Map<String, Class<? extends NCMBObject>> objectTypes =
      new ConcurrentHashMap<String, Class<? extends NCMBObject>>();

  /**
   * Sentinel passed by the no-argument constructor. The main constructor swaps it for the
   * annotated class name of the runtime subclass.
   */
  private static final String AUTO_CLASS_NAME = "_Automatic";

  /**
   * Adds an object to the end of the array associated with a given key.
   * 
   * @param key
   * @param value
   */
  public void add(String key, Object value) {
    // Wraps the single value so the type check and merge rules of addAll apply unchanged.
    addAll(key, Arrays.asList(value));
  }

  /**
   * リストに渡されたオブジェクトを追加する
   * 
   * @param key
   * @param values
   */
  public void addAll(String key, Collection<?> values) {
    // Every value is checked before any change is made, so one bad element leaves the object
    // untouched.
    for (Object value : values) {
      if (!NCMB.isValidType(value)) {
        throw new IllegalArgumentException("invalid type for value: " + value.getClass().toString());
      }
    }
    // An object with a non-empty objectId exists on the server, so an add operation is queued for
    // the server to apply to its stored array. Otherwise the whole new array is computed here and
    // sent as a plain set.
    if (objectId != null && !objectId.equals("")) {
      performOperation(key, new NCMBAddOperation(values));
    } else {
      Object old = null;
      List<Object> list = null;

      if (has(key)) {
        old = get(key);
        // A stored List is copied into a new ArrayList and a stored JSONArray is converted, so the
        // set operation carries its own list. Example: existing [1, 2] plus values [2, 3] sets [1,
        // 2, 2, 3], because duplicates are kept.
        if (old instanceof JSONArray) {
          list = NCMBFieldOperations.jsonArrayAsArrayList((JSONArray) old);
        }
        if (old instanceof List) {
          list = new ArrayList<Object>((List<?>) old);
        }
        // Any other stored type, such as a String or a number, cannot be appended to and is
        // rejected before anything is queued.
        if (list == null) {
          throw new IllegalArgumentException("Old value is not an array.");
        }
        list.addAll(values);
        performOperation(key, new NCMBSetOperation(list));
      } else {
        // With no previous value, the given collection itself becomes the new array.
        performOperation(key, new NCMBSetOperation(values));
      }

    }
  }

  /**
   * 指定したリストにオブジェクトを追加する
   * 
   * @param key
   * @param value
   */
  public void addUnique(String key, Object value) {
    // Delegates with a one-element list so the uniqueness rules of addAllUnique apply.
    addAllUnique(key, Arrays.asList(value));
  }

  /**
   * リストに渡されたオブジェクトを追加する<br>
   * リストの中に同じようなものがあった場合は、位置の保存のみを行う
   * 
   * @param key
   * @param values
   */
  public void addAllUnique(String key, Collection<?> values) {
    for (Object value : values) {
      if (!NCMB.isValidType(value)) {
        throw new IllegalArgumentException("invalid type for value: " + value.getClass().toString());
      }
    }
    // Saved objects get a server-side add-unique operation. For unsaved ones the merged list is
    // built locally, as in addAll.
    if (objectId != null && !objectId.equals("")) {
      performOperation(key, new NCMBAddUniqueOperation(values));
    } else {
      Object old = null;
      List<Object> list = null;

      if (has(key)) {
        old = get(key);
        if (old instanceof JSONArray) {
          list = NCMBFieldOperations.jsonArrayAsArrayList((JSONArray) old);
        }
        if (old instanceof List) {
          list = new ArrayList<Object>((List<?>) old);
        }
        if (list == null) {
          throw new IllegalArgumentException("Old value is not an array.");
        }

        // Indexes each NCMBObject already in the list by objectId, so an incoming object with the
        // same id replaces the old entry in place instead of being appended. All objects without
        // an objectId share the null key, so an incoming unsaved object replaces the last unsaved
        // one in the list.
        Map<Object, Integer> map = new HashMap<Object, Integer>();
        String objectId;
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i) instanceof NCMBObject) {
            objectId = ((NCMBObject) list.get(i)).getObjectId();
            map.put(objectId, i);
          }
        }
        // Example: list [A(id x), "a"] and values [A2(id x), "a", "b"] give [A2, "a", "b"]. A2
        // takes A's slot, "a" is skipped because the list already contains an equal value, and "b"
        // is appended.
        for (Object value : values) {
          if (value instanceof NCMBObject) {
            Integer i = map.get(((NCMBObject) value).getObjectId());
            if (i != null) {
              list.set(i, value);
            } else {
              list.add(value);
            }
          } else {
            if (!list.contains(value)) {
              list.add(value);
            }
          }
        }
        performOperation(key, new NCMBSetOperation(list));
      } else {
        performOperation(key, new NCMBSetOperation(values));
      }

    }
  }

  /**
   * 指定したキーの値が格納されているかどうかを確認する。
   * 
   * @return キーが存在する場合true
   */
  public boolean containsKey(String key) {
    // Reads estimatedData, so a key counts as present after a local put even before it is saved. A
    // key whose pending operation produced null counts as absent.
    synchronized (mutex) {
      return estimatedData.containsKey(key);
    }
  }

  /**
   * 指定したクラス名をもつNCMBObjectを生成します。
   * 
   * @param theClassName
   * @return 生成されたNCMBObject
   */
  public static NCMBObject create(String theClassName) {
    // If this is registered, use the registered subclass.
    if (objectTypes.containsKey(theClassName)) {
      // newInstance runs the subclass no-argument constructor, which resolves its class name
      // through the annotation. Unchecked exceptions, such as the constructor's
      // IllegalArgumentException, pass through unchanged, while checked ones are wrapped.
      try {
        return objectTypes.get(theClassName).newInstance();
      } catch (Exception e) {
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        }
        throw new RuntimeException("Failed to create instance of subclass.", e);
      }
    }
    // Otherwise use NCMBObject with the className set properly.
    return new NCMBObject(theClassName);
  }

  /**
   * 登録されたサブクラスをもつNCMBObjectを生成します。
   * 
   * @param theClass
   * @return 生成されたNCMBObject
   */
  public static <T extends NCMBObject> T create(Class<T> theClass) {
    // The cast holds because create(String) instantiates the class registered under theClass's
    // annotated name, which is theClass or a more specific subclass of it.
    return (T) create(getClassName(theClass));
  }

  /**
   * 
   * Creates a reference to an existing NCMB object for use in creating
   * associations between NCMBObjects. Calling isDataAvailable on this object
   * will return false until fetch() has been called. No network request will be
   * made.
   * 
   * @param theClassName
   *          The object's class.
   * @param newObjectId
   *          The object id for the referenced object.
   * @return A NCMBObject without data.
   */
  public static NCMBObject createWithoutData(String theClassName, String newObjectId) {
    // try to make a NCMBObject from the specific subclass
    try {
      // Tells the constructor, on this thread only, that it is building a reference without data.
      // The constructor then skips default values and starts the object clean and unfetched.
      isCreatingPointer.set(true);
      NCMBObject object = create(theClassName);
      // Assigning the id through setObjectIdInternal leaves the dirty flag false, unlike
      // setObjectId, so a bare reference is not sent by save on its own.
      object.setObjectIdInternal(newObjectId);
      return object;
      
    } catch (Exception e) {
      throw new RuntimeException("Failed to create instance of subclass.", e);
    } finally {
      // Reset in finally so a failed create cannot leave the flag set for a later constructor on
      // the same thread. The constructor normally clears it already.
      isCreatingPointer.set(false);
    }
  }

  /**
   * 
   * 登録されたサブクラスをもつNCMB.NCMBObjectを生成します。<br>
   * このNCMBObjectはレコードをもたず、オブジェクトIDのみを持っています。<br>
   * このオブジェクトをもとに後述のfetch()によるfind系メソッドを使用することでレコードの一部を参照することもできます。
   * 
   * @param theClass
   * @param newObjectId
   *          一部を参照するためのレコードのID
   * @return A subclass NCMBObject without data.
   */
  public static <T extends NCMBObject> T createWithoutData(Class<T> theClass, String newObjectId) {
    // Resolves the annotated class name first, then follows the string path above.
    return (T) createWithoutData(getClassName(theClass), newObjectId);
  }

  /**
   * Temporary id from LocalIdManager, used by saveEventually while the object has no objectId. It
   * is cleared once a real objectId is assigned.
   */
  private String localId;

  // The id for this object, if not stored locally.
  private String objectId;

  /**
   * Parsed from the server's createDate field in mergeFromServer. It stays null until the object
   * has been saved or fetched.
   */
  private Date createdAt;

  /**
   * Parsed from updateDate. It falls back to createdAt when the server sends only the creation
   * date.
   */
  private Date updatedAt;

  /**
   * Last field values known from the server, after decoding. Local pending changes are not kept
   * here; they live in operationSetQueue and are folded into estimatedData.
   */
  private final Map<String, Object> serverData;
  
  // The className for this object. Cannot be changed.
  private String className;

  // Whether the data of this object has been fetched from the server
  private boolean hasBeenFetched;

  /**
   * 
   * 新しいインスタンスを構築します。
   * 
   * @param theClassName
   *          A class name, can be a custom name or built-in name (e.g.
   *          "_User").
   */
  public NCMBObject(String theClassName) {
    // The pointer flag is read and reset first, so it affects this construction alone even if a
    // later check throws.
    boolean creatingPointer = isCreatingPointer.get();
    isCreatingPointer.set(false);

    if (theClassName == null) {
      throw new IllegalArgumentException("You must specify a NCMB class name "
          + "when creating a new NCMBObject.");
    }

    // A subclass built through the no-argument constructor gets its name from its own
    // NCMBClassName annotation.
    if (AUTO_CLASS_NAME.equals(theClassName)) {
      theClassName = getClassName(getClass());
      if (theClassName == null) {
        throw new IllegalArgumentException("No ClassName attribute specified on the given subclass.");
      }
    }
    // A plain NCMBObject may not use a name claimed by a registered subclass, and a subclass must
    // be exactly the class registered under its name. create() picks the registered type, which
    // passes both checks.
    if (getClass().equals(NCMBObject.class) && objectTypes.containsKey(theClassName)
        && !objectTypes.get(theClassName).isInstance(this)) {
      throw new IllegalArgumentException("You must create this type of NCMBObject using " + "NCMBObject.create() or the proper subclass.");
    }
    if (!getClass().equals(NCMBObject.class) && !getClass().equals(objectTypes.get(theClassName))) {
      throw new IllegalArgumentException("You must register this NCMBObject subclass before " + "instantiating it.");
    }

    localId = null;
    serverData = new HashMap<String, Object>();
    // The queue starts with one empty batch, which currentOperations returns as the batch that
    // receives new changes.
    operationSetQueue = new LinkedList<Map<String, NCMBFieldOperation>>();
    operationSetQueue.add(new HashMap<String, NCMBFieldOperation>());
    estimatedData = new HashMap<String, Object>();
    dataAvailability = new HashMap<String, Boolean>();

    this.className = theClassName;

    // A pointer starts unfetched and clean, so get on its keys throws until data arrives and save
    // sends nothing. A new object gets the default ACL and counts as dirty, so save creates it
    // even when no fields are set.
    if (creatingPointer) {

      hasBeenFetched = false;

      dirty = false;
    } else {
      setDefaultValues();
      hasBeenFetched = true;

      // 新規であることを強調するためdirtyフラグを立てる
      dirty = true;
    }
  }

  protected NCMBObject() {
    // The sentinel is resolved to the annotated class name in the main constructor. This
    // constructor is used by subclasses and by create through newInstance.
    this(AUTO_CLASS_NAME);
  }

  /**
   * サーバー上のこのオブジェクトを削除します。
   * 
   * @throws NCMBException
   */
  public void delete() throws NCMBException {
    // The hook runs before the request, so a subclass sees the object still intact. The request is
    // DELETE on the class URL plus objectId, signed with the current session token.
    beforeDelete();
    String url = this.getBaseUrl() + "/" + objectId;
    CommonConnection connection = new CommonConnection(url,
        CommonConstant.ConnectType.DELETE,
        NCMBUser.getCurrentSessionToken(), null);

    connection.connect();

    // Failures are logged with the raw response and rethrown, and afterDelete is not called.
    NCMBException e = connection.getException();
    if (e != null) {
      NCMB.logE(TAG, "error: " + connection.getResult(), e);
      throw e;
    }
    // After success the dirty flag is raised, so isDirty reports true and a later save does not
    // return early.
    dirty = true;
    afterDelete();
  }

  public void deleteEventually() {
    // Delegates with no callback.
    deleteEventually(null);
  }

  public void deleteEventually(DeleteCallback callback) {
    // Queues the DELETE with the EventuallyManager, keyed by objectId. The inner callback raises
    // dirty and calls afterDelete only on success, and the user callback is passed on separately.
    beforeDelete();
    String url = this.getBaseUrl() + "/" + objectId;
    NCMB.getEventuallyManager()
        .execute(objectId,
            url,
            CommonConstant.ConnectType.DELETE,
            NCMBUser.getCurrentSessionToken(),
            null,
            new EventuallyManager.ConnectEndCallback() {
              @Override
              void done(String result, NCMBException e) {
                if (e == null) {
                  dirty = true;
                  afterDelete();
                }
              }
            },
            callback);
  }

  public void deleteInBackground() {
    // Delegates with no callback.
    deleteInBackground(null);
  }

  public void deleteInBackground(final DeleteCallback deleteCallback) {
    // beforeDelete runs on the calling thread before the task starts. afterDelete and the callback
    // run from the task's completion handler.
    beforeDelete();
    String url = this.getBaseUrl() + "/" + objectId;
    CommonConnection connection = new CommonConnection(url,
        CommonConstant.ConnectType.DELETE,
        NCMBUser.getCurrentSessionToken(), null);

    new CommonConnectionTask(connection,
        new CommonConnectionCallback() {
          @Override
          void done(int statusCode, String result, byte[] byteResult, NCMBException e,
              CommonConnectionTask task) {
            if (e == null) {
              afterDelete();
            }
            if (deleteCallback != null) {
              // The callback receives null as the object, together with the error if there is one.
              deleteCallback.internalDone(null, e);
            }
          }
        }).execute();
  }

  /**
   * サーバーからこのオブジェクトのデータを取得します。
   * 
   * @return このオブジェクト
   * @throws NCMBException
   */
  public <T extends NCMBObject> T fetch() throws NCMBException {
    // The record is addressed by objectId, so one must already be set.
    String url = this.getBaseUrl() + "/" + objectId;
    CommonConnection connection = new CommonConnection(url,
        CommonConstant.ConnectType.GET,
        NCMBUser.getCurrentSessionToken(), null);

    connection.connect();

    NCMBException e = connection.getException();
    if (e != null) {
      NCMB.logE(TAG, "error: " + connection.getResult(), e);
      throw e;
    }

    try {
      // The body is the full record, so it is merged with completeData true. This marks the whole
      // object as fetched and rebuilds estimatedData on top of the pending local changes.
      JSONObject response = new JSONObject(connection.getResult());
      mergeAfterFetch(response, true);
    } catch (JSONException e1) {
      throw new NCMBException(e1);
    }
    // Returns this, cast to the caller's expected subclass type. A mismatch shows up as a
    // ClassCastException at the call site.
    return (T) this;
  }

  /**
   * サーバーからこのオブジェクトのデータを非同期で取得します。
   * 
   * @param getCallback
   */
  public <T extends NCMBObject> void fetchInBackground(GetCallback<T> getCallback) {
    // A callback is required because it is the only way the result and any error are reported.
    if (null == getCallback) {
      throw new IllegalArgumentException("It is necessary to always set a callback.");
    }

    final GetCallback<T> doneCallBack = getCallback;
    String url = this.getBaseUrl() + "/" + objectId;
    CommonConnection connection = new CommonConnection(url,
        CommonConstant.ConnectType.GET,
        NCMBUser.getCurrentSessionToken(), null);

    new CommonConnectionTask(connection,
        new CommonConnectionCallback() {
          @Override
          void done(int statusCode, String result, byte[] byteResult, NCMBException e,
              CommonConnectionTask task) {
            // Only a successful response is merged. A JSON parse failure becomes an NCMBException,
            // so the callback always gets either data or an error.
            if (e == null) {
              try {
                JSONObject response = new JSONObject(result);
                mergeAfterFetch(response, true);
              } catch (JSONException e1) {
                e = new NCMBException(e1);
              }
            }
            // Called for success and failure alike, with this object cast to the callback's type.
            doneCallBack.internalDone((T) NCMBObject.this, e);
          }
        }).execute();
  }

  private static List<String> fetchAllIds(List<NCMBObject> objects) {

    // Requires a non-empty list. The first element's class is the reference that every other
    // element must match, and each element must already have an objectId.
    List<String> objectIds = new ArrayList<String>();
    String className = objects.get(0).getClassName();
    for (int ii = 0; ii < objects.size(); ii++) {
      if (!objects.get(ii).getClassName().equals(className)) {
        throw new IllegalArgumentException("All objects should have the same class");
      }
      if (objects.get(ii).getObjectId() == null) {
        throw new IllegalArgumentException("All objects must exist on the server");
      }
      // Ids are gathered in list order, one per object, duplicates included.
      objectIds.add(objects.get(ii).getObjectId());
    }
    return objectIds;
  }

  public static List<NCMBObject> fetchAll(List<NCMBObject> objects) throws NCMBException {
    // An empty input returns an empty list without a request. Otherwise one query on the shared
    // class, with objectId in the id list, fetches every record at once and its results are
    // returned.
    if (objects.size() == 0) {
      return new ArrayList<NCMBObject>();
    }
    List<String> objectIds = fetchAllIds(objects);

    NCMBQuery query = NCMBQuery.getQuery(objects.get(0).getClassName());
    query.whereContainedIn("objectId", objectIds);

    return query.find();
  }

  public static <T extends NCMBObject> void fetchAllInBackground(List<NCMBObject> objects,
      final FindCallback<T> findCallback) {

    // The callback is required. For an empty list it is called at once on the calling thread with
    // an empty list.
    if (null == findCallback) {
      throw new IllegalArgumentException("It is necessary to always set a callback.");
    }

    if (objects.size() == 0) {
      if (findCallback != null) {
        findCallback.internalDone(new ArrayList<T>(), null);
      }
      return;
    }

    // Runs the same validation as fetchAll, synchronously and before the background query starts,
    // so an invalid list throws here rather than reaching the callback.
    List<String> objectIds = fetchAllIds(objects);

    NCMBQuery query = NCMBQuery.getQuery(objects.get(0).getClassName());
    query.whereContainedIn("objectId", objectIds);
    query.findInBackground(findCallback);
  }

  private static <T extends NCMBObject> List<String> fetchAllIfNeededIds(List<T> objects) {
    // Only objects whose data is unavailable contribute ids, and only those are checked for a
    // shared class. Pointers without an objectId are skipped. Example: [A fetched, B pointer with
    // id b1, C pointer with null id] gives [b1].
    List<String> objectIds = new ArrayList<String>();

    String className = null;
    for (NCMBObject object : objects) {
      if (!object.isDataAvailable()) {
        if (className != null && !className.equals(object.getClassName())) {
          throw new IllegalArgumentException("All objects should have the same class");
        }
        className = object.getClassName();
        String objectId = object.getObjectId();
        if (objectId != null) {
          objectIds.add(objectId);
        }
      }
    }
    return objectIds;
  }

  public static <T extends NCMBObject> List<T> fetchAllIfNeeded(List<T> objects) throws NCMBException {
    // An empty input, or one whose objects all have data, returns an empty list without a request.
    // The query is built on the class of the first element.
    if (objects.size() == 0) {
      return new ArrayList<T>();
    }
    // Figure out which objects need to be fetched.
    List<String> objectIds = fetchAllIfNeededIds(objects);
    if (objectIds.size() == 0) {
      return new ArrayList<T>();
    }

    NCMBQuery query = NCMBQuery.getQuery(objects.get(0).getClassName());
    query.whereContainedIn("objectId", objectIds);

    return query.find();
  }

  public static <T extends NCMBObject> void fetchAllIfNeededInBackground(List<T> objects,
      final FindCallback<T> findCallback) {
    // Takes the same shortcuts as fetchAllIfNeeded and reports them through the callback on the
    // calling thread.
    if (null == findCallback) {
      throw new IllegalArgumentException("It is necessary to always set a callback.");
    }
    if (objects.size() == 0) {
      if (findCallback != null) {
        findCallback.internalDone(new ArrayList<T>(), null);
      }
      return;
    }
    // Figure out which objects need to be fetched.
    List<String> objectIds = fetchAllIfNeededIds(objects);
    if (objectIds.size() == 0) {
      if (findCallback != null) {
        findCallback.internalDone(new ArrayList<T>(), null);
      }
      return;
    }

    NCMBQuery query = NCMBQuery.getQuery(objects.get(0).getClassName());
    query.whereContainedIn("objectId", objectIds);
    query.findInBackground(findCallback);
  }

  /**
   * Has the data for this object been fetched.
   * 
   * @return true if the data is available.
   */
  public Boolean isDataAvailable() {
    // True for new objects and after a full fetch. It is false for pointers from createWithoutData
    // until they are merged with complete data.
    synchronized (mutex) {
      return hasBeenFetched;
    }
  }

  /**
   * Fetches this object from the server only if its data is not available yet.
   */
  public NCMBObject fetchIfNeeded() throws NCMBException {
    // An object whose data is already available is returned without a request. Otherwise a full
    // fetch runs.
    if (isDataAvailable()) {
      return this;
    }
    return fetch();
  }

  public void fetchIfNeededInBackground(GetCallback<NCMBObject> getCallback) {
    if (null == getCallback) {
      throw new IllegalArgumentException("It is necessary to always set a callback.");
    }
    // When data is present, the callback's done is invoked directly and synchronously, not
    // internalDone as in the network paths.
    if (isDataAvailable()) {
      if (getCallback != null) {
        getCallback.done(this, null);
      }
      return;
    }
    fetchInBackground(getCallback);
  }

  public Object get(String key) {
    // Throws IllegalStateException when the key has no data, meaning neither the whole object nor
    // this key has been loaded or set locally. A missing key returns null, as does a key whose
    // value was removed.
    synchronized (mutex) {
      checkGetAccess(key);
      if (!estimatedData.containsKey(key)) {
        return null;
      }
      Object value = estimatedData.get(key);

      // A shared ACL is swapped for its copy in estimatedData, and the copy is returned through
      // getACL, so later reads see the same copied instance.
      if (value instanceof NCMBACL && key.equals(KEY_ACL)) {
        NCMBACL acl = (NCMBACL) value;
        if (acl.isShared()) {
          NCMBACL copy = acl.copy();
          estimatedData.put(KEY_ACL, copy);
          return getACL();
        }
      }
      // A relation may be deserialized without a parent or key. Either off the
      // wire, or
      // when it was new. In this case, we assume that the current key is
      // correct, and set
      // it if necessary.
      if (value instanceof NCMBRelation<?>) {
        ((NCMBRelation<?>) value).ensureParentAndKey(this, key);
      }
      return value;
    }
  }

  private void checkGetAccess(String key) {
    // Passes when the whole object is available, or when this key was set locally or received from
    // the server.
    if (!this.isDataAvailable(key)) {
      throw new IllegalStateException("MCMBObject has no data for this key.  "
          + "Call fetchIfNeeded() to get the data.");
    }
  }

  /**
   * Gets the ACL for this object.
   * 
   * @return An instance of NCMBACL, or null if no ACL has been set.
   * @throw If the ACL is not valid.
   */
  public NCMBACL getACL() {
    // mayCopy true means a shared ACL is replaced by a copy before it is returned, as in get.
    return getACL(true);
  }

  private NCMBACL getACL(boolean mayCopy) {
    synchronized (mutex) {
      checkGetAccess(KEY_ACL);
      Object acl = estimatedData.get(KEY_ACL);
      // No ACL under the key returns null. Any non-ACL value there throws, since the ACL key is
      // reserved for NCMBACL.
      if (acl == null) {
        return null;
      }
      if (!(acl instanceof NCMBACL)) {
        throw new RuntimeException("only ACLs can be stored in the ACL key");
      }
      if (mayCopy && ((NCMBACL) acl).isShared()) {
        NCMBACL copy = ((NCMBACL) acl).copy();
        estimatedData.put(KEY_ACL, copy);
        return copy;
      }
      return (NCMBACL) acl;
    }
  }

  public Boolean getBoolean(String key) {
    synchronized (mutex) {
      // Missing or non-Boolean values read as false, so a stored false cannot be told apart from
      // an absent key. containsKey makes that distinction.
      checkGetAccess(key);
      if (!estimatedData.containsKey(key)) {
        return false;
      }
      Object value = estimatedData.get(key);
      if (!(value instanceof Boolean)) {
        return false;
      }
      return (Boolean) value;
    }
  }

  /**
   * Accessor to the class name.
   */
  public String getClassName() {
    // The name is set in the constructor and never reassigned.
    synchronized (mutex) {
      return className;
    }
  }

  public Date getCreatedAt() {
    synchronized (mutex) {
      return createdAt;
    }
  }

  public Date getDate(String key) {
    synchronized (mutex) {
      checkGetAccess(key);
      // A missing key, or a value of another type such as a String, returns null.
      if (!estimatedData.containsKey(key)) {
        return null;
      }
      Object date = estimatedData.get(key);
      if (!(date instanceof Date)) {
        return null;
      }
      return (Date) date;
    }
  }

  public Double getDouble(String key) {
    // Absent or non-numeric values give 0.0 through getNumber. Other Number types are converted,
    // so an Integer 3 returns 3.0.
    Number number = getNumber(key);
    if (number == null) {
      return 0.0;
    }
    return number.doubleValue();
  }

  public int getInt(String key) {
    // Absent or non-numeric values give 0. Wider numbers are narrowed by intValue, so a Long
    // 4294967297 becomes 1.
    Number number = getNumber(key);
    if (number == null) {
      return 0;
    }
    return number.intValue();
  }

  public JSONArray getJSONArray(String key) {
    synchronized (mutex) {
      // A stored List is encoded to a JSONArray and written back through put. That records a set
      // operation and so marks the object dirty, and later reads find the JSONArray directly.
      checkGetAccess(key);
      if (!estimatedData.containsKey(key)) {
        return null;
      }
      Object array = estimatedData.get(key);
      if (array instanceof List<?>) {
        array = NCMB.encodeAsJSONArray((List<?>) array, true);
        put(key, array);
      }
      // Any other stored type yields null rather than an exception.
      if (!(array instanceof JSONArray)) {
        return null;
      }
      return (JSONArray) array;
    }
  }

  public JSONObject getJSONObject(String key) {
    synchronized (mutex) {
      checkGetAccess(key);
      if (!estimatedData.containsKey(key)) {
        return null;
      }
      Object dictionary = estimatedData.get(key);
      // A stored Map is encoded and written back through put, the same way getJSONArray handles
      // lists, so this read also queues a set operation.
      if (dictionary instanceof Map) {
        dictionary = NCMB.encodeJSONObject(dictionary, true);
        put(key, dictionary);
      }
      if (!(dictionary instanceof JSONObject)) {
        return null;
      }
      return (JSONObject) dictionary;
    }
  }

  public <T> List<T> getList(String key) {
    synchronized (mutex) {
      // Unlike most getters, this one skips checkGetAccess, so on a pointer it returns null for
      // unloaded keys rather than throwing.
      if (!estimatedData.containsKey(key)) {
        return null;
      }
      Object list = estimatedData.get(key);
      // A JSONArray is converted to a List and stored back with put, which queues a set operation.
      // The unchecked cast leaves element types unchecked until the elements are read.
      if (list instanceof JSONArray) {
        list = NCMB.convertArrayToList((JSONArray) list);
        put(key, list);
      }
      if (!(list instanceof List<?>)) {
        return null;
      }
      return (List<T>) list;
    }
  }

  public Long getLong(String key) {
    // Absent or non-numeric values give 0L.
    Number number = getNumber(key);
    if (number == null) {
      return 0L;
    }
    return number.longValue();
  }

  public <V> Map<String, V> getMap(String key) {
    synchronized (mutex) {
      // Also skips checkGetAccess. A JSONObject is converted to a Map and stored back through put,
      // which queues a set operation.
      if (!estimatedData.containsKey(key)) {
        return null;
      }
      Object map = estimatedData.get(key);
      if (map instanceof JSONObject) {
        map = NCMB.convertJSONObjectToMap((JSONObject) map);
        put(key, map);
      }
      if (!(map instanceof Map<?, ?>)) {
        return null;
      }
      return (Map<String, V>) map;
    }
  }

  public Number getNumber(String key) {
    synchronized (mutex) {
      // Shared base of getInt, getLong and getDouble. It returns null for absent or non-numeric
      // values, which those callers turn into zero.
      checkGetAccess(key);

      if (!estimatedData.containsKey(key)) {
        return null;
      }
      Object number = estimatedData.get(key);
      if (!(number instanceof Number)) {
        return null;
      }
      return (Number) number;
    }
  }

  public String getObjectId() {
    // Null until the server assigns an id or setObjectId is called.
    synchronized (mutex) {
      return objectId;
    }
  }

  public NCMBGeoPoint getNCMBGeoPoint(String key) {
    synchronized (mutex) {
      // Returns null unless the stored value is already an NCMBGeoPoint. No conversion from JSON
      // happens here.
      checkGetAccess(key);
      if (!estimatedData.containsKey(key)) {
        return null;
      }
      Object point = estimatedData.get(key);
      if (!(point instanceof NCMBGeoPoint)) {
        return null;
      }
      return (NCMBGeoPoint) point;
    }
  }

  public NCMBObject getNCMBObject(String key) {
    // Goes through get, so the access check and ACL copying apply. Values of other types give
    // null.
    Object obj = get(key);
    if (!(obj instanceof NCMBObject)) {
      return null;
    }
    return (NCMBObject) obj;
  }

  public NCMBUser getNCMBUser(String key) {
    // Accepts NCMBUser values only; a plain NCMBObject under the key gives null.
    Object user = get(key);
    if (!(user instanceof NCMBUser)) {
      return null;
    }
    return (NCMBUser) user;
  }

  public <T extends NCMBObject> NCMBRelation<T> getRelation(String key) {
    synchronized (mutex) {
      // Every call returns a new relation bound to this object and key, and only the target class
      // is carried over from a stored relation. No access check is made.
      NCMBRelation<T> relation = new NCMBRelation<T>(this, key);
      Object o = estimatedData.get(key);
      if (o instanceof NCMBRelation<?>) {
        relation.setTargetClass(((NCMBRelation<?>) o).getTargetClass());
      }
      return relation;
    }
  }

  public String getString(String key) {
    // Null for absent keys and for values that are not Strings. Numbers are not converted.
    synchronized (mutex) {
      checkGetAccess(key);
      if (!estimatedData.containsKey(key)) {
        return null;
      }
      Object string = estimatedData.get(key);
      if (!(string instanceof String)) {
        return null;
      }
      return (String) string;
    }
  }

  public Date getUpdatedAt() {
    synchronized (mutex) {
      return updatedAt;
    }
  }

  public boolean has(String key) {
    // Alias of containsKey.
    return containsKey(key);
  }

  /**
   * Determines whether two objects have the same class and id.
   * 
   * @return true if the two objects have the same class and id
   */
  public boolean hasSameId(NCMBObject other) {
    synchronized (mutex) {
      // Both ids must be non-null, so two unsaved objects never match, even when they share a
      // class.
      return (getClassName() != null) && (getObjectId() != null) && getClassName().equals(other.getClassName())
          && getObjectId().equals(other.getObjectId());
    }
  }

  public void increment(String key) {
    // Increments by the integer 1.
    increment(key, 1);
  }

  public void increment(String key, Number amount) {
    // Saved objects queue a server-side increment. Otherwise the sum is computed locally through
    // NCMB.addNumbers and sent as a set. Example: an unsaved object holding 5 and incremented by 2
    // sets 7; with no previous value it sets 2.
    if (objectId != null && !objectId.equals("")) {
      performOperation(key, new NCMBIncrementOperation(amount));
    } else {
      Object old = null;
      Number n = null;

      if (has(key)) {
        old = get(key);
        if (old instanceof Number) {
          n = (Number) old;
        }
        if (n == null) {
          // A non-numeric previous value is rejected before anything is queued.
          throw new IllegalArgumentException("Old value is not an number.");
        }

        n = NCMB.addNumbers(n, amount);

        performOperation(key, new NCMBSetOperation(n));
      } else {
        performOperation(key, new NCMBSetOperation(amount));
      }

    }
  }

  public Set<String> keySet() {
    synchronized (mutex) {
      // A read-only view of the estimatedData keys, not a copy. It reflects later changes and
      // should not be iterated while another thread modifies the object.
      return Collections.unmodifiableSet(estimatedData.keySet());
    }
  }

  /**
   * Called when this object is deleted.
   */
  protected void afterDelete() {
    // do nothing
  }

  /**
   * Called after this object has been saved.
   */
  protected void afterSave() {
    // do nothing
  }

  /**
   * Called before this object is deleted.
   */
  protected void beforeDelete() {
    // do nothing
  }

  /**
   * オブジェクトを保存する前に呼び出されます。
   * <p>
   * デフォルトでは何も行いません。NCMBObjectを拡張するサブクラスを作成した後は、 オーバーライドしてください。
   */
  protected void beforeSave() {
    // do nothing
  }

  boolean needsDefaultACL() {
    // Checked by setDefaultValues during construction. An override returning false makes new
    // objects start without the default ACL.
    return true;
  }

  /**
   * 新しい値.
   */
  private final Map<String, Object> estimatedData;

  /**
   * データ取得済みフラグ.
   */
  private final Map<String, Boolean> dataAvailability;

  // A list of changes made locally to this object. When a save happens, these
  // changes are
  // sent to the server, and a new list is generated for future changes.
  final LinkedList<Map<String, NCMBFieldOperation>> operationSetQueue;

  /** Whether this object is dirty. */
  boolean dirty;

  // Listeners notified after a save result has been handled.
  private final NCMBMulticastDelegate<NCMBObject> saveEvent = new NCMBMulticastDelegate<NCMBObject>();

  /**
   * Set while createWithoutData() builds an object, so that the constructor
   * creates it as a pointer without data.
   */
  private static final ThreadLocal<Boolean> isCreatingPointer = new ThreadLocal<Boolean>() {
    // Each thread starts with false, so only createWithoutData on the same thread turns on pointer
    // construction.
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };

  /**
   * Field name under which the ACL is stored locally and sent to the server. mergeFromServer
   * decodes this key into an NCMBACL.
   */
  private static final String KEY_ACL = "acl";

  static {
    // The built-in subclasses are registered when the class loads, so create and createWithoutData
    // return them for their class names without user registration.
    registerSubclass(NCMBPush.class);
    registerSubclass(NCMBInstallation.class);
    registerSubclass(NCMBUser.class);
    registerSubclass(NCMBFile.class);
    registerSubclass(NCMBRole.class);
  }

  void performOperation(String key, NCMBFieldOperation operation) {
    synchronized (mutex) {
      // The operation is applied to the current estimated value first. A null result removes the
      // key.
      Object oldValue = estimatedData.get(key);
      Object newValue = operation.apply(oldValue, this, key);
      if (newValue != null) {
        estimatedData.put(key, newValue);
      } else {
        estimatedData.remove(key);
      }

      // The new operation is merged with any earlier pending one for the same key, so each key
      // holds at most one operation per batch.
      NCMBFieldOperation oldOperation = currentOperations().get(key);
      NCMBFieldOperation newOperation = operation.mergeWithPrevious(oldOperation);
      currentOperations().put(key, newOperation);

      // Marks the key readable even on a pointer object, so get works for locally set keys without
      // a fetch.
      dataAvailability.put(key, Boolean.TRUE);

    }
  }

  /**
   * オブジェクトの操作内容を返します。
   * 
   */
  private Map<String, NCMBFieldOperation> currentOperations() {
    synchronized (mutex) {
      // The last batch in the queue receives new changes. Earlier batches belong to saves that are
      // still in flight.
      return operationSetQueue.getLast();
    }
  }

  /**
   * Maps a key to a value in this object.
   * 
   * @param key
   *          The key. Cannot be null.
   * @param value
   *          The value. Cannot be null.
   */
  public void put(String key, Object value) {
    // Null keys and values are rejected; remove is the way to clear a key.
    if (key == null) {
      throw new IllegalArgumentException("key may not be null.");
    }
    if (value == null) {
      throw new IllegalArgumentException("value may not be null.");
    }
    // The value must pass NCMB.isValidType before it becomes a set operation.
    if (!NCMB.isValidType(value)) {
      throw new IllegalArgumentException("invalid type for value: " + value.getClass().toString());
    }
    performOperation(key, new NCMBSetOperation(value));
  }

  /**
   * Refreshes this object with the data from the server.
   */
  public void refresh() throws NCMBException {
    // Same as fetch, except that the result is not returned.
    fetch();
  }

  public void refreshInBackground(RefreshCallback refreshCallback) {
    if (null == refreshCallback) {
      throw new IllegalArgumentException("It is necessary to always set a callback.");
    }
    final RefreshCallback doneCallback = refreshCallback;
    // Sends the same request and performs the same merge as fetchInBackground, but reports to a
    // RefreshCallback.
    String url = this.getBaseUrl() + "/" + objectId;
    CommonConnection connection = new CommonConnection(url,
        CommonConstant.ConnectType.GET,
        NCMBUser.getCurrentSessionToken(), null);

    new CommonConnectionTask(connection,
        new CommonConnectionCallback() {
          @Override
          void done(int statusCode, String result, byte[] byteResult, NCMBException e,
              CommonConnectionTask task) {
            if (e == null) {
              try {
                JSONObject response = new JSONObject(result);
                mergeAfterFetch(response, true);
              } catch (JSONException e1) {
                e = new NCMBException(e1);
              }
            }
            doneCallback.internalDone(NCMBObject.this, e);
          }
        }).execute();
  }

  /**
   * Removes a key from this object's data if it exists.
   * 
   * @param key
   *          The key to remove.
   */
  public void remove(String key) {
    // get throws on keys without data and returns null for absent ones, so only an existing
    // non-null value is removed. The key is dropped from estimatedData, and a delete operation
    // replaces any pending operation for it without merging.
    if (get(key) != null) {
      estimatedData.remove(key);
      currentOperations().put(key, new NCMBDeleteOperation());
    }
  }

  /**
   * リストのオブジェクトを取り除く
   * 
   * @param key
   * @param values
   */
  public void removeAll(String key, Collection<?> values) {
    // An unsaved object has its new array computed locally. A saved one queues a server-side
    // remove operation instead.
    if (objectId == null || objectId.equals("")) {

      Object old = null;
      List<Object> list = null;

      if (has(key)) {
        old = get(key);
        if (old instanceof JSONArray) {
          list = NCMBFieldOperations.jsonArrayAsArrayList((JSONArray) old);
        }
        if (old instanceof List) {
          list = new ArrayList<Object>((List<?>) old);
        }
        if (list == null) {
          throw new IllegalArgumentException("Old value is not an array.");
        }

        // A working copy, so the stored list is left as it is until the set operation replaces it.
        // removeAll drops every element equal to one of the values.
        List<Object> listControl = new ArrayList<Object>(list);

        listControl.removeAll(values);

        // Also remove objects that match a removed NCMBObject by objectId
        List<Object> listValue = new ArrayList<Object>(values);
        listValue.removeAll(listControl);
        Set<String> objectIds = new HashSet<String>();
        String objectId;
        for (Object value : listValue) {
          if (value instanceof NCMBObject) {
            objectId = ((NCMBObject) value).getObjectId();
            objectIds.add(objectId);
          }
        }

        for (Iterator<Object> it = listControl.iterator(); it.hasNext();) {
          Object value = it.next();
          if (value instanceof NCMBObject) {
            String targetId = ((NCMBObject) value).getObjectId();
            if (objectIds.contains(targetId)) {
              it.remove();
            }
          }
        }

        performOperation(key, new NCMBSetOperation(listControl));
      } else {
        // Removing from a key with no value throws, unlike the saved path, which just queues the
        // remove.
        throw new IllegalArgumentException("Does not have a value.");
      }
    } else {
      // serverへアクセスする場合
      performOperation(key, new NCMBRemoveOperation(values));
    }

  }

  private boolean isDataAvailable(String key) {
    synchronized (mutex) {
      // True for a fully fetched object, or when this key was set locally or arrived in a server
      // response.
      return isDataAvailable() || (dataAvailability.containsKey(key) && dataAvailability.get(key));
    }
  }

  /**
   * 写像からデータを保存します。
   */
  public void save() throws NCMBException {
    // Nothing is sent when neither this object nor any reachable child has changes.
    if (!isDirty()) {
      return;
    }

    List<NCMBObject> dirtyChildren = new ArrayList<NCMBObject>();
    // Dirty children found in the current values are saved first, each through its own save, so
    // they exist on the server before this object's request is sent. A failing child throws and
    // stops this save.
    findUnsavedChildren(estimatedData, dirtyChildren);

    if (dirtyChildren.size() > 0) {
      for (NCMBObject child : dirtyChildren) {
        child.save();
      }
    }
    beforeSave();

    // New objects are created with POST on the class URL. Saved ones are updated with PUT on the
    // class URL plus objectId.
    String url = this.getBaseUrl();
    CommonConstant.ConnectType connectType = CommonConstant.ConnectType.POST;
    if (objectId != null) {
      url += "/" + objectId;
      connectType = CommonConstant.ConnectType.PUT;
    }
    // startSave freezes the current batch and opens a new one, so changes made while the request
    // runs go into the next save.
    Map<String, NCMBFieldOperation> operations = startSave();
    CommonConnection connection = new CommonConnection(url,
        connectType,
        NCMBUser.getCurrentSessionToken(),
        toJSONObjectForSaving(operations).toString());

    connection.connect();

    NCMBException e = connection.getException();
    if (e != null) {
      // On failure, the batch opened by startSave is removed, which makes the unsent batch current
      // again so that a retry sends it.
      operationSetQueue.removeLast();
      NCMB.logE(TAG, "error: " + connection.getResult(), e);
      throw e;
    }
    String operation = connectType.toString();

    try {
      // handleSaveResult folds the sent operations into serverData and merges the response.
      // afterSave runs after it either way.
      JSONObject postResult = new JSONObject(connection.getResult());
      handleSaveResult(operation, postResult, operations);
    } catch (JSONException e1) {
    }

    afterSave();
  }

  public void saveInBackground() {
    saveInBackground(null);
  }

  public void saveInBackground(final SaveCallback saveCallback) {
    // A clean object reports success to the callback at once, on the calling thread.
    if (!isDirty()) {
      if (saveCallback != null) {
        saveCallback.internalDone(null, null);
      }
      return;
    }
    // The AsyncTask saves dirty children synchronously on its worker thread, then starts a
    // CommonConnectionTask for this object. The first child failure goes to the callback and ends
    // the save.
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        List<NCMBObject> dirtyChildren = new ArrayList<NCMBObject>();
        findUnsavedChildren(NCMBObject.this.estimatedData, dirtyChildren);

        if (dirtyChildren.size() > 0) {
          for (NCMBObject child : dirtyChildren) {
            try {
              child.save();
            } catch (NCMBException e) {
              if (saveCallback != null) {
                saveCallback.internalDone(null, e);
              }
              return null;
            }
          }
        }

        beforeSave();

        String url = NCMBObject.this.getBaseUrl();
        CommonConstant.ConnectType connectType = CommonConstant.ConnectType.POST;
        if (objectId != null) {
          url += "/" + objectId;
          connectType = CommonConstant.ConnectType.PUT;
        }
        // Kept final for the completion handler, which needs the method to tell handleSaveResult
        // whether this was a create.
        final CommonConstant.ConnectType finType = connectType;
        final Map<String, NCMBFieldOperation> operations = startSave();
        CommonConnection connection = new CommonConnection(url,
            connectType,
            NCMBUser.getCurrentSessionToken(),
            toJSONObjectForSaving(operations).toString());

        new CommonConnectionTask(connection,
            new CommonConnectionCallback() {
              @Override
              void done(int statusCode, String result, byte[] byteResult, NCMBException e,
                  CommonConnectionTask task) {
                if (e == null) {
                  String operation = finType.toString();
                  try {
                    JSONObject postResult = new JSONObject(result);
                    handleSaveResult(operation, postResult, operations);

                  } catch (JSONException e1) {

                  }
                  afterSave();
                } else {
                  // Failure drops the batch added by startSave, as in save.
                  operationSetQueue.removeLast();
                }

                if (saveCallback != null) {
                  // Called once per save, after success handling or rollback, with null as the
                  // object.
                  saveCallback.internalDone(null, e);
                }
              }
            }).execute();
        return null;

      }
    }.execute();

  }

  public static void saveAll(List<NCMBObject> objects) throws NCMBException {

    // collectDirtyChildren walks the given objects and everything they reference. It sorts dirty
    // files, dirty users and other dirty objects into separate lists, with children placed before
    // their parents.
    List<NCMBObject> uniqueObjects = new ArrayList<NCMBObject>();
    List<Map<String, NCMBFieldOperation>> operationsList = new ArrayList<Map<String, NCMBFieldOperation>>();
    List<NCMBFile> files = new ArrayList<NCMBFile>();
    List<NCMBUser> users = new ArrayList<NCMBUser>();
    collectDirtyChildren(objects, uniqueObjects, files, users);
    NCMBException exception = null;
    // Save files
    for (NCMBFile file : files) {
      // Files and then users are saved one by one before the batch. A failure does not stop the
      // loop; each new error is combined with the previous one into a new NCMBException built from
      // the earlier exception and the new message.
      try {
        file.save();
      } catch (NCMBException e) {
        if (exception == null) {
          exception = e;
        } else {
          exception = new NCMBException(exception, e.getMessage());
        }
      }
    }
    // Save users
    for (NCMBUser user : users) {
      // Users follow files, with the same error accumulation.
      try {
        user.save();
      } catch (NCMBException e) {
        if (exception == null) {
          exception = e;
        } else {
          exception = new NCMBException(exception, e.getMessage());
        }
      }
    }
    NCMBException result;
    if (uniqueObjects.size() > 0) {

      // One batch request carries every other dirty object. makeSaveAllObject calls startSave on
      // each one and fills operationsList in the same order as uniqueObjects.
      JSONObject saveAllObject = makeSaveAllObject(uniqueObjects, operationsList);

      String url = getSaveAllUrl();

      CommonConnection connection = new CommonConnection(url,
          CommonConstant.ConnectType.POST,
          NCMBUser.getCurrentSessionToken(),
          saveAllObject.toString());

      connection.connect();

      result = connection.getException();
      if (result != null) {
        // A failed batch rolls back every object's startSave batch, and any earlier file or user
        // error is combined with this one.
        for (int i = 0; i < uniqueObjects.size(); i++) {
          uniqueObjects.get(i).operationSetQueue.removeLast();
        }

        if (exception != null) {
          result = new NCMBException(exception, result.getMessage());
        }
      } else {
        try {
          // Per-object results are applied by index. If the batch handling succeeds, the result is
          // whatever error the files or users produced, possibly null.
          handleSaveAllResult(uniqueObjects, operationsList, connection.getResult());
          result = exception;
        } catch (NCMBException e) {
          result = e;
          if (exception != null) {
            result = new NCMBException(exception, result.getMessage());
          }
        }
      }

    } else {
      result = exception;
    }
    // Throws only at the end, so every group has been attempted first.
    if (result != null) {
      throw result;
    }
  }

  public static void saveAllInBackground(List<NCMBObject> objects) {
    // Delegates with no callback.
    saveAllInBackground(objects, null);
  }

  public static void saveAllInBackground(final List<NCMBObject> objects, final SaveCallback saveCallback) {
    // Runs saveAll on an AsyncTask worker and reports its outcome to the callback, with null when
    // everything saved.
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        NCMBException error = null;
        try {
          saveAll(objects);
        } catch (NCMBException e) {
          error = e;
        }
        if (saveCallback != null) {
          saveCallback.internalDone(null, error);
        }
        return null;
      }
    }.execute();

  }

  public void saveEventually() {
    // Delegates with no callback.
    saveEventually(null);
  }

  public void saveEventually(SaveCallback callback) {
    // A clean object reports success to the callback immediately.
    if (!isDirty()) {
      if (callback != null) {
        callback.internalDone(null, null);
      }
      return;
    }

    // Get the JSON representation of the object, and use some of the
    // information to
    // figure out what command to run (POST/PUT).
    beforeSave();

    // Saved objects use their objectId and PUT. New objects are keyed by a local id, reused if one
    // exists and created otherwise, and that id is retained on disk through LocalIdManager.
    String url = this.getBaseUrl();
    String newObjectId = this.objectId;
    String localId = this.localId;
    CommonConstant.ConnectType connectType = CommonConstant.ConnectType.POST;
    if (objectId != null) {
      url += "/" + this.objectId;
      connectType = CommonConstant.ConnectType.PUT;

    } else if (localId != null) {
      newObjectId = localId;
      LocalIdManager.getDefaultInstance().retainLocalIdOnDisk(this.localId);
    } else {
      newObjectId = getOrCreateLocalId();

      LocalIdManager.getDefaultInstance().retainLocalIdOnDisk(this.localId);
    }
    final CommonConstant.ConnectType finType = connectType;

    // Dirty children are queued with saveEventually first, each on its own, before startSave
    // freezes this object's operations.
    List<NCMBObject> dirtyChildren = new ArrayList<NCMBObject>();
    findUnsavedChildren(estimatedData, dirtyChildren);

    if (dirtyChildren.size() > 0) {
      for (NCMBObject child : dirtyChildren) {
        child.saveEventually();
      }
    }
    final Map<String, NCMBFieldOperation> operations = startSave();
    NCMB.getEventuallyManager()
        .execute(newObjectId,
            url,
            finType,
            NCMBUser.getCurrentSessionToken(),
            toJSONObjectForSaving(operations).toString(),
            new EventuallyManager.ConnectEndCallback() {
              @Override
              void done(String result, NCMBException e) {
                if (e == null) {
                  String operation = finType.toString();
                  try {
                    JSONObject postResult = new JSONObject(result);
                    handleSaveResult(operation, postResult, operations);
                  } catch (JSONException e1) {

                  }
                  afterSave();
                } else {
                  // A failed deferred save rolls back the batch added by startSave, as the other
                  // save paths do.
                  operationSetQueue.removeLast();
                }
              }
            },
            callback);
  }

  /**
   * Sets the ACL to be used for this object.
   * 
   * @param acl
   *          An instance of NCMBACL to be used with this object. Cannot be
   *          null.
   */
  public void setACL(NCMBACL acl) {
    // Stored through put under the ACL key, so it is type-checked and queued like any other field,
    // and null is rejected by put.
    put(KEY_ACL, acl);
  }

  public void setObjectId(String newObjectId) {
    synchronized (mutex) {
      // Unlike setObjectIdInternal, this marks the object dirty, so the next save sends a request
      // even with no field changes.
      dirty = true;
      this.setObjectIdInternal(newObjectId);
    }
  }

  private void setObjectIdInternal(String newObjectId) {
    synchronized (mutex) {
      // When a local id was in use, LocalIdManager is told which objectId replaces it, and the
      // local id is cleared.
      this.objectId = newObjectId;
      if (this.localId != null) {
        LocalIdManager.getDefaultInstance().setObjectId(this.localId, this.objectId);
        this.localId = null;
      }
    }
  }

  /**
   * Protected and private members fail. Package-private members pass only when declared in
   * com.calralix.cloud.mb.
   */
  private static boolean isAccessible(Member m) {
    return Modifier.isPublic(m.getModifiers())
        || (m.getDeclaringClass().getPackage().getName().equals("com.calralix.cloud.mb")
            && !Modifier.isPrivate(m.getModifiers()) && !Modifier.isProtected(m.getModifiers()));
  }

  /**
   * Registers a custom subclass type with the SDK, enabling strong-typing
   * of those NCMBObject made throughout the SDK. Subclasses must specify the
   * NCMBClassName annotation and have an accessible default constructor.
   * 
   * @param subclass
   *          NCMBObject subclass type to register. This must be a strict
   *          subclass of NCMBObject and must be annotated with NCMBClassName.
   * @throws IllegalArgumentException
   *           if the subclass cannot be registered
   */
  public static void registerSubclass(Class<? extends NCMBObject> subclass) {
    // Registration needs the annotated name, so a class without NCMBClassName is rejected.
    String className = getClassName(subclass);
    if (className == null) {
      throw new IllegalArgumentException("No NCMBClassName annoation provided on " + subclass);
    }
    // A declared no-argument constructor must exist and pass isAccessible, because create builds
    // instances through newInstance.
    if (subclass.getDeclaredConstructors().length > 0) {
      // Subclasses need to have accessible default constructors.
      try {
        Constructor<?> defaultConstructor = subclass.getDeclaredConstructor();
        if (!isAccessible(defaultConstructor)) {
          throw new IllegalArgumentException("Default constructor for " + subclass + " is not accessible.");
        }
      } catch (NoSuchMethodException e) {
        throw new IllegalArgumentException("No default constructor provided for " + subclass);
      }
    }
    // If the name is already held by a subclass of the new class, the more specific registration
    // is kept; in any other case the new class replaces the old one. Example: registering a base
    // user class after its own subclass keeps the subclass.
    Class<? extends NCMBObject> oldType = objectTypes.get(className);
    if (oldType != null) {
      if (subclass.isAssignableFrom(oldType)) {
        // The old subclass is more specific than the new one, no-op.
        return;
      }
    }
    objectTypes.put(className, subclass);
  }

  /**
   * 
   * Unregister a custom subclass type. Use this only when you're done using the
   * subclass, and you won't get confused about which class is associated with a
   * given class name.
   * 
   * @param className
   *          The class name to unregister.
   * @see #registerSubclass
   */
  static void unregisterSubclass(String className) {
    // Only the name-to-class entry is removed; the cached annotation name in classNames stays.
    objectTypes.remove(className);
  }

  void mergeAfterFetch(JSONObject otherObjectData, boolean completeData) {
    synchronized (mutex) {
      // Merges the full server record and rebuilds estimatedData from it.
      mergeFromServer(otherObjectData, completeData);
      rebuildEstimatedData();
    }
  }

  private void mergeAfterSave(JSONObject otherObjectData, boolean completeData,
      Map<String, NCMBFieldOperation> operations) {
    synchronized (mutex) {
      // Finds the sent batch by its position in the queue and removes it. The batch after it,
      // which startSave opened, becomes nextOperations.
      ListIterator<Map<String, NCMBFieldOperation>> iter = operationSetQueue.listIterator(operationSetQueue.indexOf(operations));
      // Remove all operations that are being applied in this save.
      iter.next();
      iter.remove();

      // The first set of remaining operations after the operations being applied.
      Map<String, NCMBFieldOperation> nextOperations = iter.next();

      // Without a response body, the sent operations are put back into the first batch, each
      // merged under any later operation for the same key.
      if (otherObjectData == null) {
        for (String key : operations.keySet()) {
          NCMBFieldOperation operation = operations.get(key);
          NCMBFieldOperation nextOperation = nextOperations.get(key);
          if (nextOperation != null) {
            operation = nextOperation.mergeWithPrevious(operation);
          }
          operationSetQueue.getFirst().put(key, operation);
        }
      } else {
        // Otherwise, we need to apply only the operations in the oldest save
        // and merge them to the
        // server recreation of local data.
        applyOperations(operations, serverData);
        // The sent operations have just been applied to serverData. The response fields are then
        // merged over it with completeData false, so a save alone never marks a pointer as
        // fetched.
        mergeFromServer(otherObjectData, false);
        rebuildEstimatedData();
      }
    }
  }

  /**
   * 
   * Merges data received from the server into this object.
   * 
   * @param otherObjectData
   */
  void mergeFromServer(JSONObject otherObjectData, boolean completeData) {
    synchronized (mutex) {
      // A server merge clears the dirty flag, but pending operations still keep isDirty true. This
      // method never turns hasBeenFetched off.
      dirty = false;

      hasBeenFetched = hasBeenFetched || completeData;

      // Then copy in all of the new server-side data.
      try {
        Iterator<String> keys = otherObjectData.keys();

        while (keys.hasNext()) {

          final String key = keys.next();

          // Each key in the response becomes readable through get, even if the object as a whole
          // is not fetched.
          dataAvailability.put(key, true);

          // 一度サーバーからオブジェクトIDを受け取った場合
          if (otherObjectData.has(KEY_OBJECT_ID) && this.objectId == null) {
            // An objectId already held locally is never overwritten. The first one received is
            // adopted, which also resolves any local id.
            setObjectIdInternal(otherObjectData.getString(KEY_OBJECT_ID));
          }
          // Dates are parsed with the millisecond UTC format, and an unparsable string leaves the
          // date null.
          if (otherObjectData.has(KEY_CREATED)) {
            String createdAtString = otherObjectData.getString(KEY_CREATED);
            if (createdAtString != null) {
              createdAt = impreciseParseDate(createdAtString);
            }
          }
          if (otherObjectData.has(KEY_MODIFIED)) {
            String updatedAtString = otherObjectData.getString(KEY_MODIFIED);
            if (updatedAtString != null) {
              updatedAt = impreciseParseDate(updatedAtString);
            }
          }
          // The ACL arrives as a JSON object and is stored decoded. Metadata keys are skipped
          // because they live in the dedicated fields, not in serverData.
          if (key.equals(KEY_ACL)) {
            NCMBACL decodedACL = NCMBACL.createACLFromJSONObject(otherObjectData.optJSONObject(key));
            serverData.put(key, decodedACL);
          } else if (key.equals(KEY_OBJECT_ID) || key.equals(KEY_CREATED) || key.equals(KEY_MODIFIED)
              || key.equals(KEY_TYPE) || key.equals(KEY_CLASS_NAME)) {
            continue;
          } else {
            Object value = otherObjectData.get(key);

            // Other values are decoded by NCMB.decodeJSONObject, and JSON arrays, decoded or raw,
            // are stored as Lists. Values it cannot decode are stored as received.
            Object decodedObject = NCMB.decodeJSONObject(value);

            if (decodedObject != null) {
              if (NCMB.isContainerObject(decodedObject) && decodedObject instanceof JSONArray) {
                decodedObject = NCMB.convertArrayToList((JSONArray) decodedObject);
              }
              serverData.put(key, decodedObject);
            } else {
              // other data
              if (NCMB.isContainerObject(value) && value instanceof JSONArray) {
                value = NCMB.convertArrayToList((JSONArray) value);
              }
              serverData.put(key, value);
            }
          }
        }
        // A record with only a creation date reports that date as its update time too.
        if (updatedAt == null && createdAt != null) {
          updatedAt = createdAt;
        }
        dirty = false;
        // JSON nulls are stored as Java null. Replacing the value of an existing key does not
        // change the map's structure, so this is allowed during iteration.
        for (Map.Entry<String, Object> entry : serverData.entrySet()) {
          if (entry.getValue() == JSONObject.NULL) {
            serverData.put(entry.getKey(), null);
          }
        }
      } catch (JSONException je) {
        // A response that breaks JSON access ends as an unchecked exception.
        throw new RuntimeException(je);
      }
      // estimatedData is rebuilt so that local pending changes stay visible over the new server
      // values.
      rebuildEstimatedData();
    }
  }

  void mergeFromObject(NCMBObject other) {
    // Takes over another instance's id, dates and server values and drops this object's pending
    // changes. It is allowed only while no save is in flight, since the queue must hold just its
    // current batch.
    synchronized (mutex) {
      // Use other's id.
      this.objectId = other.objectId;
      this.createdAt = other.createdAt;
      this.updatedAt = other.updatedAt;
      this.serverData.clear();
      this.serverData.putAll(other.serverData);

      if (operationSetQueue.size() != 1) {
        throw new IllegalStateException("Attempt to mergeFromObject during a save.");
      }
      operationSetQueue.clear();
      operationSetQueue.add(new HashMap<String, NCMBFieldOperation>());

      dirty = false;
      rebuildEstimatedData();

    }
  }

  /**
   * Same per-key apply as performOperation, but into any map and without recording the operation.
   */
  private void applyOperations(Map<String, NCMBFieldOperation> operations, Map<String, Object> map) {
    synchronized (mutex) {
      for (String key : operations.keySet()) {
        NCMBFieldOperation operation = operations.get(key);
        Object oldValue = map.get(key);
        Object newValue = operation.apply(oldValue, this, key);
        if (newValue != null) {
          map.put(key, newValue);
        } else {
          map.remove(key);
        }
      }
    }
  }

  private void rebuildEstimatedData() {
    synchronized (mutex) {
      // Start with the last server data, then reapply the local changes not yet sent.
      estimatedData.clear();
      estimatedData.putAll(serverData);
      // Only the last batch is reapplied; batches already frozen by startSave are not included
      // while their save is running.
      applyOperations(currentOperations(), estimatedData);
    }
  }


  /**
   * Server field names for the id and metadata. mergeFromServer reads them into dedicated fields
   * and skips them when copying fields into serverData.
   */
  private static final String KEY_OBJECT_ID = "objectId";
  private static final String KEY_TYPE = "__type";
  private static final String KEY_CLASS_NAME = "className";
  private static final String KEY_CREATED = "createDate";
  private static final String KEY_MODIFIED = "updateDate";

  /**
   * Shared formatter. SimpleDateFormat is not thread-safe, so parsing goes through the
   * synchronized impreciseParseDate.
   */
  private static final DateFormat impreciseDateFormat = initializeDateFormat();

  /**
   * Returns a DateFormat for ISO 8601 dates with millisecond precision in GMT.
   * 
   * @return A non-null DateFormat object.
   */
  private static DateFormat initializeDateFormat() {
    // The trailing Z is matched as a literal, so strings with other zone designators fail to
    // parse. The GMT zone makes the parsed instant UTC.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.JAPAN);
    df.setTimeZone(new SimpleTimeZone(0, "GMT"));
    return df;
  }

  private static synchronized Date impreciseParseDate(String input) {
    // Logs and returns null on a parse failure, so callers must allow a null date.
    try {
      return impreciseDateFormat.parse(input);
    } catch (ParseException e) {
      NCMB.logE(TAG, "could not parse date: " + input, e);
      return null;
    }
  }

  /**
   * Encodes this NCMBObject in a format appropriate for saving to disk.
   */
  JSONObject toJSONObjectForDataFile() {
    synchronized (mutex) {
      // Only serverData and the metadata are written; pending local operations are not, so a
      // reloaded object shows the last server state. The lowercase classname key is what
      // getFromDisk reads back.
      JSONObject json = new JSONObject();

      try {
        for (String key : serverData.keySet()) {
          Object value = serverData.get(key);
          json.put(key, NCMB.maybeEncodeJSONObject(value, true));
        }

        if (createdAt != null) {
          json.put(KEY_CREATED, NCMB.encodeDate(createdAt));
        }
        if (updatedAt != null) {
          json.put(KEY_MODIFIED, NCMB.encodeDate(updatedAt));
        }

        if (objectId != null) {
          json.put(KEY_OBJECT_ID, objectId);
        }
        String className = this.getClassName();
        json.put("classname", className);

      } catch (JSONException e) {
        throw new RuntimeException("could not serialize object to JSON");
      }
      return json;
    }
  }

  /**
   * Encodes this NCMBObject so that it can be sent to the server.
   */
  JSONObject toJSONObjectForSaving(Map<String, NCMBFieldOperation> operations) {
    synchronized (mutex) {
      // Each pending operation is encoded for the request body, and an operation that encodes to
      // null is sent as JSON null.
      JSONObject json = new JSONObject();

      try {
        for (String key : operations.keySet()) {
          Object value = NCMB.maybeEncodeJSONObject(operations.get(key), true);
          if (value != null) {
            json.put(key, value);
          } else {
            json.put(key, JSONObject.NULL);
          }
        }
      } catch (JSONException e) {
        throw new RuntimeException("could not serialize object to JSON");
      }
      return json;
    }
  }

  void handleSaveResult(String operation, JSONObject result, Map<String, NCMBFieldOperation> operations) {
    synchronized (mutex) {
      // The operation string tells whether a create was sent. Listeners registered through
      // registerSaveListener are then invoked with this object and no error.
      mergeAfterSave(result, operation.equals(CommonConstant.ConnectType.POST.toString()), operations);
      saveEvent.invoke(this, null);
    }
  }

  private static void handleSaveAllResult(List<NCMBObject> objects,
      List<Map<String, NCMBFieldOperation>> operationsList,
      String result) throws NCMBException {
    JSONArray jsonArray;
    try {
      // The response array is matched to objects by position, so its order must follow the request
      // order built by makeSaveAllObject.
      jsonArray = new JSONArray(result);
      for (int i = 0; i < objects.size(); i++) {
        try {
          JSONObject jsonObject = jsonArray.getJSONObject(i);
          // Entries with success are merged like a single save. Any other entry rolls back that
          // object's startSave batch.
          if (jsonObject.has("success")) {
            NCMBObject saveObject = objects.get(i);
            String operation;
            if (saveObject.getObjectId() != null) {
              operation = CommonConstant.ConnectType.PUT.toString();
            } else {
              operation = CommonConstant.ConnectType.POST.toString();
            }
            objects.get(i).handleSaveResult(operation, jsonObject.getJSONObject("success"), operationsList.get(i));
          } else {
            objects.get(i).operationSetQueue.removeLast();
          }
        } catch (JSONException e) {
          // A malformed entry is logged and skipped, leaving that object's queue as it was, so the
          // remaining objects are still handled.
          NCMB.logW(TAG, "saveAll object count " + i + ": Response format is invalid");
        }

      }
    } catch (JSONException e) {
      // A body that is not a JSON array fails the whole batch.
      throw new NCMBException(e);
    }
  }

  /**
   * 
   * オペレーションを保存し、次のオペレーションへ進める
   * 
   * @return 保存対象のオペレーション
   */
  Map<String, NCMBFieldOperation> startSave() {
    synchronized (mutex) {
      // Returns the batch being sent and appends a new empty one for later changes. Each call must
      // be followed by mergeAfterSave through handleSaveResult, or by removeLast on failure, or
      // batches pile up in the queue.
      Map<String, NCMBFieldOperation> result = currentOperations();
      operationSetQueue.addLast(new HashMap<String, NCMBFieldOperation>());
      return result;
    }
  }

  synchronized String getOrCreateLocalId() {
    synchronized (mutex) {
      // A local id is created once and then reused. An object that already has an objectId cannot
      // get one.
      if (localId == null) {
        if (objectId != null) {
          throw new IllegalStateException("Attempted to get a localId for an object with an objectId.");
        }
        localId = LocalIdManager.getDefaultInstance().createLocalId();
      }
      return localId;
    }
  }

  static NCMBObject getFromDisk(Context context, String child) {
    // A missing or unreadable file, or one without a classname, gives null. The record is rebuilt
    // as a pointer and then merged as complete data, so it ends up fetched and clean.
    JSONObject data = getDiskObject(context, child);
    if (data == null) {
      return null;
    }
    try {
      NCMBObject result = NCMBObject.createWithoutData(data.getString("classname"), null);
      result.mergeFromServer(data, true);
      return result;
    } catch (JSONException e) {
      return null;
    }
  }

  static synchronized JSONObject getDiskObject(Context context, String child) {
    // The context is set on NCMB when needed so the data directory can be resolved. The file lives
    // in that directory under the given child name.
    NCMB.setContextIfNeeded(context);
    File ncmbDir = NCMB.getNCMBDir();
    return getDiskObject(new File(ncmbDir, child));
  }

  static synchronized JSONObject getDiskObject(File file) {
    JSONObject json = null;
    // Reads the whole file as UTF-8. A missing file, or any I/O, encoding or JSON error, yields
    // null.
    if (file.exists()) {
      try {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        String content = new String(bytes, "UTF-8");

        JSONTokener tokener = new JSONTokener(content);
        json = new JSONObject(tokener);

      } catch (UnsupportedEncodingException e) {
        json = null;
      } catch (IOException e) {
        json = null;
      } catch (JSONException e) {
        json = null;
      }
    }
    return json;
  }

  void saveToDisk(Context context, String child) {
    synchronized (mutex) {
      // Serialization happens under the object's lock; the write then goes through the class-wide
      // lock of saveDiskObject.
      JSONObject json = this.toJSONObjectForDataFile();
      saveDiskObject(context, child, json);
    }
  }

  static synchronized void saveDiskObject(Context context, String child, JSONObject json) {
    NCMB.setContextIfNeeded(context);
    File ncmbDir = NCMB.getNCMBDir();
    saveDiskObject(new File(ncmbDir, child), json);
  }

  static synchronized void saveDiskObject(File file, JSONObject json) {
    try {
      // Overwrites the file with the UTF-8 JSON text.
      FileOutputStream out = new FileOutputStream(file);
      out.write(json.toString().getBytes("UTF-8"));
      out.close();
    } catch (UnsupportedEncodingException e) {
      // At least we tried.
    } catch (IOException e) {
      // At least we tried.
    }
  }

  static synchronized void deleteDiskObject(Context context, String fileName) {
    NCMB.setContextIfNeeded(context);
    // Deletes the file in the data directory. The boolean result of delete is ignored, so a
    // missing file raises nothing.
    new File(NCMB.getNCMBDir(), fileName).delete();
  }

  static String getClassName(Class<? extends NCMBObject> subclass) {
    // The name is cached after the first lookup. Classes without the annotation return null and
    // are not cached, so each call checks again.
    String className = classNames.get(subclass);
    if (className == null) {
      NCMBClassName annotation = subclass.getAnnotation(NCMBClassName.class);
      if (annotation == null) {
        return null;
      }
      className = annotation.value();
      classNames.put(subclass, className);
    }
    return className;
  }

  /**
   * このクラスのREST APIのURLを返します。
   * 
   * @return クラスのURL
   */
  String getBaseUrl() {
    // The class endpoint is the API base URL, a versioned classes path and the class name. Single
    // saves append /objectId, and makeSaveAllObject strips the base URL to get a batch path.
    return NCMB.apiBaseUrl + "/2013-09-01/classes/" + this.getClassName();
  }

  /**
   * 
   * 初期値を設定します。
   * 
   */
  void setDefaultValues() {
    // Called by the constructor for new objects only, not for pointers. It sets the ACL through
    // put, so a new object starts with a pending ACL operation.
    if (needsDefaultACL() && NCMBACL.getDefaultACL() != null) {
      setACL(NCMBACL.getDefaultACL());
    }
  }

  boolean isDirty() {
    return isDirty(true);
  }

  private boolean isDirty(boolean considerChildren) {
    synchronized (mutex) {
      // Check if the object is dirty.
      boolean isDirty = dirty || (currentOperations().size() > 0);
      // An object is dirty if it is flagged, if its current batch has operations, or, when
      // children are considered, if any direct child value is dirty. The child check recurses
      // through each child's own isDirty.
      return isDirty || (considerChildren && hasDirtyChildren());
    }
  }

  private boolean hasDirtyChildren() {
    synchronized (mutex) {
      List<NCMBObject> result = new ArrayList<NCMBObject>();
      // Check if any children directly need to be created.
      findUnsavedChildren(estimatedData, result);
      return result.size() > 0;
    }
  }

  private static void findUnsavedChildren(Object object, List<NCMBObject> result) {
    // Walks Lists and Maps, but not JSONArray or JSONObject values, and collects dirty NCMBObjects
    // without descending into them. The save of each such object finds its own deeper children.
    if (object instanceof List<?>) {
      for (Object obj : (List<?>) object) {
        findUnsavedChildren(obj, result);
      }
    } else if (object instanceof Map<?, ?>) {
      for (Object obj : ((Map<?, ?>) object).values()) {
        findUnsavedChildren(obj, result);
      }
    } else if (object instanceof NCMBObject) {
      NCMBObject obj = (NCMBObject) object;
      if (obj.isDirty()) {
        result.add(obj);
      }
    }
  }

  void registerSaveListener(GetCallback<NCMBObject> callback) {
    synchronized (mutex) {
      // Listeners are invoked by handleSaveResult after each successful save merge.
      saveEvent.subscribe(callback);
    }
  }

  void unregisterSaveListener(GetCallback<NCMBObject> callback) {
    synchronized (mutex) {
      saveEvent.unsubscribe(callback);
    }
  }

  private static void collectDirtyChildren(Object node,
      List<NCMBObject> dirtyChildren,
      List<NCMBFile> dirtyFiles,
      List<NCMBUser> dirtyUsers,
      IdentityHashMap<NCMBObject, NCMBObject> seen,
      IdentityHashMap<NCMBObject, NCMBObject> seenNew) {
    // Walks Lists, Maps, JSONArrays and JSONObjects to find everything a save must write first.
    // Files and users are collected without looking inside them. Other objects are visited
    // depth-first, their values before themselves, so each child is added ahead of its parent.
    if (node instanceof List<?>) {
      List<?> list = (List<?>) node;
      for (Object obj : list) {
        collectDirtyChildren(obj, dirtyChildren, dirtyFiles, dirtyUsers, seen, seenNew);
      }
    } else if (node instanceof Map<?, ?>) {
      Map<?, ?> map = (Map<?, ?>) node;
      for (Object obj : map.values()) {
        collectDirtyChildren(obj, dirtyChildren, dirtyFiles, dirtyUsers, seen, seenNew);
      }
    } else if (node instanceof JSONArray) {
      JSONArray array = (JSONArray) node;
      for (int i = 0; i < array.length(); i++) {
        Object obj;
        try {
          obj = array.get(i);
          collectDirtyChildren(obj, dirtyChildren, dirtyFiles, dirtyUsers, seen, seenNew);
        } catch (JSONException e) {
          throw new RuntimeException("Invalid JSONArray on object.", e);
        }
      }
    } else if (node instanceof JSONObject) {
      JSONObject obj = (JSONObject) node;
      for (Iterator<?> it = obj.keys(); it.hasNext();) {
        String key = (String) it.next();
        Object child;
        try {
          child = obj.get(key);
          collectDirtyChildren(child, dirtyChildren, dirtyFiles, dirtyUsers, seen, seenNew);
        } catch (JSONException e) {
          throw new RuntimeException("Invalid JSONDictionary on object.", e);
        }
      }
    } else if (node instanceof NCMBACL) {
      NCMBACL acl = (NCMBACL) node;
      // An ACL naming a user that is not yet saved depends on the current user, so that user is
      // visited like a referenced value.
      if (acl.hasUnresolvedUser()) {
        NCMBUser user = NCMBUser.getCurrentUser();
        collectDirtyChildren(user, dirtyChildren, dirtyFiles, dirtyUsers, seen, seenNew);
      }
    } else if (node instanceof NCMBFile) {
      NCMBFile file = (NCMBFile) node;
      if (file.isDirty()) {
        dirtyFiles.add(file);
      }
    } else if (node instanceof NCMBUser) {
      NCMBUser user = (NCMBUser) node;
      if (user.isDirty()) {
        dirtyUsers.add(user);
      }
    } else if (node instanceof NCMBObject) {
      NCMBObject object = (NCMBObject) node;
      // Check for circular dependencies among new objects while saving
      IdentityHashMap<NCMBObject, NCMBObject> newSeenNew;
      // seenNew holds the unsaved objects on the current path. Meeting one again means new objects
      // point at each other in a cycle, so none of them could be created first. A saved object
      // starts a fresh path.
      if (object.getObjectId() != null) {
        newSeenNew = new IdentityHashMap<NCMBObject, NCMBObject>();
      } else {
        if (seenNew.containsKey(object)) {
          throw new RuntimeException("Found a circular dependency while saving.");
        }
        newSeenNew = new IdentityHashMap<NCMBObject, NCMBObject>(seenNew);
        newSeenNew.put(object, object);
      }
      // seen holds every object on the current path, and revisiting one ends the branch, which
      // stops cycles through saved objects. Both maps are copied per level, so sibling branches do
      // not share them.
      if (seen.containsKey(object)) {
        return;
      }
      IdentityHashMap<NCMBObject, NCMBObject> newSeen = new IdentityHashMap<NCMBObject, NCMBObject>(seen);

      newSeen.put(object, object);

      Map<String, Object> data = object.estimatedData;
      collectDirtyChildren(data, dirtyChildren, dirtyFiles, dirtyUsers, newSeen, newSeenNew);
      // isDirty(false) ignores children, since they were just collected on their own.
      if (object.isDirty(false)) {
        dirtyChildren.add(object);
      }
    }
  }

  private static void collectDirtyChildren(Object node,
      List<NCMBObject> dirtyChildren,
      List<NCMBFile> dirtyFiles,
      List<NCMBUser> dirtyUsers) {
    // Starts the walk with empty path sets.
    collectDirtyChildren(node,
        dirtyChildren,
        dirtyFiles,
        dirtyUsers,
        new IdentityHashMap<NCMBObject, NCMBObject>(),
        new IdentityHashMap<NCMBObject, NCMBObject>());
  }

  /**
   * Builds the batch request body for saveAll and starts a save on each
   * object.
   * 
   * @param uniqueObjects
   * @param operationsList
   *          receives the operations being saved for each object
   */
  private static JSONObject makeSaveAllObject(List<NCMBObject> uniqueObjects,
      List<Map<String, NCMBFieldOperation>> operationsList) {
    try {
      JSONObject requests = new JSONObject();
      JSONArray requestsArray = new JSONArray();
      for (NCMBObject object : uniqueObjects) {
        // beforeSave runs for each object before its batch is frozen, so changes made by the hook
        // are included in the request.
        object.beforeSave();
        JSONObject requestObject = new JSONObject();
        // Strip the scheme and host (NCMB.apiBaseUrl) to get the request path
        String url = object.getBaseUrl().substring(NCMB.apiBaseUrl.length());
        String objectId = object.getObjectId();
        String connectType;
        if (objectId != null) {
          url += "/" + objectId;
          connectType = CommonConstant.ConnectType.PUT.toString();
        } else {
          connectType = CommonConstant.ConnectType.POST.toString();
        }
        requestObject.put("method", connectType);
        requestObject.put("path", url);
        JSONObject beforeBody = new JSONObject();
        // startSave is called here, so after this method each object has a batch in flight that
        // handleSaveAllResult or saveAll must resolve.
        Map<String, NCMBFieldOperation> operations = object.startSave();
        JSONObject body = object.toJSONObjectForSaving(operations);
        operationsList.add(operations);
        // The body keys are copied one by one into a fresh JSONObject, which is placed under body.
        Iterator<String> iterator = body.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          beforeBody.put(key, body.get(key));
        }
        requestObject.put("body", beforeBody);
        requestsArray.put(requestObject);
      }
      requests.put("requests", requestsArray);
      return requests;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the URL of the batch API used by saveAll.
   */
  private static final String getSaveAllUrl() {
    // Batch endpoint on the same API base URL as getBaseUrl.
    return NCMB.apiBaseUrl + "/2013-09-01/batch";
  }

  @Override
  public String toString() {
    // Shows the current estimated values, including unsaved changes, with the dates and objectId
    // added. It does not take the lock.
    JSONObject json = NCMB.encodeJSONObject(estimatedData, true);
    try {
      if (createdAt != null) {
        json.put(KEY_CREATED, NCMB.encodeJSONObject(createdAt, false));
      }
      if (updatedAt != null) {
        json.put(KEY_MODIFIED, NCMB.encodeJSONObject(updatedAt, false));
      }
      if (objectId != null) {
        json.put(KEY_OBJECT_ID, objectId);
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return json.toString();
  }

}
