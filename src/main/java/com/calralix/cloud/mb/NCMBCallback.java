package com.calralix.cloud.mb;

/**
 * 非同期処理の結果を受け取るコールバックの基底クラスです。
 *
 * @param <T> 結果の型
 */
public abstract class NCMBCallback<T> {

    /**
     * Package-private, so only this library delivers results. Each subclass forwards them to
     * its public done method.
     */
    abstract void internalDone(T t, NCMBException e);
}
