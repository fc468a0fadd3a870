package com.calralix.cloud.mb;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 匿名ユーザーを扱うクラスです。<br>
 * 匿名ユーザーは authData の "anonymous" に {"id":"ランダムなUUID"} を持つ会員です。
 */
public class NCMBAnonymousUtils {

    static final String AUTH_TYPE = "anonymous";

    /**
     * 会員が匿名ユーザーとしてリンクされているかどうかを返します。
     *
     * @param user 会員
     * @return 匿名ユーザーの場合true
     */
    public static boolean isLinked(NCMBUser user) {
        return user.getLinkedServiceNames().contains(AUTH_TYPE);
    }

    /**
     * Makes a lazy anonymous user the current user at once, in memory only. It is created on the
     * server when it is first saved.
     */
    static NCMBUser lazyLogIn() {
        JSONObject authData = new JSONObject();
        try {
            authData.put("id", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return NCMBUser.logInLazyUser(AUTH_TYPE, authData);
    }
}
