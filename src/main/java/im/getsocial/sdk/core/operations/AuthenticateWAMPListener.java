/*
 * Adapts a WAMP connection listener to an AuthenticateWAMP operation. Connection success or
 * failure becomes that operation's observer success or failure.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.wamp.WAMPConnectionListener;

class AuthenticateWAMPListener extends WAMPConnectionListener {

  final AuthenticateWAMP authenticateWAMP;

  AuthenticateWAMPListener(final AuthenticateWAMP authenticateWAMP, final boolean runOnMain) {
    super(runOnMain);
    this.authenticateWAMP = authenticateWAMP;
  }

  @Override
  public void onSuccess() {
    authenticateWAMP.callObserversOnSuccess();
  }

  @Override
  public void onFailure(String reason) {
    // The reason string is not forwarded, so observers learn only that authentication failed.
    authenticateWAMP.callObserversOnFailure();
  }
}
