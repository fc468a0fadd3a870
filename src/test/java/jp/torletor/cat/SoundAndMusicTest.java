/*
 * Feeds sound and music events through the engine stub's queues, draws one frame, and checks what
 * CatMain did with them: which sound pool resources played, the stream slot reset, and whether the
 * media player stayed null or was kept.
 */
package jp.torletor.cat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

/** The sound event bits and the music requests' branches. */
public class SoundAndMusicTest extends GameBase {

	@Test
	public void soundBits() {
		main();
		ShadowSoundPool pool = shadowOf(CatMain.m_soundPool);
		EngineStub.queueSound(0x0702); // loop bit without play bit: nothing
		EngineStub.queueSound(0x0605); // slot 6 played and stopped in one event
		h.frames(1);
		assertFalse(pool.wasResourcePlayed(R.raw.se_07));
		assertTrue(pool.wasResourcePlayed(R.raw.se_06));
		assertEquals(-1, CatMain.m_streamIds[6]);
		// Both queued events must be consumed by that single frame, leaving the sound queue empty.
		assertEquals(0, get("soundQueued"));
	}

	@Test
	public void aPauseBeforeAnyMusicIsIgnored() {
		main();
		EngineStub.queueBgmPause(0);
		h.frames(1);
		assertNull(CatMain.m_MediaPlayer);
	}

	@Test
	public void sameTrackKeepsPlaying() {
		main();
		EngineStub.queueBgm(1);
		h.frames(1);
		MediaPlayer p = CatMain.m_MediaPlayer;
		EngineStub.queueBgm(1);
		h.frames(1);
		// Asking again for the track that is already playing must leave the same player object
		// running.
		assertSame(p, CatMain.m_MediaPlayer);
		assertTrue(p.isPlaying());
		assertEquals(R.raw.bgm_03_a, shadowOf(p).getSourceResId());
	}
}
