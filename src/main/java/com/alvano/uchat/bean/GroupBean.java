package com.alvano.uchat.bean;

/**
 * A contact group, sent as JSON with the SET_DEFAULT_SIG broadcast; id 0 stands for all contacts.
 */
public class GroupBean {

	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
