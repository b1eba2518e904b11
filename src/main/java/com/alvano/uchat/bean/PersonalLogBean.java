/*
 * Holds one call of a contact's history as four text fields, set one by one and read back
 * unchanged; nothing here parses or checks them, so empty or null values pass straight through.
 */
package com.alvano.uchat.bean;

/**
 * One call of a contact's history.
 */
public class PersonalLogBean {

	private String type;
	private String date;
	private String number;
	private String attribution;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getAttribution() {
		return attribution;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}
}
