package com.zenroza.robolectric;

import com.zenroza.stubs.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the app's start. Brings the stand-ins up, starts the launcher activity under
 * Robolectric as the host would, and prints what the screen shows after each step and whenever it
 * changes. Not matched by surefire's default includes; run it with
 *   mvn -q test -Dtest=LaunchApp -Dapp.steps='textLoginUsername=demo;textLoginPassword=demo1234;button_go;5'
 * app.steps, separated by ';': "name=text" types into the field with that id name (or drags the seek
 * bar to the number); "name" or "text:Label" clicks that view (in a dialog, if one shows), "Label>name"
 * the view of that name in the row showing Label, "name#n" the n-th item of lists or tab bars of that
 * name, counted depth first; a number lets the app run that many seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	private String shown = "";

	@Test
	public void run() {
		Stubs.start();
		App app = App.start();
		show(app);
		for (String step : System.getProperty("app.steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("[app] " + step);
			if (step.matches("\\d+")) {
				long end = System.currentTimeMillis() + Long.parseLong(step) * 1000;
				while (System.currentTimeMillis() < end) {
					app.run(200);
					show(app);
				}
			} else if (step.contains("=")) {
				app.type(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
			} else {
				app.click(step);
			}
			show(app);
		}
		app.close();
	}

	private void show(App app) {
		String now = ViewTree.dump(app.screen());
		if (!now.equals(shown)) {
			shown = now;
			System.out.println("[app] " + app.top().getClass().getSimpleName() + (app.dialog() != null ? " (dialog)" : "") + ":");
			System.out.print(now);
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}
}
