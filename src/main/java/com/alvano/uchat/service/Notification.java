/*
 * When this broadcast arrives and Switchno holds a number, opens the SMSInfomation conversation
 * for it, passing the number as "phoneNumber", and marks that number's SMS thread as read. It then
 * asks the message list handler, if one is registered, to reload with what = 1.
 */
package com.alvano.uchat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.uitl.BaseIntentUtil;
import com.alvano.uchat.uitl.ReadSMS;
import com.alvano.uchat.view.MessageFragment;
import com.alvano.uchat.view.SMSInfomation;
import com.alvano.uchat.view.ui.Switchno;

import java.util.HashMap;
import java.util.Map;

public class Notification extends BroadcastReceiver {

	private UchatApp application;
	private MessageFragment.MyMessageHandler mhandler = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		application = ((UchatApp) context.getApplicationContext());
		mhandler = application.getMessageHandler();
		if(Switchno.number!=null){
			Map<String, String> map = new HashMap<String, String>();
			map.put("phoneNumber", Switchno.number);
			BaseIntentUtil.intentSysDefault4(context,
					SMSInfomation.class, map);
			String id = SMSInfomation.getSMSThreadId(context, Switchno.number);
			ReadSMS.updateRead(context, id);
		}
		// Runs even when no number is held, so the list refreshes in either case.
		if (mhandler != null) {
			Message msg = new Message();
			msg.what = 1;
			mhandler.sendMessage(msg);
		}
	}
}
