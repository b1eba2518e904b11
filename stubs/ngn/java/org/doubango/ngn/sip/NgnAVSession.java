// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.sip;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;

public class NgnAVSession extends NgnInviteSession {
	private static final Map<Long, NgnAVSession> sessions = new ConcurrentHashMap<Long, NgnAVSession>();

	private volatile String remoteParty;

	private NgnAVSession(String remoteParty) {
		this.remoteParty = remoteParty;
		sessions.put(getId(), this);
	}

	public static NgnAVSession createOutgoingSession(NgnSipStack stack, NgnMediaType mediaType) {
		return new NgnAVSession(null);
	}

	// stand-in: the session of a call the network brings in (see NgnNetwork.incomingCall)
	public static NgnAVSession createIncomingSession(String fromNumber) {
		return new NgnAVSession(fromNumber);
	}

	public static NgnAVSession getSession(long id) {
		return sessions.get(id);
	}

	public void makeCall(String uri) {
		toUri = uri;
		remoteParty = uri;
		changeState(InviteState.INPROGRESS, NgnInviteEventTypes.INPROGRESS, "Call in progress");
	}

	public void acceptCall() {
		changeState(InviteState.INCALL, NgnInviteEventTypes.CONNECTED, "OK");
	}

	public void hangUpCall() {
		changeState(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED, "Call terminated");
	}

	public boolean isConnected() {
		return state == InviteState.INCALL || state == InviteState.EARLY_MEDIA;
	}

	public String getRemotePartyDisplayName() {
		return remoteParty;
	}

	// no audio path in the stand-in
	public void setSpeakerphoneOn(boolean on) {
	}

	// the call screen's context: the stand-in draws no video, so it is not kept
	public void setContext(Context context) {
	}

	// sets the state, then raises the matching invite event (also NgnNetwork's way in)
	public void changeState(InviteState newState, NgnInviteEventTypes type, String phrase) {
		state = newState;
		NgnEngine.getInstance().broadcast(NgnInviteEventArgs.ACTION_INVITE_EVENT,
				new NgnInviteEventArgs(getId(), type, phrase));
	}
}
