/*
 * Turns each Tag of a list into a text view for the flow layout: the list goes to the generic flow
 * adapter, and getView shows tag.getValue() in a newly inflated panel_tag_item_view.
 */
package cn.mivolia.widgets.panel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.mivolia.widgets.flowlayout.FlowLayout;
import cn.cyvetia.ph.R;

import java.util.List;

/**
 * 标签适配器
 */
public class TagAdapter extends cn.mivolia.widgets.flowlayout.TagAdapter<Tag> {

	/** 视图填充器 */
	private LayoutInflater inflater = null;

	/** 上下文 */
	private Context mContext = null;

	/**
	 * 构造函数
	 * @param itemContext	标签上下文
	 * @param tags			标签列表
	 */
	public TagAdapter(Context itemContext, List<Tag> tags) {
		super(tags);

		//初始化成员变量
		mContext = itemContext;
		inflater = LayoutInflater.from(mContext);
	}

	/**
	 * Nothing is cached or reused here; every call inflates a new view for the given tag.
	 */
	@Override
	public View getView(FlowLayout parent, int position, Tag tag) {
		//获取标签文本视图
		TextView tv = (TextView) inflater.inflate(R.layout.panel_tag_item_view, null);

		//填充标签
		tv.setText(tag.getValue());
		return tv;
	}
}
