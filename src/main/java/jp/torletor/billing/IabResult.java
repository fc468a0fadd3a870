/*
 * Holds a billing response code and its message; isSuccess() compares the code with IabHelper's OK
 * value of 0.
 */
package jp.torletor.billing;

/**
 * 課金処理の結果 (レスポンスコードとメッセージ)
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
