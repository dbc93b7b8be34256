/*
 * Integer codes that are compared against Device.category to sort devices into groups, as the
 * finders in Device do. The class holds constants only and no logic. The values are not
 * contiguous, and several ranges stand apart: the base codes run from 0 to 38, then come 70, the
 * 300 block and the 400 block. Any new code has to avoid every value already used here.
 */
package com.zenroza.mobile.model;

public class Category {
	/**
	 * Code 0 is also the default value of an int field, so a Device whose category was never set,
	 * including the blank Device that findDeviceById returns on a miss, counts as a plugin in
	 * findDevicesByCategory.
	 */
	public static final int PLUGINS = 0;
	public static final int DIMMABLE_LIGHT = 2;
	public static final int SWITCH = 3;
	public static final int SECURITY_SENSOR = 4;
	public static final int CLIMATE = 5;
	public static final int CAMERA = 6;
	public static final int DOOR_LOCK = 7;
	public static final int WINDOW_COVERING = 8;
	public static final int REMOTE_CONTROL = 9;
	public static final int IR_TRANSMITTER = 10;
	public static final int GENERIC_IO = 11;
	public static final int SENSORS_WRP = 12;
	public static final int AV = 15;
	public static final int HUMIDITY_SENSOR = 16;
	public static final int TEMPERATURE_SENSOR = 17;
	public static final int LIGHT_SENSOR = 18;
	public static final int POWER_METER = 21;
	public static final int CLIMATE_MICROVENT = 22;
	public static final int ALARM_PANEL = 23;
	public static final int CLIMATE_DANFOSS = 25;
	public static final int CLIMATE_HORSTMANN_IO = 26;
	public static final int CLIMATE_HORSTMANN_WALL = 27;
	public static final int CLIMATE_REMOTEC = 28;
	public static final int CLIMATE_GOAP = 29;
	public static final int SWITCH_PLUG = 30;

	public static final int SECURITY_SENSOR_MOVE = 31;
	/**
	 * Device.findLights includes SWITCH_SIREN in its list of lights.
	 */
	public static final int SWITCH_SIREN = 32;
	public static final int SECURITY_SENSOR_FLOOD = 33;
	public static final int SECURITY_SENSOR_SMOKE = 34;
	public static final int SENSOR_WIND = 35;
	public static final int SENSOR_RAIN = 36;
	public static final int SENSOR_PRESSSURE = 37;
	public static final int DOOR_WINDOW_SENSOR = 38;	
	
	public static final int WINDOW_GOAP = 70;
	/**
	 * Device.findLights adds the three codes from 300 to 302 to the list it returns, together with
	 * SWITCH, SWITCH_PLUG, SWITCH_SIREN and DIMMABLE_LIGHT.
	 */
	public static final int SWITCH_GOAP_ONOFF = 300;
	public static final int SWITCH_GOAP_AUTO_MANUAL = 301;
	public static final int SWITCH_GOAP_COOL_HEAT = 302;
	
	//Goap Pump
	public static final int CLIAMTE_GOAP_PUMP_HIMIDITY_CLIMATE = 400;
	/**
	 * The pump codes run in one step from 400 to 410, except that 411 is held by
	 * CLIMATE_GOAP_THERMOSTAT further down.
	 */
	public static final int CLIAMTE_GOAP_PUMP_TEMPERATURE_CLIMATE = 401;
	public static final int CLIMATE_GOAP_PUMP_MODE = 402; // mode
	public static final int CLIMATE_GOAP_PUMP_ONOFF = 403; // on / off button
	public static final int CLIMATE_GOAP_PUMP_STATE = 404; // on / off status
	public static final int CLIMATE_GOAP_PUMP_ALARM = 405; // alarm
	public static final int CLIMATE_GOAP_PUMP_VALVE = 406; // valve 
	public static final int CLIMATE_GOAP_PUMP_FAN = 407; // fan
	public static final int CLIMATE_GOAP_PUMP_POWER = 408; // power	
	public static final int CLIMATE_GOAP_PUMP_SYSTEM_STATE = 409;
	public static final int CLIMATE_GOAP_PUMP_SYSTEM_POWER = 410;
	
	/**
	 * This code is 412 rather than 411 because 411 is already assigned to the thermostat below, so
	 * declaration order here does not follow numeric order.
	 */
	public static final int CLIMATE_GOAP_PUMP_ACTUAL_HUMIDITY = 412;
	//Thermostat
	public static final int CLIMATE_GOAP_THERMOSTAT = 411;
	
}
