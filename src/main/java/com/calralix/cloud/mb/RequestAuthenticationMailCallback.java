package com.calralix.cloud.mb;

/**
 * メールアドレス認証申請処理用コールバッククラスです。
 */
public abstract class RequestAuthenticationMailCallback extends NCMBCallback<Void> {
    public abstract void done(NCMBException e);

    /**
     * The request yields no value, so only the error is passed on.
     */
    @Override
    final void internalDone(Void ignore, NCMBException e) {
        done(e);
    }
}
