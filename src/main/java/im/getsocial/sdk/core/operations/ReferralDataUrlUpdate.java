/*
 * Sends an UPDATE for the referral bundle named by token and collects the returned referral data.
 * As a queueable operation it serializes only the token. An instance restored with deserialize
 * therefore carries the token but starts with an empty referralData list. execute queues itself
 * while the SDK is not initialized; otherwise it sends bundles/<token> and
 * ReferralDataUrlUpdateObserver handles the reply.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReferralDataUrlUpdate extends QueueableOperation {

  public String token;
  /**
   * Starts empty; the observer appends one map per successful reply.
   */
  public List<Map<String, String>> referralData = new ArrayList<>();

  @Override
  public void deserialize(final String data) throws ParsingException {
    final JsonObject jsonData = GsonHelper.parse(data).getAsJsonObject();
    // Only token is read back, matching what serialize writes.
    token = jsonData.get("token").getAsString();
  }

  @Override
  public void execute() {

    if (!GetSocial.getInstance().isInitialized()) {
      Log.i("GetSocial is not initialized , referral data token update queued");
      queue();
    } else {

      // No request body is set; the token in the path identifies the bundle to update.
      final GetSocialCommunication communication = new GetSocialCommunication("bundles/" + token);
      communication.setWAMPRequest(true);
      communication.setOperation(GetSocialCommunication.Operation.UPDATE);

      communication.setObserver(new ReferralDataUrlUpdateObserver(ReferralDataUrlUpdate.this, false));
      runOnMain(communication);
    }
  }

  @Override
  public int getOperationType() {
    // Constant type code for this queueable operation; keep it distinct from other codes such as
    // Save's 4.
    return 12;
  }

  @Override
  public String serialize() {
    final JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("token", token);

    return jsonObject.toString();
  }
}
