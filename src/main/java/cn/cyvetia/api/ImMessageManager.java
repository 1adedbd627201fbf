/*
 * Stores chat messages in a content-provider table keyed by a client-made tag, sends them through
 * the chat service, and uploads their files before sending. Text and link messages go straight to
 * sendMessage. Image, voice and video messages are saved first; a token request then starts a file
 * upload, and its completion listener records the remote URL and either notifies the open chat
 * screen or calls sendMessage itself. The chat service reports each result through
 * connectionListener, whose handling on the main thread deletes the row on success or saves it
 * again with status 0. Rows are saved with send_status 0, the value queryUnsentMessages filters
 * on, except in offline resends, which keep the current status. The in-memory copy reads 1 while a
 * send is pending.
 */
package cn.cyvetia.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import cn.cyvetia.chat.aidl.MessageAckListener;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.entities.FileEntity;
import cn.cyvetia.entities.ImMessageEntity;
import cn.cyvetia.entities.ProcessEntity;
import cn.cyvetia.task.MainHandlers;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.social.ChatActivity;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.HttpClient;
import cn.cyvetia.util.Toaster;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.share.LocationShareURLOption;
import com.baidu.mapapi.search.share.OnGetShareUrlResultListener;
import com.baidu.mapapi.search.share.ShareUrlResult;
import com.baidu.mapapi.search.share.ShareUrlSearch;
import com.mivolia.base.util.DateUtils;
import com.mivolia.base.util.FileUtils;
import com.mivolia.base.util.NetworkUtil;
import com.google.gson.Gson;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import cn.mozillaonline.providers.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Single shared instance holding the content resolver, the open chat screen and a lazily made
 * share-URL search, so every caller and listener sees the same state.
 */
public class ImMessageManager {
	/**
	 * Created on the first getInstance call; getInstance is synchronized so two threads cannot
	 * each build one.
	 */
	private static ImMessageManager instance = null;
	
	/**
	 * Serializes FileEntity objects into the content column and parses them back out.
	 */
	private Gson gson = new Gson();
	
	/**
	 * Taken from StoragePaths at construction, so that context must be available before the first
	 * getInstance call.
	 */
	private Context mContext = null;
	private ContentResolver mContentResolver = null;
	
	private ImMessageManager() {
		mContext = StoragePaths.getContext();
		mContentResolver = mContext.getContentResolver();
	}
	
	public synchronized static ImMessageManager getInstance() {
		if(instance == null) {
			instance = new ImMessageManager();
		}
		return instance;
	}
	
