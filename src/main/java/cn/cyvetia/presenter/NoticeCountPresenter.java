/*
 * Returns DataRepository's unread count for the current user's id directly, and getUser() must
 * return a user because getId is called on the result.
 */
package cn.cyvetia.presenter;

import cn.cyvetia.api.DataRepository;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.callback.ResultHandler;

public class NoticeCountPresenter {

    private NoticeCountView view = null;

    public NoticeCountPresenter(NoticeCountView view) {
        this.view = view;
    }

    public long getCount() {
        return DataRepository.getInstance().getUnreadCount(UserApi.getInstance().getUser().getId());
    }

    public interface NoticeCountView extends ResultHandler {

    }
}
