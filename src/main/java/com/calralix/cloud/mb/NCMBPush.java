package com.calralix.cloud.mb;

/**
 * プッシュ通知のデータを操作するクラスです。<br>
 * NCMBPush クラスでは、クラス名として"push"を使用します。
 */
@NCMBClassName("push")
public class NCMBPush extends NCMBObject {
}
