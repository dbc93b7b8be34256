/*
 * Callback telling listeners that device data changed, without details.
 */
package com.zenroza.mobile.backend;

public interface DeviceChangedListener {
	void deviceChanged();
}
