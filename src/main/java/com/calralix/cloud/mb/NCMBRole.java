package com.calralix.cloud.mb;

/**
 * ACL設定で使う、会員のグループ（ロール）を表すクラスです。<br>
 * NCMBRole クラスでは、クラス名として"role"を使用します。
 */
@NCMBClassName("role")
public class NCMBRole extends NCMBObject {
}
