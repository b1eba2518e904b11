// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.sip;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnMessagingEventTypes;

public class NgnMessagingSession extends NgnSipSession {
	private static final Map<Long, NgnMessagingSession> sessions = new ConcurrentHashMap<Long, NgnMessagingSession>();

	private NgnMessagingSession(String toUri) {
		this.toUri = toUri;
		sessions.put(getId(), this);
	}

	public static NgnMessagingSession createOutgoingSession(NgnSipStack stack, String toUri) {
		return new NgnMessagingSession(toUri);
	}

	// stand-in: the session of a message the network brings in (see NgnNetwork.incomingMessage)
	public static NgnMessagingSession createIncomingSession(String fromUri) {
		return new NgnMessagingSession(fromUri);
	}

	public static NgnMessagingSession getSession(long id) {
		return sessions.get(id);
	}

	// the OUTGOING event carries the text sent
	public boolean sendTextMessage(String text, String contentType) {
		raise(NgnMessagingEventTypes.OUTGOING, text.getBytes(Charset.forName("UTF-8")));
		raise(NgnMessagingEventTypes.SUCCESS, null);
		return true;
	}

	public void raise(NgnMessagingEventTypes type, byte[] payload) {
		NgnEngine.getInstance().broadcast(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT,
				new NgnMessagingEventArgs(getId(), type, payload));
	}
}
