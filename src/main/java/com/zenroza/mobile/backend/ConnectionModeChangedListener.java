/*
 * Callback for a change of connection mode, given as a string.
 */
package com.zenroza.mobile.backend;

public interface ConnectionModeChangedListener {
	void connectionModeChanged(String mode);
}
