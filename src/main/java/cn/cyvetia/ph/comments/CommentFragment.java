/*
 * Shows one target's comments as a paged list and lets the user post, reply to, copy, report and
 * praise them. The fragment arguments "target_id" and "target_type" pick the target, and onCreate
 * builds the list and adapter before onCreateView wires the views to them. Pull-to-refresh and
 * load-more both go through loadComments, which fills the shared comments list and moves the page
 * counter. replyToId and replyId hold "0" until the reply action sets them, and are reset when the
 * input loses focus or after a post succeeds. The sending flag blocks a second post while one is
 * in flight.
 */
package cn.cyvetia.ph.comments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter.CommentListAdapter;
import cn.cyvetia.api.CommentApi;
import cn.cyvetia.entities.UcommentEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.alertdialogpro.AlertDialogPro;
import com.mivolia.base.util.ValidationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentFragment extends Fragment implements CommentListAdapter.CommentClickListener {
	/**
	 * Set in onAttach, which the Fragment lifecycle runs before onCreate, so initArguments can
	 * already use it.
	 */
	private Context mContext = null;
	private Activity mActivity = null;

	private View mView = null;
	private PtrClassicFrameLayout ptrLayout = null;
	private GetMoreListView listView = null;
	/**
	 * Backs the adapter directly: every change is made on this list and followed by
	 * notifyDataSetChanged.
	 */
	private List<UcommentEntity> comments = null;
	private CommentListAdapter adapter = null;
	private EditText editText = null;
	private ClipboardManager clipboardManager = null;

	private String targetId = null;
	private String targetType = null;
	/** 被回复评论的发布者 */
	private String replyToId = null;
	/** 被回复的评论 */
	private String replyId = null;

	/**
	 * This is the next page to request. A successful refresh resets it to 1, and it only advances
	 * after a page that returned rows.
	 */
	private int page = 1;
	/**
	 * A page that returns exactly this many rows keeps auto-load on; a shorter page turns it off.
	 */
	private int pageSize = 10;

	/**
	 * Set on tap and cleared either after a failed length check or in the post's onComplete, so
	 * taps in between are ignored.
	 */
	private boolean sending = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		mContext = mActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initArguments(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.comment_fragment, container, false);
		initViews();
		return mView;
	}

	/**
	 * 初始化参数
	 */
	private void initArguments(Bundle savedInstanceState) {
		// The fragment must be created with an arguments bundle; getArguments() returning null
		// would make the next line throw.
		Bundle args = getArguments();
		targetId = args.getString("target_id");
		targetType = args.getString("target_type");
		comments = new ArrayList<UcommentEntity>();
		adapter = new CommentListAdapter(mContext, comments);
		adapter.setClickListener(this);
		replyToId = "0";
		replyId = "0";
		clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		ptrLayout = (PtrClassicFrameLayout) mView.findViewById(R.id.comment_fragment_list_container);
		PtrHelper.setupHeader(mContext, ptrLayout);
		// A pull always asks for page 1, whatever the current page value.
		ptrLayout.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				loadComments(true);
			}
		});
		listView = (GetMoreListView) mView.findViewById(R.id.comment_fragment_list);
		listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
			@Override
			public void onLoadMore() {
				loadComments(false);
			}
		});
		listView.setEmptyView(mView.findViewById(R.id.comment_fragment_empty));
		listView.setAdapter(adapter);

		editText = (EditText) mView.findViewById(R.id.comment_action_edit_comment);
		// Leaving the input drops any chosen reply target, so a later send goes out with both ids
		// at "0".
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					replyToId = "0";
					replyId = "0";
				}
			}
		});
		mView.findViewById(R.id.comment_action_button_send).setOnClickListener(sendListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Posted to the main thread's queue 50 ms later instead of called directly, so the refresh
		// starts after this lifecycle callback has returned.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ptrLayout.autoRefresh();
			}
		}, 50L);
	}

	/**
	 * refresh requests page 1; otherwise the stored page is requested. Example: page is 3 and 10
	 * rows come back, so they are appended, auto-load stays on and page becomes 4; with 4 rows,
	 * auto-load turns off and page still becomes 4.
	 */
	private void loadComments(final boolean refresh) {
		CommentApi.getComments(targetType, targetId, refresh ? 1 : page, pageSize, new JsonRequestCallback<JSONObject>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String content) {
				// Ends whichever loading indicator started this request, the pull header for a
				// refresh or the list footer for load-more.
				if (refresh) {
					ptrLayout.refreshComplete();
				} else {
					listView.getMoreComplete();
				}
			}

			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONObject response) throws JSONException {
				// The rows sit as a JSON array under the "newest" key; a body without that key
				// makes getString throw JSONException.
				List<UcommentEntity> newest = new Gson().fromJson(response.getString("newest"), new TypeToken<List<UcommentEntity>>() {
				}.getType());
				if (newest.size() != 0) {
					if (refresh) {
						comments.clear();
						// After the reset to 1, the page++ below leaves 2, so the next load-more
						// asks for the second page.
						page = 1;
					}
					comments.addAll(newest);
					adapter.notifyDataSetChanged();
					if (newest.size() == pageSize) {
						listView.enableAutoLoad();
					} else {
						listView.disableAutoLoad();
					}
					page++;
				} else {
					// An empty refresh clears the list so the empty view shows. An empty load-more
					// keeps the rows and page and only stops further auto-loading.
					if (refresh) {
						comments.clear();
						page = 1;
						adapter.notifyDataSetChanged();
					} else {
						listView.disableAutoLoad();
					}
				}
			}

			@Override
			public void onError(int statusCode, Map<String, List<String>> headers, String content) {
				Toaster.showError(mContext, statusCode, content, true);
			}

			@Override
			public JSONObject parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String content) throws JSONException {
				// Turns the raw body into the JSONObject that onSuccess receives.
				return new JSONObject(content);
			}
		});
	}

	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!sending) {
				sending = true;
				String text = editText.getText().toString();
				// Text that fails the 512 length check is never sent, and the flag is cleared at
				// once so the user can edit and retry.
				if (!ValidationUtils.isWithinMaxLength(text, 512)) {
					sending = false;
					Toaster.showError(getString(R.string.comment_format_error_label));
				} else {
					// With both ids at "0" this posts a top-level comment; after the reply action
					// they carry the replied comment's author and id.
					CommentApi.postComment(targetType, targetId, replyToId, replyId, text, new JsonRequestCallback<String>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String content) {
							sending = false;
						}

						@Override
						public void onSuccess(int statusCode, Map<String, List<String>> headers, String content) {
							Toaster.showSuccess(getString(R.string.comment_success_label));
							// Clears the input and reply target before refreshing, so the next
							// send starts as a plain comment.
							editText.getText().clear();
							replyToId = "0";
							replyId = "0";
							refreshComments();
						}

						@Override
						public void onError(int statusCode, Map<String, List<String>> headers, String content) {
							Toaster.showError(mContext, statusCode, content, true);
						}

						@Override
						public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String content) {
							// The post's response body is not used; onSuccess only needs the
							// status.
							return null;
						}
					});
				}
			}
		}
	};

	@Override
	public void onContentClick(final View view, final UcommentEntity entity) {
		// which is the position in the comment_list_item_action array, and indexes 0, 1 and 2 are
		// handled as reply, copy and report, so the array order must match.
		new AlertDialogPro.Builder(mContext).setItems(R.array.comment_list_item_action, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						// Focusing the input right after setting the ids keeps them; only a later
						// loss of focus resets them.
						replyToId = entity.getSrc_id();
						replyId = entity.getId();
						editText.requestFocus();
						InputMethodManager imeManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imeManager.showSoftInput(editText, 0);
						break;
					case 1:
						// Copies the text shown in the tapped row's view, not a field read from
						// the entity.
						TextView comment = (TextView) view.findViewById(R.id.comment_list_item_text_content);
						clipboardManager.setText(comment.getText());
						Toaster.showSuccess(getString(R.string.copy_success));
						break;
					case 2:
						AppUtils.showReportDialog(mContext, new AppUtils.ReportListener() {
							@Override
							public void onReportSelected(int level) {
								// The chosen report level is sent as its decimal string.
								CommentApi.reportComment(entity.getId(), String.valueOf(level), new JsonRequestCallback<String>() {
									@Override
									public void onStart() {
									}

									@Override
									public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String content) {
									}

									@Override
									public void onSuccess(int statusCode, Map<String, List<String>> headers, String content) {
										Toaster.showSuccess(getString(R.string.report_success));
									}

									@Override
									public void onError(int statusCode, Map<String, List<String>> headers, String content) {
										Toaster.showError(mContext, statusCode, content, true);
									}

									@Override
									public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String content) {
										return null;
									}
								});
							}
						});
						break;
				}
			}
		}).show();
	}

	@Override
	public void onLogoClick(View view, UcommentEntity entity) {
		AppUtils.openUserSpace(mActivity, entity.getSrc_id());
	}

	@Override
	public void onThumbClick(final View view, final UcommentEntity entity) {
		// The thumb view is disabled in onStart and enabled again in onComplete, so it cannot be
		// tapped again while a request is pending.
		CommentApi.praiseComment(entity.getId(), new JsonRequestCallback<String>() {
			@Override
			public void onStart() {
				view.setEnabled(false);
			}

			@Override
			public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String content) {
				view.setEnabled(true);
			}

			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, String content) {
				// The server's reply is ignored and the count is toggled locally from the praised
				// flag. Example: praised 0 with 5 praises becomes 6 and praised 1; a second
				// success takes it back to 5 and 0.
				if (entity.getPraised() == 0) {
					entity.setPraises(entity.getPraises() + 1);
					entity.setPraised((byte) 1);
					Toaster.showSuccess("赞成功");
				} else {
					entity.setPraises(entity.getPraises() - 1);
					entity.setPraised((byte) 0);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(int statusCode, Map<String, List<String>> headers, String content) {
			}

			@Override
			public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String content) {
				return null;
			}
		});
	}

	private void refreshComments() {
		// Goes through the pull header, whose handler calls loadComments(true).
		ptrLayout.autoRefresh();
	}

}
