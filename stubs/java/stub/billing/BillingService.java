// Stand-in for the store's in-app billing service, which is not rebuilt here. It answers every
// purchase as not paid; only test code may set `paid` to true. A paid purchase gives a token that
// can be consumed once.
package stub.billing;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Whether the stand-in's user pays. Only tests set it. */
	public static boolean paid = false;

	private final Set<String> owned = new HashSet<>();
	private int lastResponse = RESULT_OK;
	private int nextToken = 1;

	public BillingService(Context context) {
	}

	/** Returns the purchase token, or null when the purchase was not paid. */
	public String purchase(String sku) {
		if (!paid) {
			lastResponse = RESULT_USER_CANCELED;
			return null;
		}
		lastResponse = RESULT_OK;
		String token = sku + ":" + nextToken++;
		owned.add(token);
		return token;
	}

	public int lastResponse() {
		return lastResponse;
	}

	public int consume(String token) {
		return owned.remove(token) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
