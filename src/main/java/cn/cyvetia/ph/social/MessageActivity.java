/*
 * Lists the user's recent conversations and system entries from MessageListPresenter and routes a
 * tapped row to a chat or a special page. The adapter is built on the presenter's message list,
 * and each pull refresh asks the presenter to reload before notifying the adapter. While the
 * screen is resumed, a listener registered with the chat service reloads messages on each
 * new-message event and posts the swap through mHandler. Every resume also triggers a refresh, and
 * the menu opens the friend, group, request and notification screens.
 */
package cn.cyvetia.ph.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.cyvetia.adapter2.MessageAdapter;
import cn.cyvetia.chat.aidl.MessageListener;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.entities.MessageEntity;
import cn.cyvetia.presenter.message.MessageListPresenter;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

/**
 * 消息列表界面
 *
 */
public class MessageActivity extends BaseActivity implements MessageListPresenter.MessageListView {

    private PtrClassicFrameLayout refreshLayout = null;
    private ListView messageList = null;
    private View emptyView = null;

    private MessageAdapter messageAdapter = null;
    /**
     * Created at field initialisation with this activity as its view, so it exists before onCreate
     * builds the adapter.
     */
    private MessageListPresenter messageManager = new MessageListPresenter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);
        initToolbar(R.id.message_activity_toolbar);

        initAdapter();
        initView();
    }

    /**
     * 初始化消息适配器
     */
    private void initAdapter() {
        // The adapter is handed the list returned by getMessages at this point, so later changes
        // are shown by calling notifyDataSetChanged.
        messageAdapter = new MessageAdapter(mContext, messageManager.getMessages());
    }

    /**
     * 初始化界面
     */
    private void initView() {
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.message_activity_message_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The refresh runs in place, so refreshComplete() is called in the same callback right after
                // the adapter is notified.
                messageManager.refreshMessages();
                messageAdapter.notifyDataSetChanged();
                refreshLayout.refreshComplete();
            }
        });

        messageList = (ListView) findViewById(R.id.message_activity_message_list);
        messageList.setOnItemClickListener(itemClickListener);
        messageList.setAdapter(messageAdapter);

        emptyView = findViewById(R.id.message_activity_empty);
        messageList.setEmptyView(emptyView);

        // The empty state's button opens the user search screen.
        findViewById(R.id.message_activity_empty_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FriendAddActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message_activity, menu);
        return true;
    }

    /**
     * 菜单选项响应处理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so that the four handled items report the event as consumed; other items
        // take the base class result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_message_activity_friend:
                //好友列表
                AppUtils.openFriends(mContext);
                break;
            case R.id.menu_message_activity_group:
                //群列表
                AppUtils.openGroups(mContext);
                break;
            case R.id.menu_message_activity_apply_message:
                //好友申请页面
                AppUtils.openFriendApply(mContext);
                break;
            case R.id.menu_message_activity_notify:
                //系统通知页面
                AppUtils.openNotifications(mContext);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * 消息项目点击事件监听
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // After the redirect the method returns, so the code below does not run.
            if (!messageManager.isLoggedIn()) {
                AppUtils.redirectToLogin(mContext);
                return;
            }

            // The entity's id is passed to the presenter's deleteMessage before any chat or page
            // opens.
            MessageEntity entity = messageManager.getMessages().get(position);
            messageManager.deleteMessage(entity.getId());

            // im_type 1 is a one-to-one entry and 2 a group chat; any other type does nothing.
            switch (entity.getIm_type()) {
                case 1:
                    //好友
                    String userId = entity.getIm_id();
                    // Ids starting with "-" mark special entries rather than users: "-3" opens
                    // requests, "-5" assistants and "-4" notifications; any other negative id does
                    // nothing.
                    if (!userId.startsWith("-")) {
                        //好友聊天
                        AppUtils.openChat(mContext, 1, entity.getIm_id(), entity.getNickname());
                    } else {
                        if ("-3".equalsIgnoreCase(userId)) {
                            AppUtils.openFriendApply(mContext);
                        } else if ("-5".equalsIgnoreCase(userId)) {
                            //领取助手通知
                            AppUtils.openPropagateAssistants(mContext);
                        } else if ("-4".equalsIgnoreCase(userId)) {
                            //系统通知
                            AppUtils.openNotifications(mContext);
                        }
                    }
                    break;
                case 2:
                    //群
                    AppUtils.openChat(mContext, 2, entity.getIm_id(), entity.getNickname());
                    break;
            }
        }
    };

    /**
     * 消息数据变化监听
     */
    private MessageListener messageListener = new MessageListener.MessageListenerStub() {
        @Override
        public void onNewMessage() {
            // The new list is loaded in the callback, and only the swap and adapter notification
            // are posted to mHandler.
            final List<MessageEntity> loaded = messageManager.loadMessages();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    messageManager.setMessages(loaded);
                    messageAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * 界面暂停
     */
    @Override
    public void onPause() {
        try {
            // Unregistering here means new-message events reach this screen only while it is
            // resumed; any exception from getting the service or unregistering is ignored.
            ChatServiceManager.getInstance().getChatService().unregisterMessageListener(messageListener);
        } catch (Exception e) {
            //ignore
        }
        super.onPause();
    }

    /**
     * 界面恢复
     */
    @Override
    public void onResume() {
        super.onResume();
        // Posted so the refresh runs after onResume returns, reloading the list on every return to
        // this screen.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        });
        try {
            // Any exception from getting the service or registering is swallowed; the screen still
            // shows messages, just without live updates.
            ChatServiceManager.getInstance().getChatService().registerMessageListener(messageListener);
        } catch (Exception e) {
            //ignore
        }
    }
}
