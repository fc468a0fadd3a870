/*
 * Checks how touch events and accelerometer values reach the engine through CatMain. Touches go
 * through GameBase.touch, and tilt through accel after each rotation is set on the shadow display;
 * results are read from EngineStub's recorded values and counts.
 */
package jp.torletor.cat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.MotionEvent;

import org.junit.Test;

/** Touch actions 1-4 for the first and second finger, and the tilt remap at each display rotation. */
public class InputTest extends GameBase {

	@Test
	public void firstFingerActions() {
		main();
		int[] events = { MotionEvent.ACTION_MOVE, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_DOWN,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL };
		// Traced: a MOVE before any DOWN and a second DOWN send nothing, DOWN sends 2, MOVE 3, UP
		// 4, a second UP nothing and CANCEL 1, so touchCount ends at 4.
		int[] actions = { 0, 2, 0, 3, 4, 0, 1 }; // 0: nothing reaches the engine
		long n = 0;
		for (int i = 0; i < events.length; i++) {
			// Coordinates of 10i and 20i let each assertion tell which event was passed on.
			touch(events[i], 10 * i, 20 * i);
			if (actions[i] != 0) {
				n++;
				assertEquals("event " + i, actions[i], get("touchAction"));
				assertEquals(10 * i, get("touchX"));
				assertEquals(20 * i, get("touchY"));
			}
			assertEquals("event " + i, n, get("touchCount"));
		}
	}

	@Test
	public void secondFingerActions() {
		main();
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		// 0x105 is ACTION_POINTER_DOWN for pointer index 1: the second finger is sent as action 2
		// with its own coordinates.
		touch(0x105, 10, 20, 300, 400);
		assertEquals(2, get("touchCount"));
		assertEquals(2, get("touchPointers"));
		assertEquals(1, get("touchIndex"));
		assertEquals(2, get("touchAction"));
		assertEquals(300, get("touchX"));
		assertEquals(400, get("touchY"));
		touch(MotionEvent.ACTION_MOVE, 11, 21, 301, 401, 500, 600); // a third finger is not passed on
		// touchCount rises from 2 to 4 and touchX is the second finger's 301, with touchPointers
		// still 2.
		assertEquals(4, get("touchCount"));
		assertEquals(2, get("touchPointers"));
		assertEquals(3, get("touchAction"));
		assertEquals(301, get("touchX"));
		// 0x106 is ACTION_POINTER_UP for pointer index 1, sent as action 4.
		touch(0x106, 11, 21, 302, 402);
		assertEquals(5, get("touchCount"));
		assertEquals(1, get("touchIndex"));
		assertEquals(4, get("touchAction"));
		touch(5, 50, 60, 302, 402); // first finger down in a two-finger event
		assertEquals(6, get("touchCount"));
		// The index is taken from the action, so the first finger's (50, 60) is sent.
		assertEquals(0, get("touchIndex"));
		assertEquals(2, get("touchAction"));
		assertEquals(50, get("touchX"));
	}

	@Test
	public void tiltRemapAtRotations1To3() {
		main();
		// values (1, 2, 3); rotation 0 is in GameJobsTest.tiltReachesEngineRemapped
		float[][] xy = { { 0.5f, 1.5f }, { -2.5f, 0.5f }, { -1.5f, -2.5f } };
		// For the same values, rotation 1 gives (0.5, 1.5), 2 gives (-2.5, 0.5) and 3 gives (-1.5,
		// -2.5), each compared in thousandths, e.g. 0.5 as 500; z stays 2.5.
		for (int r = 1; r <= 3; r++) {
			shadowOf(a().getWindowManager().getDefaultDisplay()).setRotation(r);
			assertEquals(r, a().getWindowManager().getDefaultDisplay().getRotation());
			accel(1, 2, 3);
			assertEquals("rotation " + r, Math.round(xy[r - 1][0] * 1000), get("accelX1000"));
			assertEquals("rotation " + r, Math.round(xy[r - 1][1] * 1000), get("accelY1000"));
			assertEquals(2500, get("accelZ1000"));
		}
		// The gyroscope event is ignored: accelCount stays at the three accelerometer events.
		sensor(Sensor.TYPE_GYROSCOPE, 1, 2, 3);
		assertEquals(3, get("accelCount"));
	}
}
