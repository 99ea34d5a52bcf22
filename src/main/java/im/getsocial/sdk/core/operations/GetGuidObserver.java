/*
 * Pulls a user guid out of a lookup reply and stores it on the GetGuid operation for its
 * observers.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;

class GetGuidObserver extends CommunicationObserver {

  final GetGuid getGuid;

  GetGuidObserver(final GetGuid getGuid, final boolean runOnMain) {
    super(runOnMain);
    this.getGuid = getGuid;
  }

  @Override
  protected void onComplete(final Communication c) {
    try {
      JsonObject jsonObject = c.getResponseBodyAsJSONObject();
      int responseCode = jsonObject.get("responseCode").getAsInt();
      // The body's responseCode field decides the outcome. 200 stores data.guid_user, 404 is still
      // reported as success with guid null, and any other code is failure.
      if (responseCode == 200) {
        getGuid.guid = jsonObject.getAsJsonObject("data").get("guid_user").getAsString();
        getGuid.callObserversOnSuccess();

      } else if (responseCode == 404) {
        // Observers must check for null, because a 404 reply reaches the success path.
        getGuid.guid = null;
        getGuid.callObserversOnSuccess();
      } else {
        getGuid.callObserversOnFailure();
      }

    } catch (ParsingException e) {
      getGuid.callObserversOnFailure();
    }
  }


  @Override
  protected void onFailure(Communication communication) {
    getGuid.callObserversOnFailure();
  }
}
