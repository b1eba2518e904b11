// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn;

import java.nio.charset.Charset;

import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.events.NgnMessagingEventTypes;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.doubango.ngn.sip.NgnMessagingSession;
import org.doubango.ngn.utils.NgnUriUtils;

// What only the network or the far end does; runs and tests call these as the network would.
public final class NgnNetwork {
	private NgnNetwork() {
	}

	/**
	 * Moves the session straight into a state, where with the real stack such changes follow SIP
	 * requests and responses arriving over the network.
	 */
	public static NgnAVSession incomingCall(String fromNumber) {
		NgnAVSession session = NgnAVSession.createIncomingSession(fromNumber);
		session.changeState(InviteState.INCOMING, NgnInviteEventTypes.INCOMING, "Incoming call");
		return session;
	}

	public static void remoteRinging(NgnAVSession session) {
		session.changeState(InviteState.REMOTE_RINGING, NgnInviteEventTypes.RINGING, "Ringing");
	}

	public static void remoteAnswer(NgnAVSession session) {
		session.changeState(InviteState.INCALL, NgnInviteEventTypes.CONNECTED, "OK");
	}

	public static void remoteHangUp(NgnAVSession session) {
		session.changeState(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED, "Call terminated");
	}

	public static void remoteDecline(NgnAVSession session) {
		session.changeState(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED, "Decline");
	}

	public static void requestTimeout(NgnAVSession session) {
		session.changeState(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED, "Request Timeout");
	}

	public static NgnMessagingSession incomingMessage(String fromNumber, String text) {
		NgnMessagingSession session = NgnMessagingSession.createIncomingSession(NgnUriUtils.makeValidSipUri(fromNumber));
		session.raise(NgnMessagingEventTypes.INCOMING, text.getBytes(Charset.forName("UTF-8")));
		return session;
	}
}
