/*
 * Drives the Scenes tab through the app helper inherited from AppTest. Each UI test connects,
 * opens tab 1 and waits until the scene list reads LISTED. It then acts through clicks, long
 * clicks and typing, and polls with waitFor until the list, a toast or a dialog changes. Changes
 * made outside the UI go through BackEnd calls on the PollLoop singleton's engine, so the tab must
 * pick them up on its own. The last two tests call PollLoop's parsing methods directly on JSON
 * arrays and never start the app.
 */
package com.zenroza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Scene;
import com.zenroza.robolectric.ViewTree;
import com.zenroza.stubs.Stubs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The Scenes tab's jobs on the stand-in unit, on a screen tall enough for its whole list. */
@Config(qualifiers = "h1000dp")
public class ScenesTest extends AppTest {

	/**
	 * Room headers and scene names as rows() reads them, in screen order, with each header
	 * followed by its room's scenes. The rename test shows this: once Movie night moves to
	 * Bedroom, it is listed under Bedroom and dropped from under Living room.
	 */
	private static final String LISTED = "[Bedroom, Good night, Hall, Leaving home, Living room, Good morning, Movie night]";

	@Test
	public void listsTheScenesUnderTheirRoomsAndSaysSoWhenThereAreNone() {
		openScenes();
		View row = row("Good morning");
		assertEquals("Light on, blinds up", ((TextView) row.findViewById(R.id.text_comment)).getText().toString());
		// A scene not yet run shows the black state icon and the stopped run icon; the run test
		// expects green and play instead.
		assertTrue(hasIcons(row, R.drawable.black, R.drawable.scene_stoped));
		// While scenes are listed, the message container stays hidden.
		assertEquals(View.GONE, app.activity(SceneDevicesActivity.class).findViewById(R.id.devices_messages_container).getVisibility());
		// Deletes ids 1 to 4 on the unit itself, not through the UI, so the tab must learn of it
		// by polling. "[]" shows that no scene is left, and that room headers go too once their
		// rooms are empty.
		for (int id = 1; id <= 4; id++) {
			assertTrue(BackEnd.deleteScene(PollLoop.getInstance().GetEngine(), id));
		}
		assertTrue(app.waitFor(() -> ViewTree.findByText(app.screen(), "No scenes detected.") != null, 5000));
		assertEquals("[]", listed());
	}

	@Test
	public void runsASceneAndShowsItRunning() {
		openScenes();
		// A plain click on a scene row runs the scene.
		app.click("text:Good morning");
		assertTrue(app.waitFor(() -> hasIcons(row("Good morning"), R.drawable.green, R.drawable.scene_play), 5000));
	}

	@Test
	public void renamesASceneAndMovesItToAnotherRoomButNotWithAnEmptyName() {
		openScenes();
		// A long click opens the row's menu, which offers Edit and Delete.
		app.longClick("text:Movie night");
		app.click("text:Edit");
		assertTrue(app.top() instanceof SceneEditActivity);
		// With an empty name OK must be disabled; a valid name is typed only afterwards.
		app.type("textSceneName", "");
		assertFalse(app.view("button_ok").isEnabled());
		app.type("textSceneName", "Cinema night");
		Spinner rooms = (Spinner) app.view("spinnerRoom");
		// Bedroom is picked by its shown text, since its position depends on the unit's rooms.
		for (int i = 0; i < rooms.getCount(); i++) {
			if (rooms.getItemAtPosition(i).toString().equals("Bedroom")) {
				rooms.setSelection(i);
			}
		}
		app.click("button_ok");
		assertTrue(app.waitFor(() -> !(app.top() instanceof SceneEditActivity), 5000));
		assertEquals("Scene saved", ShadowToast.getTextOfLatestToast());
		// Cinema night now sits under Bedroom, before Good night, and Living room keeps only Good
		// morning.
		assertTrue(app.waitFor(() -> listed().equals("[Bedroom, Cinema night, Good night, Hall, Leaving home, Living room, Good morning]"), 5000));
	}

