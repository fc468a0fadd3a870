/*
 * Forwards the library's internal completion call, which subclasses cannot override, to their
 * done, passing the object and error unchanged.
 */
package com.calralix.cloud.mb;

/**
 * オブジェクト再取得処理用コールバッククラスです。
 */
public abstract class RefreshCallback extends NCMBCallback<NCMBObject> {
    public abstract void done(NCMBObject object, NCMBException e);

    @Override
    final void internalDone(NCMBObject object, NCMBException e) {
        done(object, e);
    }
}
