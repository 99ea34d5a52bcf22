/*
 * Updates a password-reset form from the result of an operation: a failure clears loading and
 * shows an invalid-credentials message under the email field, while a success clears loading,
 * shows confirmation directions and hides the email input and button.
 */
package im.getsocial.sdk.core.UI.content;

import android.view.View;

import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.strings.Localisation;

class ForgotPasswordFormObserver
  extends OperationObserver
{
  /**
   * Source of the form and button changed by both callbacks.
   */
  final AuthenticateWithEmailForgotPassword$1 owner;
  
  ForgotPasswordFormObserver(AuthenticateWithEmailForgotPassword$1 owner, boolean runOnMain)
  {
    super(runOnMain);
    this.owner = owner;
  }
  
  protected void onFailure(OperationBase operation)
  {
    this.owner.form.setLoading(false);
    this.owner.form.email_error.setText(Localisation.getLanguageStrings().RememberPasswordEmailInvalidCredentialsErrorMessage);
    this.owner.form.email_error.setVisibility(View.VISIBLE);
  }
  
  protected void onSuccess(OperationBase operation)
  {
    this.owner.form.setLoading(false);
    this.owner.form.body.setText(Localisation.getLanguageStrings().RememberPasswordConfirmationDirections);
    // INVISIBLE, unlike GONE, keeps the hidden views' layout space, so the form does not shift.
    this.owner.form.email.setVisibility(View.INVISIBLE);
    this.owner.button.setVisibility(View.INVISIBLE);
  }
}
