/*
 * Base class for external sign-in services. A subclass names its authData key with getAuthType,
 * starts sign-in with authenticate and reports the outcome through the callback, restores saved
 * credentials with restoreAuthentication, and signs out with deauthenticate.
 */
package com.calralix.cloud.mb;

import org.json.JSONObject;

/**
 * 外部サービス（"twitter"、"facebook"など）による認証を提供するクラスの基底クラスです。<br>
 * NCMBUser.registerAuthenticationProviderで登録され、getAuthType()の名前で authData に対応付けられます。
 */
abstract class NCMBAuthenticationProvider {

    /**
     * 認証の結果を受け取るコールバックです。
     */
    interface NCMBAuthenticationCallback {
        /**
         * Receives the service's credentials as a JSON object, the value kept under the
         * getAuthType name in authData.
         */
        void onSuccess(JSONObject authData);

        void onCancel();

        void onError(Throwable error);
    }

    /**
     * authDataのサービス名を返します。
     */
    abstract String getAuthType();

    /**
     * 保存された認証情報でサービスの状態を復元します。nullの場合は認証情報を消します。
     *
     * @return 認証情報を受け入れた場合true。falseの場合、会員からサービスのリンクが解除されます。
     */
    abstract boolean restoreAuthentication(JSONObject authData);

    /**
     * サービスからログアウトします。
     */
    abstract void deauthenticate();

    /**
     * サービスの認証を開始し、結果をコールバックに通知します。
     */
    abstract void authenticate(NCMBAuthenticationCallback callback);
}
