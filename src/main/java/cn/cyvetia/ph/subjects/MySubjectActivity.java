/*
 * Lists the subjects for a scope and owner taken from the intent, with SubjectListPresenter
 * holding the list and the paging state. MySubjectListAdapter is built over
 * presenter.getSubjects(), and the click handlers index into that same list by position.
 * Pull-to-refresh calls presenter.refresh and reaching the list end calls presenter.loadMore. The
 * presenter reports back through the view callbacks at the bottom, which stop spinners, switch
 * auto-load and redraw the list. A long press offers deletion or a change of visibility, and the
 * menu opens the issue screen for the same scope and owner. An automatic refresh is posted after
 * the views are built, so the first page loads without a pull.
 */
package cn.cyvetia.ph.subjects;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.entities.UsubjectEntity;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.presenter.subject.SubjectListPresenter;
import cn.cyvetia.subject.adapter.MySubjectListAdapter;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.alertdialogpro.AlertDialogPro;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class MySubjectActivity extends BaseActivity implements SubjectListPresenter.SubjectListView {
    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;
    private MySubjectListAdapter adapter = null;

    private SubjectListPresenter presenter = new SubjectListPresenter(this);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_subject_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_my_subject_activity_issue:
                // Passes the presenter's scope and owner id on, so the new subject is issued in
                // the same context that this list shows.
                AppUtils.openIssueSubject(mContext, presenter.getScope(), presenter.getOwnerId());
                result = true;
                break;
            default:
                // Item ids other than the issue action are left to the base class.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the presenter's power value is saved; the list itself is fetched again by the
        // automatic refresh that initViews always posts.
        outState.putInt("power", presenter.getPower());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);
        initData(savedInstanceState);
        initViews();
    }

    private void initData(Bundle savedInstanceState) {
        mContext = this;
        Intent intent = getIntent();
        // A missing "create_type" extra falls back to scope 0, as in IssueSubjectActivity.
        presenter.setScope(intent.getIntExtra("create_type", 0));
        presenter.setOwnerId(intent.getStringExtra("act_id"));
        // On a first launch there is no saved state, so the presenter keeps its own default power.
        if (savedInstanceState != null) {
            presenter.setPower(savedInstanceState.getInt("power"));
        }
        // The adapter gets the presenter's subject list, and later redraws come from
        // notifyDataChanged.
        adapter = new MySubjectListAdapter(mContext, presenter.getSubjects());
    }

    private void initViews() {
        initToolbar(R.id.common_list_activity_toolbar);
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
        /* init refresh layout */
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A failed refresh ends the spinner through onRefreshFailed.
                presenter.refresh();
            }
        });
        listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                presenter.loadMore();
            }
        });
        listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is used directly as an index into the presenter's list, so the
                // adapter rows must line up with it.
                final UsubjectEntity entity = presenter.getSubjects().get(position);
                AppUtils.openSubjectItem(mContext, entity.getId());
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final UsubjectEntity subject = presenter.getSubjects().get(position);
                AlertDialogPro.Builder dialog = new AlertDialogPro.Builder(mContext);
                // Index 0 of the action array deletes and index 1 changes visibility; any other
                // index does nothing.
                dialog.setItems(R.array.kb_resource_action_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // delete
                                AlertDialogPro.Builder deleteDialog = new AlertDialogPro.Builder(mContext);
                                // A second prompt guards deletion; only its positive button
                                // reaches the presenter.
                                deleteDialog.setMessage("要删除该话题吗？");
                                deleteDialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        presenter.removeSubject(subject);
                                    }
                                });
                                deleteDialog.setNegativeButton(R.string.cancel_label, null);
                                deleteDialog.create().show();
                                break;
                            case 1:
                                // power
                                AlertDialogPro.Builder powerDialog = new AlertDialogPro.Builder(mContext);
                                // Seeds the presenter with the subject's current level so that
                                // confirming without a new choice sends that level back. For
                                // example, a subject at level 1 opens with choice 1 preselected,
                                // and confirming at once updates it to 1.
                                presenter.setPower(AppUtils.clampAccessType(subject.getPower()));
                                powerDialog.setSingleChoiceItems(R.array.power_type_label, AppUtils.clampAccessType(subject.getPower()), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Each tap on a choice overwrites the stored power, so the
                                        // last tap before confirming wins.
                                        presenter.setPower(which);
                                    }
                                });
                                powerDialog.setPositiveButton(R.string.confirm_label, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the subject is passed; the chosen level reaches the
                                        // presenter through the setPower calls above.
                                        presenter.updatePower(subject);
                                    }
                                });
                                powerDialog.setNegativeButton(R.string.cancel_label, null);
                                powerDialog.create().show();
                                break;
                        }
                    }
                });
                // Returning true consumes the long press, so the item click handler does not also
                // fire.
                dialog.show();
                return true;
            }
        });
        // Posted to the handler so that autoRefresh runs after onCreate has returned and the views
        // are attached.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        });
    }

    @Override
    public void onRefreshFailed() {
        // Stops the pull-to-refresh spinner after a failed refresh.
        refreshLayout.refreshComplete();
    }

    @Override
    public void onLoadMoreFailed() {
        // Ends the list's load-more state so that a later scroll can try again.
        listView.getMoreComplete();
    }

    @Override
    public void showNoMoreData() {
        // Turns off auto-load once the presenter reports the last page.
        listView.disableAutoLoad();
    }

    @Override
    public void showHasMore() {
        listView.enableAutoLoad();
    }

    @Override
    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSubjectRemoved(UsubjectEntity entity) {
        Toaster.showSuccess("删除成功");
        // The entity stays in the list but is flagged as deleted (1), and the redraw shows that
        // flag.
        entity.setDeleted(1);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPowerUpdated(UsubjectEntity entity, int power) {
        Toaster.showSuccess("修改权限成功");
        // The local entity takes the new level only after the presenter reports success, so a
        // failed update leaves the row unchanged.
        entity.setPower(power);
        adapter.notifyDataSetChanged();
    }
}
