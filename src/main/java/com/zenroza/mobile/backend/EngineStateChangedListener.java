/*
 * Callback for a unit's new state number and its descriptive text.
 */
package com.zenroza.mobile.backend;

public interface EngineStateChangedListener {
	void stateChanged(int state, String desc);
}
