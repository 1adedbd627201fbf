/*
 * Shows a form for a new subject's name, visibility level and description, and hands submission to
 * SubjectEditPresenter. The activity acts as that presenter's view: it exposes the field values
 * through getters and reacts to its validation, loading and result callbacks. The intent extras
 * "create_type" and "act_id" are passed to the presenter before any view exists. The description
 * is typed in a separate text-editor screen opened for a result, and the returned text is written
 * back into the field. Leaving with text in either field first asks for confirmation.
 */
package cn.cyvetia.ph.subjects;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.presenter.subject.SubjectEditPresenter;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.Toaster;

import com.alertdialogpro.AlertDialogPro;

public class IssueSubjectActivity extends BaseActivity implements SubjectEditPresenter.SubjectEditView {

    private EditText nameEdit = null;
    private RadioGroup powerGroup = null;
    private EditText descEdit = null;
    private ProgressButton confirmButton = null;

    /**
     * Built in the field initializer with this activity as its view, so the presenter exists
     * before onCreate reads the intent into it.
     */
    private SubjectEditPresenter presenter = new SubjectEditPresenter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_subject_activity);
        // Intent data goes first so the presenter already has its scope and owner id before the
        // confirm button can call submit.
        initIntentData();
        initViews();
    }

    private void initIntentData() {
        // mContext is inherited; it must be set here because the back-press dialog is built on it.
        mContext = this;
        Intent intent = getIntent();
        // A missing "create_type" extra falls back to scope 0.
        presenter.setScope(intent.getIntExtra("create_type", 0));
        presenter.setOwnerId(intent.getStringExtra("act_id"));
    }

    private void initViews() {
        initToolbar(R.id.issue_subject_activity_toolbar);
        nameEdit = (EditText) findViewById(R.id.issue_subject_activity_edit_name);
        powerGroup = (RadioGroup) findViewById(R.id.issue_subject_activity_radio_group_power);
        descEdit = (EditText) findViewById(R.id.issue_subject_activity_edit_desc1);
        descEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current description text is passed in so editing resumes from it; the reply
                // comes back to onActivityResult under descRequestCode.
                AppUtils.openTextEditor(activity2, 1, 10000,
                        R.string.issue_subject_activity_desc1_error_label, R.string.issue_subject_activity_desc1_label,
                        R.string.issue_subject_activity_desc1_hint, descEdit.getText().toString(), descRequestCode);
            }
        });
        confirmButton = (ProgressButton) findViewById(R.id.issue_subject_activity_button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.submit();
            }
        });
    }

    /**
     * Final and given a constant value, so it can serve as a case label in onActivityResult.
     */
    private final int descRequestCode = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled editor leaves the description field as it was.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case descRequestCode:
                // The editor returns its text under the "text" extra, which replaces the field
                // contents.
                String desc1 = data.getStringExtra("text");
                descEdit.setText(desc1);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits at once only when both name and description are empty; any text in either one
        // brings up the discard prompt.
        if (TextUtils.isEmpty(nameEdit.getText().toString()) && TextUtils.isEmpty(descEdit.getText().toString())) {
            super.onBackPressed();
        } else {
            AlertDialogPro.Builder dialog = new AlertDialogPro.Builder(mContext);
            dialog.setMessage(R.string.issue_subject_activity_close_prompt_label);
            // No listener, so "continue editing" just closes the dialog and keeps the form.
            dialog.setPositiveButton(R.string.continue_edit_label, null);
            dialog.setNegativeButton(R.string.discard_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Discard closes the screen without submitting anything.
                    finish();
                }
            });
            dialog.create().show();
        }
    }

    @Override
    public String getName() {
        return nameEdit.getText().toString();
    }

    @Override
    public void showNameInvalid() {
        Toaster.showError(getString(R.string.issue_subject_activity_name_error_label));
    }

    @Override
    public int getPower() {
        // Maps the checked button to a level: private gives 0, friend gives 1, and any other id,
        // including -1 when nothing is checked, gives 2.
        int checkedId = powerGroup.getCheckedRadioButtonId();
        int power;
        switch (checkedId) {
            case R.id.issue_subject_activity_radio_group_power_private:
                power = 0;
                break;
            case R.id.issue_subject_activity_radio_group_power_friend:
                power = 1;
                break;
            default:
                power = 2;
                break;
        }
        return power;
    }

    @Override
    public String getDesc1() {
        return descEdit.getText().toString();
    }

    @Override
    public void showDescEmpty() {
        Toaster.showError(getString(R.string.issue_subject_activity_desc1_empty_error));
    }

    @Override
    public void showDescInvalid() {
        Toaster.showError(getString(R.string.issue_subject_activity_desc1_error_label));
    }

    @Override
    public void showLoading() {
        confirmButton.showLoadingState();
    }

    @Override
    public void onSubmitFailed() {
        // Restores the button from its loading state so the user can try again.
        confirmButton.showNormalState();
    }

    @Override
    public void onSubmitSuccess() {
        Toaster.showSuccess(getString(R.string.issue_success_label));
        // On success the screen closes itself after the toast.
        finish();
    }
}
