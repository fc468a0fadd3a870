/*
 * Hands fetched raw bytes and any error from the final internalDone to the subclass's done.
 */
package com.calralix.cloud.mb;

/**
 * データ取得の実行結果をコールするためのクラスです。
 */
public abstract class GetDataCallback extends NCMBCallback<byte[]> {
    public abstract void done(byte[] data, NCMBException e);

    @Override
    final void internalDone(byte[] data, NCMBException e) {
        done(data, e);
    }

}
