/*
 * Drives the app through the App and ViewTree helpers from login to exit, checking both what the
 * user sees and the static state of Settings, PollLoop and BackEnd. Most tests first log in or
 * connect through helpers the class inherits from AppTest, then switch Home tabs with homeTab.
 * Because fetching, polling and logout run on background tasks, checks wait on a condition with a
 * timeout instead of asserting at once. Tokens are checked with the account server's VerifyToken
 * request, made only after the app's queued tasks are done.
 */
package com.zenroza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DatabaseHandler;
import com.zenroza.mobile.backend.NetworkOperation;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.setting.Settings;
import com.zenroza.robolectric.App;
import com.zenroza.robolectric.ViewTree;
import com.zenroza.stubs.Stubs;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;

/** The Home tab's account and unit jobs: login, register, offline unit, units, rooms, refresh, logout, exit, about, debug. */
public class AccountsTest extends AppTest {

	/**
	 * A refused password leaves the login screen with its fields filled, so correcting only the
	 * password and pressing go again logs in and lists the single unit.
	 */
	@Test
	public void logsInAfterAWrongPasswordIsRefused() {
		login(USER, "wrong");
		assertEquals("The username or password is not valid.", alert());
		app.click("text:OK");
		app.type("textLoginPassword", PASSWORD);
		app.click("button_go");
		assertTrue(app.waitFor(() -> units().getCount() == 1, 20000));
		assertEquals("Home", units().getItemAtPosition(0).toString());
	}

	/**
	 * With remember checked, the next start skips the username and opens PasswordActivity, whose
	 * OK button stays disabled for an empty password or one of only spaces.
	 */
	@Test
	public void aRememberedUserLogsInWithThePasswordOnly() {
		app = App.start();
		app.type("textLoginUsername", USER);
		app.type("textLoginPassword", PASSWORD);
		app.click("checkRememberPassword");
		app.click("button_go");
		assertTrue(app.waitFor(() -> units().getCount() == 1, 20000));
		// saveDB writes a fixed last field in place of the password, so the password text must not
		// appear anywhere in getIp().
		assertFalse("the units kept hold no password", new DatabaseHandler(app.top()).getIp().contains(PASSWORD));
		closeApp();
		startStandIns();	// the app starts anew
		app = App.start();
		assertTrue(app.top() instanceof PasswordActivity);
		assertFalse(app.view("button_ok").isEnabled());
		app.type("textLoginPassword", "  ");
		assertFalse(app.view("button_ok").isEnabled());
		app.type("textLoginPassword", PASSWORD);
		app.click("button_ok");
		assertTrue(app.waitFor(() -> units().getCount() == 1, 20000));
	}

	/**
	 * The confirmation is checked before the e-mail: first the mismatch is refused, then an
	 * address without "@", and only the third try leaves UserActivity logged in under the new
	 * name.
	 */
	@Test
	public void registersANewAccountAndIsLoggedIn() {
		app = App.start();
		app.click("radioRegister");
		app.type("textRegisterUsername", "mira");
		app.type("textRegisterPassword", "sun#42");
		app.type("textRegisterConfirmPassword", "sun24");
		app.type("textRegisterEmail", "mira@example.com");
		app.click("button_go");
		assertEquals("The passwords do not match.", alert());
		app.click("text:OK");
		app.type("textRegisterConfirmPassword", "sun#42");
		app.type("textRegisterEmail", "mira.example.com");
		app.click("button_go");
		assertEquals("The e-mail address is not valid.", alert());
		app.click("text:OK");
		app.type("textRegisterEmail", "mira@example.com");
		app.click("button_go");
		assertTrue(app.waitFor(() -> !(app.top() instanceof UserActivity), 20000));
		assertTrue(Settings.getInstance().isLoggedIn);
		assertEquals("mira", Settings.getInstance().getUsername());
	}

