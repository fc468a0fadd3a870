package com.calralix.cloud.mb;

/**
 * パスワードリセット申請処理用コールバッククラスです。
 */
public abstract class RequestPasswordResetCallback extends NCMBCallback<Void> {
    public abstract void done(NCMBException e);

    /**
     * The request yields no value, so only the error is passed on.
     */
    @Override
    final void internalDone(Void ignore, NCMBException e) {
        done(e);
    }
}
