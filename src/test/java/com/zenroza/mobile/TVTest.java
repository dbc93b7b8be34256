/*
 * Tests the TV tab end to end, driving the app through the inherited app helper and checking
 * results both on screen and in the unit's own state. The unit's state is read over its local HTTP
 * port through unit, unitDevice and codes. openTV and press work on the TVTabView shown: openTV
 * waits until its background picture is loaded, and press looks up a button in the tab shown and
 * touches its centre. logged searches the Robolectric log for lines the app writes, which stand in
 * for results the screen does not show. The last two tests call the parser and the network TV's
 * socket methods directly, with no screen.
 */
package com.zenroza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.backend.TVBackEnd;
import com.zenroza.mobile.model.TV;
import com.zenroza.mobile.setting.Settings;
import com.zenroza.mobile.view.TVTabView;
import com.zenroza.robolectric.ViewTree;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The TV tab: the TV list and its remotes (IR and network TV), the codeset, rename and delete,
 * programming and learning buttons, help; then the remote layout parser and the network TV's
 * authentication.
 */
public class TVTest extends AppTest {

	/**
	 * Index of the main tab passed to tab() to show the TV list.
	 */
	static final int TV_TAB = 4;

	@Test
	public void listsTheTVsAndOpensARemoteKeptForTheNextTime() throws Exception {
		connect();
		tab(TV_TAB);
		ListView list = (ListView) app.view("listViewAVTV");
		assertEquals(2, list.getCount());
		assertEquals("Living room TV", list.getItemAtPosition(0).toString());
		assertEquals("Bedroom TV", list.getItemAtPosition(1).toString());
		openTV("Living room TV");
		assertEquals("Living room TV", ((TextView) app.view("text_tv_name")).getText().toString());
		app.view("text:Numbers");
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Opening a remote keeps its layout and background picture under the app's files
		// directory, in remotes/12/2.
		assertTrue(new File(files, "remotes/12/2/r.json").exists() && new File(files, "remotes/12/2/main.png").exists());
		// The poll loop's listener list is read now as a baseline, so the check at the end proves
		// that opening the TV again did not leave the earlier remote registered as well.
		List<?> listeners = ReflectionHelpers.getField(PollLoop.getInstance(), "deviceChangedListeners");
		int following = listeners.size();
		// Clears the log so that logged only matches lines written while the TV is opened again.
		ShadowLog.clear();
		// the remote kept names a picture the download server does not have: a button is touched with none shown
		Path layout = new File(files, "remotes/12/2/r.json").toPath();
		// Renames the picture inside the kept layout, so the layout is read from the kept files
		// but its picture cannot be found.
		Files.writeString(layout, Files.readString(layout).replace("main.png", "gone.png"));
		app.click("button_showmenu");
		app.click("text:Devices");
		// A plain click is used here rather than openTV, because openTV waits for a background
		// that this layout never gets.
		app.click("text:Living room TV");
		assertTrue(logged("TV is cache"));
		// No background is loaded, yet the Power touch below must still reach the unit.
		assertNull(ReflectionHelpers.getField(ViewTree.findByClass(app.screen(), TVTabView.class), "background"));
		press("Power");
		assertTrue(app.waitFor(() -> logged("Down, result true"), 10000));
		assertEquals("the TV shown before no longer follows the devices", following, listeners.size());
	}

	@Test
	public void pressesIRButtonsAndNetworkTVKeys() {
		connect();
		tab(TV_TAB);
		openTV("Living room TV");
		TVTabView remote = press("Power");
		assertTrue(app.waitFor(() -> logged("Down, result true"), 10000));
		assertFalse(remote.isErrorButton(button(remote, "Power")));
		press("Input");	// a button the unit has no code for
		// The error mark is set only after the unit answers, so it is polled for rather than
		// checked at once.
		assertTrue(app.waitFor(() -> remote.isErrorButton(button(remote, "Input")), 10000));

		app.click("button_showmenu");
		app.click("text:Devices");
		openTV("Bedroom TV");
		// A network TV is checked on opening; the answer echoes the same identifier that the
		// authentication test builds.
		assertTrue(app.waitFor(() -> logged("Check TV result: t" + Utils.intToHex(30012399, 8)), 10000));
		press("Vol +");
		assertTrue(app.waitFor(() -> logged("Command result: kKEY_VOLUP"), 10000));
	}

