package com.alvano.uchat.bean;

/**
 * One row of the dial tab's call log. type follows CallLog.Calls: 1 incoming, 2 outgoing, 3 missed.
 */
public class PhoneLogBean {

	private String date;
	private String duration;
	private String type;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
