/*
 * Holds a notification window: start and end hour, minute and selector, one flag per weekday, an
 * enable flag and an inactivity value.
 */
package com.zenroza.mobile;

class Plugin_HomeCare_NotifyBetween{

	public Integer startHour=0;
	public Integer startMinute=0;
	public Integer startTimeSelector=0;
	public Integer endHour=0;
	public Integer endMinute=0;
	public Integer endTimeSelector=0;
	
	public Boolean mon=false;
	public Boolean tue=false;
	public Boolean wed=false;
	public Boolean thu=false;
	public Boolean fri=false;
	public Boolean sat=false;
	public Boolean sun=false;

	public Boolean notifEnabled=false;
	public Integer inactiveFor=0;
	
}
