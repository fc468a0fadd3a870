/*
 * Runtime-retained annotation that goes on types only and gives an NCMBObject subclass its server
 * class name, for example "installation".
 */
package com.calralix.cloud.mb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * NCMBObjectのサブクラスが使うクラス名を指定するアノテーションです。<br>
 * NCMBObject.registerSubclassが実行時に読み取ります。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NCMBClassName {
    String value();
}
