/*
 * Holds a list of time intervals, start and end selectors, a notification flag and an inactivity
 * value.
 */
package com.zenroza.mobile;

import java.util.ArrayList;

class Plugin_HomeCare2_timeSetup{

    ArrayList<TimeInterval> intervals = new ArrayList<TimeInterval>();

	public Integer startTimeSelector=0;
	public Integer endTimeSelector=0;
	
	public Boolean notifEnabled=false;
	public Integer inactiveFor=0;
	
}
