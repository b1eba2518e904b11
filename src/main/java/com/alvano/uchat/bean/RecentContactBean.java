package com.alvano.uchat.bean;

/**
 * One SMS thread: its id, the other party, the number of unread messages (read), and the latest message.
 */
public class RecentContactBean {

	private String thread_id;
	private String number;
	private int read;
	private String content;
	private long date;

	public String getThread_id() {
		return thread_id;
	}

	public void setThread_id(String thread_id) {
		this.thread_id = thread_id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
