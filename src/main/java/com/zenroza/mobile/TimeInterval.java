/*
 * Holds the start and end hour, minute and time text, defaulting to zero and empty.
 */
package com.zenroza.mobile;

class TimeInterval {

	public TimeInterval() {
	}

	public Integer startMinute = 0;
	public Integer startHour = 0;
	public Integer endHour = 0;
	public Integer endMinute = 0;
	public String startTime = "";
	public String endTime = "";

}
