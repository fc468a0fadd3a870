// Stand-in for the store's in-app billing service, which is not rebuilt here. It answers every
// purchase as not paid; only test code may set `paid` to true.
package stub.billing;

import android.content.Context;

public class BillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	/** Whether the stand-in's user pays. Only tests set it. */
	public static boolean paid = false;

	public BillingService(Context context) {
	}

	/** The purchase's response code: RESULT_OK only when paid. */
	public int purchase(String sku) {
		return paid ? RESULT_OK : RESULT_USER_CANCELED;
	}
}
