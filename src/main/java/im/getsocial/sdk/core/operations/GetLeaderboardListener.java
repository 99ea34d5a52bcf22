/*
 * Parses a raw leaderboard response string into one Leaderboard on the GetLeaderboard operation
 * and reports the result to its observers.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

class GetLeaderboardListener implements OnRawDataListener {

  GetLeaderboardListener(GetLeaderboard getLeaderboard) {
    this.getLeaderboard = getLeaderboard;
  }

  final GetLeaderboard getLeaderboard;

  @Override
  public void onFailure(String reason) {
    getLeaderboard.callObserversOnFailure();
  }

  @Override
  public void onSuccess(String response) {
    try {
      JsonObject jsonObject = GsonHelper.parse(response).getAsJsonObject();
      // Only the first resource the factory yields is kept.
      getLeaderboard.leaderboard = new ResourceFactory<>(Leaderboard.class, jsonObject).get(0);
      getLeaderboard.callObserversOnSuccess();
    }
    catch (Exception ex) {
      getLeaderboard.callObserversOnFailure();
    }
  }
}
