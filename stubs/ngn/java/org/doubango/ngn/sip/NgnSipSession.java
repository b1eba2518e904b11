// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.sip;

import java.util.concurrent.atomic.AtomicLong;

public abstract class NgnSipSession {
	private static final AtomicLong nextId = new AtomicLong(1);

	private final long id = nextId.getAndIncrement();
	protected volatile String toUri;

	public long getId() {
		return id;
	}

	public String getToUri() {
		return toUri;
	}
}
