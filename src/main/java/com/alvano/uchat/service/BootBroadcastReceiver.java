/*
 * Starts UchatService for any broadcast it gets, without checking the intent's action.
 */
package com.alvano.uchat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, UchatService.class);
		context.startService(serviceIntent);
	}

}
