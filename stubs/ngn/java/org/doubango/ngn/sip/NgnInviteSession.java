// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.sip;

public abstract class NgnInviteSession extends NgnSipSession {
	public enum InviteState {
		NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED
	}

	protected volatile InviteState state = InviteState.NONE;

	public InviteState getState() {
		return state;
	}
}
