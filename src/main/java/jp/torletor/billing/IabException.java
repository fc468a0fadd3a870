package jp.torletor.billing;

public class IabException extends Exception {

	// エラーの詳細情報
	IabResult mResult;

	/**
	 * コストラクタ
	 * 
	 * @param result エラー情報
	 */
	public IabException(IabResult result) {
		this(result, null);
	}

	/**
	 * コストラクタ
	 * 
	 * @param response レスポンスコード
	 * @param message エラーメッセージ
	 */
	public IabException(int response, String message) {
		// Code and message are wrapped in an IabResult, so getResult works whichever constructor
		// was used.
		this(new IabResult(response, message));
	}

	/**
	 * コストラクタ
	 * 
	 * @param result エラー情報
	 * @param cause 例外情報
	 */
	public IabException(IabResult result, Exception cause) {
		// result is dereferenced here, so it must not be null.
		super(result.getMessage(), cause);
		mResult = result;
	}

	/**
	 * コストラクタ
	 * 
	 * @param response
	 * @param message
	 * @param cause
	 */
	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/**
	 * エラー情報 を取得
	 * 
	 * @return
	 */
	public IabResult getResult() {
		return mResult;
	}

}
