/*
 * Creates a referral bundle on the server and obtains a URL for it. execute fails at once when no
 * app is in session. Otherwise it waits for the advertising id, adds it and the provider to the
 * referral data, and sends the data as a CREATE request to bundles. ReferralDataUrlCreateObserver
 * stores the returned url on this operation and reports the result.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ReferralDataUrlCreate extends Operation {

  /**
   * Copied into the referral data under the $provider key before sending.
   */
  public String provider;
  public Map<String, String> referralData;

  /**
   * Filled by the observer from the response's data.url on success.
   */
  public String url;

  /**
   * The $provider and $idfa keys overwrite any caller entries with the same names. referralData
   * must already be non-null, so ensureReferralData runs first.
   */
  final void enrichReferralData(final String idfaValue) {
    referralData.put("$provider", provider);
    referralData.put("$idfa", idfaValue);
  }

  final void ensureReferralData() {
    if (referralData == null) {
      referralData = new HashMap<>();
    }
  }

  @Override
  public void execute() {
    if (!session.isAppInSession()) {
      Log.w("No game found in session, referral data URL creation failed");
      callObserversOnFailure();
    } else {
      AdvertisingIdClient.callWhenReady(new AdvertisingIdClient.AdvertisingIdListener() {

        @Override
        public void onSuccess(final String advertisingId) {
          // Callers may leave referralData null; it is created here so the puts below have a map.
          ensureReferralData();
          enrichReferralData(advertisingId);

          final GetSocialCommunication communication = new GetSocialCommunication("bundles");

          communication.setOperation(GetSocialCommunication.Operation.CREATE);
          communication.setWAMPRequest(true);

          final Gson gson = new Gson();
          JsonObject bundle = new JsonObject();

          // The body has the form {"data":{...}}, with every referral entry, including the two
          // added keys, as string fields.
          bundle.add("data", gson.toJsonTree(referralData).getAsJsonObject());

          communication.setRequestBody(bundle.toString());

          communication.setObserver(new ReferralDataUrlCreateObserver(ReferralDataUrlCreate.this, true));
          // The observer is built with runOnMain true, so this operation's result is reported
          // through that setting.
          runOnMain(communication);

        }

        @Override
        public void onFailure(final String reason) {
          // If no advertising id can be obtained, the operation fails without sending any request.
          callObserversOnFailure();
        }
      });
    }
  }
}
