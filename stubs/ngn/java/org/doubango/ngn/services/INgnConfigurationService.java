// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.services;

public interface INgnConfigurationService {
	void putBoolean(String key, boolean value);
	void putString(String key, String value);
	void putInt(String key, int value);
	String getString(String key, String defaultValue);
	void commit();
}
