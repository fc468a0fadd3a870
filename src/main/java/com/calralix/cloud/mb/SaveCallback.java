package com.calralix.cloud.mb;

/**
 * オブジェクト保存処理用コールバッククラスです。
 */
public abstract class SaveCallback extends NCMBCallback<Void> {
    public abstract void done(NCMBException e);

    /**
     * Saving yields no value, so only the error is passed on.
     */
    @Override
    final void internalDone(Void ignore, NCMBException e) {
        done(e);
    }
}