	/**
	 * The offline form asks for a name before it checks the address, and an address with an octet
	 * of 300 is refused.
	 */
	@Test
	public void addsAnOfflineUnitByNameAndIpAndConnectsToItOnTheLan() {
		app = App.start();
		app.click("radioOffline");
		app.type("offlineunit_ip", Stubs.lan());
		app.click("button_go");
		assertEquals("Please enter a valid unit name.", alert());
		app.click("text:OK");
		app.type("offlineunit_name", "Cellar");
		app.type("offlineunit_ip", "127.0.0.300");
		app.click("button_go");
		assertEquals("Please enter a valid IP address.", alert());
		app.click("text:OK");
		app.type("offlineunit_ip", Stubs.lan());
		app.click("button_go");
		assertTrue(app.waitFor(() -> units().getCount() == 1, 20000));
		assertEquals("Cellar", units().getItemAtPosition(0).toString());
		assertTrue(Settings.getInstance().isConnectedOffline);
		// Tapping the only row must bring the polled unit to state 4 at the address typed in the
		// form.
		units().performItemClick(null, 0, 0);
		assertTrue(app.waitFor(() -> PollLoop.getInstance().GetEngine().getState() == 4, 30000));
		assertEquals(Stubs.lan(), PollLoop.getInstance().GetEngine().getIpAddress());
		tab(2);
		assertTrue(app.waitFor(() -> shows("Ceiling light"), 10000));
		for (int i = 1; i <= 4; i++) {	// each switch goes to the unit on the LAN, and the next poll shows it
			// The expected switch state alternates: off after clicks 1 and 3, on after clicks 2
			// and 4.
			boolean on = i % 2 == 0;
			app.click("Ceiling light>buttonSwitch");
			assertTrue("switch " + i, app.waitFor(() -> app.find("Ceiling light>buttonSwitch") instanceof ToggleButton
					&& ((ToggleButton) app.find("Ceiling light>buttonSwitch")).isChecked() == on, 10000));
		}
	}

	/**
	 * Tab 1 must show a room and a scene of the unit. After Stubs.unplug() the poll must reach
	 * state 3, and the loading text, which is set only on the polled row, reads "Connection
	 * failed.".
	 */
	@Test
	public void thePickedUnitFillsTheTabsAndItsFailureShows() {
		connect();
		tab(1);
		assertTrue(app.waitFor(() -> shows("Bedroom") && shows("Good night"), 10000));
		tab(0);
		Stubs.unplug();
		assertTrue(app.waitFor(() -> PollLoop.getInstance().GetEngine().getState() == 3, 30000));
		assertEquals("Connection failed.", ((TextView) app.view("engine_list_text_loading")).getText().toString());
	}

