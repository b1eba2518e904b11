/*
 * Logs the outcome of an SMS send or delivery, using the number from the "destinationAddress"
 * extra and the result code set for this broadcast.
 */
package com.alvano.uchat.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyServiceReceiver extends BroadcastReceiver {

	private String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";
	private String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";
	@Override
	public void onReceive(Context context, Intent intent) {
		String number = intent.getExtras().getString("destinationAddress");
		
		String actionName = intent.getAction();
		if (actionName.equals(SMS_SEND_ACTIOIN)) {
			try {
				// RESULT_OK means the message left the device; any other code is logged as a send
				// failure.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.d("lmn", number + "----发送短信成功---------------------------");
					break;
				default:
					Log.d("lmn", number + "----发送短信失败---------------------------");
					break;
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
		} else if (actionName.equals(SMS_DELIVERED_ACTION)) {
			try {
				// RESULT_OK here means the recipient got the message; anything else is logged as
				// not received.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.d("lmn", number + "----对方接受成功---------------------------");
					break;
				default:
					Log.d("lmn", number + "----对方接受失败---------------------------");
					break;
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}
}
