/*
 * Callback telling listeners that the scenes changed, without details.
 */
package com.zenroza.mobile.backend;

public interface SceneChangedListener {
	void scenesChanged();
}
