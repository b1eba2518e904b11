package com.alvano.uchat.bean;

/**
 * A number the server reports as an app user.
 */
public class NumberBean {

	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
