package cn.mivolia.widgets.panel;

/**
 * 面板关闭监听
 */
public interface OnCloseListener {

	/** 面板关闭事件 */
	public void onClose();
}
