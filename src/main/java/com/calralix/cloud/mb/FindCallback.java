/*
 * Passes a query's result list and error from the final internalDone straight to the subclass's
 * done.
 */
package com.calralix.cloud.mb;

import java.util.List;

public abstract class FindCallback<T extends NCMBObject> extends NCMBCallback<List<T>> {
    public abstract void done(List<T> results, NCMBException e);

    @Override
    final void internalDone(List<T> results, NCMBException e) {
        done(results, e);
    }

}
