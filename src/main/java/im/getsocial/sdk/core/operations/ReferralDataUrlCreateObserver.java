/*
 * Checks the reply to a referral bundle CREATE and stores the returned URL on the
 * ReferralDataUrlCreate operation before reporting to its observers.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.Log;

class ReferralDataUrlCreateObserver extends CommunicationObserver {

  final ReferralDataUrlCreate referralDataUrlCreate;

  ReferralDataUrlCreateObserver(final ReferralDataUrlCreate referralDataUrlCreate, final boolean runOnMain) {
    super(runOnMain);
    this.referralDataUrlCreate = referralDataUrlCreate;
  }

  @Override
  protected void onComplete(final Communication c) {
    // The cast assumes the communication is a GetSocialCommunication, as ReferralDataUrlCreate
    // creates it, since only that type exposes the API response code.
    final GetSocialCommunication gc = (GetSocialCommunication) c;
    // Success needs API response code 201. Any other code fails without the body being read.
    if (gc.getApiResponseCode() == 201) {
      try {
        final JsonObject jsonData = c.getResponseBodyAsJSONObject().getAsJsonObject("data");

        referralDataUrlCreate.url = jsonData.get("url").getAsString();
        referralDataUrlCreate.callObserversOnSuccess();

      } catch (ParsingException | NullPointerException e) {
        Log.w("Unable to create the referral data URL");
        referralDataUrlCreate.callObserversOnFailure();
      }

    } else {
      Log.w("Bad response creating the referral data URL");
      referralDataUrlCreate.callObserversOnFailure();
    }
  }

  @Override
  protected void onFailure(final Communication communication) {
    Log.w("Fail to create referral data URL");
    referralDataUrlCreate.callObserversOnFailure();
  }
}
