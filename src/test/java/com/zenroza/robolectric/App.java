package com.zenroza.robolectric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenroza.stubs.Stubs;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android host for the app under Robolectric, for the tests and the start: starts the
 * launcher activity, launches each activity the app starts (a CLEAR_TOP start of an activity in
 * the stack clears what is above it and starts it anew), hands a finished activity's result to the
 * activity that asked for it, and lets the app's threads and the main looper run in real time.
 */
public class App {

	/**
	 * Bottom first, top last; every entry has been run through setup(), and entries leave only
	 * from the top or through finishing.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	public static App start() {
		ShadowBitmapFactory.setAllowInvalidImageData(false);	// as on Android: bytes that are no image decode to null
		Context context = RuntimeEnvironment.getApplication();
		onWifi(context);
		App app = new App();
		// The launcher intent must name a component that is an Activity, or launch throws.
		app.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		// Runs at once what the launcher posted or started in its first lifecycle calls.
		app.step();
		return app;
	}

	/** The phone is on Wi-Fi at home: its Wi-Fi address is this machine's LAN address, where the unit answers too. */
	private static void onWifi(Context context) {
		// With no address the phone keeps Robolectric's default network state.
		String lan = Stubs.lan();
		if (lan == null) {
			return;
		}
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		try {
			shadowOf(wifi).setInetAddress(InetAddress.getByName(lan));
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		// Both are set so that a lookup by type and the active network both report connected
		// Wi-Fi.
		shadowOf(connectivity).setActiveNetworkInfo(network);
	}

	private void launch(Intent intent) {
		try {
			// isInstance below also matches subclasses of this class.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				// Searched from the bottom, so the lowest match is cleared along with all above
				// it. The match itself is removed too (size > i includes i), and a new instance
				// replaces it.
				for (int i = 0; i < stack.size(); i++) {
					if (type.isInstance(stack.get(i).get())) {
						while (stack.size() > i) {
							// Top first, so activities are destroyed in reverse order of start.
							stack.remove(stack.size() - 1).pause().stop().destroy();
						}
						break;
					}
				}
			}
			stack.add(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs what the main looper holds, then starts what was started and closes what finished. The
	 * looper runs for a second at most: the app's threads may post faster than the host draws.
	 */
	public void step() {
		// Repeats until a pass neither launches nor closes anything, since each can post work or
		// start or finish more activities.
		for (boolean changed = true; changed;) {
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			// The cap is wall-clock time; tasks left over run in the next step or the next pass.
			for (long end = System.currentTimeMillis() + 1000; !main.isIdle() && System.currentTimeMillis() < end;) {
				main.runOneTask();
			}
			changed = false;
			// Drains every start recorded since the last pass, in order.
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				launch(intent);
				changed = true;
			}
			// Walking down keeps the lower indices valid after a remove.
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity activity = stack.get(i).get();
				if (activity.isFinishing()) {
					stack.remove(i).pause().stop().destroy();
					ShadowActivity shadow = Shadow.extract(activity);
					// The maps are identity maps, so the entry is found only if the activity holds
					// the very Intent object that was started; remove also drops the entry.
					Activity target = RealTabShadows.ResultTargets.TARGETS.remove(activity.getIntent());
					Integer requestCode = RealTabShadows.ResultTargets.REQUEST_CODES.remove(activity.getIntent());
					// An activity not started for a result has no target, and nothing is handed
					// back.
					if (target != null) {
						((ShadowActivity) Shadow.extract(target)).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
					}
					changed = true;
				}
			}
		}
	}

	/** Lets the app run for the time given, in steps of 50 ms. */
	public void run(long millis) {
		waitFor(() -> false, millis);
	}

	/** Lets the app run until the condition holds, at most for the time given; tells whether it holds. */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			// The condition is checked before the time, so it is tried at least once even for 0
			// ms.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));	// the next step runs what is due by then
		}
	}

	/** Whether every activity has finished, as after Back on the app's first screen. */
	public boolean ended() {
		return stack.isEmpty();
	}

	/** The activity on top. */
	public Activity top() {
		// Throws on an empty stack, e.g. after ended() or close().
		return stack.get(stack.size() - 1).get();
	}

	/** The running activity of this class: one in the stack, or a tab's child (at any depth) of one. */
	public <T extends Activity> T activity(Class<T> type) {
		// Top down: the match nearest the top wins.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity found = find(stack.get(i).get(), type);
			if (found != null) {
				return type.cast(found);
			}
		}
		return null;
	}

	private static Activity find(Activity activity, Class<?> type) {
		if (type.isInstance(activity)) {
			return activity;
		}
		if (activity instanceof ActivityGroup) {
			// Only the current tab's child is followed; other tabs are not searched.
			Activity current = ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
			if (current != null) {
				return find(current, type);
			}
		}
		return null;
	}

	/** The shown dialog on top, or null. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is considered: if it was dismissed, an older one still showing
		// gives null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The root of what the user sees: the shown dialog, or the top activity's window. */
	public View screen() {
		Dialog dialog = dialog();
		return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	/**
	 * The shown view with this id name ("button_ok") or text ("text:OK"), or null. "Label>id" is the
	 * view with that id name (or "text:") in the row that shows the text Label ("Table lamp>buttonSwitch"),
	 * "id#n" the n-th (from 0) shown view with that id name ("iconTopTab#3" is the fourth tab's icon), and
	 * "id/n" the n-th item (from 0) of the shown lists, grids or tab bars with that id name, counted depth
	 * first ("tabs/2" is the main tab bar's third tab, "tabs/5" the second of the inner bar of the shown tab).
	 */
	public View find(String name) {
		View screen = screen();
		if (name.contains(">")) {
			// lastIndexOf, so the label itself may contain '>'.
			String id = name.substring(name.lastIndexOf('>') + 1);
			// Climbs from the view showing the label through its parents, so the nearest enclosing
			// match wins.
			for (View row = ViewTree.findByText(screen, name.substring(0, name.lastIndexOf('>'))); row != null;
					row = row.getParent() instanceof View ? (View) row.getParent() : null) {
				View found = id.startsWith("text:") ? ViewTree.findByText(row, id.substring(5)) : ViewTree.findByIdName(row, id);
				if (found != null) {
					return found;
				}
			}
			return null;
		}
		if (name.matches("\\w+#\\d+")) {
			return ViewTree.findByIdName(screen, name.substring(0, name.indexOf('#')), Integer.parseInt(name.substring(name.indexOf('#') + 1)));
		}
		if (name.matches("\\w+/\\d+")) {
			List<View> items = new ArrayList<View>();
			items(screen, name.substring(0, name.indexOf('/')), items);
			int n = Integer.parseInt(name.substring(name.indexOf('/') + 1));
			// An n past the last item gives null, not an exception.
			return n < items.size() ? items.get(n) : null;
		}
		return name.startsWith("text:") ? ViewTree.findByText(screen, name.substring(5)) : ViewTree.findByIdName(screen, name);
	}

	/** Adds the items of the shown lists, grids or tab bars with this id name, depth first. */
	private static void items(View view, String id, List<View> items) {
		// A hidden group adds nothing and is not searched below.
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			if (ViewTree.findByIdName(view, id) == view) {
				items.add(child);
			}
			// Each child is added before its own descendants, so an inner bar's items follow the
			// item that holds it ("tabs/5" above).
			items(child, id, items);
		}
	}

	/** The shown view of this name (see find), which must be there. */
	public View view(String name) {
		View view = find(name);
		if (view == null) {
			throw new IllegalArgumentException("no view " + name + " on the screen:\n" + ViewTree.dump(screen()));
		}
		return view;
	}

	/** Clicks the view (a button, a check box), or else the row of a list that holds it. */
	public void click(String name) {
		View view = view(name);
		// Only for a view that is not clickable itself: looks for a plain row of a list above it.
		for (View row = view; !view.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
			if (row.getParent() instanceof AdapterView && !row.isClickable()) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				step();
				return;
			}
		}
		View clickable = ViewTree.clickableAround(view);
		if ((clickable != null ? clickable : view).isEnabled()) {	// a touch on a disabled view does nothing
			(clickable != null ? clickable : view).performClick();
		}
		step();
	}

	/** Long-presses the row of a list that holds the view, as for its context menu. */
	public void longClick(String name) {
		View row = view(name);
		// The view must sit inside an AdapterView, or the climb fails with a cast error at the
		// window root.
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		((AdapterView<?>) row.getParent()).showContextMenuForChild(row);
		step();
	}

	/** Opens the options menu of the activity shown (a tab's child at any depth) and picks the item with this id name. */
	public void menu(String name) {
		Activity activity = top();
		// Down to the innermost current child, whose menu the user sees.
		while (activity instanceof ActivityGroup && ((ActivityGroup) activity).getCurrentActivity() != null) {
			activity = ((ActivityGroup) activity).getCurrentActivity();
		}
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// An unknown name gives id 0, which matches no item, so the error below is thrown.
		MenuItem item = menu.findItem(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
		if (item == null) {
			throw new IllegalArgumentException("no menu item " + name + " in the menu of " + activity);
		}
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		step();
	}

	/** Types the text into the field, or drags the seek bar to the number. */
	public void type(String name, String text) {
		View view = view(name);
		if (view instanceof SeekBar) {
			// The seek bar must have a change listener, or this throws; the start and stop calls
			// let the app see a whole drag. The text must be an integer.
			SeekBar.OnSeekBarChangeListener listener = ((ShadowSeekBar) Shadow.extract(view)).getOnSeekBarChangeListener();
			listener.onStartTrackingTouch((SeekBar) view);
			((SeekBar) view).setProgress(Integer.parseInt(text));
			listener.onStopTrackingTouch((SeekBar) view);
		} else {
			((TextView) view).setText(text);
		}
		step();
	}

	/** Types into the field key by key, as a keyboard does, over the text it holds. */
	public void keys(String name, String text) {
		TextView field = (TextView) view(name);
		// Selecting all first makes the first key replace the old text.
		Selection.selectAll((Spannable) field.getText());
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
			field.dispatchKeyEvent(key);
		}
		step();
	}

	/**
	 * Presses the Back key on the shown dialog, or else on the activity on top. A tab's child that
	 * it finishes ends the activity on top, as Android's finishFromChild does (Robolectric's does not).
	 */
	public void back() {
		Window.Callback shown = dialog() != null ? dialog() : top();
		shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Walks each level of current children; any one finishing finishes the top.
		for (Activity child = top(); child instanceof ActivityGroup && (child = ((ActivityGroup) child).getCurrentActivity()) != null;) {
			if (child.isFinishing()) {
				top().finish();
			}
		}
		step();
	}

	/** Touches the view at this point, down then up, as a finger does. */
	public void touch(View view, float x, float y) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up comes 100 ms after down at the same point, so it reads as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
		step();
	}

	/** Closes every activity, as the system does when the app's task ends. */
	public void close() {
		while (!stack.isEmpty()) {
			// Top first, as in a CLEAR_TOP launch.
			stack.remove(stack.size() - 1).pause().stop().destroy();
		}
	}
}
