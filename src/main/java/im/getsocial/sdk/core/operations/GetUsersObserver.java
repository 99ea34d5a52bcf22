/*
 * Parses the user list from a users reply into InternalUser objects appended to the GetUsers
 * operation, then notifies its observers.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

class GetUsersObserver extends CommunicationObserver {

	final GetUsers getUsers;

	GetUsersObserver(final GetUsers getUsers, final boolean runOnMain) {
		super(runOnMain);
		this.getUsers = getUsers;
	}

	@Override
	protected void onComplete(final Communication c) {
		try {
			// The body's data field is expected to be an array holding one user object per
			// element.
			final JsonArray responseUsers = c.getResponseBodyAsJSONObject().getAsJsonArray("data");
			final int len = responseUsers.size();

			for(int i=0; i < len; i++){
				// Each element gets its own ResourceFactory, and only its first resource is taken.
				final InternalUser user = new ResourceFactory<>(InternalUser.class, responseUsers.get(i).getAsJsonObject()).get(0);
				// Users are appended rather than replacing the list, so repeated replies
				// accumulate. If parsing fails partway, users added before the failure remain in
				// the list.
				getUsers.users.add(user);
			}

			// Success is signalled once every element has been added, so an empty array still
			// counts as success.
			getUsers.callObserversOnSuccess();

		} catch (final ParsingException e) {
			Log.e(this.getClass().getSimpleName(), e, e.getMessage());
			getUsers.callObserversOnFailure();
		}
	}

	@Override
	protected void onFailure(Communication communication) {
		getUsers.callObserversOnFailure();
	}
}
