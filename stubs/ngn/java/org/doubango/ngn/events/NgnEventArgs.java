// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.events;

import android.os.Parcelable;

public abstract class NgnEventArgs implements Parcelable {
	public static final String EXTRA_EMBEDDED = "org.doubango.ngn.events.EXTRA_EMBEDDED";

	public int describeContents() {
		return 0;
	}
}
