/*
 * Forwards a delete's completion to done with only the error, dropping the Void result.
 */
package com.calralix.cloud.mb;

/**
 * オブジェクト削除処理用コールバッククラスです。
 */
public abstract class DeleteCallback extends NCMBCallback<Void> {

    public abstract void done(NCMBException e);
    @Override
    final void internalDone(Void ignore, NCMBException e) {
        done(e);
    }
}
