package com.calralix.cloud.mb;

import java.util.ArrayList;
import java.util.List;

/**
 * 登録された複数のコールバックへ、同じ結果を順に通知します。
 */
class NCMBMulticastDelegate<T extends NCMBObject> {
    private final List<GetCallback<T>> callbacks = new ArrayList<GetCallback<T>>();

    void subscribe(GetCallback<T> callback) {
        callbacks.add(callback);
    }

    void unsubscribe(GetCallback<T> callback) {
        callbacks.remove(callback);
    }

    /**
     * Calls every subscribed callback in subscription order. A callback may unsubscribe while
     * being called.
     */
    void invoke(T sender, NCMBException e) {
        for (GetCallback<T> callback : new ArrayList<GetCallback<T>>(callbacks)) {
            callback.internalDone(sender, e);
        }
    }
}
