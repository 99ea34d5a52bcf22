/*
 * Builds the chat list screen and applies any title set through the fluent setTitle override. When
 * a global action listener is registered, it is told about OPEN_CHAT_LIST first, and the list is
 * delivered only once that listener calls back; otherwise the list is delivered at once.
 */
package im.getsocial.sdk.chat.UI.builder;

import android.content.Context;
import android.view.View;

import im.getsocial.sdk.chat.UI.content.ChatList;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;

public class ChatListViewBuilder extends ViewBuilder {

    protected ChatListViewBuilder() {

    }

    public static ChatListViewBuilder construct() {
        return new ChatListViewBuilder();
    }

    @Override
    protected void getContentView(final Context context, final OnContentViewListener onContentViewListener) {
        final ChatList chatList = new ChatList(context);
        if (getTitle() != null) {
            chatList.setTitle(getTitle());
        }
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.OPEN_CHAT_LIST, new OnContentViewListener() {
                // Whatever view the listener passes back is dropped, and the prepared ChatList is
                // delivered in its place.
                @Override
                public void onContentView(View view) {
                    // ignore custom
                    onContentViewListener.onContentView(chatList);
                }
            });
        } else {
            onContentViewListener.onContentView(chatList);
        }
    }

    @Override
    public ChatListViewBuilder setTitle(final String title) {
        super.setTitle(title);
        return this;
    }
}
