package com.calralix.cloud.mb;

/**
 * ログイン処理用コールバッククラスです。
 */
public abstract class LogInCallback extends NCMBCallback<NCMBUser> {
    public abstract void done(NCMBUser user, NCMBException e);

    /**
     * The user is passed on unchanged, also together with an error.
     */
    @Override
    final void internalDone(NCMBUser user, NCMBException e) {
        done(user, e);
    }
}