	@Test
	public void switchesTheCodeset() {
		unit("id=ir&action=create&codesets=2001,%202002&name=Hall%20TV&room=4");	// listed with a space
		connect();
		tab(TV_TAB);
		openTV("Living room TV");
		app.click("button_codeset");
		// The label changes on the click itself, before the unit confirms, and the unit's stored
		// codeset is polled for separately.
		assertEquals(" 2 ", ((TextView) app.view("button_codeset")).getText().toString());
		assertTrue(app.waitFor(() -> "1002".equals(unitDevice(43).optString("codeset")), 10000));

		app.click("button_showmenu");
		app.click("text:Devices");
		openTV("Hall TV");
		// A TV whose codesets are listed with a space after the comma still starts on its first
		// codeset, and one click moves it to 2002.
		assertEquals(" 1 ", ((TextView) app.view("button_codeset")).getText().toString());
		app.click("button_codeset");
		assertTrue(app.waitFor(() -> "2002".equals(unitDevice(49).optString("codeset")), 10000));
	}

	@Test
	public void renamesMovesAndDeletesATV() {
		connect();
		tab(TV_TAB);
		openTV("Living room TV");
		app.click("button_setup");
		app.click("button_rename");
		assertEquals("Living room", ((AdapterView<?>) app.view("spinnerRoom")).getSelectedItem().toString());
		app.type("textName", "");
		// An empty name must disable OK before a real name is typed.
		assertFalse(app.view("button_ok").isEnabled());
		app.type("textName", "Sofa TV");
		AdapterView<?> rooms = (AdapterView<?>) app.view("spinnerRoom");
		// Picks the room by its label, not by its position in the spinner.
		for (int i = 0; i < rooms.getCount(); i++) {
			if ("Bedroom".equals(rooms.getItemAtPosition(i).toString())) {
				rooms.setSelection(i);
			}
		}
		app.click("button_ok");
		assertTrue(app.waitFor(() -> app.activity(DeviceEditActivity.class) == null && app.dialog() == null, 10000));
		// Name and room are joined so that a single assertion reports both; 3 is the room number
		// the unit is expected to give Bedroom.
		assertEquals("Sofa TV 3", unitDevice(43).optString("name") + " " + unitDevice(43).optInt("room"));

		app.click("button_setup");
		app.click("button_delete");
		app.click("text:Yes");
		// unitDevice returns null once the unit no longer lists the device.
		assertTrue(app.waitFor(() -> unitDevice(43) == null, 10000));
	}

	@Test
	public void programsAButtonWithACodesetOrAnotherTVsCommand() {
		unit("id=ir&action=create&codesets=2001,2002&name=Hall%20TV&room=4");
		connect();
		tab(TV_TAB);
		openTV("Living room TV");
		app.click("button_setup");
		app.click("button_program_mode");
		app.click("text:Vol +");
		app.click("text:1002");
		assertEquals("Codeset 1002", ((TextView) app.view("text_tvsetup_codeset")).getText().toString());
		app.click("button_tvsetup_testit");
		app.click("button_tvsetup_useit");
		// After Use it, the chosen codeset appears in device 43's codes object under key 6.
		assertTrue(app.waitFor(() -> "1002".equals(codes(43).optString("6")), 10000));

		app.click("button_tvsetup_use_different_command");
		app.click("text:Hall TV");
		// The TV picker closes and the codeset list of the other TV loads asynchronously, so both
		// are waited for before 2002 is clicked.
		assertTrue(app.waitFor(() -> app.dialog() == null && ViewTree.findByText(app.screen(), "2002") != null, 10000));
		app.click("text:2002");
		assertEquals("Vol +", ((AdapterView<?>) app.view("spinnerCommands")).getSelectedItem().toString());
		((AdapterView<?>) app.view("spinnerCommands")).setSelection(1);	// Off
		// Android delivers a spinner's selection callback through the main looper, so a step is
		// needed before Test it reads the chosen command.
		app.step();
		app.click("button_tvsetup_testit");
		app.click("button_tvsetup_useit");
		assertTrue(app.waitFor(() -> "2002".equals(codes(49).optString("3")), 10000));
	}

