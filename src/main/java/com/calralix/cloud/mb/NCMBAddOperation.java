package com.calralix.cloud.mb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配列の末尾に値をサーバー上で追加する操作です。{"__op":"Add","objects":[...]}として送られます。
 */
class NCMBAddOperation implements NCMBFieldOperation {
    private List<Object> objects = new ArrayList<Object>();

    NCMBAddOperation(Collection<?> values) {
        objects.addAll(values);
    }

    @Override
    public Object encode() throws JSONException {
        JSONObject output = new JSONObject();
        output.put("__op", "Add");
        output.put("objects", NCMB.encodeAsJSONArray(objects, true));
        return output;
    }

    /**
     * A missing value counts as an empty array.
     */
    @Override
    public Object apply(Object oldValue, NCMBObject object, String key) {
        List<Object> list = NCMBFieldOperations.listFromOldValue(oldValue);
        list.addAll(objects);
        return list;
    }

    /**
     * After a delete the key is set to the values, after a set to the set array with the values
     * appended, and two adds become one.
     */
    @Override
    public NCMBFieldOperation mergeWithPrevious(NCMBFieldOperation previous) {
        if (previous == null) {
            return this;
        } else if (previous instanceof NCMBDeleteOperation) {
            return new NCMBSetOperation(objects);
        } else if (previous instanceof NCMBSetOperation) {
            return new NCMBSetOperation(apply(((NCMBSetOperation) previous).getValue(), null, null));
        } else if (previous instanceof NCMBAddOperation) {
            List<Object> result = new ArrayList<Object>(((NCMBAddOperation) previous).objects);
            result.addAll(objects);
            return new NCMBAddOperation(result);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }
}
