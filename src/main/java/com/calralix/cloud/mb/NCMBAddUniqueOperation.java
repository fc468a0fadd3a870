package com.calralix.cloud.mb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配列に含まれていない値だけをサーバー上で追加する操作です。
 * {"__op":"AddUnique","objects":[...]}として送られます。
 */
class NCMBAddUniqueOperation implements NCMBFieldOperation {
    private List<Object> objects = new ArrayList<Object>();

    NCMBAddUniqueOperation(Collection<?> values) {
        objects.addAll(values);
    }

    @Override
    public Object encode() throws JSONException {
        JSONObject output = new JSONObject();
        output.put("__op", "AddUnique");
        output.put("objects", NCMB.encodeAsJSONArray(objects, true));
        return output;
    }

    /**
     * As NCMBObject.addAllUnique does locally: an NCMBObject replaces the element with the same
     * objectId in its place, other values are appended only when no equal element is present.
     */
    @Override
    public Object apply(Object oldValue, NCMBObject object, String key) {
        List<Object> list = NCMBFieldOperations.listFromOldValue(oldValue);
        for (Object value : objects) {
            if (value instanceof NCMBObject) {
                String objectId = ((NCMBObject) value).getObjectId();
                int index = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (objectId != null && list.get(i) instanceof NCMBObject
                            && objectId.equals(((NCMBObject) list.get(i)).getObjectId())) {
                        index = i;
                    }
                }
                if (index != -1) {
                    list.set(index, value);
                } else {
                    list.add(value);
                }
            } else if (!list.contains(value)) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * After a delete the key is set to the values, after a set to the merged array, and two
     * add-unique operations become one.
     */
    @Override
    public NCMBFieldOperation mergeWithPrevious(NCMBFieldOperation previous) {
        if (previous == null) {
            return this;
        } else if (previous instanceof NCMBDeleteOperation) {
            return new NCMBSetOperation(objects);
        } else if (previous instanceof NCMBSetOperation) {
            return new NCMBSetOperation(apply(((NCMBSetOperation) previous).getValue(), null, null));
        } else if (previous instanceof NCMBAddUniqueOperation) {
            List<?> result = (List<?>) apply(((NCMBAddUniqueOperation) previous).objects, null, null);
            return new NCMBAddUniqueOperation(result);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }
}
