/*
 * Builds a chat screen for either a private conversation with a user or a public room, chosen from
 * whichever target fields the static factories or deserialization have set. getContentView picks
 * the Chat constructor. Like the list builder, it then routes delivery through the global action
 * listener when one exists, tagging the event as a private or public chat open. onSerialize and
 * onDeserialize map the target fields to JSON keys so a builder can be stored and rebuilt.
 */
package im.getsocial.sdk.chat.UI.builder;

import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.UI.content.Chat;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.util.GsonHelper;

public class ChatViewBuilder extends ViewBuilder {

    private String chatRoomTopic;
    /**
     * Recomputed on every getContentView call: true for both user-based branches and false only
     * for the room-name branch.
     */
    private boolean isPrivateChat;
    private String userId;
    private String providerId;
    private String roomName;

    protected ChatViewBuilder() {

    }

    public static ChatViewBuilder constructWithChatRoomTopic(String chatRoomTopic) {
        ChatViewBuilder viewBuilder = new ChatViewBuilder();
        viewBuilder.chatRoomTopic = chatRoomTopic;
        return viewBuilder;
    }

    public static ChatViewBuilder constructWithRoomName(String roomName) {
        ChatViewBuilder viewBuilder = new ChatViewBuilder();
        viewBuilder.roomName = roomName;
        return viewBuilder;
    }

    public static ChatViewBuilder constructWithUserId(String userId) {
        ChatViewBuilder viewBuilder = new ChatViewBuilder();
        viewBuilder.userId = userId;
        return viewBuilder;
    }

    public static ChatViewBuilder constructWithUserIdAndProviderId(String userId, String providerId) {
        ChatViewBuilder viewBuilder = new ChatViewBuilder();
        viewBuilder.userId = userId;
        viewBuilder.providerId = providerId;
        return viewBuilder;
    }

    @Override
    protected void getContentView(final Context context, final OnContentViewListener onContentViewListener) {
        Chat chat = null;
        // Branch order sets precedence: providerId beats userId, which beats roomName, so a
        // builder holding both userId and roomName opens the private chat.
        isPrivateChat = true;
        if (providerId != null) {
            chat = Chat.constructWithUserIdAndProviderId(context, userId, providerId);
        } else if (userId != null) {
            chat = Chat.constructWithUserId(context, userId);
        } else if (roomName != null) {
            isPrivateChat = false;
            chat = Chat.constructForRoomName(context, roomName);
            // The custom title is applied only to room chats; the two private branches leave it
            // unused.
            if (getTitle() != null) {
                chat.setTitle(getTitle());
            }
        } else {
            // With no provider, user or room name set, the listener receives null and no action
            // event is raised.
            onContentViewListener.onContentView(null);
            return;
        }
        final Chat finalChat = chat;
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.getInstance().getOnActionPerformListener().onActionPerform(isPrivateChat ? GetSocial.Action.OPEN_PRIVATE_CHAT : GetSocial.Action.OPEN_PUBLIC_CHAT, new OnContentViewListener() {
                @Override
                public void onContentView(View view) {
                    // ignore custom
                    onContentViewListener.onContentView(finalChat);
                }
            });
        } else {
            onContentViewListener.onContentView(finalChat);
        }
    }

    @Override
    public void onDeserialize(final JsonObject jsonObject) {
        super.onDeserialize(jsonObject);
        // Each field is overwritten with the value under its key, falling back to null, so a JSON
        // object missing a key clears any value the builder already held.
        userId = GsonHelper.asString(jsonObject.get("userId"), null);
        providerId = GsonHelper.asString(jsonObject.get("provider"), null);
        // chatRoomTopic is stored under conversationId and providerId under provider, not under
        // their field names, so both directions must keep these keys in step.
        chatRoomTopic = GsonHelper.asString(jsonObject.get("conversationId"), null);
        roomName = GsonHelper.asString(jsonObject.get("roomName"), null);
    }

    @Override
    public void onSerialize(final JsonObject jsonObject) {
        super.onSerialize(jsonObject);
        GsonHelper.putOptProperty(jsonObject, "userId", userId);
        GsonHelper.putOptProperty(jsonObject, "provider", providerId);
        GsonHelper.putOptProperty(jsonObject, "conversationId", chatRoomTopic);
        GsonHelper.putOptProperty(jsonObject, "roomName", roomName);
    }

    @Override
    public ChatViewBuilder setTitle(final String title) {
        super.setTitle(title);
        return this;
    }
}
