package com.calralix.cloud.mb;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * オブジェクトのアクセス権限（ACL）を表すクラスです。<br>
 * 権限は、全員（"*"）、会員のobjectId、または"role:ロール名"ごとに読み込み（read）と書き込み（write）を持ちます。<br>
 * JSONでは {"*":{"read":true},"objectId":{"read":true,"write":true}} のように、許可された権限だけが表されます。
 */
public class NCMBACL {

    private static final String PUBLIC_KEY = "*";
    private static final String READ_KEY = "read";

    /**
     * Holds only granted permissions: an entry disappears when its last permission is revoked.
     */
    private JSONObject permissionsById = new JSONObject();

    /**
     * The default ACL is shared by every new object, so NCMBObject copies it before handing it
     * out for changes.
     */
    private boolean shared = false;

    private static NCMBACL defaultACL = null;

    /**
     * 権限を持たないACLを生成します。
     */
    public NCMBACL() {
    }

    /**
     * サーバーのJSONからACLを生成します。nullの場合はnullを返します。
     */
    static NCMBACL createACLFromJSONObject(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        NCMBACL acl = new NCMBACL();
        for (Iterator<String> it = object.keys(); it.hasNext();) {
            String id = it.next();
            JSONObject permissions = object.getJSONObject(id);
            for (Iterator<String> pit = permissions.keys(); pit.hasNext();) {
                String permission = pit.next();
                acl.setAccess(permission, id, permissions.getBoolean(permission));
            }
        }
        return acl;
    }

    /**
     * サーバーへ送るJSONを返します。
     */
    JSONObject toJSONObject() {
        try {
            return new JSONObject(permissionsById.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 新しく作るオブジェクトに設定されるACLを指定します。nullの場合はACLを設定しません。
     *
     * @param acl 既定のACL
     */
    public static void setDefaultACL(NCMBACL acl) {
        if (acl == null) {
            defaultACL = null;
        } else {
            defaultACL = acl.copy();
            defaultACL.shared = true;
        }
    }

    /**
     * The shared default ACL, or null when none is set.
     */
    static NCMBACL getDefaultACL() {
        return defaultACL;
    }

    boolean isShared() {
        return shared;
    }

    /**
     * An unshared copy with the same permissions.
     */
    NCMBACL copy() {
        NCMBACL copy = new NCMBACL();
        copy.permissionsById = toJSONObject();
        return copy;
    }

    /**
     * Users are named here by their objectId, so none is left to be resolved by a save.
     */
    boolean hasUnresolvedUser() {
        return false;
    }

    private void setAccess(String permission, String id, boolean allowed) {
        try {
            JSONObject permissions = permissionsById.optJSONObject(id);
            if (permissions == null) {
                permissions = new JSONObject();
            }
            if (allowed) {
                permissions.put(permission, true);
            } else {
                permissions.remove(permission);
            }
            if (permissions.length() > 0) {
                permissionsById.put(id, permissions);
            } else {
                permissionsById.remove(id);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean getAccess(String permission, String id) {
        JSONObject permissions = permissionsById.optJSONObject(id);
        return permissions != null && permissions.optBoolean(permission, false);
    }

    /**
     * 全員の読み込み権限を設定します。
     */
    public void setPublicReadAccess(boolean allowed) {
        setAccess(READ_KEY, PUBLIC_KEY, allowed);
    }

    /**
     * 全員の読み込み権限を返します。
     */
    public boolean getPublicReadAccess() {
        return getAccess(READ_KEY, PUBLIC_KEY);
    }
}
