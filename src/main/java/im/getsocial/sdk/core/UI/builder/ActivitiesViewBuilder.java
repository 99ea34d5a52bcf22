/*
 * Builds the activities screen, optionally scoped to a group and filtered by tags, and hands it to
 * the caller through an OnContentViewListener. getContentView creates the view and applies the
 * title. It then either delivers the view at once or first asks the app-wide action listener,
 * which can let it through or cancel. onSerialize and onDeserialize carry the group and tags
 * through a JSON object, after the superclass has handled its own fields.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.Activities;
import im.getsocial.sdk.core.util.GsonHelper;

public class ActivitiesViewBuilder extends ViewBuilder {

  private String group;
  private String[] tags;

  protected ActivitiesViewBuilder() {
  }

  public static ActivitiesViewBuilder construct() {
    return new ActivitiesViewBuilder();
  }

  /**
   * Tags only take effect when group is non-null; with a null group the unscoped view is built and
   * the tags are ignored.
   */
  public static ActivitiesViewBuilder construct(String group, String[] tags) {
    ActivitiesViewBuilder builder = new ActivitiesViewBuilder();
    builder.group = group;
    builder.tags = tags;
    return builder;
  }

  @Override
  protected void getContentView(Context context, final OnContentViewListener onContentViewListener) {
    final Activities view;
    if (group != null) {
      String tagsString = null;
      if (tags != null) {
        // Tags are sent as one comma-separated string, e.g. {"news","sport"} becomes "news,sport".
        tagsString = TextUtils.join(",", tags);
      }
      view = new Activities(context, group, tagsString);
    } else {
      view = new Activities(context);
    }

    if (getTitle() != null) {
      view.setTitle(getTitle());
    }

    // With a listener registered, delivery waits on its callback: onPerformAction hands over the
    // view, onCancel passes the cancellation on. With no listener the view is delivered
    // immediately.
    if (GetSocial.getInstance().getOnActionPerformListener() != null) {
      GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.OPEN_ACTIVITIES, new OnActionPerformListener.OnActionPerformListenerCallback() {
        @Override
        public void onPerformAction() {
          onContentViewListener.onContentView(view);
        }

        @Override
        public void onCancel() {
          onContentViewListener.onCancel();
        }
      });
    } else {
      onContentViewListener.onContentView(view);
    }
  }

  @Override
  public void onDeserialize(JsonObject startViewObj) {
    super.onDeserialize(startViewObj);
    this.group = GsonHelper.asString(startViewObj.get("group"), null);
    // A missing "tags" key leaves the current tags untouched; each element is read with
    // getAsString.
    JsonArray tagsJsonArray = startViewObj.getAsJsonArray("tags");
    if (tagsJsonArray != null) {
      tags = new String[tagsJsonArray.size()];
      for (int i = 0; i < tags.length; i++) {
        tags[i] = tagsJsonArray.get(i).getAsString();
      }
    }
  }

  @Override
  public void onSerialize(JsonObject serialize) {
    super.onSerialize(serialize);
    GsonHelper.putOptProperty(serialize, "group", this.group);

    // Null tags are written as an empty array, so after a round trip tags is a zero-length array,
    // and with a group set getContentView then passes "" rather than null.
    JsonArray tagsJsonArray = new JsonArray();
    if (tags != null) {
      for (String tag : tags) {
        tagsJsonArray.add(tag);
      }
    }
    serialize.add("tags", tagsJsonArray);
  }

  /**
   * Overridden only to narrow the return type, so chained calls keep this builder's type.
   */
  @Override
  public ActivitiesViewBuilder setTitle(String title) {
    super.setTitle(title);
    return this;
  }
}
