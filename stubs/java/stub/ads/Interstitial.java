// Stand-in for the ad network's full-screen interstitial, which is not rebuilt here: a plain dark
// view with a word on it, laid over the activity's content while shown.
package stub.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class Interstitial {
	private final Activity activity;
	private TextView view;

	public Interstitial(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		if (view != null) {
			return;
		}
		view = new TextView(activity);
		view.setText("AD");
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.rgb(40, 40, 90));
		activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void close() {
		if (view != null) {
			((ViewGroup) view.getParent()).removeView(view);
			view = null;
		}
	}
}
