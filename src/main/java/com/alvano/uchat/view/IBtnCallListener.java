package com.alvano.uchat.view;

/**
 * Implemented by the screen that hosts ContactFragment.
 */
public interface IBtnCallListener {

	void transfermsg();

	void transfermsg(String msg);
}
