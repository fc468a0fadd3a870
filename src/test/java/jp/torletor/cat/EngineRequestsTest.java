/*
 * Checks further engine requests that reach CatMain through frames or direct calls: link flags,
 * the camera picture save, banner visibility and position, paid purchases, and push messages
 * without coins. Each test sets engine state in EngineStub, runs frames through the Host from
 * GameBase.main(), and reads back either Android-side effects or the values and call counts
 * EngineStub recorded.
 */
package jp.torletor.cat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.ads.AdBanner;
import stub.billing.BillingService;

/** Engine flags (links, camera picture saved), banner branches, paid purchases and push data without coins. */
public class EngineRequestsTest extends GameBase {

	@Test
	public void eachLinkFlagOpensItsUrl() {
		main();
		// bits[i] must open urls[i]; the arrays are read by the same index, so they must keep the
		// same length and order.
		int[] bits = { 0x10, 0x40, 0x80, 0x4000, 0x100, 0x8000, 0x2000, 0x200, 0x800, 0x1000, 0x10000, 0x20000,
				0x40000, 0x100000, 0x200000, 0x400000 }; // market (0x08) is in GameJobsTest.flagsRunCameraLinksAndInterstitial
		int[] urls = { R.string.market_sel_url, R.string.more_games_url, R.string.gt_url, R.string.gt2_url,
				R.string.bass_url, R.string.bass2_url, R.string.fly_url, R.string.mydog_url, R.string.mystyle_url,
				R.string.mydog2_url, R.string.golf_url, R.string.bowling_url, R.string.darts_url,
				R.string.beachflag_url, R.string.archery_url, R.string.ninja_url };
		for (int i = 0; i < bits.length; i++) {
			EngineStub.setFlag(bits[i]);
			// One frame is enough for the flag to be read and acted on.
			h.frames(1);
			Intent in = shadowOf(a()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, in.getAction());
			assertEquals(a().getString(urls[i]), in.getDataString());
			// Exactly one intent per flag; a second one would mean a flag opened more than one
			// page.
			assertNull(shadowOf(a()).getNextStartedActivity());
		}
	}

	@Test
	public void cameraPictureIsSavedThenCameraCloses() {
		main();
		EngineStub.setFlag(0x01);
		h.frames(1).surface(1280, 720).frames(1);
		// The camera opened for the landscape surface, read from CatMain's private field so it can
		// still be checked after it closes.
		Camera cam = ReflectionHelpers.getField(a(), "m_camera");
		EngineStub.setFlag(0x04);
		h.frames(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a().getRequestedOrientation());
		// loadCount and loadFlag are the values the engine holds once the picture has been saved.
		assertEquals(10, get("loadCount"));
		assertEquals(1, get("loadFlag"));
		File[] saved = a().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		// Going back to a portrait surface raises the rotate flag once; the next frame stops and
		// releases the camera and puts the game view back.
		h.surface(720, 1280).frames(1);
		assertEquals(1, count("ndkRotateFlag"));
		h.frames(1);
		assertFalse(shadowOf(cam).isPreviewing());
		assertTrue(shadowOf(cam).isReleased());
		assertTrue(layout().getChildAt(0) instanceof GTSurfaceView);
		assertFalse(GTRenderer.pictEnd);
	}

	@Test
	public void bannerHiddenBranches() {
		main();
		AdBanner b = find(AdBanner.class);
		EngineStub.setAdHidden(2);
		h.frames(1);
		EngineStub.setAdHidden(0); // no request: the banner stays
		h.frames(2);
		assertEquals(View.VISIBLE, b.getVisibility());
		// Still one load: hidden value 0 neither hides nor reloads the banner.
		assertEquals(1, b.loads);
		// With m_Free false, the request that showed the banner in the free case now hides it.
		CatMain.m_Free = false;
		EngineStub.setAdHidden(2);
		h.frames(1);
		assertEquals(View.GONE, b.getVisibility());
	}

	@Test
	public void bannerPositionsChosenByEngine() {
		main();
		AdBanner b = find(AdBanner.class);
		EngineStub.setAdHidden(2);
		String[] calls = { "ChangeAdPositionBottomRight", "ChangeAdPositionBottomLeft", "ChangeAdPositionTop" };
		int[] gravity = { Gravity.BOTTOM | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT };
		for (int i = 0; i < 3; i++) {
			// A frame follows each position call before the gravity is read; the assertion message
			// names the call that failed.
			EngineStub.call(calls[i]);
			h.frames(1);
			assertEquals(calls[i], gravity[i], ((FrameLayout.LayoutParams) b.getLayoutParams()).gravity);
		}
	}

	@Test
	public void paidPurchaseCreditsEachItem() {
		main();
		// The billing stub reports purchases as paid; clean() turns this off again after the test.
		BillingService.paid = true;
		for (int i = 0; i < 3; i++) {
			EngineStub.call("requestPurchase", i);
			// Runs pending work so the purchase result reaches the engine before it is read.
			Host.idle();
			assertEquals(i, get("purchasedItem"));
			assertEquals(1, get("purchased" + i));
		}
	}

	@Test
	public void pushDataWithoutCoinGivesNothing() {
		for (String data : new String[] { "{\"gift\":\"5\"}", "{}", "not json" }) {
			// The receiver is called directly with the application context; no activity is started
			// in this test.
			new MyCustomReceiver().onReceive(RuntimeEnvironment.getApplication(),
					new Intent().putExtra("com.calralix.Data", data));
		}
		assertEquals(0, count("ndkPushNoticeSet"));
	}
}
