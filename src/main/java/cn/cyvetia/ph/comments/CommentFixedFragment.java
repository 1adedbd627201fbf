/*
 * Shows a paged list of the newest comments on one target inside a host activity, which must
 * implement FixedListener. The target type and id come from the fragment arguments, and the host
 * may hand over a list header before the view is built. onReady tells the host the list is set up;
 * refresh then requests page 1 and replaces the list, while the load-more footer fetches pageIndex
 * and appends. Comment clicks offer reply, copy and report, and a thumb click toggles praise
 * locally once the server call succeeds.
 */
package cn.cyvetia.ph.comments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter.CommentListAdapter;
import cn.cyvetia.api.CommentApi;
import cn.cyvetia.entities.UcommentEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.Toaster;

import com.alertdialogpro.AlertDialogPro;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentFixedFragment extends Fragment
        implements CommentListAdapter.CommentClickListener {

    private Context mContext = null;
    /**
     * Set in onAttach, which runs before onCreate, so initArgs can already use mContext for the
     * adapter and the clipboard.
     */
    private Activity activity = null;

    private View mView = null;
    /**
     * Supplied by setHeaderView. It takes effect only if set before onCreateView runs initViews.
     */
    private View headerView = null;

    private GetMoreListView listView = null;
    private List<UcommentEntity> entities = null;
    private CommentListAdapter adapter = null;

    private ClipboardManager clipboard = null;

    private String targetId = null;
    private String targetType = null;

    /**
     * One-based page cursor. A refresh resets it to 1 whether or not it returns data, each
     * non-empty page advances it, and an empty load-more leaves it unchanged.
     */
    private int pageIndex = 1;
    private int pageSize = 10;

    /**
     * The host activity, cast in onAttach. Every use is null-checked.
     */
    private FixedListener callback = null;

    /**
     * onReply gets the author's id and label plus the comment id. onReady fires once the list view
     * is set up, onRefreshStart when a refresh request completes, and onLoadFinished when a
     * load-more completes.
     */
    public interface FixedListener {
        void onReply(String toReplyId, String toReplyName, String replyId);
        void onReady();
        void onRefreshStart();
        void onLoadFinished();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.mContext = this.activity;
        try {
            // The cast fails if the host does not implement FixedListener, and the exception is
            // rethrown with the host's name so the mismatch surfaces at attach time.
            callback = (FixedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must CommentFixedCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArgs(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.comment_fixed_fragment, container, false);
        initViews();
        return mView;
    }

    private void initArgs(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The fragment must be created with arguments that hold target_id and target_type; a
        // missing key yields null.
        targetId = args.getString("target_id");
        targetType = args.getString("target_type");
        entities = new ArrayList<UcommentEntity>();
        adapter = new CommentListAdapter(mContext, entities);
        adapter.setClickListener(this);
        clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void initViews() {
        listView = (GetMoreListView) mView.findViewById(R.id.comment_fixed_fragment_list);
        // The header must be added before setAdapter. It is skipped when setHeaderView was not
        // called beforehand.
        if(headerView != null) {
            listView.addHeaderView(headerView);
        }
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                loadComments(false);
            }
        });
        listView.setAdapter(adapter);

        // onReady fires after the adapter and the load-more listener are in place, so the host can
        // call refresh from it.
        if (callback != null) {
            callback.onReady();
        }
    }

    public void setHeaderView(View header) {
        this.headerView = header;
    }

    private void loadComments(final boolean isRefresh) {
        // A refresh forces page 1, and load-more uses pageIndex.
        CommentApi.getComments(targetType, targetId, isRefresh ? 1 : pageIndex, pageSize, new JsonRequestCallback<JSONObject>() {
            @Override
            public void onStart() {

            }

            @Override
            public JSONObject parseResponse(boolean success, int statusCode, Map<String, List<String>> headers,
                    String response) throws JSONException {
                return new JSONObject(response);
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map headers, String tip) {
                if (callback != null) {
                    // On a refresh the host is told through onRefreshStart. On a load-more the
                    // footer is reset and onLoadFinished follows.
                    if (isRefresh) {
                        callback.onRefreshStart();
                    } else {
                        listView.getMoreComplete();
                        callback.onLoadFinished();
                    }
                }
            }

            @Override public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONObject result) throws JSONException {
                // Only the newest key is read. Any hot list or count in the response is unused
                // here, and the entities' target fields are not overwritten.
                List<UcommentEntity> newestComments = (new Gson()).fromJson(result.getString("newest"),
                        new TypeToken<List<UcommentEntity>>() {}.getType());

                // Example: a refresh returning 10 items replaces the list, enables auto-load and
                // leaves pageIndex at 2. A following load-more of 4 appends them, disables
                // auto-load and sets pageIndex to 3.
                if(newestComments.size() != 0) {
                    if (isRefresh) {
                        entities.clear();
                        pageIndex = 1;
                    }
                    entities.addAll(newestComments);
                    adapter.notifyDataSetChanged();

                    if (newestComments.size() == pageSize) {
                        listView.enableAutoLoad();
                    } else {
                        listView.disableAutoLoad();
                    }
                    pageIndex++;
                } else {
                    // An empty refresh empties the list. An empty load-more only stops auto-load.
                    if (isRefresh) {
                        entities.clear();
                        pageIndex = 1;
                        adapter.notifyDataSetChanged();
                    } else {
                        listView.disableAutoLoad();
                    }
                }
            }

            @Override
            public void onError(int statusCode, Map headers, String responseString) {
                // Errors only show a toast. The list and the cursor stay as they were.
                Toaster.showError(mContext, statusCode, responseString, true);
            }
        });
    }

    @Override
    public void onContentClick(View v, final UcommentEntity entity) {
        new AlertDialogPro.Builder(mContext)
                .setItems(R.array.comment_list_item_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // Reply the comment
                                if (callback != null) {
                                    // The argument order is author id, author label, comment id,
                                    // matching FixedListener.onReply.
                                    callback.onReply(entity.getSrc_id(),
                                            entity.getSrc_id_label(),
                                            entity.getId());
                                }
                                break;

                            case 1: // Copy the comment to clipboard
                                // Copies the entity's stored content, not the text shown in the
                                // row.
                                clipboard.setText(entity.getContent());
                                Toaster.show(getString(R.string.copy_success));
                                break;

                            case 2: // Report the comment
                                // The user picks a report reason, and its id is sent as a string
                                // with the comment id.
                                AppUtils.showReportDialog(mContext, new AppUtils.ReportListener() {
                                    @Override
                                    public void onReportSelected(int id) {
                                        CommentApi.reportComment(entity.getId(), String.valueOf(id), new JsonRequestCallback<String>() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public String parseResponse(boolean success, int statusCode,
                                                    Map<String, List<String>> headers, String response) {
                                                return null;
                                            }

                                            @Override
                                            public void onComplete(boolean success, int statusCode, Map headers, String tip) {

                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Map<String, List<String>> headers, String result) {
                                                Toaster.show(getString(R.string.report_success));
                                            }

                                            @Override
                                            public void onError(int statusCode, Map headers, String responseString) {
                                                Toaster.showError(mContext, statusCode, responseString, true);
                                            }
                                        });
                                    }
                                });
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Click the comment item's logo to open the user's page
     */
    @Override
    public void onLogoClick(View v, UcommentEntity entity) {
        // Uses the attached activity as the context for opening the author's page.
        AppUtils.openUserSpace(activity, entity.getSrc_id());
    }

    // Click comment item's thumb view to praise or un-praise the comment
    @Override
    public void onThumbClick(View view, final UcommentEntity entity) {
        // The thumb stays disabled from request start until completion, so repeated taps cannot
        // overlap.
        final View thumb = view;
        CommentApi.praiseComment(entity.getId(), new JsonRequestCallback<String>() {
            @Override
            public void onStart() {
                thumb.setEnabled(false);
            }

            @Override
            public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers,
                    String response) {
                return null;
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map headers, String tip) {
                thumb.setEnabled(true);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String result) {
                // The count and flag are flipped locally to match the server toggle. Example: 3
                // praises with praised 0 become 4 with praised 1, and a second tap restores 3 and
                // 0.
                if (entity.getPraised() == 0) { // Praise the comment
                    entity.setPraises(entity.getPraises() + 1);
                    entity.setPraised((byte) 1);
                    Toaster.show("赞成功");
                } else { // Dis-praise the comment
                    entity.setPraises(entity.getPraises() - 1);
                    entity.setPraised((byte) 0);
                }
                // Both lists live in one adapter here, so a single notify redraws the changed row.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int statusCode, Map headers, String responseString) {
            }
        });
    }

    /**
     * Loads the first page and replaces the list once it succeeds. This is the only entry point for
     * the initial load.
     */
    public void refresh() {
        loadComments(true);
    }

}
