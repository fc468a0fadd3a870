/*
 * Walks through the jobs CatMain does for the game: the splash hand-off, engine frames, touch and
 * tilt input, sounds and music, textures and models, flag-driven camera, links and interstitials,
 * the banner, the name box, purchases, push coins, quitting, and pause and resume. Tests queue
 * requests in EngineStub, advance with Host frames or surfaces, and check Android state through
 * Robolectric shadows or the values and counts EngineStub recorded. Most start with main() from
 * GameBase; the splash and push tests build their own entry point.
 */
package jp.torletor.cat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stub.ads.AdBanner;

/** One test per game-app job, run through the app as CatMain joins it. */
public class GameJobsTest extends GameBase {

	@Test
	public void splashInstallsDataThenStartsMain() throws Exception {
		SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView img = (ImageView) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.default_, shadowOf(img.getDrawable()).getCreatedFromResId());
		// At 50 ms the splash is still showing and the main screen must not have started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertNull(shadowOf(s).getNextStartedActivity());
		// After a further second, CatMain has been started and the splash is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(CatMain.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
		// By then placeholder.txt exists in the app's data directory and isdata.bin has been
		// written with a first byte of 6.
		assertTrue(new File(s.getDir("data", 0), "placeholder.txt").isFile());
		assertEquals(6, s.openFileInput("isdata.bin").read());
		// a splash that comes back after the hand-off finishes at once
		assertTrue(Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());
	}

	@Test
	public void mainScreenRunsEngineFrames() {
		h = new Host().launch().surface(720, 1280).frames(2);
		DisplayMetrics m = a().getResources().getDisplayMetrics();
		assertEquals(m.widthPixels, get("screenInitW"));
		assertEquals(720, get("screenW"));
		assertEquals(1280, get("screenH"));
		// Over two frames ndkInit runs once, while each per-frame call runs once per frame.
		assertEquals(1, count("ndkInit"));
		assertEquals(2, count("ndkMain"));
		assertEquals(2, count("ndkFlagGet"));
		assertEquals(2, count("ndkBgmEvent"));
		assertEquals(2, count("ndkPurchasedUpdate"));
		// Sound calls are only checked as a lower bound.
		assertTrue(count("ndkSoundEvent") >= 2);
		assertNotNull(CatMain.m_soundPool);
		// The accelerometer listener is the first registered sensor listener.
		assertTrue(shadowOf(sensors()).getListeners().get(0) instanceof AccelerometerListener);
		assertFalse(CatMain.m_LocaleFlag);
	}

	@Test
	public void touchReachesEngineUnlessInterstitial() {
		main();
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		assertEquals(2, get("touchAction"));
		assertEquals(100, get("touchX"));
		assertEquals(200, get("touchY"));
		// 0x400 starts an interstitial, as flagsRunCameraLinksAndInterstitial shows; while it
		// shows the UP below is not passed on, so touchCount stays 1.
		EngineStub.setFlag(0x400);
		h.frames(1);
		touch(MotionEvent.ACTION_UP, 100, 200);
		assertEquals(1, get("touchCount"));
		// 0x80000 ends it, and the next UP reaches the engine as action 4.
		EngineStub.setFlag(0x80000);
		h.frames(1);
		touch(MotionEvent.ACTION_UP, 100, 200);
		assertEquals(4, get("touchAction"));
	}

	@Test
	public void tiltReachesEngineRemapped() {
		main();
		// At rotation 0 the values (1, 2, 3) reach the engine as (1.5, -1.5, 2.5), recorded in
		// thousandths.
		accel(1, 2, 3);
		assertEquals(1, get("accelCount"));
		assertEquals(1500, get("accelX1000"));
		assertEquals(-1500, get("accelY1000"));
		assertEquals(2500, get("accelZ1000"));
	}

	@Test
	public void soundEventsPlayLoopAndStop() {
		main();
		// Per the assertions, the first event plays se_03 once (loop 0) and the second loops se_02
		// (loop -1), keeping a stream id in slot 2.
		EngineStub.queueSound(0x0301);
		EngineStub.queueSound(0x0203);
		h.frames(1);
		assertEquals(0, shadowOf(CatMain.m_soundPool).getResourcePlaybacks(R.raw.se_03).get(0).loop);
		assertEquals(-1, shadowOf(CatMain.m_soundPool).getResourcePlaybacks(R.raw.se_02).get(0).loop);
		assertNotEquals(-1, CatMain.m_streamIds[2]);
		// This event stops the looping stream and its slot returns to -1.
		EngineStub.queueSound(0x0204);
		h.frames(1);
		assertEquals(-1, CatMain.m_streamIds[2]);
	}

	@Test
	public void musicStartsSwitchesAndPauses() {
		main();
		int[] tracks = { R.raw.bgm_01_a, R.raw.bgm_03_a, R.raw.bgm_01_a };
		for (int i = 0; i < 3; i++) {
			MediaPlayer old = CatMain.m_MediaPlayer;
			// i % 2 queues 0, 1, 0, which must play bgm_01_a, bgm_03_a, bgm_01_a; each switch ends
			// the previous player.
			EngineStub.queueBgm(i % 2);
			h.frames(1);
			// old is null on the first pass, since clean() cleared the player.
			if (old != null) assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
			assertEquals(tracks[i], shadowOf(CatMain.m_MediaPlayer).getSourceResId());
			assertTrue(CatMain.m_MediaPlayer.isPlaying());
		}
		EngineStub.queueBgmPause(0);
		h.frames(1);
		assertFalse(CatMain.m_MediaPlayer.isPlaying());
	}

	@Test
	public void textureByNumberReachesEngine() {
		main();
		EngineStub.call("load2dResourceNDK", 71);
		// Texture 71 must arrive as 16 by 16 with the drawable's top-left pixel; number 442 gives
		// no texture and leaves texCount at 1.
		assertArrayEquals(new int[] { 16, 16, pixel(ResourceManager.getTextureResourceId(71)) }, EngineStub.texture(71));
		EngineStub.call("load2dResourceNDK", 442);
		assertNull(EngineStub.texture(442));
		assertEquals(1, get("texCount"));
	}

	@Test
	public void textTextureReachesEngine() {
		main();
		// Text texture 300 for "Tama" must come back 128 wide; the height need only be a positive
		// power of two.
		EngineStub.call("Texture2DLoadFont", 300, "Tama", 20, 128, 0xff000000, 1);
		int[] t = EngineStub.texture(300);
		assertEquals(128, t[0]);
		assertTrue(t[1] > 0 && Integer.bitCount(t[1]) == 1);
	}

	@Test
	public void catRoomAndModelsReachEngine() {
		main();
		EngineStub.setDogType(GTRenderer.TITLE_TAMA);
		EngineStub.call("changeDog");
		// Seven models numbered from DOG_TAMA must each be non-empty, matching the model count of
		// 7.
		for (int no = GTRenderer.DOG_TAMA; no <= GTRenderer.DOG_TAMA + 6; no++) {
			assertTrue("model " + no, EngineStub.modelLength(no) > 0);
		}
		assertEquals(7, get("modelCount"));
		assertEquals(1, get("motion"));
		assertEquals(1, count("ndkSetDogModelLoadEnd"));
		EngineStub.call("loadRoomResource");
		// After the room and model 68 the model count is 8.
		assertTrue(EngineStub.modelLength(4) > 0);
		EngineStub.call("load3dModelResourceNDK", 68);
		assertEquals(8, get("modelCount"));
	}

	@Test
	public void flagsRunCameraLinksAndInterstitial() {
		main();
		EngineStub.setFlag(0x01);
		h.frames(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a().getRequestedOrientation());
		// The preview runs only once the landscape surface arrives, and the layout's first child
		// is then a plain SurfaceView.
		h.surface(1280, 720).frames(1);
		Camera cam = ReflectionHelpers.getField(a(), "m_camera");
		assertTrue(shadowOf(cam).isPreviewing());
		assertEquals(SurfaceView.class, layout().getChildAt(0).getClass());
		// 0x02 asks for portrait again; the portrait surface stops the preview and restores the
		// game view.
		EngineStub.setFlag(0x02);
		h.frames(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a().getRequestedOrientation());
		h.surface(720, 1280).frames(1);
		assertFalse(shadowOf(cam).isPreviewing());
		assertTrue(layout().getChildAt(0) instanceof GTSurfaceView);

		EngineStub.setFlag(0x08);
		h.frames(1);
		Intent i = shadowOf(a()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(a().getString(R.string.market_url), i.getDataString());

		EngineStub.setFlag(0x400);
		h.frames(1);
		assertTrue(CatMain.mIsInterstitial);
		EngineStub.setFlag(0x80000);
		h.frames(1);
		assertFalse(CatMain.mIsInterstitial);
	}

	@Test
	public void bannerFollowsEngineAndInterstitialTimes() {
		main();
		AdBanner b = find(AdBanner.class);
		// Hidden value 2 shows the banner at the default top-right position; 1 hides it.
		EngineStub.setAdHidden(2);
		h.frames(1);
		assertEquals(View.VISIBLE, b.getVisibility());
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) b.getLayoutParams()).gravity);
		EngineStub.setAdHidden(1);
		h.frames(1);
		assertEquals(View.GONE, b.getVisibility());
		EngineStub.setAdHidden(2);
		// With purchased false, the banner stays hidden even when 2 is requested again over two
		// frames.
		EngineStub.setPurchased(false);
		h.frames(2);
		assertEquals(View.GONE, b.getVisibility());

		EngineStub.setPurchased(true);
		// Starting an interstitial sets the timer to INTERSTITIAL_FRAMES; with it set to 2 the
		// interstitial is still on after one frame and off after the next.
		EngineStub.setFlag(0x400);
		h.frames(1);
		assertEquals(CatMain.INTERSTITIAL_FRAMES, CatMain.AdInterstitialTimer);
		CatMain.AdInterstitialTimer = 2;
		h.frames(1);
		assertTrue(CatMain.mIsInterstitial);
		h.frames(1);
		assertFalse(CatMain.mIsInterstitial);
	}

	@Test
	public void nameBoxOpensAndHandsNameBack() {
		main();
		GTRenderer.dogNameBuf = "Mike";
		EngineStub.call("setDogName", true);
		// Runs the posted work; the box then shows the current dogNameBuf.
		Host.idle();
		EditText e = find(EditText.class);
		assertEquals(View.VISIBLE, e.getVisibility());
		assertEquals("Mike", e.getText().toString());
		e.setText("Tama");
		// doneInput copies the edited text into dogNameBuf and hides the box.
		EngineStub.call("doneInput");
		Host.idle();
		assertEquals("Tama", GTRenderer.dogNameBuf);
		assertEquals(View.GONE, e.getVisibility());
		// Opening then closing before idle leaves the box hidden.
		EngineStub.call("setDogName", true);
		EngineStub.call("setDogName", false);
		Host.idle();
		assertEquals(View.GONE, e.getVisibility());
	}

	@Test
	public void unpaidPurchaseCreditsNothing() {
		main();
		// BillingService.paid is false from clean(), so the request credits nothing.
		EngineStub.call("requestPurchase", 1);
		Host.idle();
		assertEquals(0, count("ndkPurchasedItem"));
		assertEquals(0, get("purchased1"));
	}

	@Test
	public void pushCoinsReachEngine() {
		// The coin value arrives as a string inside the JSON data and reaches the engine as 30,
		// with one notice set.
		Intent i = new Intent("com.calralix.push").putExtra("com.calralix.Data", "{\"coin\":\"30\",\"msg\":\"hi\"}");
		new MyCustomReceiver().onReceive(RuntimeEnvironment.getApplication(), i);
		assertEquals(30, get("coins"));
		assertEquals(1, count("ndkPushNoticeSet"));
	}

	@Test
	public void quitViewAndQuitButton() {
		main();
		// DisplayRectangle and ClosePushBackView set and clear mPushBackKey; only PushQuitGame
		// finishes the activity.
		EngineStub.call("DisplayRectangle");
		assertTrue(CatMain.mPushBackKey);
		EngineStub.call("ClosePushBackView");
		assertFalse(CatMain.mPushBackKey);
		assertFalse(a().isFinishing());
		EngineStub.call("PushQuitGame");
		assertTrue(a().isFinishing());
	}

	@Test
	public void pauseAndResumeRebuildOnce() {
		main();
		EngineStub.queueBgm(0);
		h.frames(1);
		AccelerometerListener l = (AccelerometerListener) shadowOf(sensors()).getListeners().get(0);
		// Pausing removes the accelerometer listener and stops the music; resuming brings both
		// back.
		h.main.pause();
		assertFalse(shadowOf(sensors()).hasListener(l));
		assertFalse(CatMain.m_MediaPlayer.isPlaying());
		h.main.resume();
		assertTrue(shadowOf(sensors()).hasListener(l));
		assertTrue(CatMain.m_MediaPlayer.isPlaying());
		// Resume alone rebuilds nothing; the next surface rebuilds textures and models once, and a
		// later surface after a frame does not repeat it.
		assertEquals(0, count("ndkTex2DRebuild"));
		h.surface(720, 1280);
		assertEquals(1, count("ndkTex2DRebuild"));
		assertEquals(1, count("ndkModelRebuild"));
		h.frames(1).surface(720, 1280);
		assertEquals(1, count("ndkTex2DRebuild"));
	}
}
