package com.calralix.cloud.mb;

import org.json.JSONException;

/**
 * オブジェクトのフィールドに対する1つの操作（値の設定、加算、配列への追加など）です。
 */
interface NCMBFieldOperation {

    /**
     * サーバーへ送るJSONの値を返します。
     */
    Object encode() throws JSONException;

    /**
     * Applies this operation to a local value and returns the new value. Null means the key is
     * removed.
     */
    Object apply(Object oldValue, NCMBObject object, String key);

    /**
     * Combines this operation with the previous pending one on the same key, which may be null,
     * into the single operation to send.
     */
    NCMBFieldOperation mergeWithPrevious(NCMBFieldOperation previous);
}
