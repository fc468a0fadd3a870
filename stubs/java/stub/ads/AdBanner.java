// Stand-in for the ad network's banner view, which is not rebuilt here: a plain coloured strip
// that shows which ad it loaded and counts its loads.
package stub.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdBanner extends TextView {
	public int loads = 0;

	public AdBanner(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(255, 200, 0));
		setTextColor(Color.BLACK);
		setPadding(16, 8, 16, 8);
	}

	public void load(int network) {
		loads++;
		setText("AD " + network);
	}
}