	@Test
	public void learnsANewCodeRetryingAFailedLearn() {
		connect();
		tab(TV_TAB);
		openTV("Living room TV");
		app.click("button_setup");
		app.click("button_program_mode");
		app.click("text:Vol +");
		app.click("button_tvsetup_learn_newcode");
		// Learning fails the first time; the wait is long because the failure comes from the unit.
		assertTrue(app.waitFor(() -> app.dialog() != null, 20000));
		app.view("text:Failed to learn the code.");
		app.click("text:Retry");
		// the screen goes off and on again while it learns: it learns anew, and fails once more
		Activity learning = app.top();
		// Pause and resume go through the activity's own Instrumentation rather than App, so the
		// activity stays in App's stack while the screen goes off and on.
		Instrumentation host = ReflectionHelpers.getField(learning, "mInstrumentation");
		host.callActivityOnPause(learning);
		// Lets the app's threads run for 1.5 s while the activity is paused.
		app.run(1500);
		host.callActivityOnResume(learning);
		assertTrue(app.waitFor(() -> app.dialog() != null, 20000));
		app.click("text:Retry");
		assertTrue(app.waitFor(() -> app.top() instanceof TVSetupLearnEndActivity, 20000));
		app.click("button_tvsetup_testit");
		app.click("button_tvsetup_useit");
		// The learned code is stored as text; only its start is checked.
		assertTrue(app.waitFor(() -> codes(43).optString("6").startsWith("0000 006D"), 10000));
		assertTrue(app.waitFor(() -> app.activity(TVSetupCodesetActivity.class) == null, 10000));
	}

	@Test
	public void showsTheTVHelp() {
		connect();
		tab(TV_TAB);
		app.click("text:Help");
		assertTrue(app.activity(TVTabsHelpActivity.class) != null);
		// The help screen must show the help_tvs string from the app's resources.
		app.view("text:" + app.activity(TVTabsHelpActivity.class).getString(com.zenroza.android.R.string.help_tvs));
	}

	@Test
	public void parsesARemoteLayout() throws Exception {
		TV tv = BackEnd.parseTV(new JSONObject("{'width':320,'height':480,'tabs':["
				+ "{'name':'Main','background':'main.png','buttons':[{'name':'Power','code':'2','x':10,'y':20,'w':30,'h':40},{'code':'7'}]},"
				+ "{'name':'Numbers'}]}"));
		assertEquals(320, tv.width);
		assertEquals(480, tv.height);
		// Tabs come out in JSON order, so the tabs map keeps the order in which they were
		// inserted.
		assertEquals("[Main, Numbers]", tv.tabs.keySet().toString());
		TV.TVTab main = tv.tabs.get("Main");
		assertEquals("main.png", main.background);
		TV.TVButton power = main.buttons.get(0);
		assertEquals("Power 2 10 20 30 40", power.name + " " + power.code + " " + power.x + " " + power.y + " " + power.w + " " + power.h);
		// A button with no name is shown as "No name".
		assertEquals("No name", main.buttons.get(1).toString());
		assertTrue(tv.tabs.get("Numbers").buttons.isEmpty());
		// An object with no tabs key gives an empty tab map rather than failing.
		assertTrue(BackEnd.parseTV(new JSONObject()).tabs.isEmpty());
	}

	@Test
	public void authenticatesWithTheTVRelayOrTheTVAndIsRefusedAWrongKey() {
		String tv = "t" + Utils.intToHex(30012399, 8);
		Socket relay = TVBackEnd.openSocket("cr1.mios.com", 21);
		// The relay answers "AS" only when the digest was made with the hardware key in Settings;
		// the refused socket below differs only in that key.
		assertEquals("AS", TVBackEnd.sendText(relay, relayAuth(relay, TVBackEnd.authenticate(relay, 3), Settings.getInstance().getHwKey())));
		assertEquals("fwd1.mios.com", Settings.getInstance().getActiveServer());	// the relay the provision names
		assertEquals(tv, TVBackEnd.sendText(relay, tv));
		assertEquals("kKEY_MUTE", TVBackEnd.sendCommand(relay, "KEY_MUTE", 3));

		Socket refused = TVBackEnd.openSocket("cr1.mios.com", 21);
		assertNotEquals("AS", TVBackEnd.sendText(refused, relayAuth(refused, TVBackEnd.authenticate(refused, 3), "not the key")));
		// Once refused, the socket no longer echoes text or confirms commands.
		assertNotEquals(tv, TVBackEnd.sendText(refused, tv));
		assertNotEquals("kKEY_MUTE", TVBackEnd.sendCommand(refused, "KEY_MUTE", 3));

		Socket local = TVBackEnd.openSocket("127.0.0.1", 55000);
		// A direct connection to the TV on the local port is authenticated with 2 rather than the
		// relay's 3, and its answer is checked by its ending only.
		assertTrue(TVBackEnd.authenticate(local, 2).endsWith("0400640001"));
		assertEquals("kKEY_MUTE", TVBackEnd.sendCommand(local, "KEY_MUTE", 2));
	}

