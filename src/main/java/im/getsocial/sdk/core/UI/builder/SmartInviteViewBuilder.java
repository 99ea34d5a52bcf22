/*
 * Builds the smart-invite screen from an optional subject, text, image and referral data, tagged
 * with the source that requested it. getContentView loads the image from its URI through the
 * content resolver, creates the SmartInvite view, sets the title and delivers it. If an action
 * listener is registered, it is asked first. onSerialize and onDeserialize carry the invite fields
 * through JSON, and a deserialized builder is always marked as coming from the developer source.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.SmartInvite;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SmartInviteViewBuilder extends ViewBuilder {

  private static final String TAG = "SmartInviteViewBuilder";

  /**
   * Set by construct or onDeserialize; the protected constructor alone leaves it null.
   */
  private PluginUtils.Source source;

  private String subject;
  private String text;
  /**
   * Kept as a string and parsed only when the view is built; it must be a URI the content resolver
   * can open, such as a content: or file: URI.
   */
  private String imageUriString;
  private Map<String, String> referralData;

  protected SmartInviteViewBuilder() {
  }

  public static SmartInviteViewBuilder construct(PluginUtils.Source source) {
    SmartInviteViewBuilder builder = new SmartInviteViewBuilder();
    builder.source = source;
    return builder;
  }

  @Override
  protected void getContentView(final Context context, final OnContentViewListener onContentViewListener) {
    Bitmap imageBitmap = null;
    if (imageUriString != null) {
      ContentResolver resolver = context.getContentResolver();
      // If the stream cannot be opened, the failure is logged and the view is built without an
      // image. Data BitmapFactory cannot decode also leaves imageBitmap null.
      try {
        InputStream is = resolver.openInputStream(Uri.parse(imageUriString));
        imageBitmap = BitmapFactory.decodeStream(is);
        if (is != null) {
          is.close();
        }
      } catch (IOException e) {
        Log.w(TAG, "Could not load the selected image - " + e.toString());
      }
    }
    final SmartInvite smartInviteView = new SmartInvite(context, subject, text, imageBitmap, referralData, source);
    if (getTitle() != null) {
      smartInviteView.setTitle(getTitle());
    }

    // With a listener registered, the view is delivered only once it calls onPerformAction;
    // onCancel is passed on to the caller.
    if (GetSocial.getInstance().getOnActionPerformListener() != null) {
      GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.OPEN_SMART_INVITES, new OnActionPerformListener.OnActionPerformListenerCallback() {
        @Override
        public void onPerformAction() {
          onContentViewListener.onContentView(smartInviteView);
        }

        @Override
        public void onCancel() {
          onContentViewListener.onCancel();
        }
      });
    } else {
      onContentViewListener.onContentView(smartInviteView);
    }
  }

  @Override
  public void onDeserialize(JsonObject startViewObj) {
    super.onDeserialize(startViewObj);
    // The source is always reset to Developer, whatever source this instance was constructed with.
    source = PluginUtils.Source.Developer;
    subject = GsonHelper.asString(startViewObj.get("subject"), null);
    text = GsonHelper.asString(startViewObj.get("text"), null);
    imageUriString = GsonHelper.asString(startViewObj.get("image"), null);
    // referralData is optional in the JSON; when the key is absent the current map is kept.
    if (startViewObj.has("referralData")) {
      referralData = Utilities.jsonObjectToMap(startViewObj.getAsJsonObject("referralData"));
    }
  }

  @Override
  public void onSerialize(JsonObject serialize) {
    super.onSerialize(serialize);
    // Subject, text and image are written under their keys even when null, while referralData is
    // left out entirely when null.
    serialize.addProperty("subject", subject);
    serialize.addProperty("text", text);
    serialize.addProperty("image", imageUriString);
    if (referralData != null) {
      serialize.add("referralData", Utilities.mapToJsonObject(referralData));
    }
  }

  public SmartInviteViewBuilder setImageUrl(String imageUrl) {
    this.imageUriString = imageUrl;
    return this;
  }

  /**
   * The map is stored as given, so changes the caller makes before the view is built show up in
   * it.
   */
  public SmartInviteViewBuilder setReferralData(Map<String, String> referralData) {
    this.referralData = referralData;
    return this;
  }

  public SmartInviteViewBuilder setSubject(String subject) {
    this.subject = subject;
    return this;
  }

  public SmartInviteViewBuilder setText(String text) {
    this.text = text;
    return this;
  }

  @Override
  public SmartInviteViewBuilder setTitle(String title) {
    super.setTitle(title);
    return this;
  }
}
