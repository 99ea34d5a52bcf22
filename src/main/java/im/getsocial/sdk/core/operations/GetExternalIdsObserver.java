/*
 * Reads the data object of an external-ids reply into a string-to-string map on the GetExternalIds
 * operation, then signals success or failure to its observers.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

class GetExternalIdsObserver extends CommunicationObserver {

  final GetExternalIds getExternalIds;

  GetExternalIdsObserver(final GetExternalIds getExternalIds, final boolean runOnMain) {
    super(runOnMain);
    this.getExternalIds = getExternalIds;
  }

  @Override
  protected void onComplete(Communication c) {
    try {
      // A new map is built for each reply and assigned only after the loop ends, so a parse error
      // before that leaves the operation's earlier value in place.
      final Map<String, String> externalIds = new HashMap<>();
      final JsonObject jsonObject = c.getResponseBodyAsJSONObject();
      final JsonObject data = jsonObject.getAsJsonObject("data");
      // Each key of data maps to its value as a string, so {"data":{"fb":"123"}} yields fb -> 123.
      // The transport status is not checked before parsing.
      for (Entry<String, JsonElement> idType : data.entrySet()) {
        externalIds.put(idType.getKey(), idType.getValue().getAsString());
      }
      getExternalIds.externalIds = externalIds;
      getExternalIds.callObserversOnSuccess();
    } catch (final ParsingException e) {
      getExternalIds.callObserversOnFailure();
    }
  }

  @Override
  protected void onFailure(Communication communication) {
    getExternalIds.callObserversOnFailure();
  }
}
