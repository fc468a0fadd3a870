package com.calralix.cloud.mb;

/**
 * データ通信の進捗を受け取るコールバッククラスです。<br>
 * 進捗は0から100までの割合（%）で、通信中のスレッドから通知されます。
 */
public abstract class ProgressCallback extends NCMBCallback<Integer> {
    public abstract void done(Integer percentDone);

    /**
     * Progress carries no error, so only the percentage is passed on.
     */
    @Override
    final void internalDone(Integer percentDone, NCMBException e) {
        done(percentDone);
    }
}