	// The relay's greeting answered as TVViewController does, with this hardware key
	private static String relayAuth(Socket socket, String greeting, String hwKey) {
		// The answer is the greeting's first five characters, "A", the accessory number as 8 hex
		// digits, this socket's local address in hex, and the first 16 hex digits of MD5 of the
		// key plus the rest of the greeting; for a greeting "ABCDExyz", the MD5 is taken over key
		// + "xyz".
		return greeting.substring(0, 5) + "A" + Utils.intToHex(Settings.getInstance().getPkAccessory(), 8)
				+ Utils.ipToHex(socket.getLocalAddress().getHostAddress())
				+ Utils.stringToMD5Hex(hwKey + greeting.substring(5)).substring(0, 16);
	}

	/** Opens the TV of this name from the TV list and waits until its remote is drawn. */
	private void openTV(String name) {
		app.click("text:" + name);
		// A null background means the picture has not loaded yet, so the remote is only taken as
		// drawn once the background is set.
		assertTrue("the remote is drawn", app.waitFor(() -> {
			TVTabView remote = ViewTree.findByClass(app.screen(), TVTabView.class);
			return remote != null && ReflectionHelpers.getField(remote, "background") != null;
		}, 15000));
	}

	/** Touches the button of this name on the remote shown, and lets it go. */
	private TVTabView press(String name) {
		TVTabView remote = ViewTree.findByClass(app.screen(), TVTabView.class);
		TV.TVButton button = button(remote, name);
		// Touches the button's centre using integer halves: x 10 and w 30 give 25, y 20 and h 40
		// give 40.
		app.touch(remote, button.x + button.w / 2, button.y + button.h / 2);
		// The remote is returned so that callers can check the button's error state afterwards.
		return remote;
	}

	private static TV.TVButton button(TVTabView remote, String name) {
		// Only the buttons of the tab shown are searched; a name found elsewhere ends in the
		// exception below.
		TV.TVTab tab = ReflectionHelpers.getField(remote, "tab");
		for (TV.TVButton button : tab.buttons) {
			if (name.equals(button.name)) {
				return button;
			}
		}
		throw new IllegalArgumentException("no button " + name);
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Matches any substring of any log line since the last clear, skipping lines with no
			// message.
			if (item.msg != null && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Sends the unit this request on its own port, as another client of it would; its answer. */
	static String unit(String arguments) {
		// A plain HTTP GET to the unit's data_request on local port 3480, with the body read as
		// UTF-8.
		try (InputStream in = new URL("http://127.0.0.1:3480/data_request?" + arguments).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Failures are rethrown unchecked so that the BooleanSupplier lambdas passed to
			// waitFor can call this.
			throw new IllegalStateException(e);
		}
	}

	/** The unit's device of this id, as its lu_sdata has it now, or null. */
	static JSONObject unitDevice(int id) {
		try {
			// Fetches the whole lu_sdata every call and searches it by id, so each poll sees the
			// unit's current state.
			JSONArray devices = new JSONObject(unit("id=lu_sdata")).getJSONArray("devices");
			for (int i = 0; i < devices.length(); i++) {
				if (devices.getJSONObject(i).getInt("id") == id) {
					return devices.getJSONObject(i);
				}
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The IR codes the unit keeps for the buttons of this TV. */
	private static JSONObject codes(int tv) {
		JSONObject codes = unitDevice(tv).optJSONObject("codes");
		// A TV with no codes gives an empty object, so optString returns "" instead of failing on
		// null.
		return codes != null ? codes : new JSONObject();
	}
}
