/*
 * Shows the signed-in user's learning courses on a view-pager page, with pull-to-refresh and
 * load-more both handed to a CourseListPresenter that answers through the CourseListView callbacks
 * at the bottom. The presenter owns the course list, and the adapter and the item click handler
 * both read that same list, so clearing it and notifying the adapter empties the screen. Each time
 * the page is selected, the host activity's toolbar is shown and the page either starts an
 * automatic refresh (logged in) or clears the list (logged out). The initialized flag turns true
 * only in notifyDataChanged. After that, onCreate keeps the existing adapter and onCreateView
 * returns the view it already built.
 */
package cn.cyvetia.ph.courses;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.course.adapter.MyLearningCourseAdapter;
import cn.cyvetia.entities.UcourseEntity;
import cn.cyvetia.presenter.course.CourseListPresenter;
import cn.cyvetia.ph.BaseViewPagerFragment;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class MyLearningCourseFragment extends BaseViewPagerFragment implements CourseListPresenter.CourseListView
{
    /**
     * Set in onAttach; onPageSelected uses it for the toolbar, so the fragment must be attached
     * before its page is selected.
     */
    private MainActivity activity = null;
    private View mView = null;

    private GetMoreListView listView = null;
    private View emptyView = null;
    private PtrClassicFrameLayout refreshLayout = null;

    private MyLearningCourseAdapter adapter = null;
    /**
     * Built when the field is initialized, with this fragment as its view; its course list is the
     * one the adapter shows.
     */
    private CourseListPresenter presenter = new CourseListPresenter(this);


    /**
     * Goes true only after the presenter first reports changed data; until then onCreate and
     * onCreateView rebuild the adapter and the view.
     */
    private boolean initialized = false;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast throws ClassCastException if the hosting context is not a MainActivity.
        this.activity = (MainActivity) mContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!this.initialized) {
            // The adapter wraps the presenter's list itself, so presenter changes appear after
            // notifyDataSetChanged.
            this.adapter = new MyLearningCourseAdapter(mContext, this.presenter.getCourses());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is built once and reused; later calls only detach it from its old parent
        if (!this.initialized) {
            // Inflated without a parent; the container this view ends up in is whoever adds the
            // returned view.
            this.mView = inflater.inflate(R.layout.my_learning_course_fragment, null);

            this.refreshLayout = (PtrClassicFrameLayout) this.mView
                    .findViewById(R.id.my_learning_course_fragment_container);
            PtrHelper.setupHeader(this.mContext, this.refreshLayout);
            this.refreshLayout.setPtrHandler(new PtrDefaultHandler()
            {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame)
                {
                    // A pull asks the presenter to reload; it reports back through the callbacks
                    // below.
                    presenter.refresh();
                }
            });

            this.listView = (GetMoreListView) this.mView.findViewById(R.id.my_learning_course_fragment_list);
            this.listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener()
            {
                @Override
                public void onLoadMore()
                {
                    // Runs when the list reaches its end while auto-load is on; showHasMore and
                    // showNoMoreData switch auto-load.
                    presenter.loadMore();
                }
            });
            this.listView.setEmptyView(this.mView.findViewById(R.id.my_learning_course_fragment_empty));
            this.listView.setOnItemClickListener(this.itemClickListener);
            this.listView.setAdapter(this.adapter);

            this.emptyView = this.mView.findViewById(R.id.my_learning_course_fragment_empty);
            this.listView.setEmptyView(this.emptyView);

            // The button in the empty state opens the course list, the same action as the menu's
            // create item.
            View createCourse = this.mView.findViewById(R.id.my_learning_course_fragment_empty_button);
            createCourse.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppUtils.openCourseList(mContext);
                }
            });
        }

        // A reused view may still sit in an earlier container, and adding a child that already has
        // a parent throws IllegalStateException.
        ViewGroup parent = (ViewGroup) this.mView.getParent();
        if (parent != null) {
            parent.removeView(this.mView);
        }

        return this.mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.my_learning_course_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {
            // Returns true to consume the click; other items fall through to the base class.
            case R.id.menu_my_learning_course_fragment_create: {
                AppUtils.openCourseList(mContext);
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    protected void onPageSelected()
    {
        super.onPageSelected();
        this.activity.getToolbar().setVisibility(View.VISIBLE);
        this.activity.setToolbarTitleRes(R.string.course_label);

        if (this.presenter.isLoggedIn()) {
            // Posted to mHandler, so the refresh starts on a later pass of the main loop rather
            // than inside this page-selection call.
            this.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshLayout.autoRefresh();
                }
            });
        } else {
            // Logged out: empties the shared list so courses loaded earlier are no longer shown.
            this.presenter.getCourses().clear();
            this.adapter.notifyDataSetChanged();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // position indexes the presenter's list directly because the adapter is built on that
            // same list; the cast expects UcourseEntity entries.
            UcourseEntity entity = (UcourseEntity) presenter.getCourses().get(position);
            AppUtils.openCourseItem(mContext, entity.getId());
        }
    };

    @Override
    public void onRefreshFailed()
    {
        // Closes the refresh header after a failed reload.
        this.refreshLayout.refreshComplete();
    }

    @Override
    public void onLoadMoreFailed()
    {
        // Ends the load-more footer so a later scroll can trigger another load.
        this.listView.getMoreComplete();
    }

    @Override
    public void showNoMoreData()
    {
        this.listView.disableAutoLoad();
    }

    @Override
    public void showHasMore()
    {
        this.listView.enableAutoLoad();
    }

    @Override
    public void notifyDataChanged()
    {
        this.adapter.notifyDataSetChanged();
        this.initialized = true;
    }
}
