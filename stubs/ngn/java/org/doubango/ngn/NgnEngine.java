// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.INgnSoundService;
import org.doubango.ngn.sip.NgnSipStack;

public class NgnEngine {
	private static final NgnEngine instance = new NgnEngine();

	private volatile boolean started;
	private volatile Context context;
	private final Config config = new Config();
	private final Sip sip = new Sip();
	private final Sound sound = new Sound();

	public static NgnEngine getInstance() {
		return instance;
	}

	public INgnConfigurationService getConfigurationService() {
		return config;
	}

	public INgnSipService getSipService() {
		return sip;
	}

	public INgnSoundService getSoundService() {
		return sound;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		// Only sets the flag: this stub starts no SIP, media or sound service, as the real engine
		// does when it starts.
		started = true;
	}

	// stopping the stack also drops its registration
	public void stop() {
		started = false;
		sip.registered = false;
	}

	// sends an event the way the stack does: args under EXTRA_EMBEDDED, through the register() context
	public void broadcast(String action, NgnEventArgs args) {
		Context c = context;
		if (c == null) {
			return;
		}
		Intent intent = new Intent(action);
		intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, args);
		c.sendBroadcast(intent);
	}

	private static class Config implements INgnConfigurationService {
		private final Map<String, Object> values = new HashMap<String, Object>();

		public synchronized void putBoolean(String key, boolean value) {
			values.put(key, value);
		}

		public synchronized void putString(String key, String value) {
			values.put(key, value);
		}

		public synchronized void putInt(String key, int value) {
			values.put(key, value);
		}

		public synchronized String getString(String key, String defaultValue) {
			Object v = values.get(key);
			return v == null ? defaultValue : v.toString();
		}

		public void commit() {
		}
	}

	private class Sip implements INgnSipService {
		private volatile boolean registered;
		private volatile NgnSipStack stack;

		public boolean isRegistered() {
			return registered;
		}

		public void register(Context ctx) {
			// Registers at once, broadcasting in-progress and then OK on the caller's thread
			// without contacting any server, where the real stack registers over the network and
			// reports the outcome later.
			context = ctx;
			stack = new NgnSipStack();
			broadcast(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT,
					new NgnRegistrationEventArgs(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS));
			registered = true;
			broadcast(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT,
					new NgnRegistrationEventArgs(NgnRegistrationEventTypes.REGISTRATION_OK));
		}

		public NgnSipStack getSipStack() {
			return stack;
		}
	}

	private static class Sound implements INgnSoundService {
		private volatile boolean ringTone;
		private volatile boolean ringBackTone;

		public void startRingTone() {
			ringTone = true;
		}

		public void stopRingTone() {
			ringTone = false;
		}

		public void startRingBackTone() {
			ringBackTone = true;
		}

		public void stopRingBackTone() {
			ringBackTone = false;
		}

		public boolean isRingTonePlaying() {
			return ringTone;
		}

		public boolean isRingBackTonePlaying() {
			return ringBackTone;
		}
	}
}
