package com.calralix.cloud.mb;

/**
 * オブジェクトのフィールドが持つリレーションを表すクラスです。<br>
 * JSONでは {"__type":"Relation","className":対象クラス名} と表されます。
 *
 * @param <T> リレーション先のオブジェクトの型
 */
public class NCMBRelation<T extends NCMBObject> {
    private NCMBObject parent;
    private String key;
    private String targetClass;

    NCMBRelation(NCMBObject parent, String key) {
        this.parent = parent;
        this.key = key;
    }

    /**
     * A relation decoded from the server knows only its target class until NCMBObject.get
     * gives it a parent and key.
     */
    NCMBRelation(String targetClass) {
        this.targetClass = targetClass;
    }

    /**
     * Sets the parent and the key only where they are not set yet.
     */
    void ensureParentAndKey(NCMBObject someParent, String someKey) {
        if (parent == null) {
            parent = someParent;
        }
        if (key == null) {
            key = someKey;
        }
    }

    /**
     * リレーション先のクラス名を返します。
     */
    public String getTargetClass() {
        return targetClass;
    }

    void setTargetClass(String className) {
        targetClass = className;
    }
}
