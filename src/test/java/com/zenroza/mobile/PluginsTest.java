/*
 * Connects through AppTest, opens the plug-ins tab and drives each plug-in's screen. Tabs are
 * switched on the TabActivity on top, and table rows are found by a cell's text. A save is checked
 * by waiting until the plug-in device's settings, as later polls read them from the unit, hold the
 * expected value. With the mcc001 qualifier, "Home Care" opens Plugin_HomeCareActivity; without
 * it, it opens Plugin_HomeCare2Activity.
 */
package com.zenroza.mobile;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.robolectric.ViewTree;

import org.hamcrest.Matcher;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

public class PluginsTest extends AppTest {

	@Test
	public void listsTheSupportedPlugInsAndOpensEach() {
		plugIns();
		app.view("text:Home Care 2");
		open("Bed Sensors");
		assertTrue(app.top() instanceof Plugin_BedSensorsActivity);
		// The plug-in is finished and app.step runs, so the list is on top again before the next
		// open.
		app.top().finish();
		app.step();
		open("Home Care");
		assertTrue("OEM 0 opens HomeCare2", app.top() instanceof Plugin_HomeCare2Activity);
	}

	@Test
	public void bedSensorsShowTheirStateAndSaveTheirChoiceAndSeconds() {
		plugIns();
		open("Bed Sensors");
		assertEquals("Tripped", cell("Bed sensor", 2));
		plugInTab(1);
		((CheckBox) row("Front door").getChildAt(2)).performClick();
		app.click("text:Save");
		// Checking Front door's box extends the saved bed_sensors value from the other sensor
		// alone to "30,31".
		assertSaved(44, "bed_sensors", is("30,31"));
		plugInTab(0);
		assertEquals("Not tripped", cell("Front door", 2));
		plugInTab(2);
		assertEquals("30", text("editText1"));
		app.type("editText1", "45");
		app.click("save");
		assertSaved(44, "seconds_2b_tripped", is("45"));
		// "4S" is not a number, so saving shows an alert and the stored value stays 45.
		app.type("editText1", "4S");
		app.click("save");
		alert("Couldn't save the changes.");
		assertEquals("45", value(44, "seconds_2b_tripped"));
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void homeCareOfOem10SavesUsersASensorsNotificationAndTheTimeBetweenNotifications() {
		plugIns();
		open("Home Care");
		assertTrue(app.top() instanceof Plugin_HomeCareActivity);
		((CheckBox) row("anna").getChildAt(1)).performClick();
		app.click("text:Save");
		assertSaved(45, "user_list", is("demo,anna"));
		plugInTab(1);
		row("Front door").getChildAt(2).performClick();
		app.step();
		app.type("notifyfor", "90");	// as a soft keyboard types, with no key events
		((TimePicker) app.view("timePicker1")).setCurrentHour(12);	// 12:30 AM
		((TimePicker) app.view("timePicker1")).setCurrentMinute(30);
		((TimePicker) app.view("timePicker2")).setCurrentHour(12);	// 12:00 PM
		app.click("sun");
		// Pause and resume come after the fields and pickers are set, so the save must still send
		// what was set before the activity was resumed.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(app.top());	// the user leaves the app a moment
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(app.top());
		app.click("save");
		// Only this sensor's record is matched. The start 12:30 AM is written as 0,30 and the end
		// 12:00 PM as 12,0, in 24-hour form.
		assertSaved(45, "device_data", containsString("30,90,0,30,12,0,123456,1"));
		plugInTab(2);
		assertEquals("15", text("editText1"));
		app.type("editText1", "30");
		app.click("save");
		assertSaved(45, "time_between_notif", is("30"));
	}

	@Test
	public void homeCare2SavesUsersAndASensorsIntervalsAndRefusesAnIntervalWithoutTimes() {
		plugIns();
		open("Home Care 2");
		((CheckBox) row("demo").getChildAt(1)).performClick();
		app.click("text:Save");
		assertSaved(47, "user_list", is("anna,demo"));
		plugInTab(1);
		row("Front door").getChildAt(2).performClick();
		app.step();
		app.type("notifyfor", "90");
		// Removing interval 1 and adding an empty one leaves an interval with no times, so the
		// first save is refused.
		app.click("remove_interval_btn#1");
		app.click("add_interval_btn");
		app.click("save");
		alert("Please check that the time interval is valid.");
		app.dialog().dismiss();
		// The times go through the dialog each button opens; the saved record then holds
		// s0700,e0730 after the kept s0800,e1200.
		pick("starttime#1", 7, 0);
		pick("endtime#1", 7, 30);
		app.click("save");
		assertSaved(47, "device_data", containsString("d30,i90,s0800,e1200,s0700,e0730,n1;"));
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void homeCareDeviceDataIsReadIntoTheSensorScreenAndWrittenBackInItsForm() {
		plugIns();
		open("Home Care");
		plugInTab(1);
		row("Front door").getChildAt(2).performClick();
		app.step();
		assertEquals("60", text("notifyfor"));
		TimePicker start = (TimePicker) app.view("timePicker1"), end = (TimePicker) app.view("timePicker2");
		// The pickers hold 12-hour values, with AM or PM read from the spinners. ":0" pads the
		// minute, which is 0 for both times here.
		assertEquals("8:00 AM, 8:00 PM", start.getCurrentHour() + ":0" + start.getCurrentMinute() + " " + ampm("spinner1") + ", "
				+ end.getCurrentHour() + ":0" + end.getCurrentMinute() + " " + ampm("spinner2"));
		String days = "";
		for (String day : new String[] {"sun", "mon", "tue", "wed", "thu", "fri", "sat", "active"}) {
			days += ((CheckBox) app.view(day)).isChecked() ? day + " " : "";
		}
		assertEquals("mon tue wed thu fri active ", days);
		app.click("active");
		app.click("save");
		// The first record's days and times are written back unchanged, and its last field goes to
		// 0 because active was unticked. Its 8:00 AM and 8:00 PM become 8,0 and 20,0, and the
		// other sensor's record is kept as it was.
		assertSaved(45, "device_data", is("30,60,8,0,20,0,23456,0;31,120,22,0,23,59,1234567,0"));
	}

	@Test
	public void homeCare2DeviceDataIsReadIntoTheIntervalsAndWrittenBackInItsForm() {
		plugIns();
		open("Home Care 2");
		plugInTab(1);
		row("Front door").getChildAt(2).performClick();
		app.step();
		assertEquals("60", text("notifyfor"));
		assertTrue(((CheckBox) app.view("active")).isChecked());
		ViewGroup intervals = (ViewGroup) app.view("interval_ll");
		String shown = "";
		for (int i = 0; i < intervals.getChildCount(); i++) {
			shown += ((TextView) intervals.getChildAt(i).findViewById(R.id.starttime)).getText() + "-"
					+ ((TextView) intervals.getChildAt(i).findViewById(R.id.endtime)).getText() + " ";
		}
		// Each interval's times are drawn as HH:mm in 24-hour form, one row per interval.
		assertEquals("08:00-12:00 14:00-20:00 ", shown);
		app.click("active");
		app.click("save");
		// The same kind of data in Home Care 2's form: d and the sensor, i and the interval, s and
		// e pairs of hhmm per interval, then n0 since active was unticked.
		assertSaved(47, "device_data", is("d30,i60,s0800,e1200,s1400,e2000,n0;d31,i120,s2200,e2359,n0"));
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void homeCareOfAUnitListedWithoutUsersHasNoUsersToPick() {
		plugIns();
		// Set after connect and before open, so the screen is built from an engine with no users.
		PollLoop.getInstance().GetEngine().setUsers(null);	// a unit listed without users, as an offline one
		open("Home Care");
		assertTrue(app.top() instanceof Plugin_HomeCareActivity);
		assertEquals(null, app.find("text:demo"));
	}

	/** Connects and shows the plug-ins tab. */
	private void plugIns() {
		connect();
		// Selected by its tag, tabPlugins, rather than by index.
		app.activity(MainActivity.class).getTabHost().setCurrentTabByTag("tabPlugins");
		app.step();
	}

	/** Opens the listed plug-in of this name. */
	private void open(String name) {
		((View) app.view("text:" + name).getParent()).findViewById(R.id.buttonSwitch).performClick();
		app.step();
	}

	/** Shows the tab of this index of the open plug-in. */
	private void plugInTab(int index) {
		((TabActivity) app.top()).getTabHost().setCurrentTab(index);
		app.step();
	}

	private String text(String name) {
		return ((TextView) app.view(name)).getText().toString();
	}

	/** The table row that shows this text. */
	private ViewGroup row(String text) {
		// The view holding the text is one cell, and its parent is the row whose children callers
		// index as columns.
		return (ViewGroup) app.view("text:" + text).getParent();
	}

	private String cell(String text, int column) {
		return ((TextView) row(text).getChildAt(column)).getText().toString();
	}

	private String ampm(String spinner) {
		return ((Spinner) app.view(spinner)).getSelectedItem().toString();
	}

	/** Sets the time on the picker that the time button opens. */
	private void pick(String button, int hour, int minute) {
		app.click(button);
		TimePickerDialog picker = (TimePickerDialog) app.dialog();
		picker.updateTime(hour, minute);
		// The time reaches the screen only when the positive button is pressed; updateTime alone
		// moves just the dialog's pickers.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.step();
	}

	private void alert(String message) {
		// The message may be anywhere in the dialog's view tree, and the dialog may take up to 10
		// seconds to appear.
		assertTrue(message, app.waitFor(() -> app.dialog() != null
				&& ViewTree.findByText(app.dialog().getWindow().getDecorView(), message) != null, 10000));
	}

	/** Waits until the plug-in's value, as the app reads it from the unit, is as expected. */
	private void assertSaved(int plugin, String key, Matcher<String> expected) {
		// The result of the wait is ignored. The assertThat after it reports the expected and
		// actual values if the wait timed out.
		app.waitFor(() -> expected.matches(value(plugin, key)), 10000);
		assertThat(value(plugin, key), expected);
	}

	private static String value(int plugin, String key) {
		// The plug-in is looked up as a device by its id, and its settings map holds the keys the
		// screens save.
		return Device.findDeviceById(PollLoop.getInstance().getDevices(), plugin).settings.get(key);
	}
}
