// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.events;

public enum NgnRegistrationEventTypes {
	REGISTRATION_OK, REGISTRATION_NOK, REGISTRATION_INPROGRESS,
	UNREGISTRATION_OK, UNREGISTRATION_NOK, UNREGISTRATION_INPROGRESS
}
