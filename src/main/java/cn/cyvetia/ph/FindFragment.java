package cn.cyvetia.ph;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cyvetia.chat.aidl.MessageListener;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.presenter.MessageCountPresenter;
import cn.cyvetia.util.AppUtils;

import com.readystatesoftware.viewbadger.BadgeView;

public class FindFragment extends BaseViewPagerFragment implements MessageCountPresenter.MessageCountView {
    private MainActivity mainActivity = null;
    private View mView = null;

    private BadgeView messageBadge = null;
    private MessageCountPresenter unreadCounter = new MessageCountPresenter(this);
    private boolean viewCreated = false;

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @TargetApi(23)
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.find_fragment_subject:
                    AppUtils.openSubjectList(mContext);
                    break;
                case R.id.find_fragment_message:
                    AppUtils.openMessages(mContext);
                    break;
                case R.id.find_fragment_nearby_people:
                    AppUtils.openNearPeople(mContext);
                    break;
                case R.id.find_fragment_propagate_assistant:
                    AppUtils.openPropagateAssistants(mContext);
                    break;
                case R.id.find_fragment_news:
                    AppUtils.openNews(mContext);
                    break;
            }
        }
    };

    private MessageListener unreadListener = new MessageListener.MessageListenerStub() {
        @Override
        public void onNewMessage() {
            final long count = unreadCounter.getCount();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.updateBadge(messageBadge, count);
                }
            });
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (!viewCreated) {
            mView = inflater.inflate(R.layout.find_fragment, container, false);
            mView.findViewById(R.id.find_fragment_news).setOnClickListener(menuClickListener);
            mView.findViewById(R.id.find_fragment_subject).setOnClickListener(menuClickListener);
            mView.findViewById(R.id.find_fragment_message).setOnClickListener(menuClickListener);
            messageBadge = (BadgeView) mView.findViewById(R.id.find_fragment_message_counts);
            mView.findViewById(R.id.find_fragment_nearby_people).setOnClickListener(menuClickListener);
            mView.findViewById(R.id.find_fragment_propagate_assistant).setOnClickListener(menuClickListener);
            viewCreated = true;
        }

        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        return mView;
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        mainActivity.getToolbar().setVisibility(View.VISIBLE);
        mainActivity.setToolbarTitleRes(R.string.find_label);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.updateBadge(messageBadge, unreadCounter.getCount());
        try {
            ChatServiceManager.getInstance().getChatService().registerMessageListener(unreadListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        try {
            ChatServiceManager.getInstance().getChatService().unregisterMessageListener(unreadListener);
        } catch (Exception e) {
        }
        super.onPause();
    }
}
