package com.calralix.cloud.mb;

/**
 * 各端末の登録状態（インストール情報）を管理するクラスです。<br>
 * NCMBInstallation クラスでは、クラス名として"installation"を使用します。
 */
@NCMBClassName("installation")
public class NCMBInstallation extends NCMBObject {
}
