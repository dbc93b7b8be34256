/*
 * Keeps an on-device SQLite store of three tables: a seeded catalogue of icon resource names
 * grouped by integer category, a table linking each device unit to one icon row, and a netic table
 * of access-point records that the methods look up by serial. onCreate builds the tables and seeds
 * the icon rows, and onUpgrade drops all three and calls onCreate again. The icon methods share
 * one mapping that turns a category and a unit category into a seeded category code, then pick a
 * column for that code. getAllIconsOfOldCategory lists one name per row, getIconId turns such a
 * name back into idIcon, insertNewRecord and updateRecord store that id for a device unit, and
 * getIcon reads it back and chooses a level or state column from a live status value. On their
 * normal path, the query and update methods open the database through the helper for each call and
 * close it at the end.
 */
package com.zenroza.mobile.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenroza.mobile.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides the per-call handles, two package-visible fields hold a handle and a set of row values
 * between insertNewIp and finishWithInsert.
 */
public class DatabaseHandler extends SQLiteOpenHelper
{
	// Database Version
	private static final int DATABASE_VERSION = 102;

	// Database Name
	private static final String DATABASE_NAME = "zenroza.db";

	// Table Names
	private static final String TABLE_DEVICE = "device";
	/**
	 * Icon rows are looked up by idIcon from the device table, and by category and name from the
	 * pickers.
	 */
	private static final String TABLE_ICON = "icon";

	// Device Table Column Names
	private static final String ID_DEVICE = "idDevice";
	private static final String UNIT_NUMBER = "unitNumber";
	private static final String DEVICE_ID = "deviceId";
	/**
	 * Stores the idIcon of the chosen icon row; the schema declares no foreign key, so nothing
	 * stops it from pointing at a missing row.
	 */
	private static final String FK_ICON = "fkIcon";

	// Icon Table Collumn Names
	private static final String ID_ICON = "idIcon";
	/**
	 * Integer group code that all three category-mapping methods query; several names are seeded
	 * under more than one code.
	 */
	private static final String CATEGORY = "category";
	// COLLUMNS FOR MULTI-LEVEL ICONS
	private static final String ICON_100 = "icon100";
	/**
	 * The level columns are filled only for level-style categories; switch-style rows leave them
	 * null, and the reverse is also true.
	 */
	private static final String ICON_90 = "icon90";
	private static final String ICON_80 = "icon80";
	private static final String ICON_75 = "icon75";
	private static final String ICON_70 = "icon70";
	private static final String ICON_60 = "icon60";
	private static final String ICON_50 = "icon50";
	private static final String ICON_40 = "icon40";
	private static final String ICON_30 = "icon30";
	private static final String ICON_25 = "icon25";
	private static final String ICON_20 = "icon20";
	private static final String ICON_10 = "icon10";
	private static final String ICON_0 = "icon0";
	// END COLLUMNS FOR MULTI-LEVEL ICONS
	private static final String ON = "iconOn";
	private static final String OFF = "iconOff";
	/**
	 * Only the category 54 rows fill ON_COOLING and ON_HEATING, and those rows leave ON null.
	 */
	private static final String ON_COOLING = "onCooling";
	private static final String ON_HEATING = "onHeating";

	/**
	 * These names are instance fields, not static ones, so they exist per helper object; onCreate
	 * can still use them because it runs on an instance.
	 */
	public final String TABLE_NETIC 	 	   	 = "netic";
	public final String COLUMN_ID 	     		 = "idNetic";
	public final String COLUMN_SERIAL		     = "neticSerial";
	public final String COLUMN_IP		  		 = "neticIp";
	public final String FWD_SERVER			 	 = "neticServer";
	public final String FIRMWARE_VERSION 	 	 = "firmwareVersion";
	public final String DESCRIPTION  		 	 = "neticName";
	public final String MODEL 				 	 = "model";
	public final String CONNECTION_TYPE 	 	 = "connectionType";
	/**
	 * URLS, NETIC_CATEGORY and NETIC_SUBCATEGORY are not among the columns onCreate creates, and
	 * no method here reads or writes them.
	 */
	public final String URLS  	 				 = "neticUrl";
	public final String NETIC_CATEGORY   		 = "category";
	public final String NETIC_SUBCATEGORY 	 	 = "subcategory";
	public final String NETIC_USERNAME       	 = "username";
	public final String NETIC_PASSWORD       	 = "password";
	
	/**
	 * Shared handle and row buffer; only insertNewIp assigns them, and finishWithInsert reads
	 * them, while every other method declares locals with the same names that hide these fields.
	 */
	SQLiteDatabase db = null;
	ContentValues    values = null;

