/*
 * Turns the reply to a comments request into Activity resources stored on the GetComments
 * operation, then notifies that operation's observers.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

class GetCommentsObserver extends CommunicationObserver {

	final GetComments getComments;

	GetCommentsObserver(final GetComments getComments, final boolean runOnMain) {
		super(runOnMain);
		this.getComments = getComments;
	}

	@Override
	protected void onComplete(final Communication c) {
		// Only HTTP 200 is parsed. Any other status is routed through onFailure, so every non-200
		// reply ends in the same failure callback.
		if (c.getResponseCode() == 200) {
			try {

				JsonObject jsonObject = c.getResponseBodyAsJSONObject();
				// The comments are assigned before observers are called, so success handlers can
				// read getComments.comments.
				getComments.comments = new ResourceFactory<>(Activity.class, jsonObject);
				// The parsed list is reversed in place, so observers see the reverse of the
				// response's order.
				getComments.comments.reverse();
				getComments.callObserversOnSuccess();
			} catch (ParsingException e) {
				Log.e(this.getClass().getSimpleName(), e, e.getMessage());
				getComments.callObserversOnFailure();
			}
		} else {
			this.onFailure(c);
		}
	}

	@Override
	protected void onFailure(final Communication communication) {
		getComments.callObserversOnFailure();
	}
}
