/*
 * On each once-a-minute time tick, checks whether UchatService appears among the running services
 * and starts it if it is missing. Other actions are ignored.
 */
package com.alvano.uchat.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvano.uchat.application.UchatApp;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
			boolean isServiceRunning = false; 
			ActivityManager manager = (ActivityManager)UchatApp.getContext().getSystemService(Context.ACTIVITY_SERVICE); 
			// Matches by full class name; the loop does not stop at the first match.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) { 
				if (UchatService.class.getName().equals(service.service.getClassName())) { 
					isServiceRunning = true; 
				} 
			}
			if(!isServiceRunning){
				Intent serviceIntent = new Intent(context, UchatService.class);
				context.startService(serviceIntent);
			}
        }
	}
}
