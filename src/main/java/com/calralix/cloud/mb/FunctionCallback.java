/*
 * Forwards a result of any type and its error to done; internalDone is not final here.
 */
package com.calralix.cloud.mb;

public abstract class FunctionCallback<T> extends NCMBCallback<T> {
    public abstract void done(T results, NCMBException e);

    @Override
    void internalDone(T results, NCMBException e) {
        done(results, e);
    }

}
