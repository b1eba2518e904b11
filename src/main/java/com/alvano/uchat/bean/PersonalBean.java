package com.alvano.uchat.bean;

/**
 * One number of a contact, with where it is from.
 */
public class PersonalBean {

	private String phoneNum;
	private String attribution;

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getAttribution() {
		return attribution;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}
}
