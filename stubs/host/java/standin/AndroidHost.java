// Plays Android's part for runs and tests: registers the stand-in providers with Robolectric,
// starts the sync server, and runs the services the app asked to start.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AndroidHost {
	/** Services created and not stopped, by class: a second start goes to the same one, as on Android. */
	private static final Map<String, ServiceController<? extends Service>> running =
			new HashMap<String, ServiceController<? extends Service>>();
	private static int startId;

	/** Registers the SMS, contacts and call log providers and starts the sync server. */
	public static void install(Application app) throws Exception {
		// The manifest targets 22, as an Android of its day installs it; the SDK 35 that
		// Robolectric runs raises any target below 24 to 24.
		app.getApplicationInfo().targetSdkVersion = 22;
		if (Boolean.getBoolean("showLog")) {
			ShadowLog.stream = System.out;
		}
		running.clear();
		Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY);
		SyncServer.start();
	}

	/**
	 * Runs every service the app has started until none is left to start: creates it (unless it
	 * runs already) and delivers the start; an IntentService's work is waited for. A service that
	 * stopped itself is destroyed. Then idles the main looper.
	 */
	public static void runStartedServices(Application app) throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				running.put(name, controller);
				controller.startCommand(0, ++startId);
			} else {
				controller.get().onStartCommand(intent, 0, ++startId);
			}
			Service service = controller.get();
			if (service instanceof IntentService) {
				// Its work runs on its own looper: idling that looper waits for it.
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(looper).idle();
			}
			if (shadowOf(service).isStoppedBySelf()) {
				controller.destroy();
				running.remove(name);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Idles the main looper until the condition holds (true) or the timeout passes (false): for
	 * work finishing on other threads, such as the sync server's reply.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** The registered provider object of that authority, for the providers' own helpers. */
	static ContentProvider provider(Context ctx, String authority) {
		ContentProviderClient client = ctx.getContentResolver().acquireContentProviderClient(authority);
		try {
			return client.getLocalContentProvider();
		} finally {
			client.close();
		}
	}
}
