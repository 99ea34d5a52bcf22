/*
 * Parses a raw response for leaderboards requested by id into Leaderboard resources on the
 * GetLeaderboardsByIds operation and notifies its observers.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

class GetLeaderboardsByIdsListener implements OnRawDataListener {

  GetLeaderboardsByIdsListener(GetLeaderboardsByIds getLeaderboardsByIds) {
    this.getLeaderboardsByIds = getLeaderboardsByIds;
  }

  final GetLeaderboardsByIds getLeaderboardsByIds;

  @Override
  public void onFailure(String reason) {
    getLeaderboardsByIds.callObserversOnFailure();
  }

  @Override
  public void onSuccess(String response) {
    try {
      JsonObject jsonObject = GsonHelper.parse(response).getAsJsonObject();
      // The field is set before observers are called, so success handlers can read the
      // leaderboards.
      getLeaderboardsByIds.leaderboards = new ResourceFactory<>(Leaderboard.class, jsonObject);
      getLeaderboardsByIds.callObserversOnSuccess();
    }
    catch (Exception ex) {
      getLeaderboardsByIds.callObserversOnFailure();
    }
  }

}
