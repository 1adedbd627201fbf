/*
 * Runs a chat screen for a one-to-one or group conversation. It lists locally stored unsent
 * messages plus pages of server history, appends live messages that arrive through the chat
 * service listener, and sends text, pictures (picked, or shot and cropped), files, location and
 * hold-to-talk voice clips through ImMessageManager. The list `messages` (oldest first) and the
 * pending map `messageMap` are shared with ChatMessageAdapter, so every change must be followed by
 * notifyDataSetChanged. Voice recording splits across threads: a long press starts the recorder
 * and a counter thread, finger moves toggle cancellation, and release or the 30-second limit
 * (posted back through `handler`) stops the clip and either sends or deletes it.
 */
package cn.cyvetia.ph.social;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mivolia.mediapicker.MediaItem;
import cn.mivolia.mediapicker.MediaOptions;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;
import cn.mivolia.permission.PermissionDenied;
import cn.mivolia.permission.PermissionGranted;
import cn.mivolia.permission.PermissionHelper;
import cn.mivolia.widgets.DropdownListView;
import cn.mivolia.widgets.EmoteInputView;
import cn.qqtheme.framework.picker.FilePicker;
import cn.cyvetia.adapter2.ChatMessageAdapter;
import cn.cyvetia.api.ImMessageManager;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.chat.aidl.ChatListener;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.entities.FileEntity;
import cn.cyvetia.entities.ImMessageEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.ImageShowActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.groups.GroupMemberActivity;
import cn.cyvetia.ph.users.UserSpaceActivity;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.ImageCropper;
import cn.cyvetia.util.Toaster;
import cn.cyvetia.util.VoicePlayer;
import cn.cyvetia.util.VoiceRecorder;

import com.mivolia.base.util.FileUtils;
import com.mivolia.base.util.PermissionUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 聊天Activity
 */

public class ChatActivity extends BaseActivity {
    /**
     * Set to this activity in initData. Inner listeners use it wherever a Context or an Activity
     * cast is needed.
     */
    private Context mContext = null;

    /**
     * A single Gson instance serves both the live listener and the history callback. It parses
     * whole messages and also the FileEntity JSON held in a message's content.
     */
    private Gson gson = new Gson();

    private DropdownListView messageList = null;
    private ChatMessageAdapter adapter = null;
    /**
     * Display list, oldest at index 0 and newest at the end. The adapter is built on this same
     * list object, so it sees every add or remove once notifyDataSetChanged runs.
     */
    private List<ImMessageEntity> messages = null;
    /**
     * Pending outgoing messages keyed by tag, handed to the adapter through setPendingMessages.
     * Incoming and history messages are never put here. Only addMessage with putToMap true and
     * putMessageTag add entries.
     */
    private Map<String, ImMessageEntity> messageMap = null;

    private Button transferButton = null;
    private Button moodButton = null;
    private EditText messageEdit = null;
    private TextView voiceText = null;
    private Button actionButton = null;
    private Button sendButton = null;

    private LinearLayout transferPanel = null;
    private EmoteInputView facePanel = null;

    /**
     * Saved and restored with the instance state because the camera and crop screens return to
     * this path after a possible recreation. The same file is the capture output, the crop input
     * and output, and the image that is finally sent.
     */
    private String cameraImagePath = null; // 照相机保存的图片路径
    private FilePicker filePicker = null;

    private Dialog voiceDialog = null;
    private VoiceRecorder voiceRecorder = null;
    private VoicePlayer voicePlayer = null;
    private VoicePlayer.PlayListener playListener = null;
    private Thread recordThread = null;
    private TextView voiceDialogTitle = null;
    private ImageView voiceDialogImage = null;
    private String voicePath = null;
    /**
     * Written on the UI thread and polled by recordRunnable on the counter thread. Setting it to 0
     * ends that loop. Touch release and move are ignored unless it is 1.
     */
    private int recordState = 0;        //是否处于录音状态 1-是录音 0-未录音
    /**
     * Advanced by 0.2 on each 200 ms tick of the counter thread. The release and limit paths round
     * it to whole seconds as the clip duration.
     */
    private float recordSeconds = 0;    // 已录制多长时间（秒）
    /**
     * Last amplitude sampled by the counter thread. updateVoiceIcon maps it to a meter image, and
     * stopVoiceRecord resets it to 0.
     */
    private double voiceVolume = 0; //录音音量
    /**
     * Shared between the UI thread and the counter thread. It is set by sliding more than 50 px
     * up, and decides send versus delete when recording ends. Both end paths reset it to false.
     */
    private volatile boolean voiceCanceled = false;     // 录音是否已取消

    /**
     * Either imTypeSingle (the intent default) or imTypeGroup. It selects the menu and is passed
     * to every send and sync call.
     */
    private int imType = 0;
    private String userId = null;
    private String receiveId = null;

    private final int imTypeSingle = 1;
    private final int imTypeGroup = 2;

    /**
     * Request codes for the camera, picker and crop screens handled in onActivityResult.
     * Permission results use their own codes through PermissionHelper.
     */
    private final int requestCamera = 100;
    private final int requestPickImage = 102;
    private final int requestCrop = 104;

    /**
     * Number of messages asked for per history page in loadHistory.
     */
    private int pageSize = 10;

