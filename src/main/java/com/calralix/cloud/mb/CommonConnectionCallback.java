package com.calralix.cloud.mb;

/**
 * CommonConnectionTaskの結果を受け取るコールバックです。<br>
 * onPostExecuteからUIスレッドで呼ばれ、キャンセルされたタスクでは呼ばれません。
 */
abstract class CommonConnectionCallback {

    /**
     * @param statusCode HTTPステータスコード
     * @param result レスポンス（ファイル取得の成功時はnull）
     * @param resultData ファイル取得で得たバイトデータ
     * @param e 発生した例外。エラーが無い場合はnull
     * @param task 実行したタスク
     */
    abstract void done(int statusCode, String result, byte[] resultData, NCMBException e,
            CommonConnectionTask task);
}
