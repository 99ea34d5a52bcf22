/*
 * Reads the reply to a forgot-password request and reports success or failure to the owning
 * ForgotPassword operation's observers.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;

class ForgotPasswordObserver extends CommunicationObserver {

  final ForgotPassword forgotPassword;

  ForgotPasswordObserver(final ForgotPassword forgotPassword, final boolean runOnMain) {
    super(runOnMain);
    this.forgotPassword = forgotPassword;
  }

  @Override
  protected void onComplete(Communication c) {
    try {
      JsonObject jsonObject = c.getResponseBodyAsJSONObject();
      // The outcome comes from the responseCode field in the JSON body, not from the transport
      // status. Only 201 counts as success, so a body with responseCode 200 is reported as
      // failure.
      if (jsonObject.get("responseCode").getAsInt() == 201) {
        forgotPassword.callObserversOnSuccess();
      }
      else {
        forgotPassword.callObserversOnFailure();
      }
    } catch (ParsingException e) {
      // A body that cannot be parsed is reported as failure after its stack trace is printed.
      e.printStackTrace();
      forgotPassword.callObserversOnFailure();
    }

  }

  @Override
  protected void onFailure(Communication communication) {
    forgotPassword.callObserversOnFailure();
  }
}
