package com.zenroza.robolectric;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.view.TVTabView;
import com.zenroza.stubs.Stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the app's start. Brings the stand-ins up, starts the launcher activity under
 * Robolectric as the host would, and prints what the screen shows after each step and whenever it
 * changes. Not matched by surefire's default includes; run it with
 *   mvn -q test -Dtest=LaunchApp -Dapp.steps='textLoginUsername=demo;textLoginPassword=demo1234;button_go;5'
 * app.steps, separated by ';': "name=text" types into the field with that id name (or drags the seek
 * bar to the number), "name~text" key by key; "name" or "text:Label" clicks that view (in a dialog, if
 * one shows), "Label>name" the view of that name in the row showing Label, "name#n" the n-th view of
 * that id name, "name/n" the n-th item of lists or tab bars of that name, counted depth first;
 * "long:name" long-presses the list row that holds it (its context menu); "menu:name" picks that item
 * of the shown activity's options menu; "tab:i" shows the main tab i and "tab:i.j" then its tab j;
 * "back" presses the Back key; "touch:x,y" touches the shown TV remote (TVTabView) at that point;
 * "shot:file.png" draws the shown screen (or dialog) into that picture; a number lets the app run that
 * many seconds. The app's log lines are printed as they come.
 * -Dapp.qualifiers=mcc001 picks the resources of that configuration (here: OEM 10's build).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)	// real drawing, for the shot: step
public class LaunchApp {

	/**
	 * Empty, so the first show always prints.
	 */
	private String shown = "";

	@Test
	public void run() {
		ShadowLog.stream = System.out;	// the app's log lines, as they come
		Stubs.start();
		if (System.getProperty("app.qualifiers") != null) {
			RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers"));
		}
		App app = App.start();
		try {
			steps(app);
		} finally {
			app.close();
			// Null when the app never started its poll loop.
			if (PollLoop.getInstance() != null) {
				PollLoop.getInstance().stop();	// the unit's poll thread would keep the JVM up
			}
		}
	}

	private void steps(App app) {
		show(app);
		// With no steps the split gives one empty step, which is skipped.
		for (String step : System.getProperty("app.steps", "").split(";")) {
			step = step.trim();
			// Steps after the app ends are dropped.
			if (app.ended()) {
				return;
			}
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("[app] " + step);
			if (step.matches("\\d+")) {
				// Seconds run in 200 ms slices so changes are printed as they happen. Example: "5"
				// gives about 25 slices.
				long end = System.currentTimeMillis() + Long.parseLong(step) * 1000;
				while (System.currentTimeMillis() < end) {
					app.run(200);
					show(app);
				}
			} else if (step.startsWith("tab:")) {
				// Needs a TabActivity on screen; each index after a dot goes one tab level deeper.
				Activity tabs = app.activity(TabActivity.class);
				for (String index : step.substring(4).split("\\.")) {
					((TabActivity) tabs).getTabHost().setCurrentTab(Integer.parseInt(index));
					app.step();
					tabs = ((TabActivity) tabs).getCurrentActivity();
				}
			} else if (step.startsWith("shot:")) {
				shot(app.screen(), step.substring(5));
			} else if (step.equals("back")) {
				app.back();
			} else if (step.startsWith("touch:")) {
				TVTabView remote = ViewTree.findByClass(app.screen(), TVTabView.class);
				if (remote == null) {
					throw new IllegalArgumentException("no TV remote on the screen:\n" + ViewTree.dump(app.screen()));
				}
				String[] point = step.substring(6).split(",");
				app.touch(remote, Float.parseFloat(point[0]), Float.parseFloat(point[1]));
			} else if (step.startsWith("long:")) {
				app.longClick(step.substring(5));
			} else if (step.startsWith("menu:")) {
				app.menu(step.substring(5));
			} else if (step.contains("~")) {
				app.keys(step.substring(0, step.indexOf('~')), step.substring(step.indexOf('~') + 1));
			} else if (step.contains("=")) {
				app.type(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
			} else {
				app.click(step);
			}
			show(app);
		}
	}

	/** Draws the shown screen (or dialog) into a PNG file, as the user sees it. */
	private static void shot(View screen, String file) {
		// At least 1 x 1, since Android rejects bitmaps of zero width or height, as on an unlaid
		// screen.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless; the quality value is ignored for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.out.println("[app] screenshot " + screen.getWidth() + "x" + screen.getHeight() + " -> " + file);
	}

	private void show(App app) {
		if (app.ended()) {
			System.out.println("[app] the app has ended: no activity is left");
			return;
		}
		String now = ViewTree.dump(app.screen());
		if (!now.equals(shown)) {
			shown = now;
			System.out.println("[app] " + app.top().getClass().getSimpleName() + (app.dialog() != null ? " (dialog)" : "") + ":");
			System.out.print(now);
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
			// Reset, so each toast is printed once.
			ShadowToast.reset();
		}
	}
}
