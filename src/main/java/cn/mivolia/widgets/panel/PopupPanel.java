/*
 * Builds a filter popup in a top-aligned dialog: several labelled groups, each a tag flow layout,
 * with one selected index per group kept in selectedIndices (-1 means none). Callers pass data
 * with setData, may set selections, then call show, which runs refresh to rebuild the views only
 * when labels, lists or the select listener changed and to reapply the stored selections to the
 * adapters. Tag clicks write straight into selectedIndices through TagClickListener and then
 * notify the select listener, and every dismissal reaches the close listener.
 */
package cn.mivolia.widgets.panel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivolia.widgets.flowlayout.FlowLayout;
import cn.mivolia.widgets.flowlayout.TagFlowLayout;
import cn.mivolia.widgets.flowlayout.TagView;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.ph.R;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

/**
 * 筛选弹出面板类
 *
 */
public class PopupPanel {

	/** 上下文 */
	private Context mContext = null;

	/** 弹出菜单底层对话框*/
	private Dialog dialog = null;

	/** 面板视图 */
	private View panelView = null;

	/** 列表选项容器视图 */
	private LinearLayout itemContainer = null;

	/** 进度条 */
	private ProgressBar progressBar = null;

	/** 列表选项标签 */
	private String[] labels = null;

	/** 列表选项数据 */
	private List<Tag> [] itemLists = null;

	/** 列表选项适配器 */
	private TagAdapter [] adapters = null;

	/** 列表选项选中状态 */
	private int[] selectedIndices = null;

	/** 列表选项标签视图数组 */
	private View[] labelViews = null;

	/** 选项选中监听 */
	private OnTagSelectListener tagSelectListener = null;

	/** 关闭面板监听 */
	private OnCloseListener closeListener = null;

	/** 标签是否有需要重新显示的更新 */
	private boolean labelsChanged = false;

	/**
	 * 构造函数
	 * @param context	Activity上下文
	 */
	public PopupPanel(Context context) {
		// The dialog, window and view tree are built once here; later calls only change data and
		// selection.
		init(context);
	}

