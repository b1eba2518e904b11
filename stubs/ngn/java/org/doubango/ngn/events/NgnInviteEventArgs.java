// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnInviteEventArgs extends NgnEventArgs {
	public static final String ACTION_INVITE_EVENT = "org.doubango.ngn.ACTION_INVITE_EVENT";

	private final long sessionId;
	private final NgnInviteEventTypes type;
	private final String phrase;

	public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes type, String phrase) {
		this.sessionId = sessionId;
		this.type = type;
		this.phrase = phrase;
	}

	public long getSessionId() {
		return sessionId;
	}

	public NgnInviteEventTypes getEventType() {
		return type;
	}

	public String getPhrase() {
		return phrase;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(sessionId);
		out.writeString(type.name());
		out.writeString(phrase);
	}

	public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
		public NgnInviteEventArgs createFromParcel(Parcel in) {
			return new NgnInviteEventArgs(in.readLong(), NgnInviteEventTypes.valueOf(in.readString()), in.readString());
		}

		public NgnInviteEventArgs[] newArray(int size) {
			return new NgnInviteEventArgs[size];
		}
	};
}
