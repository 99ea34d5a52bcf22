/*
 * Handles the reply to a referral bundle UPDATE. It appends the returned data to the
 * ReferralDataUrlUpdate operation, passes the accumulated list to GetSocial, then reports success.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.Log;

class ReferralDataUrlUpdateObserver extends CommunicationObserver {

  final ReferralDataUrlUpdate referralDataUrlUpdate;

  ReferralDataUrlUpdateObserver(final ReferralDataUrlUpdate referralDataUrlUpdate, final boolean runOnMain) {
    super(runOnMain);
    this.referralDataUrlUpdate = referralDataUrlUpdate;
  }

  @Override
  protected void onComplete(final Communication c) {
    final GetSocialCommunication gc = (GetSocialCommunication) c;
    // Only API code 200 is accepted here, whereas the create observer expects 201.
    if (gc.getApiResponseCode() == 200) {
      try {
        final JsonObject jsonData = c.getResponseBodyAsJSONObject().getAsJsonObject("data");

        // The data object is converted to a map and appended, so the list grows by one entry for
        // each successful reply.
        referralDataUrlUpdate.referralData.add(Utilities.jsonObjectToMap(jsonData));

        // GetSocial receives the whole accumulated list before this operation's observers hear of
        // success. If this call throws a NullPointerException, the catch below reports failure
        // instead.
        GetSocial.getInstance().onReferralDataReceivedIntent(referralDataUrlUpdate.referralData);

        referralDataUrlUpdate.callObserversOnSuccess();

      } catch (ParsingException | NullPointerException e) {
        Log.w("Unable to update the referral data token state");
        referralDataUrlUpdate.callObserversOnFailure();
      }

    } else {
      Log.w("Bad response updating the referral data token state");
      referralDataUrlUpdate.callObserversOnFailure();
    }
  }

  @Override
  protected void onFailure(final Communication communication) {
    Log.w("Fail to update the referral data token state");
    referralDataUrlUpdate.callObserversOnFailure();
  }
}