	public DatabaseHandler(Context context)
	{

		// SQLiteOpenHelper opens the file lazily on the first get...Database call, running
		// onCreate when the file is new and onUpgrade when the stored version is lower than
		// DATABASE_VERSION.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		// The device table has no uniqueness rule on the deviceId and unitNumber pair;
		// checkIfExist is the only check for duplicates.
		String CREATE_DEVICE_TABLE = "CREATE  TABLE " + TABLE_DEVICE + " ("
				+ ID_DEVICE + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE , "
				+ UNIT_NUMBER + " INTEGER NOT NULL , "
				+ DEVICE_ID + " INTEGER NOT NULL  , "
				+ FK_ICON + " INTEGER)";

		// idIcon values come from AUTOINCREMENT in seed order, so on a fresh database the first
		// dimmer row below gets id 1 and so on; reordering or inserting seed rows changes which
		// icon each stored fkIcon points to after a rebuild.
		String CREATE_ICON_TABLE = "CREATE  TABLE " + TABLE_ICON + " ("
				+ ID_ICON + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE , "
				+ CATEGORY + " INTEGER NOT NULL , "
				+ ON + " TEXT, "
				+ OFF + " TEXT, "
				+ ON_COOLING + " TEXT, "
				+ ON_HEATING + " TEXT, "
				+ ICON_0 + " TEXT, "
				+ ICON_10 + " TEXT, "
				+ ICON_20 + " TEXT, "
				+ ICON_25 + " TEXT, "
				+ ICON_30 + " TEXT, "
				+ ICON_40 + " TEXT, "
				+ ICON_50 + " TEXT, "
				+ ICON_60 + " TEXT, "
				+ ICON_70 + " TEXT, "
				+ ICON_75 + " TEXT, "
				+ ICON_80 + " TEXT, "
				+ ICON_90 + " TEXT, "
				+ ICON_100 + " TEXT)";

		// Every netic column is NOT NULL, which is why insertNewIp fills the columns it does not
		// know with empty strings rather than leaving them out.
		String CREATE_NETIC_TABLE = "CREATE  TABLE "+TABLE_NETIC+"("+COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
																	COLUMN_SERIAL+" text not null," +
																	COLUMN_IP+" text not null," +
																	FWD_SERVER+" text not null,"+
																	FIRMWARE_VERSION+" text not null,"+
																	DESCRIPTION+" text not null,"+
																	MODEL+" text not null,"+
																	CONNECTION_TYPE+" text not null,"+
																	NETIC_USERNAME+" text not null,"+
																	NETIC_PASSWORD+" text not null)";
			

		// The tables must exist before the seeding inserts below; the device and netic tables
		// start empty.
		db.execSQL(CREATE_DEVICE_TABLE);
		db.execSQL(CREATE_ICON_TABLE);
		db.execSQL(CREATE_NETIC_TABLE);

		// One ContentValues is reused for every seed row, and values.clear() after each insert
		// stops columns from the previous row leaking into the next, for example dimmer level
		// names into a switch row.
		ContentValues values = new ContentValues();

		// POPULATE ICON TABLE dimmer
		values.put(CATEGORY, 2);
		// Category 2 rows fill only the 0, 25, 50, 75 and 100 columns, which are exactly the five
		// buckets getIcon uses for code 2.
		values.put(ICON_0, "lightbulb_0_v1");
		values.put(ICON_25, "lightbulb_25_v1");
		values.put(ICON_50, "lightbulb_50_v1");
		values.put(ICON_75, "lightbulb_75_v1");
		values.put(ICON_100, "lightbulb_max_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 2);
		values.put(ICON_0, "lightbulb_0_v2");
		values.put(ICON_25, "lightbulb_25_v2");
		values.put(ICON_50, "lightbulb_50_v2");
		values.put(ICON_75, "lightbulb_75_v2");
		values.put(ICON_100, "lightbulb_100_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 2);
		values.put(ICON_0, "valve_0_v1");
		values.put(ICON_25, "valve_25_v1");
		values.put(ICON_50, "valve_50_v1");
		values.put(ICON_75, "valve_75_v1");
		values.put(ICON_100, "valve_max_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 2);
		values.put(ICON_0, "valve_off_v2");
		values.put(ICON_25, "valve_25_v2");
		values.put(ICON_50, "valve_50_v2");
		values.put(ICON_75, "valve_75_v2");
		values.put(ICON_100, "valve_100_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 2);
		values.put(ICON_0, "fan_0");
		values.put(ICON_25, "fan_25");
		values.put(ICON_50, "fan_50");
		values.put(ICON_75, "fan_75");
		values.put(ICON_100, "fan_max");		
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		// POPULATE ICON TABLE switch
		values.put(CATEGORY, 3);
		// Category 3 rows fill only ON and OFF; getIcon picks OFF for status 0 and ON otherwise,
		// and the pickers list and match them by the ON name.
		values.put(ON, "lightbulb_max_v1");
		values.put(OFF, "lightbulb_0_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 3);
		values.put(ON, "lightbulb_100_v2");
		values.put(OFF, "lightbulb_0_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 3);
		values.put(ON, "device_binary_1");
		values.put(OFF, "device_binary_0");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 3);
		values.put(ON, "electric_outlet_on");
		values.put(OFF, "electric_outlet_off");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 3);
		values.put(ON, "radiator_on_v1");
		values.put(OFF, "radiator_off_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 3);
		values.put(ON, "radiator_on_v2");
		values.put(OFF, "radiator_off_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "bell_on_v1");
		values.put(OFF, "bell_off_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "bell_on_v2");
		values.put(OFF, "bell_off_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "pump_on");
		values.put(OFF, "pump_off");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "heat_pump_on");
		values.put(OFF, "heat_pump_off");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "valve_max_cool_v1");
		values.put(OFF, "valve_0_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "valve_100_cool_v2");
		values.put(OFF, "valve_off_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "valve_max_heat_v1");
		values.put(OFF, "valve_0_heat_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "valve_100_heat_v2");
		values.put(OFF, "valve_0_heat_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "fan_max");
		values.put(OFF, "fan_0");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "switch_on_v1");
		values.put(OFF, "switch_off_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "ac_outlet_on_v2");
		values.put(OFF, "ac_outlet_off_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "boiler_on");
		values.put(OFF, "boiler_off");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "siren_on_v1");
		values.put(OFF, "siren_off_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "siren_on_v2");
		values.put(OFF, "siren_off_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "siren_on_v3");
		values.put(OFF, "siren_off_v3");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "door_unlocked");
		values.put(OFF, "door_locked");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "garadge_door");
		// Both states use the same image here, so this unit looks the same on and off.
		values.put(OFF, "garadge_door");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "irrigation_on");
		values.put(OFF, "irrigation_off");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 3);
		values.put(ON, "infra_on");
		values.put(OFF, "infra_off");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		// POPULATE ICON TABLE Siren
		values.put(CATEGORY, 32);
		// These three siren pairs repeat names already seeded under category 3. getIconId matches
		// by name without a category filter, so a name such as the first siren-on image resolves
		// to whichever matching row the cursor returns first, which may be the category 3 copy.
		values.put(ON, "siren_on_v1");
		values.put(OFF, "siren_off_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 32);
		values.put(ON, "siren_on_v2");
		values.put(OFF, "siren_off_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 32);
		values.put(ON, "siren_on_v3");
		values.put(OFF, "siren_off_v3");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		// POPULATE ICON TABLE OTHERS
		values.put(CATEGORY, 4);
		// Category 4 rows follow the same ON/OFF pattern as category 3 and are handled by the same
		// branches in all three pickers.
		values.put(ON, "flood_yes_v1");
		values.put(OFF, "flood_no_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "flood_yes_v2");
		values.put(OFF, "flood_no_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "movement_yes_v2");
		values.put(OFF, "movement_no_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "window_open_v1");
		values.put(OFF, "window_closed_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "window_open_v2");
		values.put(OFF, "window_closed_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "door_open_v1");
		values.put(OFF, "door_closed_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "door_open_v2");
		values.put(OFF, "door_closed_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "condensation_yes_v1");
		values.put(OFF, "condensation_no_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "condensation_yes_v2");
		values.put(OFF, "condensation_no_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "filter_dirty_v1");
		values.put(OFF, "filter_clean_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "filter_dirty_v2");
		values.put(OFF, "filter_clean_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "smoke_yes");
		values.put(OFF, "smoke_no");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "gas_leak");
		values.put(OFF, "gas_no_leak");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 4);
		values.put(ON, "bimetal_on_v1");
		values.put(OFF, "bimetal_off_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 4);
		values.put(ON, "bimetal_hot_v1");
		values.put(OFF, "bimetal_cold_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 4);
		values.put(ON, "switch_on_v2");
		values.put(OFF, "switch_off_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		// POPULATE ICON TABLE Thermostat
		values.put(CATEGORY, 51);
		// For code 51, the pickers list and match by OFF rather than ON, so the off image name is
		// the one a caller passes to getIconId.
		values.put(ON, "thermostat_on_v1");
		values.put(OFF, "thermostat_off_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 51);
		values.put(ON, "thermostat_on_v2");
		values.put(OFF, "thermostat_off_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 51);
		values.put(ON, "radiator_on_v1");
		values.put(OFF, "radiator_off_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 51);
		values.put(ON, "radiator_on_v2");
		values.put(OFF, "radiator_off_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end of Thermostat

		// POPULATE ICON TABLE Heating / Hot water
		values.put(CATEGORY, 52);
		// Code 52 rows behave like category 3: getIcon picks OFF or ON, and the pickers use ON.
		values.put(ON, "thermostat_on_v3");
		values.put(OFF, "thermostat_off_v3");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 52);
		values.put(ON, "thermostat_on_v4");
		values.put(OFF, "thermostat_off_v4");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end of Heating / Hot water

		// POPULATE ICON TABLE IO unit
		values.put(CATEGORY, 53);
		// Code 53 rows use the same ON/OFF handling as code 52; two of these names also appear
		// under category 3 or 411.
		values.put(ON, "horstmann_io_unit_on");
		values.put(OFF, "horstmann_io_unit_off");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 53);
		values.put(ON, "heat_exchanger_on");
		values.put(OFF, "heat_exchanger_off");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 53);
		values.put(ON, "heat_pump_on");
		values.put(OFF, "heat_pump_off");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end of IO unit

		// POPULATE ICON TABLE Air conditioning
		values.put(CATEGORY, 54);
		// AC rows fill OFF, ON_COOLING and ON_HEATING; getIcon maps status 0, 1 and any other
		// value to them in that order, and the pickers use ON_COOLING.
		values.put(OFF, "ac_off_v1");
		values.put(ON_COOLING, "ac_cool_v1");
		values.put(ON_HEATING, "ac_heat_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 54);
		values.put(OFF, "ac_off_v2");
		values.put(ON_COOLING, "ac_cool_v2");
		values.put(ON_HEATING, "ac_heat_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end of Air conditioning
		
		// POPULATE ICON TABLE Hybrid products
		values.put(CATEGORY, 411);
		// Hybrid rows store the same name in ON and OFF, and getIcon selects ON for every status,
		// so the icon does not change with state.
		values.put(ON, "thermostat_on_v3");
		values.put(OFF, "thermostat_on_v3");
		db.insert(TABLE_ICON, null, values);
		values.clear();

		values.put(CATEGORY, 411);
		values.put(ON, "thermostat_on_v4");
		values.put(OFF, "thermostat_on_v4");
		db.insert(TABLE_ICON, null, values);
		// No clear runs before this row, but it puts CATEGORY, ON and OFF again, so every key from
		// the previous row is overwritten and the stored row matches a cleared one.
		values.put(CATEGORY, 411);
		values.put(ON, "heat_pump_on");
		values.put(OFF, "heat_pump_on");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 411);
		values.put(ON, "pump_on");
		values.put(OFF, "pump_on");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 411);
		values.put(ON, "radiator_on_v1");
		values.put(OFF, "radiator_on_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 411);
		values.put(ON, "radiator_on_v2");
		values.put(OFF, "radiator_on_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 411);
		values.put(ON, "valve_max_cool_v1");
		values.put(OFF, "valve_max_cool_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 411);
		values.put(ON, "valve_100_cool_v2");
		values.put(OFF, "valve_100_cool_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 411);
		values.put(ON, "valve_max_heat_v1");
		values.put(OFF, "valve_max_heat_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 411);
		values.put(ON, "valve_100_heat_v2");
		values.put(OFF, "valve_100_heat_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end of Hybrid products
		
		// POPULATE ICON TABLE Locking products
		values.put(CATEGORY, 7);
		// For code 7, ON holds the locked image and OFF the unlocked one, so a non-zero status
		// shows locked.
		values.put(ON, "door_locked");
		values.put(OFF, "door_unlocked");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end of Locking products

		// POPULATE ICON TABLE Shadings for ventus products
		values.put(CATEGORY, 8);
		// The shading level names are stored in reverse order: status 100 selects ICON_100, which
		// holds the image named for 0, and status 0 shows the image named for max.
		values.put(ICON_100, "venetian_0_v2");
		values.put(ICON_75, "venetian_25_v2");
		values.put(ICON_50, "venetian_50_v2");
		values.put(ICON_25, "venetian_75_v2");
		values.put(ICON_0, "venetian_max_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end icon for shading

		// POPULATE ICON TABLE Curtains for ventus products
		values.put(CATEGORY, 8);
		values.put(ICON_100, "curtain_0_v2");
		values.put(ICON_75, "curtain_25_v2");
		values.put(ICON_50, "curtain_50_v2");
		values.put(ICON_25, "curtain_75_v2");
		values.put(ICON_0, "curtain_max_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end icon for curtain

		// POPULATE ICON TABLE Windows for ventus products
		values.put(CATEGORY, 8);
		// Unlike the two rows above, these category 8 window rows store level names in the same
		// order as the columns.
		values.put(ICON_0, "window_ventus_0");
		values.put(ICON_25, "window_ventus_25");
		values.put(ICON_50, "window_ventus_50");
		values.put(ICON_75, "window_ventus_75");
		values.put(ICON_100, "window_ventus_max");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end icon for windows

		// POPULATE ICON TABLE Ventus slats
		values.put(CATEGORY, 8);
		values.put(ICON_0, "slats_ventus_0");
		values.put(ICON_25, "slats_ventus_25");
		values.put(ICON_50, "slats_ventus_50");
		values.put(ICON_75, "slats_ventus_75");
		values.put(ICON_100, "slats_ventus_100");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end icon for ventus slats

		// POPULATE ICON TABLE Humidity
		values.put(CATEGORY, 16);
		// Humidity fills all eleven level columns, matching getIcon's ten-point buckets for codes
		// 16 and 18.
		values.put(ICON_0, "humidity_0");
		values.put(ICON_10, "humidity_10");
		values.put(ICON_20, "humidity_20");
		values.put(ICON_30, "humidity_30");
		values.put(ICON_40, "humidity_40");
		values.put(ICON_50, "humidity_50");
		values.put(ICON_60, "humidity_60");
		values.put(ICON_70, "humidity_70");
		values.put(ICON_80, "humidity_80");
		values.put(ICON_90, "humidity_90");
		values.put(ICON_100, "humidity_max");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end icon for Humidity

		// POPULATE ICON TABLE valve
		values.put(CATEGORY, 201);
		// Code 201 repeats the two valve rows from category 2, but getIcon falls to its default
		// branch for 201, so only the 0 and 100 images are ever shown.
		values.put(ICON_0, "valve_0_v1");
		values.put(ICON_25, "valve_25_v1");
		values.put(ICON_50, "valve_50_v1");
		values.put(ICON_75, "valve_75_v1");
		values.put(ICON_100, "valve_max_v1");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		
		values.put(CATEGORY, 201);
		values.put(ICON_0, "valve_off_v2");
		values.put(ICON_25, "valve_25_v2");
		values.put(ICON_50, "valve_50_v2");
		values.put(ICON_75, "valve_75_v2");
		values.put(ICON_100, "valve_100_v2");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end of valve

		// POPULATE ICON TABLE Temperature
		values.put(CATEGORY, 17);
		// Temperature leaves ICON_10 unset, and getIcon's temperature branch never selects
		// ICON_10, so the gap is never read.
		values.put(ICON_0, "temperature_0");
		values.put(ICON_20, "temperature_20");
		values.put(ICON_30, "temperature_30");
		values.put(ICON_40, "temperature_40");
		values.put(ICON_50, "temperature_50");
		values.put(ICON_60, "temperature_60");
		values.put(ICON_70, "temperature_70");
		values.put(ICON_80, "temperature_80");
		values.put(ICON_90, "temperature_90");
		values.put(ICON_100, "temperature_max");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end icon for Temperature

		// POPULATE ICON TABLE Lux
		values.put(CATEGORY, 18);
		// Lux shares the humidity bucket branch in getIcon, so it fills the same eleven columns.
		values.put(ICON_0, "lux_0");
		values.put(ICON_10, "lux_10");
		values.put(ICON_20, "lux_20");
		values.put(ICON_30, "lux_30");
		values.put(ICON_40, "lux_40");
		values.put(ICON_50, "lux_50");
		values.put(ICON_60, "lux_60");
		values.put(ICON_70, "lux_70");
		values.put(ICON_80, "lux_80");
		values.put(ICON_90, "lux_90");
		values.put(ICON_100, "lux_max");
		db.insert(TABLE_ICON, null, values);
		values.clear();
		// end icon for Lux
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
		// oldVersion and newVersion are ignored: any upgrade drops and rebuilds all three tables,
		// and the device table is dropped first, so no stored fkIcon survives an icon renumbering.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ICON);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NETIC);
		// Create tables again
		onCreate(db);
	}

	/**
	 * Returns one icon name per seeded row of the mapped category, taken from the column that
	 * getIconId later matches on. For example, code 54 returns the two ac_cool names, and code 2
	 * returns the ICON_100 names. A code with no seeded rows returns an empty list.
	 */
	public List<String> getAllIconsOfOldCategory(int unitCategory, int category)
	{
		List<String> iconsList = new ArrayList<String>();
		String SqlSelectIconsQuery = null;
		int oldCategory = -1;

		// The specific category constants are checked before unitCategory, which is used only when
		// category matches none of them. getIcon and getIconId repeat this mapping, so a change
		// here must be made in all three.
		if (category == Category.CLIMATE_DANFOSS)
			oldCategory = 51;
		else if (category == Category.CLIMATE_HORSTMANN_IO)
			oldCategory = 53;
		else if (category == Category.CLIMATE_HORSTMANN_WALL)
			oldCategory = 52;
		else if ((category == Category.CLIMATE_REMOTEC) || (category == Category.CLIMATE))
			oldCategory = 54;
		else if (category == Category.WINDOW_GOAP)
			oldCategory = 8;
		else if (category == Category.SWITCH_SIREN)
			oldCategory = 32;
		else if (category == Category.CLIMATE_GOAP_THERMOSTAT)
			oldCategory = 411;
		else
			oldCategory = unitCategory;

		// The column chosen per code here must match getIconId's choice; otherwise a name picked
		// from this list will not resolve back to an id.
		if ((oldCategory == 3) || (oldCategory == 4) || (oldCategory == 7) || (oldCategory == 52) || (oldCategory == 53) || (oldCategory == 32) || (oldCategory == 411))
			SqlSelectIconsQuery = "SELECT " + ON + " FROM " + TABLE_ICON + " WHERE " + CATEGORY + " = " + oldCategory;
		else if (oldCategory == 51) // Thermostat
			SqlSelectIconsQuery = "SELECT " + OFF + " FROM " + TABLE_ICON + " WHERE " + CATEGORY + " = " + oldCategory;
		else if (oldCategory == 54) // AC
			SqlSelectIconsQuery = "SELECT " + ON_COOLING + " FROM " + TABLE_ICON + " WHERE " + CATEGORY + " = " + oldCategory;
		else
			SqlSelectIconsQuery = "SELECT " + ICON_100 + " FROM " + TABLE_ICON + " WHERE " + CATEGORY + " = " + oldCategory;

		// A writable handle is used only for reading; it is closed after the cursor.
		SQLiteDatabase db = this.getWritableDatabase();

		// Only the mapped integer is concatenated into the SQL, so no caller text reaches the
		// statement.
		Cursor cursor = db.rawQuery(SqlSelectIconsQuery, null);
		// LOOPING THROUGH ALL ROWS AND ADDING TO THE LIST OF IMAGES
		if (cursor.moveToFirst())
		{
			do
			{
				// A null column value is added as null, which can happen if a category's rows do
				// not fill the chosen column.
				iconsList.add(cursor.getString(0));
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return iconsList;
	}

	/**
	 * Returns the image name for one device unit in two steps. It first reads fkIcon from the
	 * device row matching deviceId and unitNumber, then reads one column of that icon row chosen
	 * from the mapped category and status. It returns null when no device row exists, when the
	 * icon row is missing, or when the chosen column is empty for that row.
	 */
	public String getIcon(int deviceId, int unitNumber, double status, int unitCategory, int category)
	{
		SQLiteDatabase db = this.getReadableDatabase();

		// Find the icon assigned to the device
		String sqlFindIconId = "SELECT " + FK_ICON + " FROM " + TABLE_DEVICE
				+ " WHERE " + UNIT_NUMBER + " = " + unitNumber + " AND "
				+ DEVICE_ID + " = " + deviceId;

		String sqlIcon = null;
		int oldCategory = -1;
		String iconName = null;

		if (category == Category.CLIMATE_DANFOSS) // if thermostat
			oldCategory = 51;
		else if (category == Category.CLIMATE_HORSTMANN_IO) // io unit
			oldCategory = 53;
		else if (category == Category.CLIMATE_HORSTMANN_WALL) // Heating / Hot water
			oldCategory = 52;
		else if ((category == Category.CLIMATE_REMOTEC) || (category == Category.CLIMATE)) // ac
			oldCategory = 54;
		else if (category == Category.WINDOW_GOAP) // shadings
			oldCategory = 8;
		else if (category == Category.SWITCH_SIREN) // Siren
			oldCategory = 32;
		else if (category == Category.CLIMATE_GOAP_THERMOSTAT)
			oldCategory = 411;
		else
			oldCategory = unitCategory;

		// If several device rows share the pair, only the first row the cursor returns is used.
		Cursor cursor = db.rawQuery(sqlFindIconId, null);

		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			// Status is bucketed as 0, 1 to 33, 34 to 66, 67 to 99, and everything else. For
			// example, 50 selects ICON_50. A fractional value between buckets such as 33.5, a
			// negative value and anything above 99 all fall through to ICON_100.
			if ((oldCategory == 2) || (oldCategory == 8)) // DIMMERS with 4 status
			{
				if (status == 0) // OFF
					sqlIcon = "SELECT " + ICON_0 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status >= 1 && status <= 33)
					sqlIcon = "SELECT " + ICON_25 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status >= 34 && status <= 66)
					sqlIcon = "SELECT " + ICON_50 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status >= 67 && status <= 99)
					sqlIcon = "SELECT " + ICON_75 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else
					// MAX
					sqlIcon = "SELECT " + ICON_100 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
			}
			else if ((oldCategory == 16) || (oldCategory == 18)) // HUMIDITY & Lux
			{
				// Ten-point buckets centred on multiples of ten: 47 is above 45 and at most 55, so
				// it selects ICON_50. Any value of 5 or below, including negatives, selects
				// ICON_0, and anything above 95 selects ICON_100.
				if (status <= 5)
					sqlIcon = "SELECT " + ICON_0 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 5 && status <= 15)
					sqlIcon = "SELECT " + ICON_10 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 15 && status <= 25)
					sqlIcon = "SELECT " + ICON_20 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 25 && status <= 35)
					sqlIcon = "SELECT " + ICON_30 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 35 && status <= 45)
					sqlIcon = "SELECT " + ICON_40 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 45 && status <= 55)
					sqlIcon = "SELECT " + ICON_50 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 55 && status <= 65)
					sqlIcon = "SELECT " + ICON_60 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 65 && status <= 75)
					sqlIcon = "SELECT " + ICON_70 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 75 && status <= 85)
					sqlIcon = "SELECT " + ICON_80 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 85 && status <= 95)
					sqlIcon = "SELECT " + ICON_90 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else
					sqlIcon = "SELECT " + ICON_100 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
			}
			else if (oldCategory == 17) // Temperature
			{
				// Status is read here as a temperature in 1.5-step bands from 17 to 29. For
				// example, 22 is above 21.5 and at most 23, so it selects ICON_50; 17 or below
				// selects ICON_0, and above 29 selects ICON_100.
				if (status <= 17)
					sqlIcon = "SELECT " + ICON_0 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 17 && status <= 18.5)
					sqlIcon = "SELECT " + ICON_20 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 18.5 && status <= 20)
					sqlIcon = "SELECT " + ICON_30 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 20 && status <= 21.5)
					sqlIcon = "SELECT " + ICON_40 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 21.5 && status <= 23)
					sqlIcon = "SELECT " + ICON_50 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 23 && status <= 24.5)
					sqlIcon = "SELECT " + ICON_60 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 24.5 && status <= 26)
					sqlIcon = "SELECT " + ICON_70 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 26 && status <= 27.5)
					sqlIcon = "SELECT " + ICON_80 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status > 27.5 && status <= 29)
					sqlIcon = "SELECT " + ICON_90 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else
					sqlIcon = "SELECT " + ICON_100 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
			}
			else if ((oldCategory == 3) || (oldCategory == 4) || (oldCategory == 32) || (oldCategory == 7) || (oldCategory == 51) || (oldCategory == 52) || (oldCategory == 53))
			{
				// Only exactly 0 counts as off; any other value, negative or fractional, selects
				// the ON image.
				if (status == 0) // OFF
					sqlIcon = "SELECT " + OFF + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else
					// ON
					sqlIcon = "SELECT " + ON + " FROM " + TABLE_ICON + " WHERE "+ ID_ICON + " = " + cursor.getString(0);
			}
			else if (oldCategory == 54) // AC
			{
				// Status 1 means cooling; any value other than 0 or 1, such as 2 or 0.5, selects
				// the heating image.
				if (status == 0) // OFF
					sqlIcon = "SELECT " + OFF + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else if (status == 1) // COOLING
					sqlIcon = "SELECT " + ON_COOLING + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else
					// HEATING
					sqlIcon = "SELECT " + ON_HEATING + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
			}else if (oldCategory == 411)
			{
				// Both branches read ON, so status has no effect for code 411.
				if (status == 0) // OFF
					sqlIcon = "SELECT " + ON + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else
					// ON
					sqlIcon = "SELECT " + ON + " FROM " + TABLE_ICON + " WHERE "+ ID_ICON + " = " + cursor.getString(0);
			}
			else // other categories: lowest or highest level icon
			{
				// Fallback for unmapped codes, including 201: exactly 0 gives ICON_0 and any other
				// value gives ICON_100. For a row that fills only ON and OFF, both return null.
				if (status == 0)
					sqlIcon = "SELECT " + ICON_0 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
				else
					sqlIcon = "SELECT " + ICON_100 + " FROM " + TABLE_ICON + " WHERE " + ID_ICON + " = " + cursor.getString(0);
			}

			// The first cursor must be closed before the variable is reused, because the close at
			// the end of the method reaches only the second cursor.
			cursor.close();
			cursor = db.rawQuery(sqlIcon, null);
			if (cursor != null & cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				// This can be null when the icon row exists but the selected column was never
				// seeded for it.
				iconName = cursor.getString(0);
			}
		}

		// This closes whichever cursor the variable holds: the first one when no device row
		// matched, the second one otherwise.
		cursor.close();
		db.close();

		return iconName;

	}

	/**
	 * Reverse of getAllIconsOfOldCategory: it finds the idIcon whose category-specific column
	 * equals name, or returns -1 when none does. The WHERE clause does not filter by category, so
	 * a name seeded under several codes returns the first row the cursor yields.
	 */
	public int getIconId(String name,int unitCategory, int category)
	{

		int iconId = -1;

		SQLiteDatabase db = this.getReadableDatabase();
		String sqlGetIconId = null;

		int oldCategory = -1;

		if (category == Category.CLIMATE_DANFOSS)
			oldCategory = 51;
		else if (category == Category.CLIMATE_HORSTMANN_IO)
			oldCategory = 53;
		else if (category == Category.CLIMATE_HORSTMANN_WALL)
			oldCategory = 52;
		else if ((category == Category.CLIMATE_REMOTEC) || (category == Category.CLIMATE))
			oldCategory = 54;
		else if (category == Category.WINDOW_GOAP)
			oldCategory = 8;
		else if (category == Category.SWITCH_SIREN)
			oldCategory = 32;
		else if (category == Category.CLIMATE_GOAP_THERMOSTAT)
			oldCategory = 411;
		else
			oldCategory = unitCategory;

		// This list is the same as in getAllIconsOfOldCategory, except that 411 has its own branch
		// here; that branch also matches on ON.
		if ((oldCategory == 3) || (oldCategory == 4) || (oldCategory == 7) || (oldCategory == 52) || (oldCategory == 53) || (oldCategory == 32))
			sqlGetIconId = "SELECT " + ID_ICON + " FROM " + TABLE_ICON	+ " WHERE " + ON + " = ?";
		else if (oldCategory == 51) // Thermostat
			sqlGetIconId = "SELECT " + ID_ICON + " FROM " + TABLE_ICON + " WHERE " + OFF + " = ?";
		else if (oldCategory == 54) // AC
			sqlGetIconId = "SELECT " + ID_ICON + " FROM " + TABLE_ICON + " WHERE " + ON_COOLING + " = ?";
		else if (oldCategory == 411)
			sqlGetIconId = "SELECT " + ID_ICON + " FROM " + TABLE_ICON + " WHERE " + ON + " = ?";
		else
			sqlGetIconId = "SELECT " + ID_ICON + " FROM " + TABLE_ICON + " WHERE " + ICON_100 + " = ?";

		// The name is bound as a parameter, so quotes in it cannot change the SQL.
		Cursor cursor = db.rawQuery(sqlGetIconId, new String[]{String.valueOf(name)});

		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			// Only the first match is read, even when the name exists in several rows.
			iconId = cursor.getInt(0);
		}

		// The database is closed before the cursor, but the id has already been copied out.
		db.close();
		cursor.close();

		return iconId;
	}

	/**
	 * Returns true when at least one device row has this deviceId and unitNumber. The schema does
	 * not enforce uniqueness, so calling insertNewRecord for an existing pair adds a second row,
	 * and getIcon would read only the first.
	 */
	public boolean checkIfExist(int deviceId, int unitNumber)
	{
		SQLiteDatabase db = this.getReadableDatabase();

		String sqlCheckIfExist = "SELECT " + DEVICE_ID + " FROM "
				+ TABLE_DEVICE + " WHERE " + DEVICE_ID + " = " + deviceId
				+ " AND " + UNIT_NUMBER + " = " + unitNumber;

		Cursor cursor = db.rawQuery(sqlCheckIfExist, null);

		if (cursor.getCount() > 0)
		{
			db.close();
			cursor.close();
			return true;
		}
		else
		{
			db.close();
			cursor.close();
			return false;
		}
	}

	/**
	 * Adds a device row with no existence check; the result of insert, including -1 on failure, is
	 * discarded. Note the parameter order, which differs from updateRecord.
	 */
	public void insertNewRecord(int unitNumber, int deviceId, int iconId)
	{
		// get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();

		values.put(UNIT_NUMBER, unitNumber);
		values.put(DEVICE_ID, deviceId);
		values.put(FK_ICON, iconId);

		// insert
		db.insert(TABLE_DEVICE,
				null, values);

		// close
		db.close();
	}
	
	/**
	 * Returns true when a netic row has this serial; the argument is trimmed first, so a null
	 * serial throws NullPointerException.
	 */
	public boolean checkIfUnitExists(String PK_AccessPoint)
	{
		SQLiteDatabase db = this.getReadableDatabase();

		String SQLselect = "SELECT "+COLUMN_ID+" FROM "
				+ TABLE_NETIC + " WHERE " + COLUMN_SERIAL + " = ?";

		// The column is compared with the trimmed value, so a serial stored with surrounding
		// spaces would not match.
		Cursor cursor = db.rawQuery(SQLselect, new String[]{PK_AccessPoint.trim()});

		if (cursor.getCount() > 0)
		{
			db.close();
			cursor.close();
			return true;
		}
		else
		{
			db.close();
			cursor.close();
			return false;
		}
	}
	
	/**
	 * Returns the stored connection type for the serial, or an empty string when no row matches;
	 * unlike its neighbours, it does not trim the serial.
	 */
	public String getConnectionType(String PK_AccessPoint)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String SQLselect = "SELECT "+CONNECTION_TYPE+" FROM "+TABLE_NETIC+" WHERE "+
									COLUMN_SERIAL+" = ?";
		
		Cursor cursor=db.rawQuery(SQLselect, new String[]{PK_AccessPoint});
		String result="";
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			result=cursor.getString(0); 
		}
		cursor.close();
		db.close();
		return result;
	}
	
	/**
	 * Returns the stored IP text for the trimmed serial, or an empty string when no row matches;
	 * with duplicate serials, only the first row is read.
	 */
	public String getLocalIp(String PK_AccessPoint)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String SQLselect = "SELECT "+COLUMN_IP+" FROM "+TABLE_NETIC+" WHERE "+
									COLUMN_SERIAL+" = ?";
		
		Cursor cursor=db.rawQuery(SQLselect, new String[]{PK_AccessPoint.trim()});
		String result="";
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			result=cursor.getString(0); 
		}
		cursor.close();
		db.close();
		return result;
	}
	
	/**
	 * Returns the forwarding server for the trimmed serial, or an empty string when no row
	 * matches.
	 */
	public String getFwdServer(String PK_AccessPoint)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String SQLselect = "SELECT "+FWD_SERVER+" FROM "+TABLE_NETIC+" WHERE "+
									COLUMN_SERIAL+" = ?";
		
		Cursor cursor=db.rawQuery(SQLselect, new String[]{PK_AccessPoint.trim()});
		String result="";
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			result=cursor.getString(0); 
		}
		cursor.close();
		db.close();
		return result;
		
	}
	/**
	 * Expects exactly nine comma-separated fields in column order: serial, IP, server, firmware,
	 * name, model, connection type, username, password; for example, "s,i,f,v,d,m,c,u,p". A field
	 * that contains a comma shifts every later field. Because split drops trailing empty strings,
	 * an empty password at the end leaves fewer than nine parts and throws
	 * ArrayIndexOutOfBoundsException before the insert.
	 */
	public void insertNewRecord(String collumnValues)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		String[] valuesInArray=collumnValues.split(",");
		values.put(COLUMN_SERIAL,valuesInArray[0]);
		values.put(COLUMN_IP,valuesInArray[1]);
		values.put(FWD_SERVER,valuesInArray[2]);
		values.put(FIRMWARE_VERSION,valuesInArray[3]);
		values.put(DESCRIPTION,valuesInArray[4]);
		values.put(MODEL,valuesInArray[5]);
		values.put(CONNECTION_TYPE,valuesInArray[6]);
		values.put(NETIC_USERNAME,valuesInArray[7]);
		values.put(NETIC_PASSWORD,valuesInArray[8]);
		db.insert(TABLE_NETIC,null, values);
		db.close();
	}
	
	/**
	 * Inserts whatever the shared values field holds at call time into the named table;
	 * insertNewIp is the only method that assigns that field, and it has already inserted the same
	 * values into the netic table.
	 */
	public void finishWithInsert(String table)
	{
		db = this.getWritableDatabase();
		db.insert(table, null, values);
		db.close();
	}
	
	
	/**
	 * Sets idNetic explicitly instead of letting AUTOINCREMENT choose it. If that id already
	 * exists, SQLiteDatabase.insert returns -1 rather than throwing, and nothing is added.
	 */
	public void insertNewIp(int id,String accessPoint,String ipAddress)
	{
		db = this.getWritableDatabase();
		values = new ContentValues();
		values.put(COLUMN_SERIAL, accessPoint);
		values.put(COLUMN_IP,ipAddress);
		values.put(COLUMN_ID, id);
		// The remaining columns are NOT NULL, so they get empty strings; without them, the insert
		// would fail the constraint.
		for (String column : new String[]{FWD_SERVER, FIRMWARE_VERSION, DESCRIPTION, MODEL, CONNECTION_TYPE, NETIC_USERNAME, NETIC_PASSWORD})
			values.put(column, "");
		////////////=============================INSERT THE VALUE IN THE DATABASE
		db.insert(TABLE_NETIC, null, values);	
		db.close();
	}

	public void deleteNeticTable()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes all rows but keeps the table and its schema.
		db.delete(TABLE_NETIC, null, null);
		db.close();
	}
	
	/**
	 * getReadableDatabase normally returns the same writable handle as getWritableDatabase, which
	 * is why the update succeeds. This update and the four below change one column in every netic
	 * row whose serial equals PK_AccessPoint without trimming it, and do nothing when no row
	 * matches.
	 */
	public void updateIpAddress(String IP,String PK_AccessPoint)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values=new ContentValues();
		values.put(COLUMN_IP, IP);
		
		String whereClaus=""+COLUMN_SERIAL+" = ?";
		String[] whereArgs={String.valueOf(PK_AccessPoint)};
		db.update(TABLE_NETIC, values, whereClaus, whereArgs);
		db.close();
	}
		
	/**
	 * Same pattern as updateIpAddress, applied to the neticName column.
	 */
	public void updateDescription(String Description,String PK_AccessPoint)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values=new ContentValues();
		values.put(DESCRIPTION, Description);
		
		String whereClaus=""+COLUMN_SERIAL+" = ?";
		String[] whereArgs={String.valueOf(PK_AccessPoint)};
		db.update(TABLE_NETIC, values, whereClaus, whereArgs);
		db.close();
	}
	
	/**
	 * Same pattern as updateIpAddress, applied to the server column.
	 */
	public void updateFwdServer(String fwdServer,String PK_AccessPoint)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values=new ContentValues();
		values.put(FWD_SERVER, fwdServer);
		
		String whereClaus=""+COLUMN_SERIAL+" = ?";
		String[] whereArgs={String.valueOf(PK_AccessPoint)};
		db.update(TABLE_NETIC, values, whereClaus, whereArgs);
		db.close();
	}
	
