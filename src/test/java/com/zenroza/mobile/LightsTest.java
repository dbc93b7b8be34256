/*
 * Drives the Lights tab through AppTest's connect. Views are found by path names such as 'Ceiling
 * light>buttonSwitch', and await polls until the redrawn rows show the expected text, check state
 * or drawable. Changes are made by taps, slides, list picks or direct BackEnd actions, and
 * drawables are compared by the resource id Robolectric's shadows report. Three tests skip the
 * screen: one calls DatabaseHandler's icon lookups, one feeds PollLoop.parseDevices through
 * reflection, and one calls Device's static finders on a hand-built map.
 */
package com.zenroza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DatabaseHandler;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.robolectric.ViewTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Lights tab (main tab 2) against the stand-in unit: switches and dimmers, climate, the GOAP alarm,
 * shades, a device's icon, the unit's refusal and no network; then PollLoop's category mapping and Device's finders.
 */
public class LightsTest extends AppTest {

	/**
	 * LIGHTS is an index of MainActivity's tabs. DEVICES, CLIMATE and SHADES are indices of
	 * LightsActivity's own tab host, so LIGHTS and SHADES share the value 2 in different hosts.
	 */
	static final int LIGHTS = 2, DEVICES = 0, CLIMATE = 1, SHADES = 2;

	@Test
	public void switchesALightPlugSirenAndGoapSwitchAndShowsPowerAndTemperature() {
		connect();
		lights(DEVICES);
		// shows compares the whole text with equals, so the leading space in ' 22 °C' has to be
		// part of what the row draws.
		await(() -> shows("Ceiling light>tvShowPowerUsage", "60 W") && shows("Ceiling light>tvActualTemperature", " 22 °C"));
		// All four switches are tapped before one await, so each expected icon is the state after
		// a single toggle.
		for (String name : new String[] {"Ceiling light", "Coffee machine", "Siren", "Pump switch"}) {
			tap(name + ">buttonSwitch");
		}
		await(() -> image("Ceiling light") == R.drawable.lightbulb_0_v2 && image("Coffee machine") == R.drawable.ac_outlet_on_v2
				&& image("Siren") == R.drawable.siren_on_v3 && image("Pump switch") == R.drawable.device_off);
	}

	@Test
	public void dimsALightToALevelAndByItsToggle() {
		connect();
		lights(DEVICES);
		await(() -> image("Table lamp") == R.drawable.lightbulb_75_v2);
		// Setting the slider to 30 makes the row draw the 50 icon; the level the unit reports is
		// shown at a coarser step than the slider's.
		slide("Table lamp>seek_light_level", 30);
		await(() -> image("Table lamp") == R.drawable.lightbulb_50_v2);
		// The first toggle turns the lamp off and shows the 0 icon. The second turns it fully on
		// and shows 100, not the 50 it had before.
		tap("Table lamp>buttonSwitch");
		await(() -> image("Table lamp") == R.drawable.lightbulb_0_v2);
		tap("Table lamp>buttonSwitch");
		await(() -> image("Table lamp") == R.drawable.lightbulb_100_v2);
	}

