package com.calralix.cloud.mb;

/**
 * 会員登録処理用コールバッククラスです。
 */
public abstract class SignUpCallback extends NCMBCallback<Void> {
    public abstract void done(NCMBException e);

    /**
     * Sign-up yields no value, so only the error is passed on.
     */
    @Override
    final void internalDone(Void ignore, NCMBException e) {
        done(e);
    }
}
