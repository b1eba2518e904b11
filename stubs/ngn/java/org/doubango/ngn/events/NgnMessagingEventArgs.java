// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnMessagingEventArgs extends NgnEventArgs {
	public static final String ACTION_MESSAGING_EVENT = "org.doubango.ngn.ACTION_MESSAGING_EVENT";

	private final long sessionId;
	private final NgnMessagingEventTypes type;
	private final byte[] payload;

	public NgnMessagingEventArgs(long sessionId, NgnMessagingEventTypes type, byte[] payload) {
		this.sessionId = sessionId;
		this.type = type;
		this.payload = payload;
	}

	public long getSessionId() {
		return sessionId;
	}

	public NgnMessagingEventTypes getEventType() {
		return type;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(sessionId);
		out.writeString(type.name());
		out.writeByteArray(payload);
	}

	public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR = new Parcelable.Creator<NgnMessagingEventArgs>() {
		public NgnMessagingEventArgs createFromParcel(Parcel in) {
			return new NgnMessagingEventArgs(in.readLong(), NgnMessagingEventTypes.valueOf(in.readString()),
					in.createByteArray());
		}

		public NgnMessagingEventArgs[] newArray(int size) {
			return new NgnMessagingEventArgs[size];
		}
	};
}