	@Test
	public void climateShowsEachThermostatAndSetsItsSetpointsAndModes() {
		// addDevices must run before connect(), because Stubs serves the rewritten unit.json only
		// from then on, and only until the next test starts.
		addDevices("{id:49,name:'Return valve',room:6,category:5,user:{manufacturer:'GOAP_PUMP_Valve',states:[]}}",
				"{id:50,name:'Garage heating',room:4,category:5,temperature:12,user:{" + info("89,3,1") + "}}",
				"{id:51,name:'Boiler',room:6,category:5,heatsp:60,temperature:58,status:1,watts:0,user:{" + info("345,5,2") + "}}");
		connect();
		lights(CLIMATE);
		// Every clause is checked again on each poll of await, so the whole Climate list must
		// reach this state together within the timeout.
		await(() -> shows("Radiator valve>buttonHeat", "21 °C") && image("Floor heating") == R.drawable.horstmann_io_unit_on
				&& shows("Wall thermostat>textCurrentTemp", "21 °C") && shows("Air conditioner>buttonCool", "24 °C")
				&& shows("Living thermostat>buttonHeat", "22 °C") && shows("Humidity pump>actualSetpointValue", "48 %")
				&& shows("Heat pump>textCurrentTemp", "45 °C") && shows("Pump valve>value_text", "35%")
				&& shows("Ventilation>textCurrentTemp", "21") && shows("System state>value_text", "2")
				&& shows("System power>textCurrentTemp", "75 %") && shows("Water heater>tvShowPowerUsage", "1200 W")
				&& shows("Outdoor temperature>value_text", "8.5 °C") && shows("Kitchen ventilation>textCurrentTemp", "20 °C")
				&& image("Pump power") == R.drawable.flame
				&& shows("Return valve>value_text", "0%") && image("Garage heating") == R.drawable.horstmann_io_unit_off	// no humidity, no mode: 0, off
				&& background("Garage heating>buttonSwitch") == R.drawable.device_off && shows("Boiler>buttonHeat", "60 °C")
				&& Collections.frequency(ids(app.activity(LightsTabClimateActivity.class).getDeviceList()), 19) == 1);	// Pump cooling once
		// A setpoint button opens a list dialog, and pick taps the item whose text is the new
		// value, here 6 for the radiator and 18 for the air conditioner.
		tap("Radiator valve>buttonHeat");
		pick("6");
		tap("Air conditioner>buttonCool");
		pick("18");
		await(() -> shows("Radiator valve>buttonHeat", "6 °C") && shows("Air conditioner>buttonCool", "18 °C"));
		tap("Air conditioner>bClimateHeat");
		tap("Floor heating>buttonSwitch");
		// a mode its radios do not offer: none is checked, and the one picked is sent
		BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(), "lu_action",
				"urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget", "DeviceNum=14&NewModeTarget=CoolOn");
		await(() -> checked("Living thermostat>text:Heat", false));
		tap("Living thermostat>text:Off");
		tap("Water heater>bThermostatOff");
		tap("Kitchen ventilation>bClimateCool");
		slide("Kitchen ventilation>seekBar1", 18);
		tap("Pump power>buttonSwitch");
		// Checked only after all the changes above are sent, so each expected drawable or check
		// state is the one the unit reports back on a later poll.
		await(() -> image("Air conditioner") == R.drawable.ac_heat_v2 && image("Floor heating") == R.drawable.horstmann_io_unit_off
				&& checked("Living thermostat>text:Off", true) && background("Water heater>bThermostatAuto") == R.drawable.thermostat_auto_off
				&& background("Kitchen ventilation>bClimateCool") == R.drawable.out_on && progress("Kitchen ventilation>seekBar1") == 18
				&& image("Pump power") == R.drawable.flame_off);
	}

	@Test
	public void armsAndBypassesTheGoapAlarm() {
		connect();
		lights(CLIMATE);
		// The alarm starts checked. Each tap waits until the unit's new state is drawn before the
		// next tap, so the toggles cannot overlap.
		await(() -> checked("Pump alarm>buttonSwitch", true));
		tap("Pump alarm>buttonSwitch");
		await(() -> checked("Pump alarm>buttonSwitch", false));
		tap("Pump alarm>buttonSwitch");
		await(() -> checked("Pump alarm>buttonSwitch", true));
	}

	@Test
	public void shadesGoUpDownAndStopAndTheBlindsTakeALevel() {
		connect();
		lights(SHADES);
		tap("Bedroom shutter>button_window_stop");
		// After stop, the shutter draws its 0 icon and the green drawable left of its name, which
		// stateIcon reads.
		await(() -> image("Bedroom shutter") == R.drawable.venetian_0_v2 && stateIcon("Bedroom shutter") == R.drawable.green);
		tap("Bedroom shutter>button_window_up");
		tap("Living room blinds>button_window_down");
		await(() -> image("Bedroom shutter") == R.drawable.venetian_100_v2 && image("Living room blinds") == R.drawable.venetian_100_v2);
		slide("Living room blinds>seek_light_level", 40);
		await(() -> image("Living room blinds") == R.drawable.venetian_50_v2);
	}

	@Test
	public void aPickedIconIsKeptAfterThePollAndARestartAndAFamilyWithoutIconsSaysSo() {
		connect();
		lights(DEVICES);
		// The pump switch's icon family has none to offer, so the tap shows a toast with the
		// no_icons text instead of a picker.
		tap("Pump switch>device_status_image");
		assertEquals(app.top().getString(R.string.no_icons), ShadowToast.getTextOfLatestToast());
		tap("Ceiling light>device_status_image");
		tap("grid_view_icons/2");
		// the unit's next change brings the devices, and the list is drawn anew
		BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(), "lu_action",
				"urn:upnp-org:serviceId:Dimming1", "SetLoadLevelTarget", "DeviceNum=4&newLoadlevelTarget=40");
		// The picked icon must still be shown after the list is drawn anew from the poll that the
		// dimmer change brings.
		await(() -> image("Ceiling light") == R.drawable.device_binary_1);
		// restart keeps the app's files and database, so seeing the icon again after a fresh
		// connect shows the pick is kept there and not only in memory.
		restart();
		connect();
		lights(DEVICES);
		await(() -> image("Ceiling light") == R.drawable.device_binary_1);
	}

	@Test
	public void aPickedSensorIconShowsEachLevelOfItsValue() {
		// Works on the database alone, with no connection. Two icon picks are stored, and getIcon
		// is then asked for each at two values. As expected below, humidity values 60 and 70 give
		// humidity_60 and humidity_70, and temperatures 24 and 25 give temperature_60 and
		// temperature_70.
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.insertNewRecord(1, 32, db.getIconId("humidity_max", 16, 16));
		db.insertNewRecord(1, 26, db.getIconId("temperature_max", 17, 17));
		assertEquals(List.of("humidity_60", "humidity_70", "temperature_60", "temperature_70"), List.of(db.getIcon(32, 1, 60, 16, 16),
				db.getIcon(32, 1, 70, 16, 16), db.getIcon(26, 1, 24, 17, 17), db.getIcon(26, 1, 25, 17, 17)));
	}

	@Test
	public void aRefusedRequestShowsTheUnitsErrorAndNoNetworkShowsCannotReach() {
		connect();
		lights(DEVICES);
		// The door contact refuses to switch, and the unit's error is shown in a dialog that must
		// be closed before the next tap.
		tap("Door contact>buttonSwitch");
		await(() -> app.find("text: No implementation") != null);
		app.click("text:OK");
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		tap("Ceiling light>buttonSwitch");
		// With no active network the tap is answered at once, so the message is looked for without
		// await.
		assertTrue(app.find("text:" + app.top().getString(R.string.cannot_reach_the_tricktv)) != null);
	}

	@Test
	public void pollLoopMapsEachDeviceFromItsUserDataOnEveryPass() throws Exception {
		// For example, info("345,5,1") on a device with lu_sdata category 5 must end as category
		// 411, and info("271,256,4106") keeps its 3.
		String[][] cases = {	// user_data of the device, its lu_sdata category, the app's category
				{"device_file:'D_NETICmmR1_Thermostat.xml',manufacturer:'GOAP_Alarm',states:[]", "5", "29"},
				{"device_type:'urn:schemas-goap-si:device:WindowCovering:1',states:[]", "8", "70"},
				{made("GOAP_Alarm"), "5", "405"}, {made("GOAP_PUMP_OnOff"), "5", "403"}, {made("GOAP_PUMP_AutoManual"), "5", "402"},
				{made("GOAP_PUMP_CoolHeat"), "5", "404"}, {made("GOAP_PUMP_Humidity_Thermostat"), "5", "400"},
				{made("GOAP_PUMP_Temperature_Thermostat"), "5", "401"}, {made("GOAP_PUMP_Valve"), "5", "406"},
				{made("GOAP_PHC_System_State"), "5", "409"}, {made("GOAP_PHC_System_Power"), "5", "410"},
				{made("GOAP_PHC_Temperature"), "5", "17"}, {made("GOAP_PHC_Termostato"), "5", "27"}, {made("GOAP_PHC_Fan"), "5", "407"},
				{made("GOAP_PHC_OnOff"), "5", "403"},
				{info("89,3,1"), "5", "26"}, {info("89,1,3"), "5", "27"}, {info("21076,257,33655"), "5", "28"}, {info("345,5,1"), "5", "411"},
				{info("345,5,2"), "5", "411"}, {info("345,5,3"), "5", "411"}, {info("96,4,2"), "3", "30"}, {info("316,1,1"), "3", "30"},
				{info("96,257,1"), "4", "31"}, {info("96,1,2"), "4", "31"}, {info("134,2,5"), "4", "31"}, {info("96,12,1"), "4", "32"},
				{info("96,11,1"), "4", "33"}, {info("96,13,1"), "4", "34"}, {info("2,32773,1"), "5", "25"}, {info("2,5,4"), "5", "25"},
				{info("96,7,1"), "12", "18"}, {info("96,2,1"), "4", "38"}, {info("134,2,28"), "12", "21"}, {info("345,5,4"), "5", "22"},
				{info("96,4,2", "2,5,4"), "3", "25"},	// the last state that matches wins
				{info("271,256,4106"), "3", "3"},	// none matches: the lu_sdata category stays
				{service("upnp-org:serviceId:WSInBarometerSensor1"), "12", "37"}, {service("upnp-org:serviceId:WSWindSensor1"), "12", "35"},
				{service("upnp-org:serviceId:WSRainSensor1"), "12", "36"}, {service("upnp-org:serviceId:WSInTemperatureSensor1"), "12", "17"},
				{service("upnp-org:serviceId:WSOutTemperatureSensor1"), "12", "17"},
				{service("micasaverde-com:serviceId:WSInHumiditySensor1"), "12", "16"},
				{service("micasaverde-com:serviceId:WSOutHumiditySensor1"), "12", "16"},
		};
		JSONArray sdata = new JSONArray(), user = new JSONArray();
		// Case i becomes the device with id i+1 in both arrays, which is the id it is looked up by
		// afterwards.
		for (int i = 0; i < cases.length; i++) {
			sdata.put(new JSONObject().put("id", i + 1).put("name", "d" + i).put("category", Integer.parseInt(cases[i][1])));
			// The user_data fragment is spliced in after the id. org.json reads the unquoted keys
			// and single-quoted strings the cases use.
			user.put(new JSONObject("{id:" + (i + 1) + "," + cases[i][0] + "}"));
		}
		PollLoop.createNewInstance();
		PollLoop loop = PollLoop.getInstance();
		// PollLoop's static deviceNumber is set to 0 before parsing, as a new process has it.
		ReflectionHelpers.setStaticField(PollLoop.class, "deviceNumber", 0);
		for (int pass = 0; pass < 2; pass++) {	// the poll parses again and again: every pass maps every device
			// parseDevices is private, so it is called through reflection with its four parameter
			// types spelt out. The false flag and the empty last array are the same on both
			// passes.
			ReflectionHelpers.callInstanceMethod(loop, "parseDevices", ClassParameter.from(JSONArray.class, sdata),
					ClassParameter.from(boolean.class, false), ClassParameter.from(JSONArray.class, user),
					ClassParameter.from(JSONArray.class, new JSONArray()));
			for (int i = 0; i < cases.length; i++) {
				Device device = loop.getDevices().get(i + 1);
				// category must be mapped again on the second pass, while oldCategory keeps the
				// lu_sdata value; case 0, for example, must have 29 and 5.
				assertEquals("pass " + pass + ": " + cases[i][0], Integer.parseInt(cases[i][2]), device.category);
				assertEquals(Integer.parseInt(cases[i][1]), device.oldCategory);
			}
		}
	}

	@Test
	public void deviceFindersPickTheLightsTheShadesARoomAndAnId() {
		Map<Integer, Device> all = new HashMap<Integer, Device>();
		int[][] devices = {{1, 2, 1}, {2, 3, 1}, {3, 30, 2}, {4, 32, 2}, {5, 301, 3}, {6, 302, 3}, {7, 300, 3}, {8, 8, 1}, {9, 70, 2}, {10, 5, 2}};
		for (int[] d : devices) {	// id, category, room
			Device device = new Device();
			device.id = d[0];
			device.category = d[1];
			device.room = d[2];
			all.put(d[0], device);
		}
		// Device 1, of category 2, comes after the devices of categories 3, 30, 32 and 300 to 302.
		// Devices 8, 9 and 10, of categories 8, 70 and 5, are not lights.
		assertEquals(List.of(2, 3, 4, 5, 6, 7, 1), ids(Device.findLights(all)));	// switches, plugs, sirens, GOAP switches, then dimmers
		assertEquals(List.of(8, 9), ids(Device.findDevicesByCategoryTable(all, new int[] {8, 70})));
		assertEquals(List.of(3, 4, 9, 10), ids(Device.findDevicesByRoom(new ArrayList<Device>(all.values()), 2)));
		assertEquals(List.of(10), ids(Device.findDevicesByCategory(all, 5)));
		assertEquals(6, Device.findDeviceById(all, 6).id);
		assertEquals(0, Device.findDeviceById(all, 99).id);	// none: an empty device
	}

	/** Shows this sub-tab of the Lights tab. */
	void lights(int subTab) {
		tab(LIGHTS);
		// The main tab is switched first, then the sub-tab on the tab host of the LightsActivity
		// it shows.
		app.activity(LightsActivity.class).getTabHost().setCurrentTab(subTab);
		app.step();
	}

	void await(BooleanSupplier condition) {
		// Up to 90 seconds, since rows change only when a poll brings new state. On timeout the
		// failure message holds a dump of the screen's view tree, showing what was drawn instead.
		if (!app.waitFor(condition, 90000)) {
			fail("not shown:\n" + ViewTree.dump(app.screen()));
		}
	}

	/** Clicks the view once it is shown (a row is drawn anew on each poll). */
	void tap(String name) {
		// The view is looked up by name each time, not held, so the click reaches the row of the
		// latest draw.
		await(() -> app.find(name) != null);
		app.click(name);
	}

	void slide(String name, int to) {
		await(() -> app.find(name) != null);
		app.type(name, "" + to);
	}

	/** Picks the item of the list the dialog shows. */
	void pick(String item) {
		tap("text:" + item);
	}

	boolean shows(String name, String text) {
		View view = app.find(name);
		// A missing view, or one that is not a TextView, gives false rather than an error, so
		// await keeps polling while rows are redrawn.
		return view instanceof TextView && text.equals(((TextView) view).getText().toString());
	}

	boolean checked(String name, boolean on) {
		View view = app.find(name);
		// As with shows, a missing view is just false and await polls again.
		return view instanceof CompoundButton && ((CompoundButton) view).isChecked() == on;
	}

	/** The drawable the device's icon shows (or the image view of that name), 0 if none is shown. */
	int image(String name) {
		View view = app.find(name.contains(">") ? name : name + ">device_status_image");
		// The result is the resource id the drawable was created from, so it compares directly
		// with R.drawable values. An empty image gives 0, which no expected id equals.
		return view instanceof ImageView && ((ImageView) view).getDrawable() != null ? shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() : 0;
	}

	int progress(String name) {
		View view = app.find(name);
		// -1 when the view is missing or is not a ProgressBar, so a check for a level such as 18
		// fails and await polls again.
		return view instanceof ProgressBar ? ((ProgressBar) view).getProgress() : -1;
	}

	int background(String name) {
		View view = app.find(name);
		// 0 when the view or its background is absent; otherwise the resource id the background
		// was created from.
		return view == null || view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The drawable of the device's state, left of its name. */
	int stateIcon(String name) {
		View view = app.find("text:" + name);
		// Index 0 of getCompoundDrawables is the left drawable. The view found by the device's
		// name is cast to TextView.
		return view == null ? 0 : shadowOf(((TextView) view).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	static String made(String manufacturer) {
		// A device known only by its manufacturer, with an empty states array, e.g.
		// made("GOAP_Alarm").
		return "manufacturer:'" + manufacturer + "',states:[]";
	}

	static String info(String... values) {
		String states = "";
		for (String value : values) {
			// Each value becomes one ManufacturerInfo state of the ZWaveDevice1 service, e.g.
			// info("89,3,1") gives states:[{...,value:'89,3,1'}]. substring(1) drops the comma
			// before the first state.
			states += ",{service:'urn:micasaverde-com:serviceId:ZWaveDevice1',variable:'ManufacturerInfo',value:'" + value + "'}";
		}
		return "states:[" + states.substring(1) + "]";
	}

	static String service(String id) {
		// A single state named Current on the given service, so only the service id can drive the
		// mapping.
		return "states:[{service:'urn:" + id + "',variable:'Current',value:'1'}]";
	}

	static List<Integer> ids(List<Device> devices) {
		List<Integer> ids = new ArrayList<Integer>();
		// Keeps the order the finder returned, so the assertions check order as well as
		// membership.
		for (Device device : devices) {
			ids.add(device.id);
		}
		return ids;
	}
}
