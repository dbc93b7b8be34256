package com.zenroza.mobile;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.ListView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.robolectric.App;
import com.zenroza.stubs.Stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests that run the app against the stand-ins: each test starts from the stand-ins'
 * data and a new install of the app (the app's static state is put back as a new process has it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String USER = "demo";
	protected static final String PASSWORD = "demo1234";

	protected App app;

	@Before
	public void startStandIns() {
		Stubs.start();
		Stubs.reset();
		newProcess();
	}

	/** Puts the app's static state back as a new process has it. */
	private static void newProcess() {
		// Set by name through reflection: renaming one of these fields in the app breaks this only
		// at run time.
		ReflectionHelpers.setStaticField(com.zenroza.mobile.setting.Settings.class, "instance", null);
		ReflectionHelpers.setStaticField(HomeTabsEngineActivity.class, "engines", null);
		ReflectionHelpers.setStaticField(HomeTabsEngineActivity.class, "accessLocal", false);
		ReflectionHelpers.setStaticField(PollLoop.class, "engine", null);
		ReflectionHelpers.setStaticField(BackEnd.class, "numberOfFailures", 0);
		// a new process's AsyncTask queue: none of an earlier test's tasks still holds it
		ReflectionHelpers.setStaticField(AsyncTask.class, "sDefaultExecutor",
				ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(AsyncTask.class.getClassLoader(), "android.os.AsyncTask$SerialExecutor")));
	}

	@After
	public void closeApp() {
		if (app != null) {
			app.close();
		}
		// Stopped, so no poll thread runs on into the next test.
		if (PollLoop.getInstance() != null) {
			PollLoop.getInstance().stop();
		}
	}

	/** Ends the app as the system ends its process; the next login() or connect() starts it anew, with its files and database kept. */
	protected void restart() {
		closeApp();
		newProcess();
	}

	/** Starts the app and logs in on its login screen, or on the password screen of the user kept from an earlier start. */
	protected App login(String user, String password) {
		app = App.start();
		// A kept username opens the password screen, which has no username field.
		boolean kept = app.top() instanceof PasswordActivity;
		if (!kept) {
			app.type("textLoginUsername", user);
		}
		app.type("textLoginPassword", password);
		app.click(kept ? "button_ok" : "button_go");
		// The wait's result is not checked: the caller checks whether an alert or the units show.
		app.waitFor(() -> app.top() instanceof MainActivity || app.dialog() != null, 20000);
		return app;
	}

	/** Logs in, picks the account's first unit and waits until the app is connected to it. */
	protected App connect() {
		login(USER, PASSWORD);
		ListView units = (ListView) app.activity(HomeTabsEngineActivity.class).findViewById(R.id.list_engines);
		assertTrue("the units are listed", app.waitFor(() -> units.getCount() > 0, 20000));
		units.performItemClick(null, 0, 0);
		assertTrue("connected", app.waitFor(() -> PollLoop.getInstance().GetEngine().getState() == 4, 30000));
		return app;
	}

	/** Gives the stand-in unit these devices too (as in its unit.json), until the next test starts. */
	protected static void addDevices(String... devices) {
		// The data folder used unless stubs.data names another; it is set back below.
		String data = System.getProperty("stubs.data", "stubs/data");
		try {
			Path dir = Files.createDirectories(Path.of("target", "stubs-data"));
			for (String name : new String[] {"accounts.json", "download.json", "unit.json"}) {
				Files.copy(Path.of(data, name), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
			}
			JSONObject unit = new JSONObject(Files.readString(dir.resolve("unit.json")));
			for (String device : devices) {
				unit.getJSONArray("devices").put(new JSONObject(device));
			}
			Files.writeString(dir.resolve("unit.json"), unit.toString());
			// Points stubs.data at the copies only for this reset(). The finally below restores
			// it, so the next test's reset goes back to the original data.
			System.setProperty("stubs.data", dir.toString());
			Stubs.reset();
		} catch (IOException | JSONException e) {
			// Checked exceptions become unchecked, so a failed setup fails the test.
			throw new IllegalStateException(e);
		} finally {
			System.setProperty("stubs.data", data);
		}
	}

	/** Shows the main tab of this index (0 Home, 1 Scenes, 2 Lights, 3 Security). */
	protected void tab(int index) {
		app.activity(MainActivity.class).getTabHost().setCurrentTab(index);
		app.step();
	}
}
