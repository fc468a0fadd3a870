/*
 * Forwards one fetched object and its error from the final internalDone to done.
 */
package com.calralix.cloud.mb;

public abstract class GetCallback<T extends NCMBObject> extends NCMBCallback<T> {
    public abstract void done(T object, NCMBException e);

    @Override
    final void internalDone(T t, NCMBException e) {
        done(t, e);
    }
}
