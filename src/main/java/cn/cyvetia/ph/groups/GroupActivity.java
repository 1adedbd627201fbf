/*
 * Loads the user's groups through GroupApi.getUserGroups into a list that the activity owns and
 * the adapter shares. An automatic refresh posted 100 ms after creation makes the first request.
 * Each response is parsed with Gson in parseResponse. onSuccess then replaces the list contents in
 * place, and onComplete closes the refresh header. The menu opens the user's own groups screen or
 * the group search screen. The adapter's callbacks open a group chat for a row tap, or the group's
 * space for an avatar tap.
 */
package cn.cyvetia.ph.groups;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import cn.cyvetia.imgroup.ImGroupListAdapter;
import cn.cyvetia.api.GroupApi;
import cn.cyvetia.entities.ImGroupEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.social.ChatActivity;
import cn.cyvetia.ph.users.UserGroupActivity;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the user's groups with pull-to-refresh; the adapter reports chat and space taps back
 * through ImGroupListAdapter.OnGroupItemClickListener.
 */
public class GroupActivity extends BaseActivity implements ImGroupListAdapter.OnGroupItemClickListener
{
    /**
     * Set to this in initData; the anonymous callbacks use it for intents and toasts.
     */
    private Context mContext = null;

    private PtrClassicFrameLayout refreshLayout = null;
    private ListView listView = null;
    private ImGroupListAdapter adapter = null;
    /**
     * The same list instance the adapter holds; it is only ever cleared and refilled, never
     * reassigned.
     */
    private List<ImGroupEntity> groups = null;

    /**
     * Stays true until the first successful load, and is checked when a refresh begins.
     */
    private boolean firstLoad = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.group_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts true so both handled items report the click as consumed; the default branch
        // replaces it with the base class's answer.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_group_mime: {
                Intent intent = new Intent(this.mContext, UserGroupActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.menu_group_find: {
                Intent intent = new Intent(this.mContext, GroupAddActivity.class);
                startActivity(intent);
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);

        // initData must run first, because initViews hands the adapter to the list view.
        initData();
        initViews();
    }

    private void initData()
    {
        this.mContext = this;
        this.groups = new ArrayList<ImGroupEntity>();
        this.adapter = new ImGroupListAdapter(this.mContext, this.groups);
        this.adapter.setListener(this);
    }

    private void initViews()
    {
        initToolbar(R.id.common_list_activity_toolbar);

        this.refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
        PtrHelper.setupHeader(this.mContext, this.refreshLayout);
        this.refreshLayout.setPtrHandler(new PtrDefaultHandler()
        {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame)
            {
                // Every pull, the first included, asks without cache so the screen shows fresh
                // data; each one passes true to getUserGroups.
                if (!firstLoad) {
                    loadGroups(false);
                } else {
                    loadGroups(false);
                }
            }
        });

        this.listView = (ListView) findViewById(R.id.common_list_activity_list);
        this.listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        this.listView.setAdapter(this.adapter);

        // The auto refresh shows the header and fires onRefreshBegin, which makes the first
        // request.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                refreshLayout.autoRefresh();
            }
        }, 100L);
    }

    private void loadGroups(final boolean useCache)
    {
        // The flag is inverted here, so loadGroups(false) sends true.
        GroupApi.getUserGroups(!useCache, new JsonRequestCallback()
        {
            @Override
            public void onStart()
            {

            }

            @Override
            public void onComplete(boolean isJsonResponse, int statusCode, Map headers, String responseBody)
            {
                // Closes the header once the request finishes, whatever the outcome.
                refreshLayout.refreshComplete();
            }

            @Override
            public void onSuccess(int statusCode, Map headers, Object ret)
            {
                // The unchecked cast holds because parseResponse below returns a
                // List<ImGroupEntity>.
                updateGroups(statusCode, headers, (List<ImGroupEntity>) ret);
            }

            @Override
            public void onError(int statusCode, Map headers, String responseString)
            {
                Toaster.showError(mContext, statusCode, responseString, true);
            }

            @Override
            public Object parseResponse(boolean isJsonResponse, int statusCode, Map headers, String responseString)
            {
                return parseGroups(isJsonResponse, statusCode, headers, responseString);
            }

            public List<ImGroupEntity> parseGroups(boolean isJsonResponse, int statusCode, Map<String, List<String>> headers, String responseString)
            {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // ImGroupEntity objects rather than maps.
                return new Gson().fromJson(responseString, new TypeToken<List<ImGroupEntity>>()
                {
                }.getType());
            }

            public void updateGroups(int statusCode, Map<String, List<String>> headers, List<ImGroupEntity> ret)
            {
                // Clearing and refilling keeps the list the adapter holds; assigning a new list
                // would leave the adapter showing the old one.
                groups.clear();
                groups.addAll(ret);
                adapter.notifyDataSetChanged();
                // After the first successful load, onRefreshBegin takes its other branch.
                firstLoad = false;
            }
        });
    }

    @Override
    public void onItemClick(ImGroupEntity entity, View contactView)
    {
        // ChatActivity gets the group's id as receive_id and its nickname as title, together with
        // an im_type of 2.
        Intent intent = new Intent(mContext, ChatActivity.class);
        intent.putExtra("im_type", 2);
        intent.putExtra("receive_id", entity.getId());
        intent.putExtra("title", entity.getNickname());
        startActivity(intent);
    }

    @Override
    public void onAvatarClick(ImGroupEntity entity, View contactView)
    {
        // Sends the same extras as the avatar click in GroupAddActivity: group id, owner's user id
        // and a type of 3.
        Intent intent = new Intent(mContext, GroupSpaceActivity.class);
        intent.putExtra("id", entity.getId());
        intent.putExtra("user_id", entity.getUser_id());
        intent.putExtra("type", 3);
        startActivity(intent);
    }
}
