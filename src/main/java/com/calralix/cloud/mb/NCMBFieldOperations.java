package com.calralix.cloud.mb;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * フィールド操作で共通に使う処理です。
 */
class NCMBFieldOperations {

    /**
     * Copies the elements of a JSONArray, as they are, into a new ArrayList.
     */
    static List<Object> jsonArrayAsArrayList(JSONArray array) {
        List<Object> list = new ArrayList<Object>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    /**
     * The old value of an array field as a new list: an empty list for null, otherwise a copy of
     * the List or JSONArray. Any other value cannot take an array operation.
     */
    static List<Object> listFromOldValue(Object oldValue) {
        if (oldValue == null) {
            return new ArrayList<Object>();
        }
        if (oldValue instanceof JSONArray) {
            return jsonArrayAsArrayList((JSONArray) oldValue);
        }
        if (oldValue instanceof List<?>) {
            return new ArrayList<Object>((List<?>) oldValue);
        }
        throw new IllegalArgumentException("Old value is not an array.");
    }
}
