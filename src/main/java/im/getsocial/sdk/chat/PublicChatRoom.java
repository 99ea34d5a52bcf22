/*
 * Models a public chat room that adds a display name and a subscription flag to the base room
 * built from members and topic. Subscribing and unsubscribing both go through the ChatManager
 * singleton with an observer built with true, and report back to an optional callback. Whether the
 * room counts as subscribed is asked of ChatManager rather than kept in this class.
 */
package im.getsocial.sdk.chat;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.List;

public class PublicChatRoom extends ChatRoom {

    /**
     * Set to true before the join request is sent and reset to false only after a successful
     * leave, so it stays true when a join fails.
     */
    private boolean canSubscribe = false;
    private String name;

    protected PublicChatRoom(List<InternalUser> members, String name, String topic) {
        super(members, topic);
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    protected boolean isCanSubscribe() {
        return canSubscribe;
    }
    
    public boolean isSubscribed() {
        // Reads ChatManager's record rather than canSubscribe, so the two can differ while a join
        // or leave has not yet finished.
        return ChatManager.getInstance().hasSubscribedChatRoom(this);
    }
    
    protected void setCanSubscribe(boolean canSubscribe) {
        this.canSubscribe = canSubscribe;
    }
    
    protected void setName(String name) {
        this.name = name;
    }
    
    public void subscribe(final OperationVoidCallback callback) {
        setCanSubscribe(true);
        ChatManager.getInstance().joinRoom(this, new ChatGeneralObserver(true) {
            @Override
            protected void onFailure(String reason) {
                // A null callback is allowed, and failures then pass silently; otherwise the
                // reason string is wrapped in a plain Exception.
                if (callback != null) {
                    callback.onFailure(new Exception(reason));
                }
            }

            @Override
            protected void onSuccess(Object... args) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }
    
    public void unsubscribe(final OperationVoidCallback callback) {
        ChatManager.getInstance().leaveRoom(this, new ChatGeneralObserver(true) {
            @Override
            protected void onFailure(String reason) {
                if (callback != null) {
                    callback.onFailure(new Exception(reason));
                }
            }

            @Override
            protected void onSuccess(Object... args) {
                setCanSubscribe(false);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }
}