    /**
     * Callbacks from the adapter carry a list position that indexes straight into `messages`.
     */
    private ChatMessageAdapter.MessageActionListener adapterListener = new ChatMessageAdapter.MessageActionListener() {
        @Override
        public void onStatusClick(int position) {
            // Only send status 0 offers resend or delete. Received and history messages are set to
            // status 2, so tapping their status does nothing.
            final ImMessageEntity message = messages.get(position);
            if (message.getSend_status() == 0) {
                final int msgType = message.getMsg_type();
                // Text (type 1) needs no attachment. Every other type opens the dialog only if its
                // FileEntity was parsed.
                if (msgType == 1 || message.getFileEntity() != null) {
                    // The dialog text is chosen by message type. Its positive button resends and
                    // its negative button deletes.
                    com.alertdialogpro.AlertDialogPro.Builder builder = new com.alertdialogpro.AlertDialogPro.Builder(mContext);
                    switch (msgType) {
                        case 1:
                            builder.setMessage("\u6d88\u606f\u53d1\u9001\u5931\u8d25\uff0c\u6062\u590d\u53d1\u9001\u8be5\u6d88\u606f\uff1f");
                            break;
                        case 2:
                            builder.setMessage("\u56fe\u7247\u53d1\u9001\u5931\u8d25\uff0c\u6062\u590d\u53d1\u9001\u8be5\u56fe\u7247\uff1f");
                            break;
                        case 3:
                            builder.setMessage("\u8bed\u97f3\u53d1\u9001\u5931\u8d25\uff0c\u6062\u590d\u53d1\u9001\u8be5\u8bed\u97f3\uff1f");
                            break;
                        case 5:
                            builder.setMessage("\u6587\u4ef6\u53d1\u9001\u5931\u8d25\uff0c\u6062\u590d\u53d1\u9001\u8be5\u6587\u4ef6\uff1f");
                            break;
                        case 6:
                            builder.setMessage("\u4f4d\u7f6e\u53d1\u9001\u5931\u8d25\uff0c\u6062\u590d\u53d1\u9001\u8be5\u4f4d\u7f6e\uff1f");
                            break;
                    }
                    builder.setPositiveButton("\u53d1\u9001", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Resend branches per type. Types 2, 3 and 5 first check whether the
                            // upload finished (non-empty url) before deciding how to resend.
                            switch (msgType) {
                                case 1:
                                    // 重发一条文字消息
                                    ImMessageManager.getInstance().resendTextMessage(message);
                                    break;
                                case 2:
                                    // An empty url means the upload never completed. If the local
                                    // file still exists, the whole upload-and-send is redone;
                                    // otherwise the message is dropped with a notice. A non-empty
                                    // url skips the upload and resends only the message.
                                    if (TextUtils.isEmpty(message.getFileEntity().getUrl())) {
                                        String imagePath = message.getFileEntity().getPath();
                                        if (FileUtils.fileExists(imagePath)) {
                                            // 发送一条图片消息
                                            ImMessageManager.getInstance().resendImageMessage(message);
                                        } else {
                                            removeMessage(message, "\u8be5\u56fe\u7247\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u53d1\u9001\u65b0\u56fe\u7247");
                                        }
                                    } else {
                                        // 已经上传到服务器了，直接发送链接
                                        ImMessageManager.getInstance().sendMessage(message);
                                    }
                                    break;
                                case 3:
                                    if (TextUtils.isEmpty(message.getFileEntity().getUrl())) {
                                        String voicePath = message.getFileEntity().getPath();
                                        if (FileUtils.fileExists(voicePath)) {
                                            // 发送一条语音消息
                                            ImMessageManager.getInstance().resendVoiceMessage(message);
                                        } else {
                                            removeMessage(message, "\u8be5\u8bed\u97f3\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u53d1\u9001\u65b0\u8bed\u97f3");
                                        }
                                    } else {
                                        // 已经上传到服务器了，直接发送链接
                                        ImMessageManager.getInstance().sendMessage(message);
                                    }
                                    break;
                                // Type 5 goes through the video-named resend and send methods with
                                // the same url and path checks as images and voice.
                                case 5:
                                    if (TextUtils.isEmpty(message.getFileEntity().getUrl())) {
                                        String videoPath = message.getFileEntity().getPath();
                                        if (FileUtils.fileExists(videoPath)) {
                                            // 发送一条文件消息
                                            ImMessageManager.getInstance().resendVideoMessage(message);
                                        } else {
                                            removeMessage(message, "\u8be5\u6587\u4ef6\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u53d1\u9001\u65b0\u6587\u4ef6");
                                        }
                                    } else {
                                        // 已经上传到服务器了，直接发送链接
                                        ImMessageManager.getInstance().sendMessage(message);
                                    }
                                    break;
                                case 6:
                                    // Type 6 is resent directly with no file check, since it
                                    // carries only a link.
                                    ImMessageManager.getInstance().resendLinkMessage(message);
                                    break;
                            }
                        }
                    });
                    builder.setNegativeButton("\u5220\u9664", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Deletion removes the message from the list, the pending map and
                            // storage.
                            removeMessage(message, "\u5df2\u5220\u9664\u8be5\u6d88\u606f");
                        }
                    });
                    builder.show();
                }
            }
        }

        @Override
        public void onContentClick(View v, int position) {
            // Only messages with a parsed FileEntity react to content taps. Text messages do
            // nothing here.
            final ImMessageEntity message = messages.get(position);
            if (message.getFileEntity() != null) {
                // Decides, for files, whether to look first at the sender's original local path or
                // only at the download location.
                final boolean isSelf = UserApi.getInstance().isCurrentUser(message.getSend_id());
                switch (message.getMsg_type()) {
                    case 2:
                        Intent intent = new Intent(mContext, ImageShowActivity.class);
                        // The image viewer receives whatever getDisplayUri returns for the
                        // attachment.
                        intent.putExtra("image_path", ImMessageManager.getInstance().getDisplayUri(message.getFileEntity()));
                        startActivity(intent);
                        break;
                    case 3:
                        // A tap while any clip is playing stops it, even if a different row was
                        // tapped. Otherwise the clip plays under the message tag, so PlayListener
                        // can report which row changed.
                        if (voicePlayer.isPlaying()) {
                            voicePlayer.stop();
                        } else {
                            voicePlayer.play(message.getTag(), ImMessageManager.getInstance().getLocalPathOrUrl(message.getFileEntity()));
                        }
                        break;
                    case 6:
                        // Location messages open their url in the browser.
                        AppUtils.openUrlInBrowser((Activity) mContext, message.getFileEntity().getUrl());
                        break;
                    case 5:
                        // Opening files requires storage permission. Without it the permission is
                        // requested, and because the granted handler is empty the user must tap
                        // again.
                        if (PermissionUtils.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (isSelf) {
                                // The sender first tries the file at the original path. Failing
                                // that, it tries the path buildLocalFilePath derives from url and
                                // tag, where a download would be stored.
                                String selfFilePath = message.getFileEntity().getPath();
                                if (!TextUtils.isEmpty(selfFilePath) && FileUtils.fileExists(selfFilePath)) {
                                    AppUtils.openFile(ChatActivity.this, new File(selfFilePath));
                                } else {
                                    final String fileUrl = message.getFileEntity().getUrl();
                                    final String fileTag = message.getTag();
                                    String localPath = ImMessageManager.getInstance().buildLocalFilePath(fileUrl, fileTag);
                                    if (FileUtils.fileExists(localPath)) {
                                        AppUtils.openFile(ChatActivity.this, new File(localPath));
                                    } else {
                                        // When neither copy exists, a confirm dialog offers a
                                        // download. Confirming starts it and opens the system
                                        // downloads screen.
                                        com.alertdialogpro.AlertDialogPro.Builder builder = new com.alertdialogpro.AlertDialogPro.Builder(mContext);
                                        builder.setMessage("\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u4ece\u7f51\u7edc\u4e0a\u4e0b\u8f7d\u4e9b\u6587\u4ef6\uff1f");
                                        builder.setPositiveButton("\u4e0b\u8f7d", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                ImMessageManager.getInstance().downloadFile(fileUrl, fileTag);
                                                AppUtils.openDownloads(mContext);
                                            }
                                        });
                                        builder.setNegativeButton("\u53d6\u6d88", null);
                                        builder.show();
                                    }
                                }
                            } else {
                                // For received files a download starts only if nothing exists at
                                // the derived path. The downloads screen is opened in both cases
                                // rather than the file itself.
                                String filePath = ImMessageManager.getInstance().buildLocalFilePath(message.getFileEntity().getUrl(), message.getTag());
                                if (!(new File(filePath)).exists()) {
                                    ImMessageManager.getInstance().downloadFile(message.getFileEntity().getUrl(), message.getTag());
                                }
                                AppUtils.openDownloads(mContext);
                            }
                        } else {
                            requestStoragePermission();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onAvatarClick(int position) {
            ImMessageEntity message = messages.get(position);
            // Opens the sender's space page with type 2.
            Intent intent = new Intent(mContext, UserSpaceActivity.class);
            intent.putExtra("id", message.getSend_id());
            intent.putExtra("type", 2);
            startActivity(intent);
        }
    };


    /**
     * A single click listener serves the whole input bar, dispatching on view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.chat_activity_button_transfer:
                    // The extras panel and the emote panel are mutually exclusive. Opening either
                    // one restores text input and hides the keyboard first, and a second tap on
                    // the same button closes it.
                    switchToTextInput();
                    hideSoftKeyboard();
                    facePanel.setVisibility(View.GONE);
                    if (transferPanel.getVisibility() == View.VISIBLE) {
                        transferPanel.setVisibility(View.GONE);
                    } else {
                        transferPanel.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.chat_activity_button_mood:
                    switchToTextInput();
                    hideSoftKeyboard();
                    transferPanel.setVisibility(View.GONE);
                    if (facePanel.getVisibility() == View.VISIBLE) {
                        facePanel.setVisibility(View.GONE);
                    } else {
                        facePanel.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.chat_activity_edit_msg:
                    // Tapping the edit box hides both panels so the keyboard can take their place.
                    transferPanel.setVisibility(View.GONE);
                    facePanel.setVisibility(View.GONE);
                    break;
                case R.id.chat_activity_button_action:
                    // The tag is the mode the button switches to: 2 means text mode is showing and
                    // a tap enters voice mode, 1 means voice mode is showing and a tap returns to
                    // text with the keyboard. initViews must set the tag before any click, or this
                    // unboxing cast fails on null.
                    switch ((Integer) actionButton.getTag()) {
                        case 1:// 文字状态
                            switchToTextInput();
                            showSoftKeyboard();
                            break;
                        case 2:// 语音状态
                            messageEdit.setVisibility(View.GONE);
                            voiceText.setVisibility(View.VISIBLE);
                            hideSoftKeyboard();
                            transferPanel.setVisibility(View.GONE);
                            facePanel.setVisibility(View.GONE);
                            actionButton.setBackgroundResource(R.mipmap.icon_keyboard);
                            actionButton.setTag(1);
                            break;
                    }
                    break;
                case R.id.chat_activity_button_send:// 发送
                    // Trimmed, so whitespace-only input is not sent but is still cleared. The
                    // button reset below matches what afterTextChanged does for empty text.
                    String textContent = messageEdit.getText().toString().trim();
                    // 发送文字消息
                    if (!TextUtils.isEmpty(textContent)) {
                        ImMessageManager.getInstance().sendTextMessage(imType, userId, receiveId, textContent);
                    }
                    messageEdit.setText("");
                    sendButton.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setBackgroundResource(R.mipmap.icon_keyboard_voice);
                    actionButton.setTag(2);
                    break;
                case R.id.chat_activity_linear_image:// 发送图片
                    // Single photo, with no cropping in the picker. The result arrives under
                    // requestPickImage.
                    MediaOptions pickerData = new MediaOptions.Builder().selectPhoto().setMultiple(false).setCropped(false).build();
                    MediaPickerActivity.open(ChatActivity.this, requestPickImage, pickerData);
                    break;
                case R.id.chat_activity_linear_camera: // 拍摄
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File cameraFile;
                    try {
                        // The photo goes into a per-user images folder under
                        // StoragePaths.getFilesDir. If the folder cannot be created or the temp
                        // file fails, the camera is simply not launched.
                        File cameraDir = new File(StoragePaths.getFilesDir() + File.separator + UserApi.getInstance().getUser().getId() + File.separator + "images");
                        if (!cameraDir.exists() && !cameraDir.mkdirs()) {
                            break;
                        }
                        // createTempFile yields a unique camera_*.jpg name, so earlier shots are
                        // not overwritten.
                        cameraFile = File.createTempFile("camera_", ".jpg", cameraDir);
                    } catch (Exception e) {
                        break;
                    }
                    cameraImagePath = cameraFile.getAbsolutePath();
                    // The camera writes the full image to this file. onActivityResult then reads
                    // it through cameraImagePath, not through the returned intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                    ChatActivity.this.startActivityForResult(intent, requestCamera);
                    break;
                case R.id.chat_activity_linear_file: // 发送文件
                    if (PermissionUtils.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The picker is built once, on first use, and reused afterwards. It hides
                        // hidden folders and starts at external storage root.
                        if (filePicker == null) {
                            filePicker = new FilePicker((Activity) mContext, 1);
                            filePicker.setShowHideDir(false);
                            filePicker.setRootPath(cn.qqtheme.framework.util.StorageUtils.getExternalRootPath());
                            filePicker.setOnFilePickListener(new FilePicker.OnFilePickListener() {
                                @Override
                                public void onFilePicked(String filePath) {
                                    // Empty files are refused with a toast. Other files are sent
                                    // through sendVideoMessage together with their byte size.
                                    if (FileUtils.getFileSize(filePath) == 0) {
                                        Toaster.show(getString(R.string.file_size_zero_label));
                                    } else {
                                        ImMessageManager.getInstance().sendVideoMessage(imType, userId, receiveId, filePath, FileUtils.getFileSize(filePath));
                                    }
                                }
                            });
                        }
                        filePicker.show();
                    } else {
                        requestStoragePermission();
                    }
                    break;
                case R.id.chat_activity_linear_position:  // 位置
                    if (PermissionUtils.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // With location permission, the location request goes through
                        // ImMessageManager and the panels close. Otherwise permission code 101 is
                        // requested.
                        ImMessageManager.getInstance().requestLocation(imType, userId, receiveId);
                        transferPanel.setVisibility(View.GONE);
                        facePanel.setVisibility(View.GONE);
                    } else {
                        ChatActivity.this.requestLocationPermission();
                    }
                    break;
            }
        }
    };

    /**
     * Y of the finger-down on the voice button. It is the baseline for the slide-up-to-cancel
     * distance.
     */
    private float downY;
    /**
     * Returns false every time, so the view still detects the long press that starts recording.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (recordState == 0) {
                        switch (view.getId()) {
                            case R.id.chat_activity_text_voice:
                                downY = motionEvent.getY();
                                break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Acts only while recording. If the 30-second limit already stopped the clip,
                    // recordState is 0 and the release is ignored.
                    if (recordState == 1) {
                        stopVoiceRecord();
                        if (voiceDialog != null && voiceDialog.isShowing()) {
                            voiceDialog.dismiss();
                        }
                        voicePath = voiceRecorder.getVoicePath();
                        if (!voiceCanceled) {
                            // Clips under one second are not sent. For example, a 0.8 s hold (four
                            // ticks) only shows a toast, while a 2.4 s hold is sent with duration
                            // 2.
                            if (recordSeconds < 1) {
                                if (voiceDialog != null) {
                                    Toaster.show(getString(R.string.chat_toast_voice_short_time));
                                }
                            } else {
                                ImMessageManager.getInstance().sendVoiceMessage(imType, userId, receiveId, voicePath, Math.round(recordSeconds));
                            }
                        } else {
                            // A cancelled clip's file is deleted instead of sent.
                            new File(voicePath).delete();
                        }
                        voiceCanceled = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (recordState == 1) {
                        float moveY = motionEvent.getY();
                        // Negative difference means the finger moved up. For example, with downY
                        // 300: y 240 (−60) cancels, y 275 (−25) un-cancels, and y 290 (−10) keeps
                        // the previous state. Movement below the start point also keeps the
                        // previous state.
                        if (moveY - downY < -50) {
                            voiceCanceled = true;
                            showVoiceDialog(1);
                        } else if (moveY - downY < -20) {
                            voiceCanceled = false;
                            showVoiceDialog(0);
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Recording needs both storage and record-audio permission. Otherwise both are requested
     * together under code 100.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (PermissionUtils.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    PermissionUtils.hasPermission(mContext, Manifest.permission.RECORD_AUDIO)) {
                startVoiceRecord();
            } else {
                requestRecordPermission();
            }
            return false;
        }
    };

    /**
     * Runs on recordThread while recordState is 1. Every 200 ms it adds 0.2 s, samples amplitude
     * and posts what 1, but only while not cancelled. At 30 s (about 150 ticks) it posts what 0
     * once and exits.
     */
    private Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            recordSeconds = 0;
            while (recordState == 1) {
                if (recordSeconds >= 30) {
                    // 录满30秒，交给主线程停止并发送，只通知一次
                    handler.sendEmptyMessage(0);
                    break;
                } else {
                    try {
                        // An interrupt from stopVoiceRecord lands here and is swallowed. The loop
                        // then ends because recordState is already 0.
                        Thread.sleep(200);
                        recordSeconds = (float) (recordSeconds + 0.2);
                        if (!voiceCanceled) {
                            voiceVolume = voiceRecorder.getAmplitude();
                            handler.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    /**
     * Receives the counter thread's posts on the thread that created it. onStop drops any queued
     * entries.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Limit reached: the same stop, dismiss and send-or-delete steps as finger
                // release, but without the one-second minimum, since the clip is 30 s long.
                case 0:
                    stopVoiceRecord();
                    if (voiceDialog != null && voiceDialog.isShowing()) {
                        voiceDialog.dismiss();
                    }
                    voicePath = voiceRecorder.getVoicePath();
                    if (!voiceCanceled) {
                        ImMessageManager.getInstance().sendVoiceMessage(imType, userId, receiveId, voicePath, Math.round(recordSeconds));
                    } else {
                        new File(voicePath).delete();
                    }
                    voiceCanceled = false;
                    break;
                case 1:
                    updateVoiceIcon();
                    break;
            }
        }
    };

    /**
     * The message JSON is parsed on the calling thread. The list change is then posted to mHandler
     * so it runs where the adapter's list is touched.
     */
    private ChatListener imListener = new ChatListener.ChatListenerStub() {
        @Override
        public void onMessage(String json) {
            final ImMessageEntity message = gson.fromJson(json, ImMessageEntity.class);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Live messages get the same normalisation as history pages: the tag becomes
                    // the server id, status 2 marks them as delivered, and attachment types 2, 3,
                    // 5 and 6 have their content parsed into a FileEntity.
                    message.setTag(message.getId());
                    message.setSend_status(2);
                    switch (message.getMsg_type()) {
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                            message.setFileEntity(gson.fromJson(message.getContent(), FileEntity.class));
                            break;
                    }
                    // Not put into the pending map, since incoming messages need no send tracking.
                    addMessage(message, false);
                }
            });
        }
    };

    private DropdownListView.OnRefreshListenerHead refreshListener = new DropdownListView.OnRefreshListenerHead() {
        @Override
        public void onRefresh() {
            // Pulling down loads the page before the oldest shown message. An empty list sends "",
            // which loadHistory treats as the newest page.
            String messageId = messages.size() > 0 ? messages.get(0).getId() : "";
            loadHistory(messageId);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu, with the group member entry, is inflated only for non-single chats.
        if (imType != imTypeSingle) {
            getMenuInflater().inflate(R.menu.chat_activity, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            case R.id.chat_activity_group_member:// 群成员
                Intent intentSetting = new Intent(mContext, GroupMemberActivity.class);
                // The member screen receives receiveId as the group id.
                intentSetting.putExtra("group_id", receiveId);
                startActivity(intentSetting);
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        // Order matters: initData creates the list, map and adapter that initViews wires up, and
        // initConnection fills them and scrolls messageList.
        this.initData(savedInstanceState);
        this.initViews();
        this.initConnection();
    }

    private void initData(Bundle savedInstanceState) {
        mContext = this;
        userId = UserApi.getInstance().getUser().getId();
        Intent intent = getIntent();
        // On recreation the saved bundle takes precedence over the launching intent, and the
        // pending camera path is restored as well.
        if (savedInstanceState == null) {
            imType = intent.getIntExtra("im_type", imTypeSingle);
            receiveId = intent.getStringExtra("receive_id");
        } else {
            imType = savedInstanceState.getInt("im_type");
            receiveId = savedInstanceState.getString("receive_id");
            cameraImagePath = savedInstanceState.getString("camera_image_path");
        }
        messages = new LinkedList<ImMessageEntity>();
        messageMap = new HashMap<String, ImMessageEntity>();
        adapter = new ChatMessageAdapter(mContext, messages);
        adapter.setListener(adapterListener);
        voicePlayer = new VoicePlayer();
        // Player state changes become adapter-handler message 6, with obj holding the clip tag and
        // arg1 set to 1 for playing or 0 for stopped.
        playListener = new VoicePlayer.PlayListener() {
            @Override
            public void onStateChanged(String target, boolean isPlaying) {
                Message message = new Message();
                message.what = 6;
                message.obj = target;
                message.arg1 = (isPlaying ? 1 : 0);
                sendAdapterMessage(message);
            }
        };
        voicePlayer.setPlayListener(playListener);
    }

    private void initViews() {
        initToolbar(R.id.chat_activity_toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        messageList = (DropdownListView) findViewById(R.id.chat_activity_dropdownlistview);
        messageList.setOnRefreshListenerHead(refreshListener);
        // Touching the list hides the keyboard and both panels. Returning false lets scrolling and
        // item taps proceed.
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        hideSoftKeyboard();
                        transferPanel.setVisibility(View.GONE);
                        facePanel.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });
        // The adapter gets the list view and pending map before being attached.
        adapter.setListView(messageList);
        adapter.setPendingMessages(messageMap);
        messageList.setAdapter(adapter);
        transferButton = (Button) findViewById(R.id.chat_activity_button_transfer);
        transferButton.setOnClickListener(clickListener);
        findViewById(R.id.chat_activity_linear_image).setOnClickListener(clickListener);
        findViewById(R.id.chat_activity_linear_camera).setOnClickListener(clickListener);
        findViewById(R.id.chat_activity_linear_file).setOnClickListener(clickListener);
        findViewById(R.id.chat_activity_linear_position).setOnClickListener(clickListener);
        moodButton = (Button) findViewById(R.id.chat_activity_button_mood);
        moodButton.setOnClickListener(clickListener);

        messageEdit = (EditText) findViewById(R.id.chat_activity_edit_msg);
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text shows the mode button reset to its voice-switch state (tag 2). Any
                // text, even spaces, shows the send button instead.
                if (s.toString().length() == 0) {
                    sendButton.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setBackgroundResource(R.mipmap.icon_keyboard_voice);
                    actionButton.setTag(2);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);
                }
            }
        });
        messageEdit.setOnClickListener(clickListener);

        voiceText = (TextView) findViewById(R.id.chat_activity_text_voice);
        voiceText.setOnTouchListener(touchListener);
        voiceText.setOnLongClickListener(longClickListener);

        actionButton = (Button) findViewById(R.id.chat_activity_button_action);
        // Initial tag 2 means text mode is shown. The click listener relies on the tag being set.
        actionButton.setTag(2);
        actionButton.setOnClickListener(clickListener);

        sendButton = (Button) findViewById(R.id.chat_activity_button_send);
        sendButton.setOnClickListener(clickListener);

        transferPanel = (LinearLayout) findViewById(R.id.chat_activity_transfer_panel);
        transferPanel.setVisibility(View.GONE);

        facePanel = (EmoteInputView) findViewById(R.id.chat_activity_face_panel);
        facePanel.setVisibility(View.GONE);
        // The emote panel inserts into the message box.
        facePanel.setEditText(messageEdit);
    }

    private void showSoftKeyboard() {
        // Both panels are closed before focusing the box so the keyboard does not appear alongside
        // them.
        if (transferPanel.isShown()) {
            transferPanel.setVisibility(View.GONE);
        }
        if (facePanel.isShown()) {
            facePanel.setVisibility(View.GONE);
        }
        messageEdit.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(messageEdit, 0);
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputManger = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open explicitly.
        inputManger.hideSoftInputFromWindow(messageEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Restores the edit box and the voice-switch button state without opening the keyboard.
     */
    private void switchToTextInput() {
        messageEdit.setVisibility(View.VISIBLE);
        voiceText.setVisibility(View.GONE);
        actionButton.setBackgroundResource(R.mipmap.icon_keyboard_voice);
        actionButton.setTag(2);
    }

    // -------------------------------- Location Permission --------------------------------- //

    private void requestLocationPermission() {
        // Code 101 ties this request to the two annotated handlers below, which PermissionHelper
        // invokes from onRequestPermissionsResult.
        PermissionHelper.with(this).addRequestCode(101).permissions(Manifest.permission.ACCESS_FINE_LOCATION).send();
    }

    @PermissionGranted(101)
    private void getLocationPermissionYes() {

    }

    @PermissionDenied(101)
    private void getLocationPermissionNo() {
        Toaster.showLong(getString(R.string.sl_no_location_permission_label));
    }


    // -------------------------------- Storage Permission  ---------------------------------- //

    private void requestStoragePermission() {
        // Code 102 covers storage for opening and picking files. On grant nothing happens
        // automatically.
        PermissionHelper.with(this).addRequestCode(102).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).send();
    }

    @PermissionGranted(102)
    private void getStoragePermissionYes() {

    }

    @PermissionDenied(102)
    private void getStoragePermissionNo() {
        Toaster.showLong(getString(R.string.sl_no_storage_permission_label));
    }

    private void removeMessage(ImMessageEntity message, String label) {
        // The notice shows first. Removal from list and map happens before storage deletion, and
        // all are keyed by the message's tag.
        Toaster.show(label);
        messages.remove(message);
        messageMap.remove(message.getTag());
        adapter.notifyDataSetChanged();
        ImMessageManager.getInstance().deleteMessage(message.getTag());
    }

    public void addMessage(ImMessageEntity message, boolean putToMap) {
        // New messages always go to the end and the list scrolls to them. Outgoing messages pass
        // putToMap true so the adapter can track them as pending.
        messages.add(message);
        if (putToMap) {
            messageMap.put(message.getTag(), message);
        }
        adapter.notifyDataSetChanged();
        messageList.setSelection(messages.size() - 1);
    }

    public void refreshMessages() {
        // Public hook for code holding this activity to redraw after message states change.
        adapter.notifyDataSetChanged();
    }

    public void putMessageTag(String tag, ImMessageEntity message) {
        // The entry is keyed by message.getTag().
        messageMap.put(message.getTag(), message);
    }

    public void sendAdapterMessage(Message message) {
        // Forwards to the adapter's own handler. The play listener uses this path to update rows.
        adapter.getHandler().sendMessage(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case requestCamera: // 拍照
                    // The captured photo is cropped in place, with the same file URI as both input
                    // and output, to the size configured in resources. The result comes back under
                    // requestCrop.
                    Uri uri = Uri.fromFile(new File(cameraImagePath));
                    ImageCropper.crop(this, uri, uri, getResources().getInteger(R.integer.common_image_width), getResources().getInteger(R.integer.common_image_height), requestCrop);
                    break;
                case requestCrop:
                    // After cropping, the same camera file is sent.
                    ImMessageManager.getInstance().sendImageMessage(imType, userId, receiveId, cameraImagePath);
                    break;
                case requestPickImage:
                    // Only the first selected item is used. No selection or an unresolved path
                    // shows a toast instead of sending.
                    List<MediaItem> medias = MediaPickerActivity.getSelectedMedia(data);
                    if (medias != null && medias.size() != 0) {
                        String imagePath = medias.get(0).getPath(mContext);
                        if (TextUtils.isEmpty(imagePath)) {
                            Toaster.showLong(getString(R.string.chat_pick_a_picture_label));
                        } else {
                            ImMessageManager.getInstance().sendImageMessage(imType, userId, receiveId, imagePath);
                        }
                    } else {
                        Toaster.showLong(getString(R.string.chat_pick_a_picture_label));
                    }
                    break;
            }
        }
    }

    // -------------------------------- Voice Recorder ---------------------------------- //
    private void showVoiceDialog(int dialogType) {
        // The dialog is built once and reused. Later calls only swap its image and text and show
        // it again.
        if (voiceDialog == null) {
            voiceDialog = new Dialog(mContext, R.style.VoiceDialogStyle);
            voiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            voiceDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            voiceDialog.setContentView(R.layout.voice_dialog);
            voiceDialogImage = (ImageView) voiceDialog.findViewById(R.id.voice_dialog_image);
            voiceDialogTitle = (TextView) voiceDialog.findViewById(R.id.voice_dialog_title);
        }
        // Type 1 is the release-to-cancel look. Any other value is the normal recording look.
        switch (dialogType) {
            case 1:
                voiceDialogImage.setImageResource(R.mipmap.voice_cancel);
                voiceDialogTitle.setText(getString(R.string.chat_dialog_voice_cancel_up));
                break;
            default:
                voiceDialogImage.setImageResource(R.mipmap.record_animate_01);
                voiceDialogTitle.setText(getString(R.string.chat_dialog_voice_cancel_move));
                break;
        }
        voiceDialog.show();
    }

    // 更新录音时麦克风的音量图标
    private void updateVoiceIcon() {
        // Maps amplitude to one of fourteen meter images. For example, 500 gives
        // record_animate_01, 1500 gives record_animate_04, and 25000 gives record_animate_14.
        if (voiceVolume < 800) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_01);
        } else if (voiceVolume > 800 && voiceVolume < 1200) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_02);
        } else if (voiceVolume > 1200 && voiceVolume < 1400) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_03);
        } else if (voiceVolume > 1400 && voiceVolume < 1600) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_04);
        } else if (voiceVolume > 1600 && voiceVolume < 1800) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_05);
        } else if (voiceVolume > 1800 && voiceVolume < 2000) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_06);
        } else if (voiceVolume > 2000 && voiceVolume < 3000) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_07);
        } else if (voiceVolume > 3000 && voiceVolume < 4000) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_08);
        } else if (voiceVolume > 4000 && voiceVolume < 5000) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_09);
        } else if (voiceVolume > 5000 && voiceVolume < 6000) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_10);
        } else if (voiceVolume > 6000 && voiceVolume < 8000) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_11);
        } else if (voiceVolume > 8000 && voiceVolume < 10000) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_12);
        } else if (voiceVolume > 10000 && voiceVolume < 12000) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_13);
        } else if (voiceVolume > 12000) {
            voiceDialogImage.setImageResource(R.mipmap.record_animate_14);
        }
    }

    private void startVoiceRecord() {
        // recordState must be 1 before the thread starts, or the counter loop exits immediately.
        // Each recording gets a fresh VoiceRecorder.
        recordState = 1;
        voiceRecorder = new VoiceRecorder();
        recordThread = new Thread(recordRunnable);
        try {
            voiceRecorder.start();
            recordThread.start();
        } catch (Exception e) {
            recordState = 0;
            if (e instanceof IOException) {
                getRecordAudioPermissionNo();
            }
            return;
        }
        showVoiceDialog(0);
    }

    private void stopVoiceRecord() {
        // Clearing the state first ends the counter loop, and the interrupt wakes it from sleep.
        // Any exception from stopping is ignored, including a null recordThread.
        recordState = 0;
        try {
            recordThread.interrupt();
            recordThread = null;
            voiceRecorder.stop();
        } catch (Exception e) {
        }
        voiceVolume = 0;
    }

    private void requestRecordPermission() {
        // Code 100 requests storage and microphone together, matching the checks in the long-press
        // listener.
        PermissionHelper.with(this).addRequestCode(100).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO).send();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionHelper dispatches results to the methods annotated with the matching request
        // code.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionGranted(100)
    private void getRecordAudioPermissionYes() {
    }

    @PermissionDenied(100)
    private void getRecordAudioPermissionNo() {
        Toaster.showLong(getString(R.string.chat_no_record_audio_permission_label));
    }

    // ------------------------------------- 连接服务器 ---------------------------------------- //

    private void initConnection() {
        // Unsent messages are shown first. The first history page then arrives asynchronously and
        // is inserted above them.
        messages.clear();
        List<ImMessageEntity> unsentMessages = ImMessageManager.getInstance().queryUnsentMessages(imType, userId, receiveId);// 获取未发送成功的消息
        if (unsentMessages != null) {
            messages.addAll(unsentMessages);
        }
        adapter.notifyDataSetChanged();
        messageList.setSelection(messages.size() - 1);
        loadHistory("");
        // Registers this activity with ImMessageManager before connecting. onBackPressed clears it
        // again.
        ImMessageManager.getInstance().setChatActivity(this);
        try {
            // Connects only if needed, then sets the current chat context and registers the
            // listener. Remote-call failures are silently ignored.
            if (!ChatServiceManager.getInstance().getChatService().isConnected()) {
                ChatServiceManager.getInstance().getChatService().connect();
            }
            ChatServiceManager.getInstance().getChatService().setImContext(imType, receiveId);
            ChatServiceManager.getInstance().getChatService().registerChatListener(imListener);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        // While stopped, no play-state updates reach the adapter and queued messages on both
        // handlers are dropped. onStart reattaches the listener.
        voicePlayer.setPlayListener(null);
        handler.removeCallbacksAndMessages(null);
        adapter.getHandler().removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        voicePlayer.setPlayListener(playListener);
    }

    @Override
    public void onBackPressed() {
        try {
            // 注销接收监听
            ChatServiceManager.getInstance().getChatService().setImContext(-1, "");
            ChatServiceManager.getInstance().getChatService().unregisterChatListener(imListener);
        } catch (Exception e) {
        }
        ImMessageManager.getInstance().setChatActivity((ChatActivity) null);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        try {
            // Unregisters again here so the listener is removed on exits other than back press as
            // well.
            ChatServiceManager.getInstance().getChatService().unregisterChatListener(imListener);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Reconnects on each resume if the service connection dropped, ignoring failures.
            if (!ChatServiceManager.getInstance().getChatService().isConnected()) {
                ChatServiceManager.getInstance().getChatService().connect();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the chat type, target and camera image path survive recreation. Messages are loaded again in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("im_type", imType);
        outState.putString("receive_id", receiveId);
        outState.putString("camera_image_path", cameraImagePath);
        super.onSaveInstanceState(outState);
    }

    private void loadHistory(final String messageId) {
        // An empty messageId asks for the newest page, and a real id asks for the page before it.
        // pageSize caps each page.
        ImMessageManager.getInstance().syncMessages(imType, userId, receiveId, messageId, pageSize, new JsonRequestCallback<List<ImMessageEntity>>() {
            @Override
            public void onStart() {
            }

            @Override
            public List<ImMessageEntity> parseResponse(boolean cached, int statusCode, Map<String, List<String>> headers, String rawJsonData) {
                // A TypeToken is needed to give Gson the generic List element type.
                return gson.fromJson(rawJsonData, new TypeToken<List<ImMessageEntity>>() {
                }.getType());
            }

            @Override
            public void onComplete(boolean cached, int statusCode, Map<String, List<String>> headers, String rawData) {
                // Ends the pull-to-refresh indicator whether the request succeeded or failed.
                messageList.onRefreshCompleteHead();
            }

            @Override
            public void onSuccess(final int statusCode, final Map<String, List<String>> headers, final List<ImMessageEntity> data) {
                // An empty page leaves the list unchanged.
                if (data.size() > 0) {
                    for (ImMessageEntity message : data) {
                        // Each history message gets the same tag, status and attachment
                        // normalisation as live messages.
                        message.setTag(message.getId());
                        message.setSend_status(2);
                        switch (message.getMsg_type()) {
                            case 2:
                            case 3:
                            case 5:
                            case 6:
                                message.setFileEntity(gson.fromJson(message.getContent(), FileEntity.class));
                                break;
                        }
                    }
                    // The page is inserted at the front in the order returned, so the list stays
                    // oldest-first only if pages arrive oldest-first.
                    messages.addAll(0, data);
                    adapter.notifyDataSetChanged();
                    // Only the first load scrolls to the newest message. Older pages keep the
                    // current position.
                    if (TextUtils.isEmpty(messageId)) {
                        messageList.setSelection(messages.size() - 1);
                    }
                }
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String rawData) {
                // Errors are shown as a toast built from the status code and response body.
                Toaster.showError(mContext, statusCode, rawData, true);
            }
        });
    }
}
