/*
 * Posts, and later cancels, a single new-message notification and keeps the sender's number in a
 * static field. show overwrites both the notification and number, and removeno clears both of
 * them.
 */
package com.alvano.uchat.view.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvano.uchat.R;
import com.alvano.uchat.uitl.Tools;

/**
 * The new-message notification. number is the sender of the one shown, null when none is.
 * Clicking it broadcasts to service.Notification, which opens that conversation.
 */
public class Switchno {

	/**
	 * With one fixed id, each call to show replaces the notification already posted instead of
	 * adding a second one.
	 */
	private static final int ID = 1;

	public static String number;

	public static void show(Context ctx, String number, String body) {
		// The broadcast intent carries no extras, so its receiver can learn the sender only from
		// this static field.
		Switchno.number = number;
		Intent intent = new Intent(ctx, com.alvano.uchat.service.Notification.class);
		// Request code 0 together with FLAG_UPDATE_CURRENT makes every call reuse one
		// PendingIntent.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification n = new Notification.Builder(ctx)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle(Tools.getPersonNameByNumber(ctx, number))
				.setContentText(body)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(ID, n);
	}

	public static void removeno(Context ctx) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(ID);
		number = null;
	}
}