	/**
	 * Upserts one message by its tag, stored in the "_id" column: a query for that tag decides
	 * between insert and update, so saving the same tag twice updates one row. A null message or
	 * tag does nothing, and any provider error is swallowed, so a caller cannot tell whether the
	 * write happened.
	 */
	public void saveMessage(ImMessageEntity imMessage) {
		if(imMessage == null || imMessage.getTag() == null) {
			return;
		}
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(ImMessageEntity.URI_MODEL, 
					null, 
					"_id=?", 
					new String[] {imMessage.getTag()}, 
					null);
			ContentValues values = new ContentValues();
			values.put("id", nullToEmpty(imMessage.getId()));
			values.put("msg_type", imMessage.getMsg_type());
			values.put("send_id", nullToEmpty(imMessage.getSend_id()));
			values.put("receive_id", nullToEmpty(imMessage.getReceive_id()));
			values.put("send_time", nullToEmpty(imMessage.getSend_time()));
			values.put("content", nullToEmpty(imMessage.getContent()));
			values.put("im_type", imMessage.getIm_type());
			values.put("send_status", imMessage.getSend_status());
			values.put("send_logo", nullToEmpty(imMessage.getSend_logo()));
			values.put("receive_logo", nullToEmpty(imMessage.getReceive_logo()));
			// "_id" is written only on insert; the update matches rows on it and leaves it
			// unchanged.
			if(cursor.getCount() == 0) {
				values.put("_id", nullToEmpty(imMessage.getTag()));
				mContentResolver.insert(ImMessageEntity.URI_MODEL, values);
			}
			else {
				mContentResolver.update(ImMessageEntity.URI_MODEL, 
						values, 
						"_id=?", 
						new String[] {imMessage.getTag()});
			}
		}
		catch(Exception e) {
		}
		finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}	
	}
	
	/**
	 * Keeps null strings out of ContentValues so each text column gets "" rather than SQL NULL.
	 */
	private String nullToEmpty(String str) {
		return str == null ? "" : str;
	}
	
	/**
	 * Reads the row whose "_id" equals the tag and rebuilds the entity column by column. Returns
	 * null for a null tag, for no matching row, or on any error such as a missing column. Unlike
	 * queryUnsentMessages, it does not parse the content back into a FileEntity.
	 */
	public ImMessageEntity loadMessage(String tag) {
		ImMessageEntity imMessage = null;
		if(tag != null) {
			Cursor cursor = null;
			try {
				cursor = mContentResolver.query(ImMessageEntity.URI_MODEL, 
						null, 
						"_id=?", 
						new String[] {tag}, 
						null);
				if(cursor.getCount() != 0) {
					cursor.moveToFirst();
					imMessage = new ImMessageEntity();
					imMessage.setTag(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
					imMessage.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
					imMessage.setMsg_type(cursor.getInt(cursor.getColumnIndexOrThrow("msg_type")));
					imMessage.setSend_id(cursor.getString(cursor.getColumnIndexOrThrow("send_id")));
					imMessage.setReceive_id(cursor.getString(cursor.getColumnIndexOrThrow("receive_id")));
					imMessage.setSend_time(cursor.getString(cursor.getColumnIndexOrThrow("send_time")));
					imMessage.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
					imMessage.setIm_type(cursor.getInt(cursor.getColumnIndexOrThrow("im_type")));
					imMessage.setSend_status(cursor.getInt(cursor.getColumnIndexOrThrow("send_status")));
					imMessage.setSend_logo(cursor.getString(cursor.getColumnIndexOrThrow("send_logo")));
					imMessage.setReceive_logo(cursor.getString(cursor.getColumnIndexOrThrow("receive_logo")));
				}
			}
			catch(Exception e) {
				imMessage = null;
			}
			finally {
				if(cursor != null) {
					cursor.close();
					cursor = null;
				}
			}			
		}
		return imMessage;
	}
	
	/**
	 * Removes the row for the tag; a null tag or a provider error does nothing.
	 */
	public void deleteMessage(String tag) {
		if(tag != null) {
			try {
				mContentResolver.delete(ImMessageEntity.URI_MODEL, 
						"_id=?", 
						new String[] {tag});
			}
			catch(Exception e) {
			}
		}
	}
	
	/**
	 * Returns messages stored with send_status 0 for one conversation. For im_type 1, both send_id
	 * and receive_id must match. For any other im_type only receive_id is used, so im_type 2 with
	 * receive_id "g7" selects every unsent im_type 2 row addressed to "g7", whoever sent it. If
	 * anything fails partway, the rows read so far are dropped and an empty list is returned.
	 */
	public List<ImMessageEntity> queryUnsentMessages(int im_type, String send_id, String receive_id) {
		List<ImMessageEntity> imMessages = new ArrayList<ImMessageEntity>();
		Cursor cursor = null;
		try {
			String where = "send_status" + "=?" + " and " + "im_type" + "=?" + " and " + "receive_id" + "=?";
			String[] selectionArgs = null;
			if(im_type == 1) {
				where = where + " and " + "send_id" + "=?";
				// Argument order follows the placeholders in where: status, im_type, receive_id,
				// then send_id.
				selectionArgs = new String[] {String.valueOf(0), String.valueOf(im_type), receive_id, send_id};
			}
			else {
				selectionArgs = new String[] {String.valueOf(0), String.valueOf(im_type), receive_id};
			}
			cursor = mContentResolver.query(ImMessageEntity.URI_MODEL, 
					null, 
					where, 
					selectionArgs, 
					null);
			// Column indexes are looked up once before the loop; a missing column throws here and
			// the result is an empty list.
			int tagIndex = cursor.getColumnIndexOrThrow("_id");
			int idIndex = cursor.getColumnIndexOrThrow("id");
			int msgTypeIndex = cursor.getColumnIndexOrThrow("msg_type");
			int sendIdIndex = cursor.getColumnIndexOrThrow("send_id");
			int receiveIdIndex = cursor.getColumnIndexOrThrow("receive_id");
			int sendTimeIndex = cursor.getColumnIndexOrThrow("send_time");
			int contentIndex = cursor.getColumnIndexOrThrow("content");
			int imTypeIndex = cursor.getColumnIndexOrThrow("im_type");
			int sendStatusIndex = cursor.getColumnIndexOrThrow("send_status");
			int sendLogoIndex = cursor.getColumnIndexOrThrow("send_logo");
			int receiveLogoIndex = cursor.getColumnIndexOrThrow("receive_logo");
			while(cursor.moveToNext()) {
				ImMessageEntity imMessage = new ImMessageEntity();
				imMessage.setTag(cursor.getString(tagIndex));
				imMessage.setId(cursor.getString(idIndex));
				imMessage.setMsg_type(cursor.getInt(msgTypeIndex));
				imMessage.setSend_id(cursor.getString(sendIdIndex));
				imMessage.setReceive_id(cursor.getString(receiveIdIndex));
				imMessage.setSend_time(cursor.getString(sendTimeIndex));
				imMessage.setContent(cursor.getString(contentIndex));
				imMessage.setIm_type(cursor.getInt(imTypeIndex));
				imMessage.setSend_status(cursor.getInt(sendStatusIndex));
				imMessage.setSend_logo(cursor.getString(sendLogoIndex));
				imMessage.setReceive_logo(cursor.getString(receiveLogoIndex));
				// Types 2, 3, 5 and 6 get a FileEntity parsed back from the stored content JSON.
				switch(imMessage.getMsg_type()) {
				case 2:
				case 3:
				case 5:
				case 6:
					// Content that Gson cannot parse as a FileEntity throws, which empties the
					// whole result.
					imMessage.setFileEntity(gson.fromJson(imMessage.getContent(), FileEntity.class));
					break;
				default:
					break;
				}
				// Hands this same object to the open screen under its tag; notifications posted
				// later by this class identify messages only by tag.
				if(getChatActivity() != null) {
					getChatActivity().putMessageTag(imMessage.getTag(), imMessage);
				}
				imMessages.add(imMessage);
			}
		}
		catch(Exception e) {
			imMessages.clear();
		}
		finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return imMessages;
	}
	
	/**
	 * Sends one message of type 1, 2, 3, 5 or 6 over the chat service; other types are ignored.
	 * Type 1 sends its content as is, and the others send fileEntityToJson of the attached
	 * FileEntity, so they need getFileEntity set. When the network is down or the service refuses,
	 * the message is saved with status 0 and the screen gets what -2, arg1 0 and the tag.
	 * Exceptions, including those from a null message, are swallowed.
	 */
	public void sendMessage(ImMessageEntity imMessage) {
		try {
			switch(imMessage.getMsg_type()) {
			case 1:
			case 2:
			case 3:
			case 5:
			case 6: {
				if(NetworkUtil.isNetworkAvailable(mContext)) {
					JSONObject json = new JSONObject();
					json.put("send_id", imMessage.getSend_id());
					json.put("receive_id", imMessage.getReceive_id());
					json.put("im_type", imMessage.getIm_type());
					json.put("msg_type", imMessage.getMsg_type());
					switch(imMessage.getMsg_type()) {
					case 1:
						json.put("content", imMessage.getContent());
						break;
					default:
						json.put("content", fileEntityToJson(imMessage.getFileEntity()));
						break;
					}
					// handleSendResult finds the stored row by the "tag" field of the
					// acknowledgement, so this tag is what ties a result to its row.
					json.put("tag", imMessage.getTag());
					if(ChatServiceManager.getInstance().getChatService().sendChatMessage(json.toString())) {
						// handleSendResult ignores acknowledgements whose tag has no stored row,
						// so the row is written here, with status 0, before the in-memory copy
						// goes back to 1; the break then skips the failure save and notification
						// below.
						imMessage.setSend_status(0);
						saveMessage(imMessage); // 同一线程中保存
						imMessage.setSend_status(1);
						break;
					}
					else {
						imMessage.setSend_status(0);
					}
				}
				else { // 无可用网络
					imMessage.setSend_status(0);
				}
				saveMessage(imMessage); // 同一线程中保存
				if(getChatActivity() != null) { // 更新通知
					Message message = new Message();
					message.what = -2;
					message.arg1 = 0; // 放在arg1中
					message.obj = imMessage.getTag(); // 放在obj中
					getChatActivity().sendAdapterMessage(message); // 消息队列
				}
				break;
			}
			default:
				break;
			}
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Applies one acknowledgement to the stored row named by its "tag". Code 1 is success: the
	 * server "id" is copied in and the row is deleted, so it drops out of the unsent query. Any
	 * other code saves the row again with status 0. With no row for the tag, nothing is saved or
	 * posted. The screen gets what -1, with arg1 2 or 0 and a ProcessEntity holding the tag and,
	 * on success, the id (null otherwise). A missing "tag" or "id" field throws and is swallowed.
	 */
	private void handleSendResult(int code, JSONObject json) {
		try {
			String tag = json.getString("tag");
			ImMessageEntity imMessage = loadMessage(tag);
			if(imMessage != null) {
				int status = 0;
				String id = null;
				if(code == 1) {
					status = 2;
					id = json.getString("id");
					imMessage.setId(id);
					imMessage.setSend_status(2);
					deleteMessage(tag);
				}
				else {
					imMessage.setSend_status(0);
					saveMessage(imMessage);
				}
				if(getChatActivity() != null) { // 更新通知
					Message message = new Message();
					message.what = -1;
					message.arg1 = status; // 放在arg1中
					ProcessEntity entity = new ProcessEntity();
					entity.setTag(tag);
					entity.setPayload(id);
					message.obj = entity; // 放在obj中
					getChatActivity().sendAdapterMessage(message); // 消息队列
				}
			}
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Parses the result text, then moves all handling to the main thread through MainHandlers.
	 * Codes 3 and 4 only show their error toasts and never reach handleSendResult, so their rows
	 * keep status 0. Text that is not valid JSON throws before anything is posted and is dropped
	 * silently.
	 */
	private MessageAckListener connectionListener = new MessageAckListener.MessageAckListenerStub() {
		@Override
		public void onMessageAck(final int code, final String text) {
			try {
				final JSONObject json;
				if(text != null) {
					json = new JSONObject(text);
				}
				else {
					json = null;
				}
				MainHandlers.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						// Codes are checked before json, so codes 3 and 4 show their own toasts
						// even when the text was null.
						if(code == 3) {
							Toaster.showError(StoragePaths.getContext().getString(R.string.message_not_friend_error));
						}
						else if(code == 4) {
							Toaster.showError(StoragePaths.getContext().getString(R.string.message_not_group_friend_error));
						}
						else if(json == null) {
							Toaster.showError(StoragePaths.getContext().getString(R.string.request_error));
						}
						else {
							try {
								handleSendResult(code, json);
							}
							catch(Exception e) {
							}
						}
					}
				});
			}
			catch(Exception e) {
			}
		}
	};
	
	/**
	 * Hooks connectionListener to the chat service; until this runs, acknowledgements are not
	 * handled and sent rows stay at status 0. If the service is unavailable, the exception is
	 * swallowed and nothing is registered.
	 */
	public void registerListener() {
		try {
			ChatServiceManager.getInstance().getChatService().registerMessageAckListener(connectionListener);
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Detaches the same listener instance; errors are ignored.
	 */
	public void unregisterListener() {
		try {
			ChatServiceManager.getInstance().getChatService().unregisterMessageAckListener(connectionListener);
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * The chat screen currently set, or null, in which case every screen notification in this
	 * class is skipped. It is volatile, so a value set on one thread is seen by callbacks reading
	 * it on another.
	 */
	private volatile ChatActivity chatActivity = null;
	
	public void setChatActivity(ChatActivity activity) {
		chatActivity = activity;
	}
	
	public ChatActivity getChatActivity() {
		return chatActivity;
	}
	
	public String getDisplayUri(FileEntity entity) {
		String path = entity.getPath();
		return TextUtils.isEmpty(path) ? entity.getUrl() : "file://" + path;
	}
	
	/**
	 * Same choice as getDisplayUri, but returns the bare path with no scheme.
	 */
	public String getLocalPathOrUrl(FileEntity entity) {
		String path = entity.getPath();
		return TextUtils.isEmpty(path) ? entity.getUrl() : path;
	}

	/**
	 * Gives the same result as getLocalPathOrUrl for every input.
	 */
	public String getFilePathOrUrl(FileEntity entity) { // 直接返回路径或URL地址
		String path = entity.getPath();
		return TextUtils.isEmpty(path) ? entity.getUrl() : path;
	}

	/**
	 * Builds the content sent over the chat service from name, desc1, url and value1. The local
	 * path is left out, so only the remote URL travels. A null entity gives "{}", and
	 * JSONObject.put with a null value removes the key, so null fields are absent.
	 */
	public String fileEntityToJson(FileEntity entity) {
		JSONObject json = new JSONObject();
		if(entity != null) {
			try {
				json.put("name", entity.getName());
				json.put("desc1", entity.getDesc1()); // 描述
				json.put("url", entity.getUrl());
				json.put("value1", entity.getValue1());
			}
			catch(Exception e) {
			}
		}
		return json.toString();
	}
	
	/**
	 * 1 maps to "user" and every other value maps to "group"; the result is the first argument of
	 * each upload token request.
	 */
	public String getImTypeName(int im_type) {
		return im_type == 1 ? "user" : "group";
	}
	
	/**
	 * Creates a text message with type 1, status 1 and a tag from the current time in
	 * milliseconds. That tag is both the row key for saveMessage and the lookup key for
	 * acknowledgements. The message is shown on the open screen before it is sent.
	 */
	public void sendTextMessage(int im_type, String send_id, String receive_id, String content) {
		ImMessageEntity message = new ImMessageEntity();
		String send_time = DateUtils.formatNowUtcDefault();
		message.setSend_time(send_time);
		message.setIm_type(im_type);
		message.setMsg_type(1);
		message.setSend_id(send_id);
		message.setReceive_id(receive_id);
		message.setContent(content);
		message.setTag(String.valueOf(System.currentTimeMillis()));
		message.setSend_status(1);
		if(getChatActivity() != null) {
			getChatActivity().addMessage(message, true);
		}
		ImMessageManager.getInstance().sendMessage(message); // 之后会调用saveMessage()方法
	}
	
	/**
	 * Retries a text message under its existing tag, with a new send time, status 1 and a screen
	 * refresh before sendMessage saves it again.
	 */
	public void resendTextMessage(ImMessageEntity message) {
		String send_time = DateUtils.formatNowUtcDefault();
		message.setSend_time(send_time);
		message.setSend_status(1);
		if(getChatActivity() != null) {
			getChatActivity().refreshMessages();
		}
		ImMessageManager.getInstance().sendMessage(message); // 之后会调用saveMessage()方法
	}
	
	/**
	 * Callback for an upload token request. On success it uploads the message's local file,
	 * passing the raw response body unparsed as the third argument of put, and hands completion to
	 * UploadCompletionListener. On error it only shows a toast, and only when a screen is open;
	 * the row keeps the status 0 written before the request.
	 */
	private static class UploadMessageTask implements JsonRequestCallback<String> {
		private ImMessageEntity message = null;
		
		public UploadMessageTask(ImMessageEntity message) {
			this.message = message;
		}
		
		@Override
		public void onStart() {
		}
		
		@Override
		public String parseResponse(boolean isSuccess, int statusCode, Map<String, List<String>> headers, String content) {
			return content;
		}
		
		@Override
		public void onComplete(boolean isSuccess, int statusCode, Map headers, String content) {
		}
		
		@Override
		public void onSuccess(int statusCode, Map<String, List<String>> headers, String content) {
			if(message.getMsg_type() == 5) { // 带进度监听
				// The key argument is null and the file comes from getFileEntity().getPath(),
				// which the send and resend methods always set for uploaded types.
				UploadApi.getUploadManager().put(message.getFileEntity().getPath(), null, content, new UploadCompletionListener(message), 
						new UploadOptions(null, null, false, new UploadProgressListener(message.getTag()), null));
			}
			else { // 不带进度监听
				UploadApi.getUploadManager().put(message.getFileEntity().getPath(), null, content, new UploadCompletionListener(message), 
						null);
			}
		}
		
		@Override
		public void onError(int statusCode, Map headers, String content) {
			if(ImMessageManager.getInstance().getChatActivity() != null) {
				Toaster.showError(ImMessageManager.getInstance().getChatActivity(), statusCode, content, true);
			}
		}
	}
	
	/**
	 * Creates an image message (type 2) whose FileEntity holds the file name and local path; the
	 * content column stores that entity as Gson JSON, path included, until the upload adds the
	 * remote URL. Offline, the status is set to 0 before the message is shown and saved, so both
	 * the screen and the row start at 0.
	 */
	public void sendImageMessage(int im_type, String send_id, String receive_id, String imagePath) {
		ImMessageEntity message = new ImMessageEntity();
		String send_time = DateUtils.formatNowUtcDefault();
		message.setSend_time(send_time);
		message.setIm_type(im_type);
		message.setMsg_type(2);
		message.setSend_id(send_id);
		message.setReceive_id(receive_id);
		message.setTag(String.valueOf(System.currentTimeMillis()));
		message.setSend_status(1);
		FileEntity fileEntity = new FileEntity();
		fileEntity.setName(FileUtils.getName(imagePath));
		fileEntity.setPath(imagePath); // 注意赋值给path字段
		message.setFileEntity(fileEntity);
		message.setContent(gson.toJson(message.getFileEntity()));
		if(NetworkUtil.isNetworkAvailable(mContext)) {
			if(getChatActivity() != null) {
				getChatActivity().addMessage(message, true); // 先显示后保存
			}
			// Saving with 0 and then restoring 1 keeps the row selectable by queryUnsentMessages
			// while the object on screen keeps status 1.
			message.setSend_status(0);
			saveMessage(message);
			message.setSend_status(1);
			UploadApi.uploadImageToken(getImTypeName(im_type), "im", FileUtils.getName(imagePath), "im", new UploadMessageTask(message));
		}
		else {
			message.setSend_status(0);
			if(getChatActivity() != null) {
				getChatActivity().addMessage(message, true); // 先显示后保存
			}
			saveMessage(message);
		}
	}
	
	/**
	 * Retries an image upload from the path already in its FileEntity. Online, it follows the same
	 * save-with-0-then-1 order as sendImageMessage, refreshing the screen before the save. Offline
	 * only the send time changes, and whatever status the message has is saved as is.
	 */
	public void resendImageMessage(ImMessageEntity message) {
		if(NetworkUtil.isNetworkAvailable(mContext)) {
			String send_time = DateUtils.formatNowUtcDefault();
			message.setSend_time(send_time);
			message.setSend_status(1);
			if(getChatActivity() != null) { // 先刷新后保存
				getChatActivity().refreshMessages();
			}
			message.setSend_status(0);
			saveMessage(message);
			message.setSend_status(1);
			UploadApi.uploadImageToken(getImTypeName(message.getIm_type()), "im", FileUtils.getName(message.getFileEntity().getPath()), "im", new UploadMessageTask(message));
		}
		else {
			String send_time = DateUtils.formatNowUtcDefault();
			message.setSend_time(send_time);
			saveMessage(message); // 更新发送时间，状态保持不变
		}
	}
	
	/**
	 * Same flow as sendImageMessage for a voice message (type 3), keeping voiceSize in value1 and
	 * requesting an audio token; its upload reports no progress.
	 */
	public void sendVoiceMessage(int im_type, String send_id, String receive_id, String voicePath, int voiceSize) {
		ImMessageEntity message = new ImMessageEntity();
		String send_time = DateUtils.formatNowUtcDefault();
		message.setSend_time(send_time);
		message.setIm_type(im_type);
		message.setMsg_type(3);
		message.setSend_id(send_id);
		message.setReceive_id(receive_id);
		message.setTag(String.valueOf(System.currentTimeMillis()));
		message.setSend_status(1);
		FileEntity fileEntity = new FileEntity();
		fileEntity.setName(FileUtils.getName(voicePath));
		fileEntity.setPath(voicePath);
		fileEntity.setValue1(voiceSize);
		message.setFileEntity(fileEntity);
		message.setContent(gson.toJson(message.getFileEntity()));
		if(NetworkUtil.isNetworkAvailable(mContext)) {
			if(getChatActivity() != null) { // 先显示后保存
				getChatActivity().addMessage(message, true); // 先显示后保存
			}
			message.setSend_status(0);
			saveMessage(message);
			message.setSend_status(1);
			UploadApi.uploadAudioToken(getImTypeName(im_type), "im", FileUtils.getName(voicePath), "im", new UploadMessageTask(message));
		}
		else {
			message.setSend_status(0);
			if(getChatActivity() != null) { // 先显示后保存
				getChatActivity().addMessage(message, true); // 先显示后保存
			}
			saveMessage(message);
		}
	}
	
	/**
	 * Voice counterpart of resendImageMessage, requesting an audio token.
	 */
	public void resendVoiceMessage(ImMessageEntity message) {
		if(NetworkUtil.isNetworkAvailable(mContext)) {
			String send_time = DateUtils.formatNowUtcDefault();
			message.setSend_time(send_time);
			message.setSend_status(1);
			if(getChatActivity() != null) { // 先刷新后保存
				getChatActivity().refreshMessages();
			}
			message.setSend_status(0);
			saveMessage(message);
			message.setSend_status(1);
			UploadApi.uploadAudioToken(getImTypeName(message.getIm_type()), "im", FileUtils.getName(message.getFileEntity().getPath()), "im", new UploadMessageTask(message));
		}
		else {
			String send_time = DateUtils.formatNowUtcDefault();
			message.setSend_time(send_time);
			saveMessage(message); // 更新发送时间，状态保持不变
		}
	}
	
	/**
	 * Same flow for a video message (type 5), keeping videoDuration in value1 and requesting a
	 * general file token. Type 5 is the only type whose upload posts progress to the screen.
	 */
	public void sendVideoMessage(int im_type, String send_id, String receive_id, String videoPath, int videoDuration) {
		ImMessageEntity message = new ImMessageEntity();
		String send_time = DateUtils.formatNowUtcDefault();
		message.setSend_time(send_time);
		message.setIm_type(im_type);
		message.setMsg_type(5);
		message.setSend_id(send_id);
		message.setReceive_id(receive_id);
		message.setTag(String.valueOf(System.currentTimeMillis()));
		message.setSend_status(1);
		FileEntity fileEntity = new FileEntity(); // 使用嵌套类存入内容
		fileEntity.setName(FileUtils.getName(videoPath));
		fileEntity.setPath(videoPath); // 注意赋值给path字段
		fileEntity.setValue1(videoDuration); // 视频时长放在value1字段中
		message.setFileEntity(fileEntity);
		message.setContent(gson.toJson(message.getFileEntity()));
		if(NetworkUtil.isNetworkAvailable(mContext)) {
			if(getChatActivity() != null) { // 先显示后保存
				getChatActivity().addMessage(message, true); // 先显示后保存
			}
			message.setSend_status(0);
			saveMessage(message);
			message.setSend_status(1);
			UploadApi.uploadFileToken(getImTypeName(im_type), "im", FileUtils.getName(videoPath), "im", new UploadMessageTask(message));
		}
		else {
			message.setSend_status(0);
			if(getChatActivity() != null) { // 先显示后保存
				getChatActivity().addMessage(message, true); // 先显示后保存
			}
			saveMessage(message);
		}
	}
	
	/**
	 * Video counterpart of resendImageMessage, requesting a general file token.
	 */
	public void resendVideoMessage(ImMessageEntity message) {
		if(NetworkUtil.isNetworkAvailable(mContext)) {
			String send_time = DateUtils.formatNowUtcDefault();
			message.setSend_time(send_time);
			message.setSend_status(1);
			if(getChatActivity() != null) { // 先刷新后保存
				getChatActivity().refreshMessages();
			}
			message.setSend_status(0);
			saveMessage(message);
			message.setSend_status(1);
			UploadApi.uploadFileToken(getImTypeName(message.getIm_type()), "im", FileUtils.getName(message.getFileEntity().getPath()), "im", new UploadMessageTask(message));
		}
		else {
			String send_time = DateUtils.formatNowUtcDefault();
			message.setSend_time(send_time);
			saveMessage(message); // 更新发送时间，状态保持不变
		}
	}
	
	/**
	 * Builds the download path under the user's files directory from the URL's last path segment,
	 * moving the part before the first underscore to just before the extension. "abc_photo.jpg"
	 * gives "<files dir>/photo_abc.jpg". A segment with no underscore, or one starting with it,
	 * gets an empty prefix: "photo.jpg" becomes "photo_.jpg" and "_x.png" becomes "_x_.png".
	 */
	public String buildLocalFilePath(String urlStr, String fileName) {
		StringBuilder fileBuilder = new StringBuilder(); //按照原文件名进行命名
		fileBuilder.append(getUserFilesDir()).append(File.separator); // 存储路径放在用户目录下
		String url = Uri.parse(urlStr).getLastPathSegment();
		int nameIndex = url.indexOf("_");
		String timeStamp = "";
		if(nameIndex > 0) {
			timeStamp = url.substring(0, nameIndex);
			url = url.substring(nameIndex + 1);
		}
		int typeIndex = url.lastIndexOf(".");
		String fileType = "";
		if(typeIndex >= 0) {
			fileType = url.substring(typeIndex);
			url = url.substring(0, typeIndex);
		}
		fileBuilder.append(url).append("_").append(timeStamp).append(fileType);
		return fileBuilder.toString();
	}
	
	/**
	 * The app files dir, then the current user's id, then "files"; UserApi must hold a current
	 * user.
	 */
	private String getUserFilesDir() {
		return StoragePaths.getFilesDir() + File.separator + UserApi.getInstance().getUser().getId() + File.separator + "files";
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
	 * separator is appended, so a sibling such as ".../files2" does not count as inside
	 * ".../files", and neither does the directory itself. An IOException counts as outside.
	 */
	private boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		}
		catch(IOException e) {
			return false;
		}
	}
	
	/**
	 * Queues a download of urlStr to the path from buildLocalFilePath and returns the download id.
	 * It returns -1 when that path resolves outside the user's files directory or its parent
	 * folder cannot be created. The running notification is turned off.
	 */
	public long downloadFile(String urlStr, String fileName) {
		DownloadManager manager = new DownloadManager(mContext.getContentResolver(), mContext.getPackageName());
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlStr));
		File destination = new File(buildLocalFilePath(urlStr, fileName));
		if(!isInsideDir(new File(getUserFilesDir()), destination)) {
			return -1;
		}
		File parent = destination.getParentFile(); // 父目录
		if(!parent.exists()) {
			if(!parent.mkdirs()) {
				return -1; // 创建目录失败
			}
		}
		request.setDestinationUri(Uri.fromFile(destination)); // 直接下载到用户目录
		request.setShowRunningNotification(false);
		return manager.enqueue(request);
	}
	
	/**
	 * Requests a page of conversation history from the "messages" API, with "id" carrying last_id
	 * and "rows" the page size; the returned long and the callback handling are
	 * HttpClient.getApi's.
	 */
	public <T> long syncMessages(int im_type, String send_id, String receive_id, String last_id, int count, JsonRequestCallback<T> callback) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("im_type", String.valueOf(im_type));
		parameters.put("send_id", send_id);
		parameters.put("receive_id", receive_id);
		parameters.put("id", last_id);
		parameters.put("rows", String.valueOf(count));
		return HttpClient.getInstance().getApi("messages", parameters, null, callback);
	}

	/**
	 * Starts a location request whose result flows through LocationReceiver and
	 * LocationShareListener into a type 6 link message; the callback is set before the request
	 * starts.
	 */
	public void requestLocation(int im_type, String send_id, String receive_id) {
		CacheManager.getInstance().setCallback(new LocationReceiver(im_type, send_id, receive_id));
		CacheManager.getInstance().requestLocation();
		Toaster.show(mContext.getString(R.string.request_position_info_label));
	}

	/**
	 * Holds the conversation ids until a location arrives, then requests a share URL for that
	 * point, named by the street and described by the full address.
	 */
	private static class LocationReceiver implements CacheManager.LocationCallback {
		private int im_type = 0;
		private String send_id = null;
		private String receive_id = null;

		public LocationReceiver(int im_type, String send_id, String receive_id) {
			this.im_type = im_type;
			this.send_id = send_id;
			this.receive_id = receive_id;
		}

		@Override
		public void onLocation(BDLocation location) {
			AppUtils.clearLocationCallback();
			LocationShareURLOption option = new LocationShareURLOption();
			option.location(new LatLng(location.getLatitude(), location.getLongitude()));
			String mName = location.getStreet();
			String address = location.getAddrStr();
			option.name(mName);
			option.snippet(address);
			// With no street name nothing more happens and no message is sent; the listener is set
			// on the shared search before the request.
			if(mName != null) {
				ShareUrlSearch shareUrlSearch = getInstance().getShareUrlSearch();
				if(shareUrlSearch != null) {
					shareUrlSearch.setOnGetShareUrlResultListener(new LocationShareListener(im_type, send_id, receive_id, mName, address));
					shareUrlSearch.requestLocationShareUrl(option);
				}
			}
		}
	}

	/**
	 * Receives share-URL results; only the location variant is used, and the POI variant does
	 * nothing.
	 */
	private static class LocationShareListener implements OnGetShareUrlResultListener {
		private int im_type = 0;
		private String send_id = null;
		private String receive_id = null;
		private String mName = null;
		private String address = null;

		public LocationShareListener(int im_type, String send_id, String receive_id, String mName, String address) {
			this.im_type = im_type;
			this.send_id = send_id;
			this.receive_id = receive_id;
			this.mName = mName;
			this.address = address;
		}

		@Override
		public void onGetPoiDetailShareUrlResult(ShareUrlResult result) {
		}

		@Override
		public void onGetLocationShareUrlResult(ShareUrlResult result) {
			// The shared search is destroyed before sending, even when the result is null, so the
			// next request builds a fresh one through getShareUrlSearch; a null result sends
			// nothing.
			getInstance().releaseShareUrlSearch();
			if(result != null) {
				getInstance().sendLinkMessage(im_type, send_id, receive_id, mName, address, result.getUrl());
			}
		}
	}

	/**
	 * One share-URL search shared between getShareUrlSearch and releaseShareUrlSearch; null when
	 * none is active.
	 */
	private ShareUrlSearch shareUrlSearch = null;

	/**
	 * Makes a new search on first use after each release.
	 */
	public ShareUrlSearch getShareUrlSearch() { // 使用的时候需要空判断
		if(shareUrlSearch == null) {
			shareUrlSearch = ShareUrlSearch.newInstance();
		}
		return shareUrlSearch;
	}

	public void releaseShareUrlSearch() {
		if(shareUrlSearch != null) {
			shareUrlSearch.destroy();
			shareUrlSearch = null;
		}
	}

	/**
	 * Sends a location as a link message (type 6): name, description and share URL go into a
	 * FileEntity, which is both stored as content and sent through fileEntityToJson. Nothing is
	 * uploaded, so it goes straight to sendMessage.
	 */
	public void sendLinkMessage(int im_type, String send_id, String receive_id, String name, String desc, String url) {
		ImMessageEntity message = new ImMessageEntity();
		String send_time = DateUtils.formatNowUtcDefault();
		message.setSend_time(send_time);
		message.setIm_type(im_type);
		message.setMsg_type(6);
		message.setSend_id(send_id);
		message.setReceive_id(receive_id);
		message.setTag(String.valueOf(System.currentTimeMillis()));
		message.setSend_status(1);
		FileEntity fileEntity = new FileEntity();
		fileEntity.setName(name);
		fileEntity.setDesc1(desc);
		fileEntity.setUrl(url);
		message.setFileEntity(fileEntity);
		message.setContent(gson.toJson(message.getFileEntity())); // 复用文件槽字段
		if(getChatActivity() != null) {
			getChatActivity().addMessage(message, true);
		}
		ImMessageManager.getInstance().sendMessage(message); // 之后会调用saveMessage()方法
	}

	/**
	 * Retries a link message the same way resendTextMessage retries text.
	 */
	public void resendLinkMessage(ImMessageEntity message) {
		String send_time = DateUtils.formatNowUtcDefault();
		message.setSend_time(send_time);
		message.setSend_status(1);
		if(getChatActivity() != null) {
			getChatActivity().refreshMessages();
		}
		ImMessageManager.getInstance().sendMessage(message); // 之后会调用saveMessage()方法
	}
	
	/**
	 * Posts upload progress for one message to the open screen as what 7, with the tag in obj and
	 * a whole percentage in arg1. percent is a fraction, scaled and truncated, so 0.456 gives 45.
	 * Calls made while no screen is open are dropped.
	 */
	public static class UploadProgressListener implements UpProgressHandler {
		private String tag = null;
		
		public UploadProgressListener(String tag) {
			this.tag = tag;
		}

		@Override
		public void progress(String key, double percent) {
			if(getInstance().getChatActivity() != null) {
				Message message = new Message();
				message.what = 7;
				message.obj = tag; // 标识符
				message.arg1 = (int)(100 * percent);
				getInstance().getChatActivity().sendAdapterMessage(message);
			}
		}
	}
	
	/**
	 * Finishes an upload for one message. With a screen open, it records the result and notifies
	 * the screen with what equal to the message type (2, 3 or 5) and arg1 1 on success or 0 on
	 * failure, without calling sendMessage. With no screen open, a successful upload saves the URL
	 * and calls sendMessage directly.
	 */
	private static class UploadCompletionListener implements UpCompletionHandler {
		private ImMessageEntity message = null;
		private Gson gson = new Gson();
		
		public UploadCompletionListener(ImMessageEntity message) {
			this.message = message;
		}
		
		@Override
		public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
			// Inside this branch, the local Message named message shadows the field, so the entity
			// is reached through this.message.
			if(getInstance().getChatActivity() != null) { // 以通知方式刷新适配器
				Message message = new Message();
				switch(this.message.getMsg_type()) {
				case 2:
					message.what = 2; // 功能码
					break;
				case 3:
					message.what = 3; // 功能码
					break;
				case 5:
					message.what = 5; // 功能码
					break;
				default:
					// Any other type returns here before anything is saved or posted.
					return; // 不合法的值，直接返回
				}
				ProcessEntity entity = new ProcessEntity();
				entity.setTag(this.message.getTag());
				message.obj = entity;
				try {
					if(respInfo.isOK()) {
						message.arg1 = 1;
						// Success needs respInfo.isOK() and a "url" field in jsonData; a missing
						// field throws and is treated as failure.
						entity.setPayload(jsonData.getString("url")); // 放在payload中
						this.message.getFileEntity().setUrl(jsonData.getString("url")); // 覆盖本地URL
						this.message.setContent(gson.toJson(this.message.getFileEntity())); // 覆盖目标内容
					}
					else {
						message.arg1 = 0;
					}
				}
				catch(Exception e) {
					message.arg1 = 0; // 其他异常情况
				}
				// The row is saved with status 0 in every case, then the object's status becomes
				// arg1: 1 after a successful upload, 0 after a failed one.
				this.message.setSend_status(0);
				getInstance().saveMessage(this.message);
				this.message.setSend_status(message.arg1);
				getInstance().getChatActivity().sendAdapterMessage(message);
			}
			else {
				// No local Message exists here, so message is the entity field. A failed upload
				// only sets status 0 in memory, and the row keeps the status 0 saved before the
				// upload began.
				try {
					if(respInfo.isOK()) {
						message.setSend_status(0);
						message.getFileEntity().setUrl(jsonData.getString("url")); // 覆盖本地URL
						message.setContent(gson.toJson(message.getFileEntity())); // 覆盖目标内容
						getInstance().saveMessage(message); // 在同一线程中保存...
						// sendMessage then sends fileEntityToJson of the entity, which now carries
						// the uploaded URL, and saves the row again.
						message.setSend_status(1);
						getInstance().sendMessage(message);
					}
					else {
						message.setSend_status(0);
					}
				}
				catch(Exception e) {
					message.setSend_status(0);
				}
			}
		}
	}
}
