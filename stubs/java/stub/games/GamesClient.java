// Stand-in for the game-services client (achievements, leaderboards, sign-in), which is not
// rebuilt here: it records each call it was handed, in order.
package stub.games;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GamesClient {
	public final List<String> calls = new ArrayList<>();

	public GamesClient(Context context) {
	}

	public void unlockAchievement(String id) {
		calls.add("unlockAchievement " + id);
	}

	public void incrementAchievement(String id, int numSteps) {
		calls.add("incrementAchievement " + id + " " + numSteps);
	}

	public void submitScore(String leaderboardId, long score) {
		calls.add("submitScore " + leaderboardId + " " + score);
	}

	public void showAchievements() {
		calls.add("showAchievements");
	}

	public void showLeaderboard(String leaderboardId) {
		calls.add("showLeaderboard " + leaderboardId);
	}

	public void showAllLeaderboards() {
		calls.add("showAllLeaderboards");
	}

	public void signIn() {
		calls.add("signIn");
	}

	public void signOut() {
		calls.add("signOut");
	}
}
