/*
 * The host's part when the game runs in Robolectric, for the start and the tests: the splash's
 * ticks, following the started activity to CatMain, the GL thread's onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame (GLSurfaceView runs no GL thread under Robolectric), and the
 * media info Robolectric needs before MediaPlayer.create works.
 */
package jp.torletor.cat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {
	/** A GL10 that does nothing: the engine stand-in draws nothing. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	public ActivityController<SplashActivity> splash;
	public ActivityController<CatMain> main;

	public Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	/** Starts the splash and lets its ticks run until it hands off to CatMain. */
	public Host launch() {
		SplashActivity.isAct = false;
		splash = Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent started = shadowOf(splash.get()).getNextStartedActivity();
		main = Robolectric.buildActivity(CatMain.class, started).setup();
		return this;
	}

	public GTRenderer renderer() {
		return (GTRenderer) EngineStub.renderer();
	}

	/** The GL thread's start: surface created and changed to the screen size. */
	public Host surface(int w, int h) {
		renderer().onSurfaceCreated(GL, null);
		renderer().onSurfaceChanged(GL, w, h);
		return this;
	}

	/** Draws n frames, then runs what they posted to the main thread. */
	public Host frames(int n) {
		for (int i = 0; i < n; i++) {
			renderer().onDrawFrame(GL);
		}
		idle();
		return this;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
