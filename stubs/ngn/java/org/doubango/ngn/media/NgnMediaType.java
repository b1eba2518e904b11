// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.media;

public enum NgnMediaType {
	Audio
}
