/*
 * Holds constants shared across the library: the four HTTP methods.
 */
package com.calralix.cloud.mb;

/**
 * ライブラリ内で共通の定数です。
 */
class CommonConstant {

    /**
     * HTTPメソッド。toString()は名前そのもの（"GET"など）で、署名・バッチ・キューのファイルに使われます。
     */
    enum ConnectType {
        GET, POST, PUT, DELETE
    }
}
