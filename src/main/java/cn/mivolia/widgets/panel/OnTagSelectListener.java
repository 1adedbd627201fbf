package cn.mivolia.widgets.panel;

import android.view.View;

/**
 * 列表标签选中监听
 */
public interface OnTagSelectListener {

	/**
	 * 标签选中监听事件
	 * @param view		事件视图
	 * @param listID	列表索引
	 * @param tagID		标签索引
	 */
	public void onTagSelected(View view, int listID, int tagID);
}
