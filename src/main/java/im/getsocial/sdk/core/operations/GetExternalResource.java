/*
 * Fetches a resource from a caller-given URL with a chosen HTTP method and optional body, keeping
 * the raw response bytes. execute builds an ExternalCommunication whose URL is read from this
 * operation and attaches GetExternalResourceListener. It then runs the communication directly, not
 * through runOnMain. The listener stores the bytes on a 200 reply before notifying observers.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.Communication.Method;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class GetExternalResource extends Operation {

  private String url;
  private Method method;
  private String bodyParams;

  /**
   * Stays null until a 200 reply arrives, so getResponseBody is meaningful only after success.
   */
  byte[] responseBody;

  public GetExternalResource(Method method, String url, String bodyParams) {
    this.method = method;
    this.url = url;
    this.bodyParams = bodyParams;
  }

  @Override
  public void execute() {
    ExternalCommunication communication = new ExternalCommunication();
    communication.setMethod(method);
    // Cache reads are switched off, so the response does not come from a cached copy.
    communication.setUseCacheRead(false);
    // A null bodyParams leaves the request without a body.
    if (bodyParams != null) {
      communication.setRequestBody(bodyParams);
    }
    communication.setObserver(new GetExternalResourceListener());
    communication.run();
  }

  public byte[] getResponseBody() {
    return responseBody;
  }

  class GetExternalResourceListener extends CommunicationObserver {
    GetExternalResourceListener() {
      super(false);
    }

    @Override
    protected void onComplete(final Communication c) {
      if (c.getResponseCode() == 200) {

        // The bytes are stored before observers are called, so their success handlers can read
        // getResponseBody.
        responseBody = c.getResponseBody();

        GetExternalResource.this.callObserversOnSuccess();
      } else {
        this.onFailure(c);
      }
    }

    @Override
    protected void onFailure(Communication communication) {
      GetExternalResource.this.callObserversOnFailure();
    }
  }


  class ExternalCommunication extends Communication {
    private ExternalCommunication() {
    }

    @Override
    public String getUrl() {
      // The URL is read from the enclosing operation each time the communication asks for it.
      return GetExternalResource.this.url;
    }

    @Override
    public void setMethod(final Method method) {
      super.setMethod(method);
    }
  }
}
