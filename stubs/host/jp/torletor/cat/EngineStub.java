/*
 * The host side of the native engine stand-in (stubs/engine/engine.c), for the start and the tests:
 * it queues what the engine hands back to Java and reads what Java handed the engine.
 */
package jp.torletor.cat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class EngineStub {
	static {
		System.loadLibrary("catengine"); // the same library CatMain loads; a second load from this class loader is harmless
	}

	private EngineStub() {}

	/** Kinds of game-services requests, for queueGamesRequest. */
	public static final int GAMES_REPORT_ACHIEVEMENT = 0;
	public static final int GAMES_INCREMENT_ACHIEVEMENT = 1;
	public static final int GAMES_REPORT_SCORE = 2;
	public static final int GAMES_BEGIN_ACHIEVEMENT = 3;
	public static final int GAMES_BEGIN_LEADERBOARD = 4;
	public static final int GAMES_BEGIN_ALL_LEADERBOARD = 5;
	public static final int GAMES_BEGIN_LOGIN = 6;
	public static final int GAMES_BEGIN_LOGOUT = 7;

	/** Queues a value for ndkSoundEvent (FIFO of 256; it returns -1 when empty). False if full. */
	public static native boolean queueSound(int event);
	/** Queues a value for ndkBgmEvent (FIFO of 256, -1 when empty). False if full. */
	public static native boolean queueBgm(int event);
	/** Queues a value for ndkBgmPauseEvent (FIFO of 256, -1 when empty). False if full. */
	public static native boolean queueBgmPause(int event);
	/** ORs bits into the word the next ndkFlagGet returns; that call clears it, later ones return 0. */
	public static native void setFlag(int bits);
	/** What ndkGetAdHiddenFlg returns on every call (default 0). */
	public static native void setAdHidden(int value);
	/** What ndkGetNowDogType returns (default 0). */
	public static native void setDogType(int type);
	/** What CatMain.ndkPurchasedUpdate returns (default true). */
	public static native void setPurchased(boolean value);
	/** Appends a game-services request (kind GAMES_*) until ndkGooglePlayManagerSendDataArrayClear; holds 64. False if full. */
	public static native boolean queueGamesRequest(int kind, int id, int param);
	/** Clears every count, value, queue, texture and model, restores the defaults and forgets the kept renderer. */
	public static native void reset();
	/** How many times the native of that name ran (e.g. "ndkInit", "ndkMain", "ndkTex2DRebuild"); unknown names throw IllegalArgumentException. */
	public static native long count(String nativeName);
	/**
	 * A recorded value (all 0 until recorded; unknown keys throw IllegalArgumentException):
	 * screenInitW, screenInitH (ndkScreenSizeInit); screenW, screenH (last of ndkScreenSizeInit / ndkScreenSizeUpdate);
	 * touchCount (motion events so far), touchPointers, touchIndex, touchAction, touchX, touchY (the last one);
	 * accelCount, accelX1000, accelY1000, accelZ1000 (last values times 1000, rounded); timer (ndkTimerSet);
	 * texCount, texLastId (ndkTex2DLoader calls, last id); modelCount, modelLastNo (ndkModelLoader);
	 * coins (sum of ndkPushNoticeSet); motion (last ndkMotionSet); purchasedItem (last ndkPurchasedItem), purchased0..purchased2 (per item);
	 * loadFlag, rotateFlag, resumeInit, isDraw (last boolean as 0/1), loadCount, dogFlag (last set);
	 * soundQueued, bgmQueued, bgmPauseQueued, gamesQueued (entries still queued), flagPending (word not yet read);
	 * adHidden, dogType, purchased (the values set above, purchased as 0/1).
	 */
	public static native long get(String key);
	/** {w, h, first pixel} of the last ndkTex2DLoader for that id (up to 1024 ids), or null. */
	public static native int[] texture(int id);
	/** Byte length of the last ndkModelLoader for that number (up to 512 numbers), or -1. */
	public static native int modelLength(int modelNo);
	/** The GTRenderer last seen by one of its instance natives, or null. */
	public static native Object renderer();

	/** Plays an engine callback: invokes the public method of that name and argument count on the kept renderer. */
	public static Object call(String method, Object... args) {
		Object r = renderer();
		if (r == null) throw new IllegalStateException("no GTRenderer has reached the engine yet");
		for (Method m : r.getClass().getMethods()) {
			if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
			try {
				return m.invoke(r, args);
			} catch (IllegalArgumentException wrongTypes) {
				continue;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (t instanceof RuntimeException) throw (RuntimeException) t;
				if (t instanceof Error) throw (Error) t;
				throw new IllegalStateException(t);
			}
		}
		throw new IllegalArgumentException("GTRenderer has no public " + method + " taking " + args.length + " argument(s) of those types");
	}
}
