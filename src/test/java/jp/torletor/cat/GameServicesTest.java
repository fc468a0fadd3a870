/*
 * Checks that games-service requests queued by the engine become calls on CatMain.mGamesClient
 * during a frame. Each test queues requests in EngineStub after launch() has run main() and one
 * frame, then runs a frame and compares the recorded call strings in queue order.
 */
package jp.torletor.cat;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class GameServicesTest extends GameBase {

	@Before
	public void launch() {
		main().frames(1);
	}

	// The queued requests reach the client in one frame, and the engine's queue is cleared.
	@Test
	public void queuedRequestsReachTheClientAndTheQueueIsCleared() {
		EngineStub.queueGamesRequest(EngineStub.GAMES_BEGIN_LOGIN, 0, 0);
		EngineStub.queueGamesRequest(EngineStub.GAMES_REPORT_ACHIEVEMENT, 3, 0);
		EngineStub.queueGamesRequest(EngineStub.GAMES_REPORT_SCORE, 1, 1200);
		h.frames(1);
		assertEquals(Arrays.asList("signIn", "unlockAchievement achievement_03", "submitScore leaderboard_01 1200"),
				CatMain.mGamesClient.calls);
		// The queue count is back to 0, and the next frame adds no calls, so nothing is sent
		// twice.
		assertEquals(0, EngineStub.get("gamesQueued"));
		h.frames(1);
		assertEquals(3, CatMain.mGamesClient.calls.size());
	}

	@Test
	public void eachKindMapsToItsCall() {
		// Ids become two-digit names: achievement 9 gives achievement_09, leaderboard 2 gives
		// leaderboard_02.
		EngineStub.queueGamesRequest(EngineStub.GAMES_INCREMENT_ACHIEVEMENT, 9, 2);
		EngineStub.queueGamesRequest(EngineStub.GAMES_BEGIN_ACHIEVEMENT, 0, 0);
		EngineStub.queueGamesRequest(EngineStub.GAMES_BEGIN_LEADERBOARD, 2, 0);
		EngineStub.queueGamesRequest(EngineStub.GAMES_BEGIN_ALL_LEADERBOARD, 0, 0);
		EngineStub.queueGamesRequest(EngineStub.GAMES_BEGIN_LOGOUT, 0, 0);
		h.frames(1);
		assertEquals(Arrays.asList("incrementAchievement achievement_09 2", "showAchievements",
				"showLeaderboard leaderboard_02", "showAllLeaderboards", "signOut"), CatMain.mGamesClient.calls);
	}

	@Test
	public void anIdWithNoMappedIdIsDroppedAndTheQueueStillCleared() {
		// Achievement 10, leaderboard 3 and -1 have no mapped name: all three are dropped with no
		// call, yet the queue is still emptied.
		EngineStub.queueGamesRequest(EngineStub.GAMES_REPORT_ACHIEVEMENT, 10, 0);
		EngineStub.queueGamesRequest(EngineStub.GAMES_REPORT_SCORE, 3, 50);
		EngineStub.queueGamesRequest(EngineStub.GAMES_BEGIN_LEADERBOARD, -1, 0);
		h.frames(1);
		assertEquals(Arrays.asList(), CatMain.mGamesClient.calls);
		assertEquals(0, EngineStub.get("gamesQueued"));
	}
}
