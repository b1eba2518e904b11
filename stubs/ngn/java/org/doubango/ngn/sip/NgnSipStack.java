// Stand-in for the native SIP/VoIP stack (org.doubango.ngn): only what the app uses.
package org.doubango.ngn.sip;

// The registered stack handle sessions are created on; the stand-in keeps no state in it.
public class NgnSipStack {
}
