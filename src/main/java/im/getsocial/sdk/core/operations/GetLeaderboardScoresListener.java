/*
 * Parses a raw response string into LeaderboardScore resources on the GetLeaderboardScores
 * operation and reports the result to its observers.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.LeaderboardScore;
import im.getsocial.sdk.core.util.GsonHelper;

class GetLeaderboardScoresListener implements OnRawDataListener {

  GetLeaderboardScoresListener(GetLeaderboardScores getLeaderboardScores) {
    this.getLeaderboardScores = getLeaderboardScores;
  }

  final GetLeaderboardScores getLeaderboardScores;

  @Override
  public void onFailure(String reason) {
    getLeaderboardScores.callObserversOnFailure();
  }

  @Override
  public void onSuccess(String response) {
    try {
      JsonObject jsonObject = GsonHelper.parse(response).getAsJsonObject();
      // The whole factory is stored, unlike the single-leaderboard listener, which keeps only
      // element 0.
      getLeaderboardScores.leaderboardScores = new ResourceFactory<>(LeaderboardScore.class, jsonObject);
      getLeaderboardScores.callObserversOnSuccess();
    }
    catch (Exception ex) {
      getLeaderboardScores.callObserversOnFailure();
    }
  }
}
