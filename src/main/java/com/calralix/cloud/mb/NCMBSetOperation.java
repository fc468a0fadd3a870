/*
 * Replaces a key's value outright: apply ignores the old value and returns the stored one, and
 * merging discards earlier operations.
 */
package com.calralix.cloud.mb;

/** package */
class NCMBSetOperation implements NCMBFieldOperation {
    private Object value;

    public NCMBSetOperation(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public Object encode() {
        return NCMB.maybeEncodeJSONObject(value, true);
    }

    @Override
    public Object apply(Object oldValue, NCMBObject object, String key) {
        return this.value;
    }

    @Override
    public NCMBFieldOperation mergeWithPrevious(NCMBFieldOperation previous) {
        // Whatever was queued before on this key is dropped, since this value overwrites it.
        return this;
    }
}
