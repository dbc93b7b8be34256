/*
 * Callback telling listeners that room data changed, without details.
 */
package com.zenroza.mobile.backend;

public interface RoomChangedListener {
	void roomChanged();
}
