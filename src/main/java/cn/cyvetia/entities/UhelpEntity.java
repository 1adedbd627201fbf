/*
 * Holds one help question as read from the server; its four fields have getters only and no
 * setters.
 */
package cn.cyvetia.entities;

/**
 * A help question.
 */
public class UhelpEntity {

	private String id = null;
	private String question = null;
	private String time1 = null;
	private int highlight = 0;

	public String getId() {
		return id;
	}

	public String getQuestion() {
		return question;
	}

	public String getTime1() {
		return time1;
	}

	public int getHighlight() {
		return highlight;
	}

}
