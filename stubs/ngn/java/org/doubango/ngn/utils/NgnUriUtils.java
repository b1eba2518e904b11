// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.utils;

import org.doubango.ngn.NgnEngine;

public class NgnUriUtils {
	public static String makeValidSipUri(String uri) {
		if (uri.startsWith("sip:")) {
			return uri;
		}
		String realm = NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.NETWORK_REALM, null);
		return "sip:" + uri + "@" + realm;
	}
}
