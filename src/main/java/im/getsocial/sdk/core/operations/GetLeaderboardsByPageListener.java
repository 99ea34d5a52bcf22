/*
 * Parses one page of leaderboards from a raw response string into the GetLeaderboardsByPage
 * operation and notifies its observers.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

class GetLeaderboardsByPageListener implements OnRawDataListener {

  GetLeaderboardsByPageListener(GetLeaderboardsByPage getLeaderboardsByPage) {
    this.getLeaderboardsByPage = getLeaderboardsByPage;
  }

  final GetLeaderboardsByPage getLeaderboardsByPage;

  @Override
  public void onFailure(String reason) {
    getLeaderboardsByPage.callObserversOnFailure();
  }

  @Override
  public void onSuccess(String response) {
    try {
      JsonObject jsonObject = GsonHelper.parse(response).getAsJsonObject();
      // The complete factory is stored, so every leaderboard on the page stays available to
      // observers.
      getLeaderboardsByPage.leaderboards = new ResourceFactory<>(Leaderboard.class, jsonObject);
      getLeaderboardsByPage.callObserversOnSuccess();
    }
    catch (Exception ex) {
      getLeaderboardsByPage.callObserversOnFailure();
    }
  }

}
