/*
 * Shows a user's profile and, when the shown user is the signed-in one, lets them edit each field
 * and their account type. On create, the profile id is taken from the intent or falls back to the
 * current user. The views are then bound, and a pull-to-refresh that starts itself loads the
 * profile through UserApi.getUserInfo and fills every row. Edits are made in dialogs, option and
 * date pickers, or child activities, and are sent through UserApi.updateUser, mostly with
 * UpdateTextCallback, so a row's text changes only after the server accepts it. The numeric
 * userType, set on load or from the options menu, decides through applyUserType which rows are
 * shown and how they are labelled.
 */
package cn.cyvetia.ph.users;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;
import cn.qqtheme.framework.picker.OptionPicker;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.AddressActivity;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.TextareaActivity;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.alertdialogpro.AlertDialogPro;
import com.mivolia.base.util.DateUtils;
import com.mivolia.base.util.DensityUtil;
import com.mivolia.base.util.ValidationUtils;
import com.google.gson.Gson;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserInfoActivity extends BaseActivity {

    /**
     * Set to the activity itself in initData; dialogs, pickers, callbacks and the refresh header
     * all use it, so initData must run before initViews.
     */
    private Context mContext = null;

    /**
     * Created in initData and used only to inflate the single-field edit dialogs.
     */
    private LayoutInflater inflater = null;

    private PtrClassicFrameLayout ptrLayout = null;
    private ScrollView scrollContent = null;

    private TextView userTypeText = null;
    /**
     * Display names loaded from R.array.user_info_user_type_action; index i names user type i + 1,
     * the same mapping the type menu uses when it sends which + 1.
     */
    private CharSequence userTypeNames[] = null;

    private TextView nicknameText = null;
    private TextView pointText = null;
    private TextView nameLabelText = null;
    private TextView nameText = null;
    private View sexRow = null;
    private TextView sexText = null;
    private View birthdayRow = null;
    private TextView birthdayText = null;
    /**
     * Created on the first birthday edit and reused afterwards; each showing sets its range,
     * selection and listener again.
     */
    private DatePicker datePicker = null;
    private View workingLifeRow = null;
    private TextView workingLifeText = null;
    /**
     * Created on the first working-life tap and reused, so its starting selection is taken only
     * from the text shown at that first tap.
     */
    private OptionPicker workingLifePicker = null;
    /**
     * Loaded once from resources and shared by the picker and by the clamp in requestUserInfo,
     * which both index into it.
     */
    private String[] workingLifeOptions = null;
    private View addressRow = null;
    private TextView addressLabelText = null;
    private TextView addressText = null;
    private View projectsRow = null;
    private TextView projectsLabelText = null;
    private TextView projectsText = null;
    private View contactNameRow = null;
    private TextView contactNameText = null;
    private View contactPhoneRow = null;
    private TextView contactPhoneText = null;
    private TextView desc1Text = null;
    private TextView show1Text = null;

    /**
     * True until the first successful load; the refresh handler passes its inverse to
     * requestUserInfo as fromUser.
     */
    private boolean firstLoad = true;

    /**
     * Id of the profile on screen; the click listener and the options menu compare it with the
     * current user before allowing any edit.
     */
    private String id = null;
    /**
     * Numeric account type from the server or from the type menu; 0 until the first load. It
     * selects the row layout in applyUserType, the name hint and the projects title.
     */
    private int userType = 0;
    /**
     * Raw address string as loaded or as returned by AddressActivity; the row shows only
     * AppUtils.splitLocationLabel of it.
     */
    private String address = null;

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, so each
     * must stay distinct.
     */
    private final int addressRequest = 100;
    private final int desc1Request = 200;
    private final int show1Request = 300;
    private final int projectsRequest = 400;

    /**
     * Dispatches taps on the editable rows by view id. Each case either opens an input and sends
     * one field through UserApi.updateUser, or starts a child activity whose result arrives in
     * onActivityResult.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onClick(View v) {
            // On another user's profile every row is read-only: taps return before any dialog or
            // activity opens.
            if (!UserApi.getInstance().isCurrentUser(id)) {
                return;
            }
            Intent intent = null;
            switch (v.getId()) {
                case R.id.user_info_relative_nickname:
                    AlertDialogPro.Builder inputDialog =
                            new AlertDialogPro.Builder(mContext);
                    // The inflated EditText is the whole dialog view; it loses its background,
                    // gets 10 dp of padding converted to pixels, and starts with the nickname
                    // shown now.
                    final EditText input = (EditText) inflater.inflate(
                            R.layout.user_info_nickname_text_dialog, null);
                    // SDK versions above 16 call setBackground and older ones fall back to the
                    // deprecated setBackgroundDrawable; the TargetApi annotation on onClick lets
                    // the newer call compile.
                    if (Build.VERSION.SDK_INT > 16) {
                        input.setBackground(null);
                    } else {
                        input.setBackgroundDrawable(null);
                    }
                    int padding = DensityUtil.dip2px(mContext, 10);
                    input.setPadding(padding, padding, padding, padding);
                    input.setText(nicknameText.getText());
                    inputDialog.setView(input);
                    inputDialog.setPositiveButton(R.string.confirm_label,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String text = input.getText().toString();
                                    // A nickname that fails the username check only shows a toast;
                                    // no request is sent.
                                    if (!ValidationUtils.isValidUsernameDefault(text)) {
                                        Toaster.show(getString(R.string.register_nickname_error));
                                        return;
                                    }
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("nickname", text);
                                    // The nickname row takes the new text only when the server
                                    // reports success.
                                    UserApi.updateUser(params,
                                            new UpdateTextCallback(mContext, nicknameText, text));
                                }
                            });
                    // Cancel has no listener, so closing the dialog that way sends nothing.
                    inputDialog.setNegativeButton(R.string.cancel_label, null);
                    inputDialog.show();
                    break;

                case R.id.user_info_relative_name:
                    AlertDialogPro.Builder formDialog =
                            new AlertDialogPro.Builder(mContext);
                    final EditText form = (EditText) inflater.inflate(
                            R.layout.user_info_name_text_dialog, null);
                    // Training (3) and club (4) accounts get their own name hint; every other type
                    // uses the personal name hint.
                    switch (userType) {
                        case 3:
                            form.setHint(R.string.user_info_training_name_label);
                            break;
                        case 4:
                            form.setHint(R.string.user_info_club_name_label);
                            break;
                        default:
                            form.setHint(R.string.user_info_name_label);
                            break;
                    }
                    if (Build.VERSION.SDK_INT > 16) {
                        form.setBackground(null);
                    } else {
                        form.setBackgroundDrawable(null);
                    }
                    int namePadding = DensityUtil.dip2px(mContext, 10);
                    form.setPadding(namePadding, namePadding, namePadding, namePadding);
                    form.setText(nameText.getText());
                    formDialog.setView(form);
                    formDialog.setPositiveButton(R.string.confirm_label,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String text = form.getText().toString();
                                    // Text that fails the 32-character length check is rejected
                                    // with a toast; the contact name below uses the same check and
                                    // message.
                                    if (!ValidationUtils.isWithinMaxLength(text, 32)) {
                                        Toaster.show(getString(R.string.name_error_label));
                                        return;
                                    }
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("name", text);
                                    UserApi.updateUser(params,
                                            new UpdateTextCallback(mContext, nameText, text));
                                }
                            });
                    formDialog.setNegativeButton(R.string.cancel_label, null);
                    formDialog.create().show();
                    break;

                case R.id.user_info_relative_sex:
                    // A new picker is built on every tap, and its selection is matched against the
                    // sex label shown now.
                    OptionPicker picker = new OptionPicker(
                            (Activity) mContext, getResources().getStringArray(R.array.sex_label));
                    picker.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
                    picker.setLineColor(ContextCompat.getColor(mContext, R.color.light_gray));
                    picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
                        @Override
                        public void onOptionPicked(int i, String s) {
                            Map<String, String> params = new HashMap<String, String>();
                            // The server receives the picked index as the sex value, while the row
                            // shows the picked label on success.
                            params.put("sex", String.valueOf(i));
                            UserApi.updateUser(params,
                                    new UpdateTextCallback(mContext, sexText, s));
                        }
                    });
                    picker.setSelectedItem(sexText.getText().toString());
                    picker.show();
                    break;

                case R.id.user_info_relative_birthday:
                    showBirthdayPicker(birthdayText);
                    break;

                case R.id.user_info_relative_working_life:
                    // The options and picker are built only on the first tap; later taps show the
                    // same picker again.
                    if (workingLifePicker == null) {
                        initWorkingLifeOptions();
                        workingLifePicker = new OptionPicker(
                                (Activity) mContext, workingLifeOptions);
                        workingLifePicker.setOffset(2);
                        workingLifePicker.setSelectedItem(workingLifeText.getText().toString());
                        workingLifePicker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
                            @Override
                            public void onOptionPicked(int i, String s) {
                                Map<String, String> params = new HashMap<String, String>();
                                // The stored working life is the option index i; requestUserInfo
                                // maps it back by indexing workingLifeOptions.
                                params.put("working_life", String.valueOf(i));
                                UserApi.updateUser(params,
                                        new UpdateTextCallback(mContext, workingLifeText, s));
                            }
                        });
                    }
                    workingLifePicker.show();
                    break;

                case R.id.user_info_relative_address:
                    // The chosen address comes back in onActivityResult under addressRequest.
                    intent = new Intent(mContext, AddressActivity.class);
                    startActivityForResult(intent, addressRequest);
                    break;

                case R.id.user_info_relative_projects:
                    intent = new Intent(mContext, TextareaActivity.class);
                    // TextareaActivity receives the field name, its maximum length (1024 here), an
                    // error string and the current text; this activity only shows the text it
                    // returns.
                    intent.putExtra("command", 2);
                    intent.putExtra("field", "projects");
                    intent.putExtra("length", 1024);
                    intent.putExtra("error", R.string.text_error_label);
                    String prefix = getString(R.string.edit_label);
                    String title = "";
                    // The title depends on the account type; types other than 2, 3 and 4 return
                    // before anything is started, and applyUserType keeps the projects row hidden
                    // for types 0 and 1.
                    switch (userType) {
                        case 2:
                            title = prefix + getString(R.string.user_info_teaching_course_label);
                            break;
                        case 3:
                            title = prefix + getString(R.string.user_info_training_projects_label);
                            break;
                        case 4:
                            title = prefix + getString(R.string.user_info_club_projects_label);
                            break;
                        default:
                            return;
                    }
                    intent.putExtra("title", title);
                    intent.putExtra("create_type", 2);
                    intent.putExtra("text", projectsText.getText().toString());
                    startActivityForResult(intent, projectsRequest);
                    break;

                case R.id.user_info_relative_contact_name:
                    AlertDialogPro.Builder contactNameDialog =
                            new AlertDialogPro.Builder(mContext);
                    final EditText contactNameInput = (EditText) inflater.inflate(
                            R.layout.user_info_name_text_dialog, null);
                    // Reuses the name dialog layout, but with a contact-name hint.
                    contactNameInput.setHint(R.string.user_info_contact_name_label);
                    if (Build.VERSION.SDK_INT > 16) {
                        contactNameInput.setBackground(null);
                    } else {
                        contactNameInput.setBackgroundDrawable(null);
                    }
                    int contactNamePadding = DensityUtil.dip2px(mContext, 10);
                    contactNameInput.setPadding(contactNamePadding, contactNamePadding, contactNamePadding, contactNamePadding);
                    contactNameInput.setText(contactNameText.getText());
                    contactNameDialog.setView(contactNameInput);
                    contactNameDialog.setPositiveButton(R.string.confirm_label,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String text = contactNameInput.getText().toString();
                                    if (!ValidationUtils.isWithinMaxLength(text, 32)) {
                                        Toaster.show(getString(R.string.name_error_label));
                                        return;
                                    }
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("contact_name", text);
                                    UserApi.updateUser(params,
                                            new UpdateTextCallback(mContext, contactNameText, text));
                                }
                            });
                    contactNameDialog.setNegativeButton(R.string.cancel_label, null);
                    contactNameDialog.create().show();
                    break;

                case R.id.user_info_relative_contact_phone:
                    AlertDialogPro.Builder contactPhoneDialog =
                            new AlertDialogPro.Builder(mContext);
                    // Uses the phone dialog layout, prefilled with the contact phone shown now.
                    final EditText contactPhoneInput = (EditText) inflater.inflate(
                            R.layout.user_info_phone_text_dialog, null);
                    contactPhoneInput.setHint(R.string.user_info_contact_phone_label);
                    if (Build.VERSION.SDK_INT > 16) {
                        contactPhoneInput.setBackground(null);
                    } else {
                        contactPhoneInput.setBackgroundDrawable(null);
                    }
                    int contactPhonePadding = DensityUtil.dip2px(mContext, 10);
                    contactPhoneInput.setPadding(contactPhonePadding, contactPhonePadding, contactPhonePadding, contactPhonePadding);
                    contactPhoneInput.setText(contactPhoneText.getText());
                    contactPhoneDialog.setView(contactPhoneInput);
                    contactPhoneDialog.setPositiveButton(R.string.confirm_label,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String text = contactPhoneInput.getText().toString();
                                    // A number that fails the phone check shows the registration
                                    // phone error and sends nothing.
                                    if (!ValidationUtils.isValidPhoneNumber(text)) {
                                        Toaster.show(getString(R.string.register_phone_error));
                                        return;
                                    }
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("contact_phone", text);
                                    UserApi.updateUser(params,
                                            new UpdateTextCallback(
                                                    mContext, contactPhoneText, text));
                                }
                            });
                    contactPhoneDialog.setNegativeButton(R.string.cancel_label, null);
                    contactPhoneDialog.create().show();
                    break;

                case R.id.user_info_relative_desc1:
                    // Same TextareaActivity flow as projects, for desc1 with a 512 limit and a
                    // fixed title resource; show1 below uses 128.
                    intent = new Intent(mContext, TextareaActivity.class);
                    intent.putExtra("command", 2);
                    intent.putExtra("field", "desc1");
                    intent.putExtra("length", 512);
                    intent.putExtra("error", R.string.desc1_error_label);
                    intent.putExtra("title", R.string.user_info_edit_desc1_label);
                    intent.putExtra("create_type", 2);
                    intent.putExtra("text", desc1Text.getText().toString());
                    startActivityForResult(intent, desc1Request);
                    break;

                case R.id.user_info_relative_show1:
                    intent = new Intent(mContext, TextareaActivity.class);
                    intent.putExtra("command", 2);
                    intent.putExtra("field", "show1");
                    intent.putExtra("length", 128);
                    intent.putExtra("error", R.string.show1_error_label);
                    intent.putExtra("title", R.string.user_info_edit_show1_label);
                    intent.putExtra("create_type", 2);
                    intent.putExtra("text", show1Text.getText().toString());
                    startActivityForResult(intent, show1Request);
                    break;
            }

        }
    };

    /**
     * Callback for single-field updates: it holds the row and the text to show, writes that text
     * into the row when the request succeeds, and shows an error toast otherwise. Being static, it
     * reaches the screen only through the context and view passed in.
     */
    public static class UpdateTextCallback implements JsonRequestCallback<String> {
        private Context mContext = null;
        private TextView textView = null;
        private String text = null;

        public UpdateTextCallback(Context context, TextView tv, String text) {
            this.mContext = context;
            this.textView = tv;
            this.text = text;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onComplete(boolean isSuccess, int statusCode, Map headers, String response) {
        }

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
            // The text was fixed when the callback was created; nothing from the response is
            // shown.
            textView.setText(text);
        }

        @Override
        public void onError(int statusCode, Map headers, String response) {
            // The row keeps its old text; the toast gets the status code and response body.
            Toaster.showError(mContext, statusCode, response, true);
        }

        /**
         * Returns null, so the body of a reply is never parsed for these updates.
         */
        @Override
        public String parseResponse(boolean isSuccess, int statusCode, Map<String, List<String>> headers, String response) {
            return null;
        }
    }

    /**
     * The menu is inflated only for the current user; returning true still lets the empty menu be
     * shown for others.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (UserApi.getInstance().isCurrentUser(id)) {
            getMenuInflater().inflate(R.menu.user_info_activity, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here are consumed; any other item goes to the superclass, whose answer is
        // returned.
        boolean toConsume = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.menu_user_info_modify_user_type:
                AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
                // The list shows the same names as userTypeNames; picking position which asks for
                // user type which + 1, so the first item is type 1.
                builder.setItems(R.array.user_info_user_type_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Picking the current type sends nothing; for example, with userType 2,
                        // the second item (which 1) returns at once.
                        if (userType == which + 1) {
                            return;
                        }
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_type", String.valueOf(which + 1));
                        UserApi.updateUser(params, new JsonRequestCallback<String>() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onComplete(boolean isSuccess, int statusCode, Map headers, String response) {

                            }

                            @Override
                            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                                // Local state changes only after the server accepts the new type.
                                userType = which + 1;
                                userTypeText.setText(userTypeNames[which]);
                                userTypeText.setVisibility(View.VISIBLE);
                                // applyUserType returns false for the types it handles, so a
                                // successful change to such a type relabels the rows and empties
                                // the name, address, projects, contact name and contact phone
                                // rows. For an unhandled type the upgrade toast shows and those
                                // rows keep their text.
                                if (!applyUserType(userType)) {
                                    nameText.setText("");
                                    addressText.setText("");
                                    projectsText.setText("");
                                    contactNameText.setText("");
                                    contactPhoneText.setText("");
                                }
                            }

                            @Override
                            public void onError(int statusCode, Map headers, String response) {
                                Toaster.showError(mContext, statusCode, response, true);
                            }

                            @Override
                            public String parseResponse(boolean isSuccess, int statusCode, Map<String, List<String>> headers, String response) {
                                return null;
                            }
                        });
                    }
                });
                builder.show();
                break;
            case R.id.menu_user_info_modify_password:
                // Opens SetPasswordActivity in modify mode through the is_modify extra.
                intent = new Intent(mContext, SetPasswordActivity.class);
                intent.putExtra("is_modify", true);
                startActivity(intent);
                break;
            default:
                toConsume = super.onOptionsItemSelected(item);
                break;
        }
        return toConsume;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must come before initViews because view setup uses mContext and the click
        // handler relies on id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_activity);
        initData(savedInstanceState);
        initViews();
    }

    /**
     * Resolves the profile id: a missing or empty "id" extra means the current user's own profile,
     * read from UserApi.getInstance().getUser().
     */
    private void initData(Bundle savedInstanceState) {
        this.mContext = this;
        this.id = getIntent().getStringExtra("id");
        if (TextUtils.isEmpty(id)) {
            id = UserApi.getInstance().getUser().getId();
        }
        inflater = LayoutInflater.from(mContext);
        userTypeNames = mContext.getResources().getTextArray(R.array.user_info_user_type_action);
    }

    /**
     * Binds every row, gives each editable row the shared click listener, and schedules the first
     * load.
     */
    private void initViews() {
        initToolbar(R.id.user_info_activity_toolbar);

        ptrLayout = (PtrClassicFrameLayout) findViewById(R.id.user_info_activity_container);
        PtrHelper.setupHeader(mContext, ptrLayout);
        ptrLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The first refresh calls requestUserInfo(false); refreshes after a successful
                // load call it with true.
                if (!firstLoad) {
                    requestUserInfo(true);
                } else {
                    requestUserInfo(false);
                }
            }
        });

        scrollContent = (ScrollView) findViewById(R.id.user_info_activity_scroll_content);
        // Content stays hidden until requestUserInfo has filled every row after a successful load.
        scrollContent.setVisibility(View.GONE);

        userTypeText = (TextView) findViewById(R.id.user_info_user_type);

        findViewById(R.id.user_info_relative_nickname).setOnClickListener(clickListener);
        nicknameText = (TextView) findViewById(R.id.user_info_text_nickname);
        pointText = (TextView) findViewById(R.id.user_info_text_point);
        findViewById(R.id.user_info_relative_name).setOnClickListener(clickListener);
        nameLabelText = (TextView) findViewById(R.id.user_info_text_name_label);
        nameText = (TextView) findViewById(R.id.user_info_text_name);

        sexRow = findViewById(R.id.user_info_relative_sex);
        sexRow.setOnClickListener(clickListener);
        sexText = (TextView) findViewById(R.id.user_info_text_sex);

        birthdayRow = findViewById(R.id.user_info_relative_birthday);
        birthdayRow.setOnClickListener(clickListener);
        birthdayText = (TextView) findViewById(R.id.user_info_text_birthday);

        workingLifeRow = findViewById(R.id.user_info_relative_working_life);
        workingLifeRow.setOnClickListener(clickListener);
        workingLifeText = (TextView) findViewById(R.id.user_info_text_working_life);

        addressRow = findViewById(R.id.user_info_relative_address);
        addressRow.setOnClickListener(clickListener);
        addressLabelText = (TextView) findViewById(R.id.user_info_text_address_label);
        addressText = (TextView) findViewById(R.id.user_info_text_address);

        projectsRow = findViewById(R.id.user_info_relative_projects);
        projectsRow.setOnClickListener(clickListener);
        projectsLabelText = (TextView) findViewById(R.id.user_info_text_projects_label);
        projectsText = (TextView) findViewById(R.id.user_info_text_projects);

        contactNameRow = findViewById(R.id.user_info_relative_contact_name);
        contactNameRow.setOnClickListener(clickListener);
        contactNameText = (TextView) findViewById(R.id.user_info_text_contact_name);

        contactPhoneRow = findViewById(R.id.user_info_relative_contact_phone);
        contactPhoneRow.setOnClickListener(clickListener);
        contactPhoneText = (TextView) findViewById(R.id.user_info_text_contact_phone);

        desc1Text = (TextView) findViewById(R.id.user_info_text_desc1);
        findViewById(R.id.user_info_relative_desc1).setOnClickListener(clickListener);
        show1Text = (TextView) findViewById(R.id.user_info_text_show1);
        findViewById(R.id.user_info_relative_show1).setOnClickListener(clickListener);

        // autoRefresh runs the handler above, which issues the first request; it is posted on
        // mHandler with a 50 ms delay rather than called directly.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrLayout.autoRefresh();
            }
        }, 50);
    }

    /**
     * Opens the shared date picker at the date in tv, or at today when that text is empty,
     * unparsable or not in the past, and sends the picked date as yyyy-MM-dd.
     */
    private void showBirthdayPicker(final TextView tv) {
        String birthday = tv.getText().toString();
        long millis = 0;
        // The millis from DateUtils are used only when SimpleDateFormat also reads the text as
        // yyyy-MM-dd, which this flag records.
        boolean parsed = false;
        if (!TextUtils.isEmpty(birthday)) {
            millis = DateUtils.parseLocalToMillis(birthday, "yyyy-MM-dd");
            parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .parse(birthday, new ParsePosition(0)) != null;
        }
        Time time = new Time();
        time.setToNow();
        // Example: "1990-05-17" parses and is before now, so time moves to it and the picker opens
        // at 1990, 5, 17; a future date or unreadable text leaves it at today.
        if (parsed && millis < time.toMillis(false)) {
            time.set(millis);
        }
        int year = time.year;
        int month = time.month + 1; // 从0开始
        int monthDay = time.monthDay;

        if (datePicker == null) {
            datePicker = new DatePicker(this);
        }
        // time is reset to now so the upper bound is the current year rather than the birthday's
        // year; selectable years run from 1900 to it.
        time.setToNow();
        int yearCurrent = time.year;
        datePicker.setRange(1900, yearCurrent);
        datePicker.setSelectedItem(year, month, monthDay);
        // The listener is replaced on every showing, since the picker object is reused.
        datePicker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                try {
                    // Pads month and day to two digits: picker values "1990", "5", "7" give
                    // "1990-05-07".
                    String text = String.format(
                            "%d-%02d-%02d", Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day));
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("birthday", text);
                    UserApi.updateUser(params,
                            new UpdateTextCallback(mContext, birthdayText, text));
                } catch (Exception e) {
                }
            }
        });
        datePicker.show();
    }

    /**
     * Loads the options only once; later calls keep the first array.
     */
    private void initWorkingLifeOptions() {
        if (workingLifeOptions != null) {
            return;
        }
        workingLifeOptions = getResources().getStringArray(R.array.user_info_working_life_options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored here; the superclass still receives every
        // result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case addressRequest:
                    // address is stored before the request, so it holds the new value even if the
                    // update fails, while the row changes only on success.
                    address = data.getStringExtra("address");
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("address", address);
                    UserApi.updateUser(params, new UpdateTextCallback(
                            mContext, addressText, AppUtils.splitLocationLabel(address)));
                    break;
                case desc1Request:
                    // The returned text is shown as it is; this activity sends no update for
                    // desc1, show1 or projects.
                    String desc1 = data.getStringExtra("text");
                    desc1Text.setText(desc1);
                    break;
                case show1Request:
                    String show1 = data.getStringExtra("text");
                    show1Text.setText(show1);
                    break;
                case projectsRequest:
                    String projects = data.getStringExtra("text");
                    projectsText.setText(projects);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the listed fields for id, passing fromUser straight to UserApi.getUserInfo. The
     * response is parsed with Gson into a UserEntity, and onComplete stops the refresh indicator.
     */
    private void requestUserInfo(final boolean fromUser) {
        UserApi.getUserInfo(fromUser, id, "user_type,nickname,point,name,sex,birthday,working_life,"
                + "address,projects,contact_name,contact_phone,desc1,show1", new JsonRequestCallback<UserEntity>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(boolean isSuccess, int statusCode, Map headers, String response) {
                // Ends the pull-to-refresh animation started by autoRefresh or by the user's pull.
                ptrLayout.refreshComplete();
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, UserEntity user) {
                nicknameText.setText(user.getNickname());
                pointText.setText("" + user.getPoint());
                userType = user.getUser_type();
                // An unsupported type closes the activity before any other row is filled.
                boolean unsupported = applyUserType(userType);
                if (unsupported) {
                    finish();
                    return;
                }
                // The type label is shown only on one's own profile and only when userType is
                // between 1 and the length of userTypeNames; for example, type 3 shows
                // userTypeNames[2].
                if (!UserApi.getInstance().isCurrentUser(id)) {
                    userTypeText.setVisibility(View.GONE);
                } else if (userType > 0 && userType <= userTypeNames.length) {
                    userTypeText.setVisibility(View.VISIBLE);
                    userTypeText.setText(userTypeNames[userType - 1]);
                } else {
                    userTypeText.setVisibility(View.GONE);
                }
                nameText.setText(user.getName());
                // Sex 1 and 2 map to male and female; any other value, including 0, shows unknown.
                int resId = R.string.sex_unknown;
                switch (user.getSex()) {
                    case 1:
                        resId = R.string.sex_male;
                        break;
                    case 2:
                        resId = R.string.sex_female;
                        break;
                }
                sexText.setText(resId);
                birthdayText.setText(user.getBirthday());
                // Loads the options here too, because they may not exist yet if the picker was
                // never opened.
                initWorkingLifeOptions();
                int workingLife = user.getWorking_life();
                // The stored value is clamped into the options range: with 10 options, -1 shows
                // option 0 and 15 shows option 9.
                if (workingLife < 0) {
                    workingLife = 0;
                } else if (workingLife >= workingLifeOptions.length) {
                    workingLife = workingLifeOptions.length - 1;
                }
                workingLifeText.setText(workingLifeOptions[workingLife]);
                address = user.getAddress();
                addressText.setText(AppUtils.splitLocationLabel(address));
                projectsText.setText(user.getProjects());
                contactNameText.setText(user.getContact_name());
                contactPhoneText.setText(user.getContact_phone());
                desc1Text.setText(user.getDesc1());
                show1Text.setText(user.getShow1());
                // Content becomes visible only now, and firstLoad turns false so that later
                // refreshes pass fromUser as true.
                scrollContent.setVisibility(View.VISIBLE);
                firstLoad = false;
            }

            @Override
            public void onError(int statusCode, Map headers, String response) {
                Toaster.showError(mContext, statusCode, response, true);
            }

            @Override
            public UserEntity parseResponse(boolean isSuccess, int statusCode, Map<String, List<String>> headers, String response) {
                // A new Gson parses the raw JSON into a UserEntity, which onSuccess then receives.
                return new Gson().fromJson(response, UserEntity.class);
            }

        });
    }

    // Returns true when this version does not support the given user type.
    private boolean applyUserType(int userType) {
        // Types 0 to 4 each set the name and address labels and show or hide the sex, birthday,
        // working-life, projects and contact rows; any other type hits the default branch and
        // shows the upgrade toast.
        boolean unsupported = false;
        switch (userType) {
            // Type 0 shows the personal rows without working life, projects or contact rows.
            case 0:
                nameLabelText.setText(R.string.user_info_name_label);
                sexRow.setVisibility(View.VISIBLE);
                birthdayRow.setVisibility(View.VISIBLE);
                workingLifeRow.setVisibility(View.GONE);
                addressLabelText.setText(R.string.user_info_address_label);
                projectsRow.setVisibility(View.GONE);
                contactNameRow.setVisibility(View.GONE);
                contactPhoneRow.setVisibility(View.GONE);
                break;
            // Type 1 is type 0 plus the working-life row.
            case 1:
                nameLabelText.setText(R.string.user_info_name_label);
                sexRow.setVisibility(View.VISIBLE);
                birthdayRow.setVisibility(View.VISIBLE);
                workingLifeRow.setVisibility(View.VISIBLE);
                addressLabelText.setText(R.string.user_info_address_label);
                projectsRow.setVisibility(View.GONE);
                contactNameRow.setVisibility(View.GONE);
                contactPhoneRow.setVisibility(View.GONE);
                break;
            // Type 2 also shows projects, labelled as the teaching course.
            case 2:
                nameLabelText.setText(R.string.user_info_name_label);
                sexRow.setVisibility(View.VISIBLE);
                birthdayRow.setVisibility(View.VISIBLE);
                workingLifeRow.setVisibility(View.VISIBLE);
                addressLabelText.setText(R.string.user_info_address_label);
                projectsRow.setVisibility(View.VISIBLE);
                projectsLabelText.setText(R.string.user_info_teaching_course_label);
                contactNameRow.setVisibility(View.GONE);
                contactPhoneRow.setVisibility(View.GONE);
                break;
            // Type 3 hides sex, birthday and working life, uses training labels, and shows
            // projects and both contact rows.
            case 3:
                nameLabelText.setText(R.string.user_info_training_name_label);
                sexRow.setVisibility(View.GONE);
                birthdayRow.setVisibility(View.GONE);
                workingLifeRow.setVisibility(View.GONE);
                addressLabelText.setText(R.string.user_info_training_address_label);
                projectsRow.setVisibility(View.VISIBLE);
                projectsLabelText.setText(R.string.user_info_training_projects_label);
                contactNameRow.setVisibility(View.VISIBLE);
                contactPhoneRow.setVisibility(View.VISIBLE);
                break;
            // Type 4 is laid out like type 3 but with club labels.
            case 4:
                nameLabelText.setText(R.string.user_info_club_name_label);
                sexRow.setVisibility(View.GONE);
                birthdayRow.setVisibility(View.GONE);
                workingLifeRow.setVisibility(View.GONE);
                addressLabelText.setText(R.string.user_info_club_address_label);
                projectsRow.setVisibility(View.VISIBLE);
                projectsLabelText.setText(R.string.user_info_club_projects_label);
                contactNameRow.setVisibility(View.VISIBLE);
                contactPhoneRow.setVisibility(View.VISIBLE);
                break;
            default:
                Toaster.show(getString(R.string.upgrade_not_newest_label));
                unsupported = true;
                break;
        }
        return unsupported;
    }

}
