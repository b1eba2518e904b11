/*
 * Holds one row of the system Phone table as T9Service reads it, so a contact with several numbers
 * yields several beans sharing contactId and lookUpKey; the list arrives ordered by sortKey.
 */
package com.alvano.uchat.bean;

/**
 * One phone contact as the contact lists show it.
 */
public class ContactBean {

	private String displayName;
	/**
	 * Kept as the contacts app stores it, spaces and symbols included; saveNumberAll strips it to
	 * digits for numberall.
	 */
	private String phoneNum;
	private String sortKey;
	private int contactId;
	private Long photoId;
	private String lookUpKey;
	private boolean color;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public Long getPhotoId() {
		return photoId;
	}

	public void setPhotoId(Long photoId) {
		this.photoId = photoId;
	}

	public String getLookUpKey() {
		return lookUpKey;
	}

	public void setLookUpKey(String lookUpKey) {
		this.lookUpKey = lookUpKey;
	}

	public boolean isColor() {
		return color;
	}

	public void setColor(boolean color) {
		this.color = color;
	}
}
