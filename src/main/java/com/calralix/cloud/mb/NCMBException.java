package com.calralix.cloud.mb;

/**
 * NCMBの処理で発生したエラーを通知する例外クラスです。<br>
 * サーバーが返したエラーの場合、getCode()でエラーコード（例: "E401001"）を取得できます。
 */
public class NCMBException extends Exception {

    private static final long serialVersionUID = 1L;

    /** エラーコード */
    private String code = null;

    /**
     * 通信エラーなど、サーバーのエラーコードを持たない例外を生成します。<br>
     * The code stays null, so EventuallyManager retries the request.
     *
     * @param cause 原因
     */
    public NCMBException(Throwable cause) {
        super(cause);
    }

    /**
     * エラーコードとメッセージを指定して例外を生成します。
     *
     * @param code エラーコード（サーバーのレスポンスにcodeが無い場合はnull）
     * @param message メッセージ（サーバーのエラーレスポンスそのもの）
     */
    public NCMBException(String code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * 先に発生した例外に、後のエラーのメッセージをつなげた例外を生成します。<br>
     * The earlier exception becomes the cause and its code is kept.
     *
     * @param previous 先に発生した例外
     * @param message 後のエラーのメッセージ
     */
    public NCMBException(NCMBException previous, String message) {
        super(message, previous);
        this.code = previous.getCode();
    }

    /**
     * エラーコードを返します。
     *
     * @return エラーコード
     */
    public String getCode() {
        return code;
    }
}