	/**
	 * The six room names must come back in exactly this alphabetical order.
	 */
	@Test
	public void listsTheRoomsSorted() {
		connect();
		homeTab(1);
		ListView rooms = (ListView) app.activity(HomeTabsRoomActivity.class).findViewById(R.id.list_view);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rooms.getCount(); i++) {
			names.add(rooms.getItemAtPosition(i).toString());
		}
		assertEquals(Arrays.asList("Bedroom", "Garden", "Hall", "Kitchen", "Living room", "Technical room"), names);
	}

	/**
	 * Refresh is Home tab 2. A different MainActivity instance, a running loop and state 4
	 * together show that the unit was reconnected.
	 */
	@Test
	public void refreshReconnectsTheUnit() {
		connect();
		MainActivity before = app.activity(MainActivity.class);
		homeTab(2);
		assertTrue(app.waitFor(() -> app.activity(MainActivity.class) != before && PollLoop.getInstance().isRunning()
				&& PollLoop.getInstance().GetEngine().getState() == 4, 30000));
	}

	/**
	 * Logging out clears the stored password and the server forgets the token; the same account
	 * can then log in again through the different-user button.
	 */
	@Test
	public void logOutForgetsTheTokenAndTheLoginIsBack() {
		connect();
		String token = PollLoop.getInstance().GetEngine().getToken();
		homeTab(3);
		app.click("button_yes");
		assertTrue(app.waitFor(() -> app.top() instanceof PasswordActivity, 10000));
		assertEquals("", Settings.getInstance().getPassword());
		assertEquals("ERROR: Unknown key", verifyToken(token));
		app.click("button_different_user");
		app.type("textLoginUsername", USER);
		app.type("textLoginPassword", PASSWORD);
		app.click("button_go");
		assertTrue(app.waitFor(() -> units().getCount() == 1, 20000));
	}

	/**
	 * Refresh and log out are exercised after login while no row has been tapped yet.
	 */
	@Test
	public void refreshAndLogOutWorkBeforeAUnitIsPicked() {
		login(USER, PASSWORD);
		assertTrue(app.waitFor(() -> units().getCount() == 1, 20000));
		MainActivity before = app.activity(MainActivity.class);
		homeTab(2);
		assertTrue(app.waitFor(() -> app.activity(MainActivity.class) != before && units().getCount() == 1, 20000));
		homeTab(3);
		app.click("button_yes");
		assertTrue(app.waitFor(() -> app.top() instanceof PasswordActivity, 10000));
	}

	/**
	 * The expected text ends in a space. After logging out, backing out of the password screen
	 * leaves nobody logged in, and the tab says so.
	 */
	@Test
	public void theLogOutTabSaysWhoIsLoggedIn() {
		connect();
		homeTab(3);
		assertEquals("You are logged in as demo. ", text("text_username"));
		app.click("button_yes");
		assertTrue(app.waitFor(() -> app.top() instanceof PasswordActivity, 10000));
		app.back();	// no login again
		homeTab(3);
		assertEquals("You aren't logged in.", text("text_username"));
	}

	/**
	 * The password screen shows the remembered username, and after a wrong password and its alert
	 * it accepts the right one.
	 */
	@Test
	public void thePasswordScreenTakesTheRightPasswordAfterAWrongOne() {
		connect();
		homeTab(3);
		app.click("button_yes");
		assertTrue(app.waitFor(() -> app.top() instanceof PasswordActivity, 10000));
		assertEquals("Username: demo", text("textLoginUsername"));
		app.type("textLoginPassword", "wrong");
		app.click("button_ok");
		assertEquals("The username or password is not valid.", alert());
		app.click("text:OK");
		app.type("textLoginPassword", PASSWORD);
		app.click("button_ok");
		assertTrue(app.waitFor(() -> units().getCount() == 1, 20000));
	}

	@Test
	public void exitForgetsTheTokenAndEndsTheProcess() {
		connect();
		String token = PollLoop.getInstance().GetEngine().getToken();
		homeTab(3);
		// The exit of the process is turned into a SecurityException whose message carries the
		// token check made at that moment, so the test can see the token was already forgotten
		// before exit.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status + ", token " + verify(token));	// as the process ends
			}
		});
		// Queued before Exit is clicked, so exit has to wait for logout behind a task that is
		// still running.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				try {
					Thread.sleep(1000);	// a task of the app's still running: the logout, after it, waits
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		try {
			assertEquals("exit 0, token ERROR: Unknown key", assertThrows(SecurityException.class, () -> app.click("button_exit")).getMessage());
		} finally {
			// Reset in finally so that later tests run without this manager even if the assertion
			// fails.
			System.setSecurityManager(null);
		}
		assertEquals("ERROR: Unknown key", verifyToken(token));
	}

	/**
	 * About is Home tab 4 and shows version "1.0". The debug screen shows the poll URL with the
	 * password masked as six asterisks, and a poll response without a "devices" key.
	 */
	@Test
	public void showsAboutAndDebug() {
		connect();
		homeTab(4);
		assertTrue(app.activity(HomeActivity.class).getCurrentActivity() instanceof AboutActivity);
		assertEquals("1.0", text("version_label"));
		homeTab(0);
		app.click("debug_btn");
		assertTrue(app.top() instanceof DebugActivity);
		assertTrue(app.waitFor(() -> text("external_ip").equals("127.0.0.1"), 5000));
		assertTrue(text("pool_url").startsWith("/" + USER + "/******/30012345/data_request?id=lu_sdata"));
		assertTrue(text("pool_response").startsWith("{") && !text("pool_response").contains("\"devices\""));
	}

	/**
	 * Calls BackEnd.login directly: a wrong password leaves isLoggedIn false, while the right one
	 * sets it and keeps a reply holding one unit.
	 */
	@Test
	public void loginIsRefusedUnlessTheReplyIsAUnitList() {
		app = App.start();
		assertFalse(BackEnd.login(USER, "wrong"));
		assertFalse(Settings.getInstance().isLoggedIn);
		assertTrue(BackEnd.login(USER, PASSWORD));
		assertTrue(Settings.getInstance().isLoggedIn);
		assertEquals(1, BackEnd.GetEngines().optJSONArray("units").length());
	}

	/**
	 * The unit and the accessory share PK_AccessPoint 7. The unit is expected under key 7 and the
	 * accessory under key 8, and an InternalIP of "flat" gives an empty IP address.
	 */
	@Test
	public void parseEnginesReadsUnitsAndAccessories() throws Exception {
		app = App.start();
		Map<Integer, Engine> engines = BackEnd.parseEngines(new JSONObject("{\"units\":[{\"InternalIP\":\"flat\",\"PK_AccessPoint\":7,\"Description\":\"Flat\","
				+ "\"FWDServer\":\"relay.example\",\"model\":\"Lite\",\"users\":[\"ann\",\"bo\"],\"Port\":\"3480\"}],"
				+ "\"accesories\":[{\"PK_AccessPoint\":7,\"Description\":\"TV\",\"category\":3,\"relay_remote\":20}]}"));
		Engine unit = engines.get(7);
		Engine tv = engines.get(8);
		assertEquals("Flat", unit.getName());
		assertEquals("", unit.getIpAddress());
		assertEquals("relay.example", unit.getActiveServer());
		assertEquals("Lite", unit.getModel());
		assertEquals(Arrays.asList("ann", "bo"), unit.getUsers());
		assertEquals("3480", unit.getSettings().get("Port"));
		assertFalse(unit.isAccessories());
		assertEquals("TV", tv.getName());
		assertTrue(tv.isAccessories());
		assertEquals(3, tv.getCategory());
		assertEquals(20, tv.getRemote());
	}

	@Test
	public void pollLoopConnectsThroughConnectingAndFailsWithoutARelay() throws Exception {
		login(USER, PASSWORD);
		// A thread-safe list, since states are reported from outside the test thread; the first
		// state reported must be 1.
		List<Integer> states = new CopyOnWriteArrayList<Integer>();
		PollLoop.getInstance().addEngineStateChangedListener((state, text) -> states.add(state));
		assertTrue(app.waitFor(() -> units().getCount() == 1, 20000));
		units().performItemClick(null, 0, 0);
		assertTrue(app.waitFor(() -> states.contains(4), 30000));
		assertEquals(1, (int) states.get(0));
		Engine home = PollLoop.getInstance().GetEngine();
		for (int i = 0; i < 5; i++) {	// stopped and started again while it polls, as after a TV is saved: one loop goes on
			PollLoop.getInstance().stop();
			PollLoop.getInstance().start();
			app.run(300);
		}
		assertTrue(app.waitFor(() -> home.getState() == 4, 30000));
		app.run(1000);
		assertEquals(4, home.getState());
		assertFalse(PollLoop.getInstance().getRooms().isEmpty());	// the purged data is asked for again
		// Counts the threads that have PollLoop.run on their stack, which must be exactly one
		// after the stop and start cycles.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().equals(PollLoop.class.getName()) && f.getMethodName().equals("run"))).count());
		// The relay host uses the reserved .invalid domain, which never resolves, so the loop must
		// fail to state 3 and stop, and an action sent afterwards returns an error text.
		Engine gone = BackEnd.parseEngines(new JSONObject("{\"units\":[{\"PK_AccessPoint\":7,\"FWDServer\":\"relay.invalid\"}]}")).get(7);
		PollLoop.getInstance().setEngine(gone);
		assertTrue(app.waitFor(() -> gone.getState() == 3, 30000));
		assertFalse(PollLoop.getInstance().isRunning());
		assertTrue(BackEnd.sendServiceActionWithResponse(gone, "lu_action", "urn:upnp-org:serviceId:SwitchPower1", "SetTarget",
				"DeviceNum=3&newTargetValue=0").startsWith("ERROR"));
	}

	private ListView units() {
		// Looked up on each call because the activity can be recreated, for example by a refresh.
		return (ListView) app.activity(HomeTabsEngineActivity.class).findViewById(R.id.list_engines);
	}

	private void homeTab(int index) {
		// Switches the Home tab host and lets the app handle the switch with app.step().
		app.activity(HomeActivity.class).getTabHost().setCurrentTab(index);
		app.step();
	}

	/** The message of the alert (a dialog with an OK button) the app shows, once it shows. */
	private String alert() {
		// android.R.id.button1 is the dialog's positive (OK) button. Waits up to 20 seconds for it
		// to be shown, then reads the message view.
		assertTrue(app.waitFor(() -> app.dialog() != null && app.dialog().findViewById(android.R.id.button1).isShown(), 20000));
		return ((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private boolean shows(String text) {
		return ViewTree.findByText(app.screen(), text) != null;
	}

	private String text(String id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	/** Asks the account stand-in about the token once the app's own requests are done. */
	private String verifyToken(String token) {
		CountDownLatch done = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				done.countDown();
				return null;
			}
		}.execute();	// the app's tasks run one at a time: this one runs once those before it are done
		assertTrue(app.waitFor(() -> done.getCount() == 0, 10000));
		return verify(token);
	}

	private static String verify(String token) {
		// A forgotten token makes this request answer "ERROR: Unknown key"; null comes back if all
		// three tries fail.
		return NetworkOperation.tryToGetString("https://sta2.mios.com/VerifyToken.php?key=" + token + "&format=json");
	}
}
