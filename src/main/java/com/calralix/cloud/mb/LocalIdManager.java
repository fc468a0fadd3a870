/*
 * Maps temporary local ids to the objectIds assigned once objects are saved. Each mapping is
 * cached in memory and persisted as a small JSON file under the NCMB directory. getObjectId falls
 * back to that file when memory holds no id, so a mapping written before a restart is found again.
 * One shared instance is created lazily, and its id methods synchronize on it.
 */
package com.calralix.cloud.mb;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * まだ保存されていないオブジェクトの仮ID（"local_"で始まるlocalId）と、保存後のobjectIdの対応を管理します。<br>
 * 対応はNCMBディレクトリのLocalId/に、localIdごとのファイル {"objectId":"..."} として保存されるため、
 * アプリを再起動してもキューに残ったリクエストのポインタを書き換えられます。
 */
class LocalIdManager {

    private static final String LOCAL_ID_PREFIX = "local_";
    private static final String LOCAL_ID_DIR_NAME = "LocalId";
    private static final String KEY_OBJECT_ID = "objectId";

    private static LocalIdManager defaultInstance = null;

    /**
     * localId to objectId; an empty string while the object is not saved yet.
     */
    private final Map<String, String> objectIds = new HashMap<String, String>();

    static synchronized LocalIdManager getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new LocalIdManager();
        }
        return defaultInstance;
    }

    /**
     * getNCMBDir reads NCMB.applicationContext, so this works only after initialize. The directory
     * is created on demand, and each localId names one file.
     */
    private File getFile(String localId) {
        File dir = new File(NCMB.getNCMBDir(), LOCAL_ID_DIR_NAME);
        dir.mkdirs();
        return new File(dir, localId);
    }

    /**
     * 新しいlocalIdを生成します。
     */
    synchronized String createLocalId() {
        String localId = LOCAL_ID_PREFIX + UUID.randomUUID().toString();
        // The empty string marks an id as known but not yet saved.
        objectIds.put(localId, "");
        return localId;
    }

    /**
     * Writes the localId to disk, with its objectId when one is known, so that it outlives the
     * process.
     */
    synchronized void retainLocalIdOnDisk(String localId) {
        writeToDisk(localId, getObjectId(localId));
    }

    /**
     * localIdに対応するobjectIdを返します。まだ無い場合はnullか空文字です。
     */
    synchronized String getObjectId(String localId) {
        String objectId = objectIds.get(localId);
        // Both null and the empty marker trigger a disk read. When getDiskObject gives null, the
        // in-memory value is returned unchanged.
        if (objectId == null || objectId.equals("")) {
            JSONObject json = NCMBObject.getDiskObject(getFile(localId));
            if (json != null) {
                // A file written without an objectId yields the empty marker here.
                objectId = json.optString(KEY_OBJECT_ID, "");
                objectIds.put(localId, objectId);
            }
        }
        return objectId;
    }

    /**
     * localIdに対応するobjectIdを記録します（メモリとディスクの両方）。
     */
    synchronized void setObjectId(String localId, String objectId) {
        objectIds.put(localId, objectId);
        writeToDisk(localId, objectId);
    }

    private void writeToDisk(String localId, String objectId) {
        JSONObject json = new JSONObject();
        try {
            // An unknown objectId writes {}, so the localId is still kept on disk.
            if (objectId != null && !objectId.equals("")) {
                json.put(KEY_OBJECT_ID, objectId);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        NCMBObject.saveDiskObject(getFile(localId), json);
    }
}
