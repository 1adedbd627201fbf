/*
 * Pairs an option key with its display text; only the constructor sets either of them.
 */
package cn.mivolia.widgets.panel;

/**
 * 面板选项：键与显示文本
 */
public class Tag {

	/** 选项键 */
	private String key = null;

	/** 显示文本 */
	private String value = null;

	public Tag(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
