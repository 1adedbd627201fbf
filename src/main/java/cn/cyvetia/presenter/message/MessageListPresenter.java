/*
 * Holds a message list that refreshMessages fills from DataRepository.getMessages and setMessages
 * fills from a caller's list; both replace the contents in place. loadMessages returns the
 * repository result without storing it. deleteMessage acts only on the repository, so the held
 * list keeps the message until the next refresh or set.
 */
package cn.cyvetia.presenter.message;

import cn.cyvetia.api.DataRepository;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.callback.ResultHandler;
import cn.cyvetia.entities.MessageEntity;

import java.util.ArrayList;
import java.util.List;

public class MessageListPresenter {

    private MessageListView view = null;
    private List<MessageEntity> messages = null;

    public MessageListPresenter(MessageListView view) {
        this.view = view;
        messages = new ArrayList<>();
    }

    public List<MessageEntity> loadMessages() {
        return DataRepository.getInstance().getMessages();
    }

    /**
     * Returns the live list, so anything bound to it sees each in-place replacement.
     */
    public List<MessageEntity> getMessages() {
        return messages;
    }

    public void refreshMessages() {
        messages.clear();
        messages.addAll(loadMessages());
    }

    public void setMessages(List<MessageEntity> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
    }

    public boolean isLoggedIn() {
        return UserApi.getInstance().isLoggedIn();
    }

    public void deleteMessage(String id) {
        DataRepository.getInstance().deleteMessage(id);
    }

    public interface MessageListView extends ResultHandler {

    }
}
