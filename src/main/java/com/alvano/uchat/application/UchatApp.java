/*
 * Keeps app-wide state in the Application object: a static application context, one message
 * handler per screen or service so they can post to each other, and the lists the screens share.
 * Each slot holds whatever was last set and starts null, so readers must expect null until its
 * owner has registered; T9Service, for one, checks the contact handler before posting to it.
 * onCreate stores the context and registers a receiver for the minute tick.
 */
package com.alvano.uchat.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alvano.uchat.bean.ContactBean;
import com.alvano.uchat.bean.PersonalBean;
import com.alvano.uchat.bean.PersonalLogBean;
import com.alvano.uchat.bean.PhoneLogBean;
import com.alvano.uchat.service.MyBroadcastReceiver;
import com.alvano.uchat.service.UchatService;
import com.alvano.uchat.view.Callphone;
import com.alvano.uchat.view.ContactFragment;
import com.alvano.uchat.view.DialFragment;
import com.alvano.uchat.view.MessageFragment;
import com.alvano.uchat.view.SMSInfomation;

import java.util.List;

/**
 * Holds the handlers the screens and the service register, so each can reach the others, and the
 * lists the screens share.
 */
public class UchatApp extends Application {

	/**
	 * Set in onCreate, so getContext returns null if called before the Application is created.
	 * TelServices casts it back to UchatApp, which holds because the application context is this
	 * Application object.
	 */
	private static Context context;

	/**
	 * Handler slots: a later set replaces the earlier handler, so only the most recently
	 * registered instance of a screen receives messages through UchatApp.
	 */
	private MessageFragment.MyMessageHandler messageHandler = null;
	private SMSInfomation.MySMSHandler smsHandler = null;
	private UchatService.MyServiceHandler serviceHandler = null;
	private DialFragment.MyChatHandler chatHandler = null;
	private Callphone.MyCallHandler callHandler = null;
	private ContactFragment.MyContactHandler contactHandler = null;

	/**
	 * T9Service stores the contact list from its worker thread and stores null instead of an empty
	 * list, so null means no contacts as well as not loaded yet. TelServices replaces the phone
	 * log list wholesale on each query.
	 */
	private List<ContactBean> contactBeanList = null;
	private List<PersonalBean> personalBeanList = null;
	private List<PersonalLogBean> personalLogBeanList = null;
	private List<PhoneLogBean> phoneLogBeanList = null;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// TIME_TICK reaches only receivers registered in code: it is the service's watchdog.
		registerReceiver(new MyBroadcastReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Returns the handler as stored, which is null while no message screen has registered one.
	 */
	public MessageFragment.MyMessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void setMessageHandler(MessageFragment.MyMessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	public SMSInfomation.MySMSHandler getSMSHandler() {
		return smsHandler;
	}

	public void setSMSHandler(SMSInfomation.MySMSHandler smsHandler) {
		this.smsHandler = smsHandler;
	}

	public UchatService.MyServiceHandler getServiceHandler() {
		return serviceHandler;
	}

	public void setServiceHandler(UchatService.MyServiceHandler serviceHandler) {
		this.serviceHandler = serviceHandler;
	}

	public DialFragment.MyChatHandler getChatHandler() {
		return chatHandler;
	}

	public void setChatHandler(DialFragment.MyChatHandler chatHandler) {
		this.chatHandler = chatHandler;
	}

	public Callphone.MyCallHandler getCallHandler() {
		return callHandler;
	}

	public void setCallHandler(Callphone.MyCallHandler callHandler) {
		this.callHandler = callHandler;
	}

	public ContactFragment.MyContactHandler getContactHandler() {
		return contactHandler;
	}

	public void setContactHandler(ContactFragment.MyContactHandler contactHandler) {
		this.contactHandler = contactHandler;
	}

	public List<ContactBean> getContactBeanList() {
		return contactBeanList;
	}

	public void setContactBeanList(List<ContactBean> contactBeanList) {
		this.contactBeanList = contactBeanList;
	}

	public List<PersonalBean> getPersonalBeanList() {
		return personalBeanList;
	}

	public void setPersonalBeanList(List<PersonalBean> personalBeanList) {
		this.personalBeanList = personalBeanList;
	}

	public List<PersonalLogBean> getPersonalLogBeanList() {
		return personalLogBeanList;
	}

	public void setPersonalLogBeanList(List<PersonalLogBean> personalLogBeanList) {
		this.personalLogBeanList = personalLogBeanList;
	}

	public List<PhoneLogBean> getPhoneLogBeanList() {
		return phoneLogBeanList;
	}

	public void setPhoneLogBeanList(List<PhoneLogBean> phoneLogBeanList) {
		this.phoneLogBeanList = phoneLogBeanList;
	}
}
