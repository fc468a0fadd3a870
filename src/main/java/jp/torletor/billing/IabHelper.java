package jp.torletor.billing;

import android.content.Context;

import stub.billing.BillingService;

/**
 * アプリ内課金ヘルパー
 * 購入を開始し、支払い済みの購入は消費してから結果を通知する。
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
	 * 購入フロー: 支払い済みなら消費して成功、それ以外は失敗を通知する
	 */
	public void launchPurchaseFlow(String sku, OnIabPurchaseFinishedListener listener) {
		IabResult result;
		try {
			String token = mService.purchase(sku);
			if (token == null) {
				throw new IabException(mService.lastResponse(), "Purchase not completed: " + sku);
			}
			consume(token);
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchased: " + sku);
		} catch (IabException e) {
			result = e.getResult();
		}
		listener.onIabPurchaseFinished(result, sku);
	}

	void consume(String token) throws IabException {
		int response = mService.consume(token);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, "Error consuming purchase: " + token);
		}
	}
}
