/*
 * Field operation that adds a number to a key on the server and repeats the addition locally
 * through NCMB.addNumbers. When several changes to one key are queued, mergeWithPrevious folds
 * them into one operation to send: a preceding delete or set turns the increment into a set of the
 * resulting value, and a preceding increment is summed with this one.
 */
package com.calralix.cloud.mb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数値をサーバー上で加算する操作です。{"__op":"Increment","amount":n}として送られます。
 */
class NCMBIncrementOperation implements NCMBFieldOperation {
    private Number amount;

    NCMBIncrementOperation(Number amount) {
        this.amount = amount;
    }

    @Override
    public Object encode() throws JSONException {
        JSONObject output = new JSONObject();
        output.put("__op", "Increment");
        output.put("amount", amount);
        return output;
    }

    /**
     * A missing value counts as 0.
     */
    @Override
    public Object apply(Object oldValue, NCMBObject object, String key) {
        if (oldValue == null) {
            // For example, an increment of 5 on a missing key gives 5.
            return amount;
        }
        if (oldValue instanceof Number) {
            return NCMB.addNumbers((Number) oldValue, amount);
        }
        // Strings, lists and other non-Number values are not coerced.
        throw new IllegalArgumentException("You cannot increment a non-number.");
    }

    /**
     * After a delete the key is set to the amount, after a set to the sum, and two increments
     * become one.
     */
    @Override
    public NCMBFieldOperation mergeWithPrevious(NCMBFieldOperation previous) {
        if (previous == null) {
            return this;
        } else if (previous instanceof NCMBDeleteOperation) {
            // For example, a delete followed by an increment of 4 becomes a set of 4.
            return new NCMBSetOperation(amount);
        } else if (previous instanceof NCMBSetOperation) {
            Object oldValue = ((NCMBSetOperation) previous).getValue();
            if (oldValue instanceof Number) {
                // For example, a set of 10 followed by an increment of 3 becomes a set of 13.
                return new NCMBSetOperation(NCMB.addNumbers((Number) oldValue, amount));
            }
            // A set of a non-number followed by an increment fails when merging, before anything
            // is sent.
            throw new IllegalArgumentException("You cannot increment a non-number.");
        } else if (previous instanceof NCMBIncrementOperation) {
            Number oldAmount = ((NCMBIncrementOperation) previous).amount;
            // For example, increments of 2 and then 3 become a single Increment of 5.
            return new NCMBIncrementOperation(NCMB.addNumbers(oldAmount, amount));
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }
}
