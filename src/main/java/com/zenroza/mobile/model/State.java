/*
 * Integer state codes, such as those held in Engine.state, together with a mapping from each code
 * to a status drawable.
 */
package com.zenroza.mobile.model;

import com.zenroza.android.R;

public class State {
	public static final int DISCONNECTED = -2;
	public static final int NONE = -1;
	public static final int WAITING_TO_START = 0;
	public static final int IN_PROGRESS = 1;
	public static final int ERROR = 2;
	public static final int ABORTED = 3;
	public static final int DONE = 4;
	public static final int WAITING_FOR_CALLBACK = 5;
	public static final int REQUEUE = 6;

	public static int getStateIcon(int state) {
		int icon;
		// Codes 0, 1, 5 and 6 map to blue, 2 and 3 map to red, and 4 maps to green. DISCONNECTED,
		// NONE and any unknown value fall through to black, so a new Engine shows black.
		switch (state) {
		case WAITING_TO_START:
		case IN_PROGRESS:
		case WAITING_FOR_CALLBACK:
		case REQUEUE:
			icon = R.drawable.blue;
			break;
		case ERROR:
		case ABORTED:
			icon = R.drawable.red;
			break;
		case DONE:
			icon = R.drawable.green;
			break;
		default:
            icon = R.drawable.black;
		}
		return icon;
	}

}
