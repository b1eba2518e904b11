// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.events;

public enum NgnInviteEventTypes {
	INCOMING, INPROGRESS, RINGING, CONNECTED, TERMINATED
}
