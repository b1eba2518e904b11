// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.services;

public interface INgnSoundService {
	void startRingTone();
	void stopRingTone();
	void startRingBackTone();
	void stopRingBackTone();
	boolean isRingTonePlaying();
	boolean isRingBackTonePlaying();
}
