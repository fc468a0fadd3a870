/*
 * Receives a broadcast, parses the JSON string carried in its data extra and hands any coin value
 * to the native engine. Every key is logged, and a coin value is turned into an Integer through
 * its string form before being passed on.
 */
package jp.torletor.cat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCustomReceiver extends BroadcastReceiver {
    private static final String TAG = "MyCustomReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // アクションの取得
            String action = intent.getAction();
            Log.d("testpas", "push receiver action:" + action);

			String msg = intent.getExtras().getString("com.calralix.Channel");
            String data = intent.getExtras().getString("com.calralix.Data");

            // If parsing fails, the empty catch below drops the broadcast and nothing reaches the
            // engine.
            JSONObject json = new JSONObject(data);
            Iterator it = json.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                Log.d("testpas", "push receiver key:" + key + ", json_data:" + json.get(key));
                if(key.equals("coin"))
                    CatMain.ndkPushNoticeSet(new Integer(json.get(key).toString()));
            }
        } catch ( JSONException e ) {
        }
    }
}
