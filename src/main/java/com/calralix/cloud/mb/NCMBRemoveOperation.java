/*
 * Field operation that removes values from an array key on the server and repeats the removal
 * locally. apply works on a new list from NCMBFieldOperations.listFromOldValue and matches
 * elements both by equals and, for NCMBObjects, by objectId. mergeWithPrevious folds queued
 * changes on one key into a single operation to send.
 */
package com.calralix.cloud.mb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配列から値をサーバー上で取り除く操作です。{"__op":"Remove","objects":[...]}として送られます。
 */
class NCMBRemoveOperation implements NCMBFieldOperation {
    private List<Object> objects = new ArrayList<Object>();

    NCMBRemoveOperation(Collection<?> values) {
        objects.addAll(values);
    }

    @Override
    public Object encode() throws JSONException {
        JSONObject output = new JSONObject();
        output.put("__op", "Remove");
        output.put("objects", NCMB.encodeAsJSONArray(objects, true));
        return output;
    }

    /**
     * As NCMBObject.removeAll does locally: equal elements are removed, and so are NCMBObjects
     * with the objectId of a given NCMBObject. A missing value gives an empty array.
     */
    @Override
    public Object apply(Object oldValue, NCMBObject object, String key) {
        List<Object> list = NCMBFieldOperations.listFromOldValue(oldValue);
        // The first pass removes every element equal to a given value, using the elements' equals.
        list.removeAll(objects);

        // The second pass collects the objectIds of given NCMBObjects. Objects without an id are
        // skipped, so they match only by equals.
        Set<String> objectIds = new HashSet<String>();
        for (Object value : objects) {
            if (value instanceof NCMBObject && ((NCMBObject) value).getObjectId() != null) {
                objectIds.add(((NCMBObject) value).getObjectId());
            }
        }
        // The iterator's remove is used so that elements can be dropped while the list is walked.
        for (Iterator<Object> it = list.iterator(); it.hasNext();) {
            Object value = it.next();
            // A listed NCMBObject with a null objectId is kept, because the set never holds null.
            if (value instanceof NCMBObject && objectIds.contains(((NCMBObject) value).getObjectId())) {
                it.remove();
            }
        }
        return list;
    }

    /**
     * A delete stays a delete, a set becomes the set array without the values, and two removes
     * become one.
     */
    @Override
    public NCMBFieldOperation mergeWithPrevious(NCMBFieldOperation previous) {
        if (previous == null) {
            return this;
        } else if (previous instanceof NCMBDeleteOperation) {
            // The earlier delete is returned unchanged.
            return previous;
        } else if (previous instanceof NCMBSetOperation) {
            // For example, a set of [a,b,c] followed by a remove of [b] becomes a set of [a,c].
            return new NCMBSetOperation(apply(((NCMBSetOperation) previous).getValue(), null, null));
        } else if (previous instanceof NCMBRemoveOperation) {
            // The earlier values keep their order, and repeats are not added again; for example,
            // removes of [a,b] and then [b,c] become one remove of [a,b,c].
            List<Object> result = new ArrayList<Object>(((NCMBRemoveOperation) previous).objects);
            for (Object value : objects) {
                if (!result.contains(value)) {
                    result.add(value);
                }
            }
            return new NCMBRemoveOperation(result);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }
}
