/*
 * Starts a purchase through BillingService and reports it to the listener straight away, as an
 * IabResult built from the returned code.
 */
package jp.torletor.billing;

import android.content.Context;

import stub.billing.BillingService;

/**
 * アプリ内課金ヘルパー
 * 購入を開始し、その結果を通知する。
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, String sku);
	}

	BillingService mService;

	public IabHelper(Context context) {
		mService = new BillingService(context);
	}

	/**
	 * 購入フロー: 支払い済みなら成功、それ以外は失敗を通知する
	 */
	public void launchPurchaseFlow(String sku, OnIabPurchaseFinishedListener listener) {
		// The call returns a response code synchronously; only 0 counts as paid, the same value
		// IabResult.isSuccess() checks.
		int response = mService.purchase(sku);
		String message = (response == BILLING_RESPONSE_RESULT_OK ? "Purchased: " : "Purchase not completed: ") + sku;
		listener.onIabPurchaseFinished(new IabResult(response, message), sku);
	}
}
