package com.alvano.uchat.bean;

/**
 * One message of a conversation. type "1" is received and "2" sent; show "0" hides the time label;
 * date is epoch milliseconds as text; layoutID is the row layout the message was made for.
 */
public class MessageBean {
	private String count;
	private String number;
	private String date;
	private String text;
	private String type;
	private String readed;
	private String show;
	private int layoutID;

	public MessageBean(String count, String number, String date, String text, String type, String readed,
			String show, int layoutID) {
		this.count = count;
		this.number = number;
		this.date = date;
		this.text = text;
		this.type = type;
		this.readed = readed;
		this.show = show;
		this.layoutID = layoutID;
	}

	public String getCount() {
		return count;
	}

	public String getNumber() {
		return number;
	}

	public String getDate() {
		return date;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public String getReaded() {
		return readed;
	}

	public String getShow() {
		return show;
	}
}