	/**
	 * Same pattern as updateIpAddress, applied to the firmware column.
	 */
	public void updateFrmVersion(String frmVersion,String PK_AccessPoint)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values=new ContentValues();
		values.put(FIRMWARE_VERSION, frmVersion);
		
		String whereClaus=""+COLUMN_SERIAL+" = ?";
		String[] whereArgs={String.valueOf(PK_AccessPoint)};
		db.update(TABLE_NETIC, values, whereClaus, whereArgs);
		db.close();
	}
	
	/**
	 * Same pattern as updateIpAddress, applied to the model column.
	 */
	public void updateModel(String model,String PK_AccessPoint)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values=new ContentValues();
		values.put(MODEL, model);
		
		String whereClaus=""+COLUMN_SERIAL+" = ?";
		String[] whereArgs={String.valueOf(PK_AccessPoint)};
		db.update(TABLE_NETIC, values, whereClaus, whereArgs);
		db.close();
	}
	
	/**
	 * Same pattern as updateIpAddress, applied to the connection type column.
	 */
	public void updateConnectionType(String connectionType,String PK_AccessPoint)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values=new ContentValues();
		values.put(CONNECTION_TYPE, connectionType);
		
		String whereClaus=""+COLUMN_SERIAL+" = ?";
		String[] whereArgs={String.valueOf(PK_AccessPoint)};
		db.update(TABLE_NETIC, values, whereClaus, whereArgs);
		db.close();
	}
	
	/**
	 * Takes the same nine-field comma string as insertNewRecord(String) but ignores field 0. The
	 * row is chosen by PK_AccessPoint, and fields 1 to 8 overwrite the rest, so the serial itself
	 * is never changed. The same short-input exception applies.
	 */
	public void updateNeticTable(String collumnValues,String PK_AccessPoint)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		String value="";
		String[] valuesInArray=collumnValues.split(",");
		value=valuesInArray[1];
		values.put(COLUMN_IP,value);
		value=valuesInArray[2];
		values.put(FWD_SERVER,value);
		value=valuesInArray[3];
		values.put(FIRMWARE_VERSION,value);
		value=valuesInArray[4];
		values.put(DESCRIPTION,value);
		value=valuesInArray[5];
		values.put(MODEL,value);
		value=valuesInArray[6];
		values.put(CONNECTION_TYPE,value);
		value=valuesInArray[7];
		values.put(NETIC_USERNAME,value);
		value=valuesInArray[8];
		values.put(NETIC_PASSWORD,value);
		String whereClaus=""+COLUMN_SERIAL+" = ?";
		String[] whereArgs={String.valueOf(PK_AccessPoint)};
		db.update(TABLE_NETIC, values, whereClaus, whereArgs);
		db.close();
	}
	
	/**
	 * Serialises every netic row as ten fields joined by ':' and ends each row with ';'. For
	 * example, id 1 with an empty password gives "1:s:i:f:v:d:m:c:u:empty;". It returns an empty
	 * string when the table is empty. A field that contains ':' or ';' makes the output ambiguous
	 * to split.
	 */
	public String getIp()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NETIC, new String[]{COLUMN_ID,COLUMN_SERIAL,
				COLUMN_IP,FWD_SERVER,FIRMWARE_VERSION,DESCRIPTION,MODEL,CONNECTION_TYPE,
				NETIC_USERNAME,NETIC_PASSWORD}, null, new 
				String[]{}, null, null, null, null);
		String collumnResult="";
		if(cursor!=null && cursor.moveToFirst())
		{
			cursor.moveToFirst();
			try
			{
				do
				{
					String username="";
					String password="";
					// A null or empty username or password is written as the literal "empty", so a
					// stored value of "empty" cannot be told apart from a missing one.
					if(cursor.getString(8)==null || cursor.getString(8).isEmpty())
						username="empty";
					else
						username=cursor.getString(8);
			
					if(cursor.getString(9)==null || cursor.getString(9).isEmpty())
						password="empty";
					else
						password=cursor.getString(9);
			            						
					collumnResult=collumnResult+cursor.getString(0)+":"+
										 cursor.getString(1)+":"+
										 cursor.getString(2)+":"+
										 cursor.getString(3)+":"+
										 cursor.getString(4)+":"+
										 cursor.getString(5)+":"+
                                         cursor.getString(6)+":"+
                                         cursor.getString(7)+":"+
                                         username+":"+password+";";
			            
				}while(cursor.moveToNext());
			}catch(Exception e)
			{
				 System.out.println("SQL GET ERROR: "+e.toString());
			}
		}
		
		cursor.close();
		db.close();
		return collumnResult;
	}
	
	/**
	 * Replaces fkIcon on every device row with this deviceId and unitNumber; if none exists,
	 * nothing is inserted. The parameter order is deviceId, iconId, unitNumber, unlike
	 * insertNewRecord.
	 */
	public void updateRecord(int deviceId, int iconId, int unitNumber)
	{
		SQLiteDatabase db = this.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put(FK_ICON, iconId);

		String whereClaus = ""+DEVICE_ID+" = ? AND "+UNIT_NUMBER+" = ?";
		String[] whereArgs={String.valueOf(deviceId),String.valueOf(unitNumber)};
		db.update(TABLE_DEVICE, values, whereClaus, whereArgs);
		db.close();
	}
	
		///////=======================CLEARING ALL NETIC RECORDS
	public void deleteTableRecords()
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			// Same effect as deleteNeticTable, followed by VACUUM to rebuild the file and give
			// back the space freed by the delete; VACUUM cannot run inside an open transaction.
			db.execSQL("delete from "+TABLE_NETIC);
			db.execSQL("vacuum");
			db.close();
		}catch(Exception e)
		{
			// Failures are only printed; if one occurs after the open, the close above is skipped.
			System.out.println("Clear data base: "+e.toString());
					
		}				
	}
	
}