	@Test
	public void deletesASceneOnceConfirmed() {
		openScenes();
		app.longClick("text:Leaving home");
		app.click("text:Delete");
		// The deletion happens only after Yes in the confirmation dialog.
		app.click("text:Yes");
		assertTrue(app.waitFor(() -> "Scene deleted".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The Hall header goes with Leaving home, the only scene in that room.
		assertTrue(app.waitFor(() -> listed().equals("[Bedroom, Good night, Living room, Good morning, Movie night]"), 5000));
	}

	@Test
	public void turnsATriggerOffOnTheUnitAndShowsItOffAfterTheResync() {
		openScenes();
		// Good night's settings box is only checked for presence and then closed with bOk.
		settings("Good night");
		assertNotNull(ViewTree.findByIdName(app.screen(), "sceneSettingsBox"));
		app.click("bOk");
		settings("Movie night");
		// Each row is a label and its check state. The Triggers row is true here because its
		// single trigger, TV switched on, is enabled.
		assertEquals("[Schedules false, Fridays 20:00 false, Triggers true, TV switched on true]", checks());
		((ViewGroup) row("TV switched on")).findViewById(R.id.checkBox1).performClick();
		// bConfirm saves to the unit, and a dialog stays up until the resync ends.
		app.click("bConfirm");
		// the re-sync waits 3 s, then 5 s after each of user_data, lu_sdata and the unit's reconnection
		assertTrue(app.waitFor(() -> app.dialog() == null, 30000));
		settings("Movie night");
		// Reopened after the resync, the settings reflect the unit's data: with its only trigger
		// off, Triggers turns false too.
		assertEquals("[Schedules false, Fridays 20:00 false, Triggers false, TV switched on false]", checks());
	}

	@Test
	public void theResyncAfterASettingsSaveEndsWhenTheUnitDoesNotComeBack() {
		openScenes();
		settings("Movie night");
		((ViewGroup) row("TV switched on")).findViewById(R.id.checkBox1).performClick();
		app.click("bConfirm");
		// Unplugging right after the save means the resync's reconnection never succeeds, so only
		// its time limit can close the dialog.
		Stubs.unplug();
		// a minute of tries, 5 s apart
		assertTrue(app.waitFor(() -> app.dialog() == null, 90000));
	}

	@Test
	public void aRecordedSceneTheUnitDoesNotSaveCanBeSavedAgain() {
		openScenes();
		app.menu("menu_add");
		// menu_add starts recording, and button_stop shows once recording runs.
		assertTrue(app.waitFor(() -> ViewTree.findByIdName(app.screen(), "button_stop") != null, 5000));
		pauseAndStop();
		app.click("button_save");
		app.type("textSceneName", "Breakfast");
		// The unit is unplugged before the second save, so that save fails.
		Stubs.unplug();
		app.click("button_save");
		assertTrue(app.waitFor(() -> app.dialog() != null && ViewTree.findByText(app.screen(), "Unable to save the scene.") != null, 5000));
		app.click("text:OK");
		// After the error the save button is enabled again, allowing a retry.
		assertTrue(app.view("button_save").isEnabled());
	}

	@Test
	public void recordsANewSceneFromTheMenu() {
		openScenes();
		app.menu("menu_add");
		assertTrue(app.waitFor(() -> ViewTree.findByIdName(app.screen(), "button_stop") != null, 5000));
		assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
		// meanwhile the user switches the ceiling light off
		BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(), "lu_action", "urn:upnp-org:serviceId:SwitchPower1",
				"SetTarget", "DeviceNum=3&newTargetValue=0");
		pauseAndStop();
		// Each step reads as its device and action, in recorded order: the light switched off by
		// the BackEnd call, then the pause.
		assertEquals("[Ceiling light Off, Pause 10]", steps());
		app.longClick("text:Pause");
		app.click("text:Delete");
		assertTrue(app.waitFor(() -> steps().equals("[Ceiling light Off]"), 5000));
		app.click("button_save");
		// The first save opens the naming form, where save stays disabled until a name is typed;
		// spaces alone do not count.
		assertFalse(app.view("button_save").isEnabled());
		app.type("textSceneName", "  ");
		assertFalse(app.view("button_save").isEnabled());
		app.type("textSceneName", "Breakfast");
		// button_add_room opens a dialog whose view is an EditText that takes the new room's name.
		app.click("button_add_room");
		((EditText) shadowOf((AlertDialog) app.dialog()).getView()).setText("Terrace");
		app.click("text:OK");
		assertTrue(app.waitFor(() -> ViewTree.findByText(app.screen(), "Terrace") != null, 5000));
		app.click("text:Terrace");
		app.run(1000);	// while the unit's data keeps coming
		app.click("button_save");
		String saved = "[Bedroom, Good night, Hall, Leaving home, Living room, Good morning, Movie night, Terrace, Breakfast]";
		// This result is not asserted, so the assertEquals that follows can report the list
		// actually shown on failure.
		app.waitFor(() -> listed().equals(saved), 5000);
		assertEquals(saved, listed());
	}

	@Test
	public void parseScenesTakesEachScenesFieldsAndSkipsNotificationOnlyOnes() throws JSONException {
		PollLoop loop = new PollLoop();
		// Scene 2 has notification_only and is dropped. Scene 3 lacks active and state, which read
		// as false and -1; its triggers come from the third argument.
		loop.parseScenes(new JSONArray("[{id:1,name:'Wake up',room:2,active:1,state:4,comment:'Blinds up'},"
				+ "{id:2,name:'Low battery',notification_only:7},{id:3,name:'Away',room:4}]"), true,
				new JSONArray("[{id:3,triggers:[{name:'Door',enabled:0}]}]"));
		Scene wake = loop.getScenes().get(1), away = loop.getScenes().get(3);
		assertEquals("Wake up 2 true 4 Blinds up", wake.name + " " + wake.room + " " + wake.active + " " + wake.state + " " + wake.comments);
		assertFalse(loop.getScenes().containsKey(2));
		assertEquals("Away 4 false -1", away.name + " " + away.room + " " + away.active + " " + away.state);
		// Away's only trigger is disabled, so hasTriggers is true but triggers is false; with no
		// timers, hasSchedules is false.
		assertTrue(away.hasTriggers && !away.triggers && !away.hasSchedules);
	}

	@Test
	public void getTriggersAndSchedulesTellsWhetherAScenesItemsAreAllEnabled() throws JSONException {
		JSONArray userData = new JSONArray("[{id:1,timers:[{name:'Morning',enabled:1}],triggers:[{name:'Door',enabled:1},"
				+ "{name:'Window',enabled:0}]},{id:2,timers:[],triggers:[]}]");
		Scene one = new Scene(), two = new Scene();
		one.id = 1;
		two.id = 2;
		// Each call finds the scene's own entry in userData by its id.
		new PollLoop().getTriggersAndSchedules(userData, one);
		new PollLoop().getTriggersAndSchedules(userData, two);
		// One's only timer is enabled, so schedules is true. Window being disabled makes triggers
		// false even though Door is enabled.
		assertTrue(one.hasSchedules && one.schedules && one.hasTriggers && !one.triggers);
		assertEquals("Morning Window", one.arrSchedules.get(0).optString("name") + " " + one.arrTriggers.get(1).optString("name"));
		// Empty timer and trigger arrays count as having none.
		assertFalse(two.hasSchedules || two.hasTriggers);
	}

	private void openScenes() {
		connect();
		tab(1);
		// Every UI test starts from the full list, so its later comparisons start from a known
		// state.
		assertTrue(app.waitFor(() -> listed().equals(LISTED), 5000));
	}

	private String listed() {
		return rows("listViewScene", R.id.text_name);
	}

	private String steps() {
		return rows("list_view_scene_record", R.id.text_scene_action_device, R.id.text_scene_action_name);
	}

	private String checks() {
		return rows("list_view", R.id.textView1, R.id.checkBox1);
	}

	/** The rows of the shown list with this id name: a header's text, or the texts (or checks) of these views of a row. */
	private String rows(String name, int... ids) {
		// A null list yields "none", so waitFor comparisons keep failing instead of throwing
		// before the list shows.
		ListView list = (ListView) ViewTree.findByIdName(app.screen(), name);
		List<String> rows = new ArrayList<>();
		// Only laid-out child rows are read; the h1000dp qualifier keeps all of them on screen.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			List<String> texts = new ArrayList<>();
			// Header rows are bare TextViews; for these the id lookups are skipped and their own
			// text is used.
			for (int id = 0; id < ids.length && !(row instanceof TextView); id++) {
				View view = row.findViewById(ids[id]);
				// CheckBox is a subclass of TextView, so it must be tested first or its label
				// would be read instead of its state.
				texts.add(view instanceof CheckBox ? "" + ((CheckBox) view).isChecked() : ((TextView) view).getText().toString());
			}
			rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : String.join(" ", texts));
		}
		return list == null ? "none" : rows.toString();
	}

	/** Records a pause of 10 seconds and stops the recording, whose steps then show. */
	private void pauseAndStop() {
		app.click("button_pause");
		app.click("text:10 seconds");
		app.click("text:OK");
		assertTrue(app.waitFor(() -> app.dialog() == null, 5000));
		app.click("button_stop");
		assertTrue(app.waitFor(() -> ViewTree.findByText(app.screen(), "Pause") != null, 5000));
	}

	/** The list row that shows this text. */
	private View row(String text) {
		View view = app.view("text:" + text);
		// Climbs from the text to the ListView's direct child, which is the row.
		while (!(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	private void settings(String scene) {
		row(scene).findViewById(R.id.bSettingsScene).performClick();
		// app.step() runs the pending work so the settings screen opened by the click is shown.
		app.step();
	}

	/** Whether the scene row shows this state icon on the left of its name and this run icon on the right. */
	private static boolean hasIcons(View row, int state, int active) {
		// Compound drawables are ordered left, top, right, bottom, so index 0 is the state icon
		// and index 2 the run icon.
		Drawable[] icons = ((TextView) row.findViewById(R.id.text_name)).getCompoundDrawables();
		return shadowOf(icons[0]).getCreatedFromResId() == state && shadowOf(icons[2]).getCreatedFromResId() == active;
	}
}
