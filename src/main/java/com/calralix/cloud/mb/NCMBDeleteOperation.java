/*
 * Field operation that removes a key. It sends a bare Delete op, yields null locally, and replaces
 * any earlier pending operation on the key when merged.
 */
package com.calralix.cloud.mb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * キーを削除する操作です。{"__op":"Delete"}として送られます。
 */
class NCMBDeleteOperation implements NCMBFieldOperation {

    NCMBDeleteOperation() {
    }

    @Override
    public Object encode() throws JSONException {
        JSONObject output = new JSONObject();
        // The Delete op needs no other fields.
        output.put("__op", "Delete");
        return output;
    }

    /**
     * A null result removes the key.
     */
    @Override
    public Object apply(Object oldValue, NCMBObject object, String key) {
        return null;
    }

    /**
     * Deleting replaces whatever came before.
     */
    @Override
    public NCMBFieldOperation mergeWithPrevious(NCMBFieldOperation previous) {
        return this;
    }
}
