/*
 * Comment input bar that posts text as a comment on a target id and type, optionally as a reply to
 * a parent. The host activity must implement ActionListener and is told when a post starts and
 * when it succeeds. setTarget sets the target, replyTo switches to reply mode with a custom hint,
 * and resetInput returns to a plain comment with parent id and type "0". The mSending flag stops
 * further taps from starting another request until the current one completes.
 */
package cn.cyvetia.ph.comments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.cyvetia.api.CommentApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.Toaster;
import cn.cyvetia.ph.R;

import com.mivolia.base.util.ValidationUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommentActionFragment extends Fragment {

  private Context mContext = null;
  private Activity mActivity = null;
  private View mView = null;
  private EditText mEditText = null;

  private String mTargetId = null;
  private String mTargetType = null;
  private String mParentId = null;
  private String mParentType = null;
  private boolean mSending = false;
  private ActionListener mCallback = null;

  private View.OnClickListener mSendClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (!mSending) {
        // The flag is set before the checks, so each early return must clear it again or the
        // button would stay blocked.
        mSending = true;
        String text = mEditText.getText().toString();
        if (text.isEmpty()) {
          mSending = false;
          return;
        }
        // Text that fails the 512 length check shows an error and is not sent.
        if (!ValidationUtils.isWithinMaxLength(text, 512)) {
          Toaster.showError(getString(R.string.comment_format_error_label));
          mSending = false;
          return;
        }
        CommentApi.postComment(mTargetType, mTargetId, mParentId, mParentType, text, new JsonRequestCallback<String>() {
          @Override
          public void onStart() {
            if (mCallback != null) {
              mCallback.onCommentStart();
            }
          }

          @Override
          public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String body) {
            // The flag is cleared here rather than in onSuccess or onError, so either outcome
            // frees the button.
            mSending = false;
          }

          @Override
          public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
            Toaster.showSuccess(getString(R.string.comment_success_label));
            resetInput();
            if (mCallback != null) {
              mCallback.onCommentPosted();
            }
          }

          @Override
          public void onError(int statusCode, Map<String, List<String>> headers, String body) {
            Toaster.showError(mContext, statusCode, body, true);
          }

          @Override
          public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String body) {
            return null;
          }
        });
      }
    }
  };

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mActivity = activity;
    mContext = mActivity;
    try {
      // The cast fails at once if the host does not implement ActionListener; setCallback can
      // replace the listener later.
      mCallback = (ActionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must OnCommentActionFragmentCallback");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    readArguments(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.comment_action_fragment, container, false);
    initViews();
    return mView;
  }

  private void readArguments(Bundle savedInstanceState) {
    Bundle args = getArguments();
    if (args != null) {
      this.mTargetId = args.getString("target_id");
      this.mTargetType = args.getString("target_type");
    }
    // Starts with parent id and type "0", the same values resetInput restores after a successful
    // send or a loss of focus.
    this.mParentId = "0";
    this.mParentType = "0";
  }

  private void initViews() {
    mEditText = (EditText) mView.findViewById(R.id.comment_action_fragment_edit_comment);
    mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus discards the typed text and the reply target, not just the hint.
        if (!hasFocus) {
          resetInput();
        }
      }
    });
    View sendButton = mView.findViewById(R.id.comment_action_fragment_button_send);
    sendButton.setOnClickListener(mSendClickListener);
  }

  public void resetInput() {
    mEditText.setHint(getString(R.string.comment_label));
    mEditText.getText().clear();
    mParentId = "0";
    mParentType = "0";
  }

  /**
   * Valid only after onCreateView, since mView is null before then.
   */
  public void setVisibility(int visibility) {
    mView.setVisibility(visibility);
  }

  public void setTarget(String id, String type) {
    this.mTargetType = type;
    this.mTargetId = id;
  }

  public void replyTo(String parentType, String parentId, String nickname) {
    this.mParentType = parentType;
    // The parent values last until resetInput runs, which happens on a successful send or when the
    // field loses focus.
    this.mParentId = parentId;
    mEditText.requestFocus();
    mEditText.setHint(String.format(Locale.getDefault(), getString(R.string.comment_reply_hint), nickname));
    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    // showSoftInput shows the keyboard for the field, and leaves it open if it is already showing.
    imm.showSoftInput(mEditText, 0);
  }

  public void setCallback(ActionListener callback) {
    this.mCallback = callback;
  }

  public interface ActionListener {
    void onCommentStart();

    void onCommentPosted();
  }
}
