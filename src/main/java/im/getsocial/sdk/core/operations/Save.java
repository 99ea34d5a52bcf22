/*
 * Uploads save data for the current app, either to a new save or to the one given by id. execute
 * keeps the operation queued until both an app and a user are in session, then sends a CREATE
 * request whose body is {"data": data}. serialize and deserialize round-trip id and data so a
 * queued save can be restored intact.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;

public class Save extends QueueableOperation {

	/**
	 * An empty id means no save id is appended to the URL.
	 */
	public String id = "";
	public String data = "";

	@Override
	public void deserialize(final String objectData) throws ParsingException {
		final JsonObject json = GsonHelper.parseToJsonObject(objectData);

		// Both keys must be present; serialize always writes both, even when they are empty.
		id = json.get("id").getAsString();
		data = json.get("data").getAsString();
	}

	@Override
	public void execute() {
		final Session session = Session.getInstance();
		// A missing app or user session queues the save instead of failing it.
		if (!session.isAppInSession() || !session.isUserInSession()) {
			queue();
		} else {
			// For app A and id "7" the path is games/A/saves/7; with an empty id it is
			// games/A/saves.
			final String url = "games/" + session.get(Session.Entity.Type.APP) + "/saves" + (id.length() > 0 ? "/" + id : "");
			final GetSocialCommunication communication = new GetSocialCommunication(url);
			communication.setWAMPRequest(true);
			communication.setOperation(GetSocialCommunication.Operation.CREATE);

			final JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("data", data);

			communication.setRequestBody(jsonObject.toString());

			// A completed response counts as success only with a 2xx API response code; the body is
			// not checked.
			communication.setObserver(new CommunicationObserver(false) {
				@Override
				protected void onComplete(final Communication c) {
					final int responseCode = ((GetSocialCommunication) c).getApiResponseCode();
					if (responseCode >= 200 && responseCode < 300) {
						Save.this.callObserversOnSuccess();
					} else {
						Save.this.callObserversOnFailure();
					}
				}

				@Override
				protected void onFailure(final Communication communication) {
					Save.this.callObserversOnFailure();
				}
			});

			runOnMain(communication);
		}
	}

	@Override
	public int getOperationType() {
		// Constant type code for this queueable operation, distinct from ReferralDataUrlUpdate's
		// 12.
		return 4;
	}

	@Override
	public String serialize() {
		final JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("id", id);
		jsonObject.addProperty("data", data);

		return jsonObject.toString();
	}
}
