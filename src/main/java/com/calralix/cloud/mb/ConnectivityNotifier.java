package com.calralix.cloud.mb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 端末のネットワーク接続状態を通知します。<br>
 * android.net.conn.CONNECTIVITY_CHANGEのブロードキャストを、登録したBroadcastReceiverで受け取り、
 * 同じコンテキストで登録されたリスナーに渡します。
 */
class ConnectivityNotifier {

    /**
     * 接続状態の変化を受け取るリスナーです。
     */
    interface ConnectivityListener {
        /**
         * @param intent 受け取ったCONNECTIVITY_CHANGEのIntent（"noConnectivity"を含むことがあります）
         */
        void networkConnectivityStatusChanged(Intent intent);
    }

    private static final ConnectivityNotifier singleton = new ConnectivityNotifier();

    /**
     * Listeners by the application context whose broadcasts they hear. One receiver is
     * registered on each of these contexts.
     */
    private final Map<Context, List<ConnectivityListener>> listeners =
            new HashMap<Context, List<ConnectivityListener>>();

    static ConnectivityNotifier getNotifier() {
        return singleton;
    }

    /**
     * Asks the ConnectivityManager of NCMB.applicationContext whether the active network is
     * connected.
     */
    boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) NCMB.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The listener hears the connectivity broadcasts of the context's application. The first
     * listener for an application registers the receiver there.
     */
    synchronized void addListener(ConnectivityListener listener, Context context) {
        final Context appContext = context.getApplicationContext();
        List<ConnectivityListener> list = listeners.get(appContext);
        if (list == null) {
            list = new ArrayList<ConnectivityListener>();
            listeners.put(appContext, list);
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    notifyListeners(appContext, intent);
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        list.add(listener);
    }

    private void notifyListeners(Context appContext, Intent intent) {
        List<ConnectivityListener> list;
        synchronized (this) {
            list = new ArrayList<ConnectivityListener>(listeners.get(appContext));
        }
        for (ConnectivityListener listener : list) {
            listener.networkConnectivityStatusChanged(intent);
        }
    }
}
