// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnRegistrationEventArgs extends NgnEventArgs {
	public static final String ACTION_REGISTRATION_EVENT = "org.doubango.ngn.ACTION_REGISTRATION_EVENT";

	private final NgnRegistrationEventTypes type;

	public NgnRegistrationEventArgs(NgnRegistrationEventTypes type) {
		this.type = type;
	}

	public NgnRegistrationEventTypes getEventType() {
		return type;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			return new NgnRegistrationEventArgs(NgnRegistrationEventTypes.valueOf(in.readString()));
		}

		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};
}
