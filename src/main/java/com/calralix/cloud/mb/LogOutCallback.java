package com.calralix.cloud.mb;

/**
 * ログアウト処理用コールバッククラスです。
 */
public abstract class LogOutCallback extends NCMBCallback<Void> {
    public abstract void done(NCMBException e);

    /**
     * Logout yields no value, so only the error is passed on.
     */
    @Override
    final void internalDone(Void ignore, NCMBException e) {
        done(e);
    }
}
