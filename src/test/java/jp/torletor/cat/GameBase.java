/*
 * Common base for the game tests under Robolectric. Static fields of CatMain, GTRenderer,
 * BillingService and SplashActivity outlive a test, so clean() resets them before and after each
 * one, and the engine stub is reset before each. main() builds CatMain, makes its surface and
 * keeps the Host in h, which a(), find() and the input helpers read, so those need main() or h set
 * first.
 */
package jp.torletor.cat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stub.billing.BillingService;

/** Shared set-up of the game tests: engine and static state reset, CatMain started, views found. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameBase {
	/**
	 * Set by main() or by a test; holds the running CatMain controller and drives frames and
	 * surfaces.
	 */
	Host h;

	@Before
	public void resetState() {
		clean();
		EngineStub.reset();
	}

	@After
	public void restoreState() {
		clean();
	}

	static void clean() {
		// The starting values every test assumes, such as m_Free true, the banner at top right
		// (bottom false, right true) and no MediaPlayer.
		CatMain.m_Free = true;
		CatMain.adFlg = CatMain.mIsInterstitial = CatMain.mIsInterstitialView = false;
		CatMain.AdInterstitialTimer = 0;
		CatMain.mAdPositionBottom = false;
		CatMain.mAdPositionRight = true;
		CatMain.mPushBackKey = CatMain.m_isForceExit = false;
		CatMain.m_BgmPlayNo = -1;
		CatMain.m_MediaPlayer = null;
		GTRenderer.surfaceChanged = true;
		GTRenderer.dogNameBuf = "";
		GTRenderer.refreshAdFlg = 1;
		BillingService.paid = false;
		SplashActivity.isAct = false;
	}

	/** CatMain started directly (where the splash is not the point) and its surface made. */
	Host main() {
		h = new Host();
		h.main = Robolectric.buildActivity(CatMain.class).setup();
		// The portrait 720x1280 surface is made here so tests can run frames at once.
		return h.surface(720, 1280);
	}

	CatMain a() {
		return h.main.get();
	}

	<T extends View> T find(Class<T> c) {
		return find(a().getWindow().getDecorView(), c);
	}

	/**
	 * Depth-first search that checks v itself first, then its children in order, returning the
	 * first view of type c or null when none matches.
	 */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		}
		return null;
	}

	ViewGroup layout() {
		// The parent of the game view is the layout whose first child the camera tests check, the
		// game view or a plain SurfaceView.
		return (ViewGroup) find(GTSurfaceView.class).getParent();
	}

	SensorManager sensors() {
		return (SensorManager) a().getSystemService(Context.SENSOR_SERVICE);
	}

	void sensor(int sensorType, float... v) {
		// Builds one event for the given sensor type with timestamp 1 and sends it to the
		// registered listeners.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(sensorType)).setValues(v).setTimestamp(1).build());
	}

	void accel(float... v) {
		sensor(Sensor.TYPE_ACCELEROMETER, v);
	}

	/** Dispatches a MotionEvent with one pointer per (x, y) pair to the game view. */
	void touch(int action, float... xy) {
		// An odd trailing value is dropped by the integer division; e.g. (100, 200) gives one
		// pointer, id 0, at x 100 and y 200.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0 and precisions 1; the event enters through the game view's
		// dispatchTouchEvent, as a real touch would.
		find(GTSurfaceView.class).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	int pixel(int drawable) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Density scaling is off so the pixel is read as stored in the resource; the top-left
		// pixel is returned.
		o.inScaled = false;
		return BitmapFactory.decodeResource(a().getResources(), drawable, o).getPixel(0, 0);
	}

	static long get(String key) {
		return EngineStub.get(key);
	}

	static long count(String nativeName) {
		return EngineStub.count(nativeName);
	}
}