	/**
	 * 初始化控件
	 * @param context	Activity上下文
	 */
	private void init(Context context) {
		//初始化成员变量
		mContext = context;

		//初始化底层对话框
		dialog = new Dialog(mContext, R.style.more_popup_menu_style);
		// Dialog.cancel() also dismisses the dialog, so a back press or an outside touch reaches
		// onClose through the dismiss listener.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// Fires on every dismissal, whether from dismiss(), a back press or an outside touch, so
		// onClose is the one closing hook.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (closeListener != null){
					closeListener.onClose();
				}
			}
		});

		Window window = dialog.getWindow();
		window.setGravity(Gravity.TOP);
		window.setWindowAnimations(R.style.PopupWindowAnimation);
		// The colour literal has a zero alpha byte, so the window background draws nothing and the
		// gray frame below forms the visible backdrop.
		window.setBackgroundDrawable(new ColorDrawable(0x000000));
		// Window.requestFeature must run before any content is set, so it has to stay above
		// setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		//初始化面板
		panelView = LayoutInflater.from(mContext).inflate(R.layout.panel_item_view, null);

		//获取列表选项容器视图
		itemContainer = (LinearLayout) panelView.findViewById(R.id.panel_item_container);

		//获取进度条视图
		progressBar = (ProgressBar) panelView.findViewById(R.id.panel_item_progressbar);

		//设置窗口显示拦截窗口点击事件
		FrameLayout fl = new FrameLayout(mContext);

		//设置为灰色背景
		fl.setBackgroundResource(R.color.gray66);
		// The frame fills the whole window behind the panel: a touch outside panelView's bounds
		// dismisses and consumes the event, while a touch inside returns false and is left to the
		// panel.
		fl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				//触摸点不在有效区域内则取消显示
				if (!PtrHelper.isTouchInside(panelView, event)) {
					dismiss();
					handled = true;
				}
				return handled;
			}
		});

		//将筛选面板加入对话框
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		fl.addView(panelView, params);
		window.setContentView(fl, new FrameLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 设置数据
	 * @param labels	列表选项标签数组
	 * @param itemLists	列表选项数据
	 */
	public void setData(String[] labels, List<Tag>[] itemLists) {
		//数据校验
		if (labels == null || itemLists == null || labels.length != itemLists.length) {
			// Null or mismatched arrays are ignored, leaving the current data, flags and
			// selections as they were.
			return;
		}

		//检测标签是否发生变化
		labelsChanged = false;
		if (this.labels == null || this.labels.length != labels.length) {
			labelsChanged = true;
		} else {
			for (int i = 0; i < this.labels.length; i++) {
				// Lists are compared by reference, so passing the same List object with new
				// contents does not trigger a rebuild, while a new List instance does even with
				// equal items; labels differing only in case, such as "Price" and "price", also
				// count as unchanged.
				if (!this.labels[i].equalsIgnoreCase(labels[i]) || this.itemLists[i] != itemLists[i]) {
					labelsChanged = true;
					break;
				}
			}
		}

		//更新数据
		this.labels = labels;
		this.itemLists = itemLists;

		//标签发生变化则需要重建相关成员数组
		if (labelsChanged) {
			// Adapters and the selection array are recreated only when labels or item lists change.
			adapters = new TagAdapter[this.labels.length];
			selectedIndices = new int[this.labels.length];
		}

		//更新适配器和选中状态
		for (int i = 0, length = this.labels.length; i < length; i++) {
			if (labelsChanged) {
				adapters[i] = new TagAdapter(mContext, this.itemLists[i]);
			}
			// Every accepted setData clears all selections to -1, so setSelection or selectItem
			// must come after it.
			selectedIndices[i] = -1;
		}
	}

	/**
	 * 重构面板视图
	 */
	private void rebuildPanel() {
		//重建列表项容器与标签数组
		itemContainer.removeAllViews();
		labelViews = new View[labels.length];

		for (int i = 0, length = labels.length; i < length; i++) {
			//创建子面板
			View view = LayoutInflater.from(mContext).inflate(R.layout.panel_list_item_view, null);

			//设置标签文本
			labelViews[i] = view.findViewById(R.id.panel_list_item_label);
			((TextView) labelViews[i]).setText(labels[i]);

			//配置流式布局
			TagFlowLayout tflItem = (TagFlowLayout) view.findViewById(R.id.panel_list_item_flow);
			// The click listener captures the current selectedIndices array and select listener,
			// so a new array or listener only takes effect after the next rebuild, which is why
			// setData and setOnTagSelectListener set labelsChanged.
			tflItem.setOnTagClickListener(new TagClickListener(selectedIndices, i, tagSelectListener));
			tflItem.setAdapter(adapters[i]);

			//隐藏最后一项分隔线
			if (i == length - 1) {
				// Only the last group loses its divider line.
				view.findViewById(R.id.panel_list_item_line).setVisibility(View.GONE);
			}

			//将子视图加入父容器
			itemContainer.addView(view);
		}
	}

	/**
	 * 刷新弹出面板
	 */
	public void refresh() {
		//数据为空时取消
		if (labels == null) {
			return;
		}

		//若标签发生改变则需要重构弹出面板
		if (labelsChanged) {
			rebuildPanel();
			// Cleared only after a rebuild, so the next refresh just reapplies selections without
			// recreating views.
			labelsChanged = false;
		}

		//刷新面板数据及选中状态
		for (int i = 0, length = selectedIndices.length; i < length; i++) {
			//清空选中状态
			adapters[i].setSelectedList(new HashSet<Integer>());

			//合理的选中状态
			if (selectedIndices[i] >= 0 && selectedIndices[i] < itemLists[i].size()) {
				// A -1 or out-of-range index leaves that group with nothing checked, since its
				// selection set was just emptied.
				adapters[i].select(selectedIndices[i]);
			}
		}
	}

	/**
	 * 显示面板
	 */
	public void show() {
		//面板刷新
		refresh();

		//请求Forcus
		itemContainer.requestFocus();

		WindowManager.LayoutParams params= dialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		int actionBarHeight = getActionBarSize(mContext, R.attr.actionBarSize);

		// Example: a 1920 px display with a 112 px action bar and a 63 px status bar gives a 1745
		// px tall dialog.
		params.height = mContext.getResources().getDisplayMetrics().heightPixels - actionBarHeight - getStatusBarHeight(mContext);
		// With Gravity.TOP this offset places the dialog directly below the action bar area.
		params.y = actionBarHeight;
		dialog.show();
	}

	/**
	 * 通过反射读取系统状态栏高度，失败时使用默认值
	 */
	private int getStatusBarHeight(Context context){
		// Fallback returned whenever any step of the reflective lookup throws.
		int statusBarHeight = 75;
		try{
			Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
			Object dimen = dimenClass.newInstance();
			Field field = dimenClass.getField("status_bar_height");
			// The field holds a resource id, read through its string form and then resolved to a
			// pixel size for the current display.
			int statusBarHeightId = Integer.parseInt(field.get(dimen).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(statusBarHeightId);
		}catch (Exception e){
			e.printStackTrace();
		}
		return statusBarHeight;
	}

	private int getActionBarSize(Context context, int attrResourceId) {
		TypedArray array = null;
		int actionBarHeight = 0;
		try{
			array = context.getTheme().obtainStyledAttributes(new int[]{attrResourceId});
			// Gives 0 when the theme does not define the attribute; the finally block recycles the
			// array even if the read throws.
			actionBarHeight = array.getDimensionPixelSize(0, 0);
		} finally {
			if (array != null){
				array.recycle();
			}
		}
		return actionBarHeight;
	}

	/**
	 * 关闭弹出面板
	 */
	public void dismiss() {
		// Posting defers the dismissal until the view's message queue runs it, after the current
		// event dispatch, such as the outside-touch callback, has returned.
		panelView.post(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 清除面板选项选中状态
	 */
	public void clearSelection() {
		if (selectedIndices != null) {
			for (int i = 0, length = selectedIndices.length; i < length; i++) {
				// Only the stored indices are cleared; tags already shown keep their checked state
				// until refresh or show reapplies the selection.
				selectedIndices[i] = -1;
			}
		}
	}

	/**
	 * 设置面板选项选中列表
	 * @param indices	面板中每列表的选中选项索引数组
	 */
	public void setSelection(int[] indices) {
		//合法性判断
		if (indices == null || indices.length != selectedIndices.length) {
			// Needs one entry per group; out-of-range entries are skipped and keep the old value,
			// so {2, -1} sets group 0 and leaves group 1 as it was rather than clearing it.
			return;
		}

		//设置面板各类表的选中选项
		for (int i = 0, len = indices.length; i < len; i++) {
			if (indices[i] >= 0 && indices[i] < itemLists[i].size()) {
				selectedIndices[i] = indices[i];
			}
		}
	}

	/**
	 * 选中对应索引的选项
	 * @param listID	列表索引
	 * @param itemID	选项索引
	 */
	public void selectItem(int listID, int itemID) {
		//合法性判别
		if (itemLists == null || listID < 0 || listID >= itemLists.length || itemID < 0 || itemID >= itemLists[listID].size()) {
			// The index is stored only and appears on screen after the next refresh or show.
			return;
		}

		//更新选中项
		selectedIndices[listID] = itemID;
	}

	/**
	 * 获取面板选中项列表
	 * @return 面板选中项列表
	 */
	public int[] getSelection() {
		// A copy, so caller edits cannot change the panel's selection.
		return selectedIndices.clone();
	}

	/**
	 * 获取面板选中的选项
	 * @param listID	列表索引
	 * @return 面板选中项列表
	 */
	public Tag getSelectedItem(int listID) {
		//检测合法性
		if (selectedIndices == null || listID < 0 || listID >= selectedIndices.length || selectedIndices[listID] == -1) {
			return null;
		}

		return itemLists[listID].get(selectedIndices[listID]);
	}

	/**
	 * 设置选项选中监听
	 * @param listener	选项选中监听
	 */
	public void setOnTagSelectListener(OnTagSelectListener listener) {
		tagSelectListener = listener;
		// Forces the next refresh to rebuild, since each existing TagClickListener still holds the
		// previous listener.
		labelsChanged = true;
	}

	/**
	 * 设置面板关闭监听
	 * @param listener	面板关闭监听
	 */
	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	/**
	 * 标签点击监听类
	 */
	private static class TagClickListener implements TagFlowLayout.OnTagClickListener {

		/** 列表选项选中状态列表 */
		private int[] selected = null;

		/** 列表索引 */
		private int index = -1;

		/** 内部选中监听 */
		private OnTagSelectListener listener = null;

		/**
		 * 构造函数
		 * @param selectedIndices	选项选中状态列表
		 * @param listIndex		列表索引
		 * @param tagSelectListener	选项选中监听
		 */
		public TagClickListener(int[] selectedIndices, int listIndex, OnTagSelectListener tagSelectListener) {
			// The panel's array is kept by reference, so writing selected[index] changes the
			// panel's selection directly.
			selected = selectedIndices;
			index = listIndex;
			listener = tagSelectListener;
		}

		@Override
		public boolean onTagClick(View view, int position, FlowLayout parent) {
			// The clicked view's parent is read as a TagView: a checked tag stores its position,
			// an unchecked one stores -1 for this group.
			TagView tagView = (TagView) view.getParent();
			if (tagView.isChecked()) {
				selected[index] = position;
			} else {
				selected[index] = -1;
			}
			if (listener != null) {
				listener.onTagSelected(view, index, position);
			}
			return false;
		}
	}
}
