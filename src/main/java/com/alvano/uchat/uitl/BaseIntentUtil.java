package com.alvano.uchat.uitl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Starts a screen with the given map as String extras.
 */
public class BaseIntentUtil {

	public static void intentSysDefault(Activity activity, Class<?> classes, Map<String, String> paramMap) {
		activity.startActivity(buildIntent(activity, classes, paramMap));
	}

	/**
	 * The same as intentSysDefault; callers pass a fragment's getActivity().
	 */
	public static void intentSysDefault2(Activity activity, Class<?> classes, Map<String, String> paramMap) {
		activity.startActivity(buildIntent(activity, classes, paramMap));
	}

	/**
	 * For a context that is not an activity (a receiver's), so the screen needs a new task.
	 */
	public static void intentSysDefault4(Context context, Class<?> classes, Map<String, String> paramMap) {
		Intent intent = buildIntent(context, classes, paramMap);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static Intent buildIntent(Context context, Class<?> classes, Map<String, String> paramMap) {
		Intent intent = new Intent(context, classes);
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		return intent;
	}
}
