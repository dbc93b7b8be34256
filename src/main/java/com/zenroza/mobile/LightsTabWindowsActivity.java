/*
 * Builds one row per window-covering device for the device screen: getDeviceList picks the devices
 * from the poll loop by category, and renderDevice inflates and wires a row for each one. Each row
 * reads the device's settings map (level, status, watts, temperature) to choose an icon, fill its
 * texts and preset its controls. The seek bar, toggle and up/down/stop buttons each check
 * connectivity, show the row's progress spinner and start a thread that sends a service action to
 * the engine through BackEnd. Each thread stores an error reply in the shared errorMessage field
 * and posts the alert and spinner-hiding runnables back to the UI thread, where views may be
 * touched.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DatabaseHandler;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Category;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.setting.Settings;

import java.util.List;

public class LightsTabWindowsActivity extends DeviceViewActivity {
	private DatabaseHandler db;
	/**
	 * Kept as a field so the icon click listener can hand the same inflater to IconAdapter.
	 */
	LayoutInflater inflater;
	/**
	 * Written by worker threads just before they post showAlertFromThread; holds the last error
	 * reply.
	 */
	private String errorMessage = "";
	/**
	 * Assigned only when the icon picker dialog opens.
	 */
	GridView gridView;
	/**
	 * Runs on the UI thread; removes the leading six characters when the reply starts with
	 * "ERROR", so "ERROR, wrong category" is shown as " wrong category".
	 */
	final Runnable showAlertFromThread = new Runnable() {
		public void run() {
			if (errorMessage.startsWith("ERROR")) 
				errorMessage = errorMessage.substring(6);
			showAlert("ERROR",errorMessage+"");
		}
	};
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database handler and the dialogs and toasts below use the parent activity as their
		// context, not this one.
		db = new DatabaseHandler(getParent());
	}
	
	/**
	 * Filters the poll loop's current device list down to the two window categories.
	 */
	@Override
	protected List<Device> getDeviceList() {
		// 8 = window covering, 70 = curtain / valance / roller
		List<Device> windows = Device.findDevicesByCategoryTable(PollLoop.getInstance().getDevices(),
				 new int[] {Category.WINDOW_COVERING, Category.WINDOW_GOAP});
		return windows;
	}
	
	@Override
	protected View renderDevice(final Device window) {
		
		
		inflater  = this.getLayoutInflater();
		// A fresh row is inflated for every device; nothing is reused between calls.
		ViewGroup windowView = (ViewGroup) inflater.inflate(R.layout.windows_item, null);
		final ImageView device_status_image = (ImageView) windowView.findViewById(R.id.device_status_image);
			
			int levelStatus;
			// A missing "level" counts as 0; a value that is not an integer makes parseInt throw
			// NumberFormatException.
			if(window.settings.containsKey("level")) {
				String statusStr = window.settings.get("level");
				levelStatus = Integer.parseInt(statusStr);
			}
			else
				levelStatus = 0;
			String icon = null;
			// Image icon
			if(db != null && window != null)
			{
				Settings settings = Settings.getInstance();
				// The icon lookup keys on device id, the last access point, the level and both
				// categories; a null result means no stored icon.
				icon = db.getIcon(window.id,settings.getLastPkAccessPoint(),levelStatus, window.oldCategory, window.category);
			}
			if(icon != null)
			{
				// Turns the stored drawable name into a resource id at runtime; getIdentifier
				// returns 0 when no drawable has that name.
				int resId = getResources().getIdentifier(icon, "drawable",getPackageName());
				device_status_image.setImageResource(resId);
			}
			else
				device_status_image.setImageResource(R.drawable.venetian_0_v2);

			
			TextView displayWatts = (TextView) windowView.findViewById(R.id.tvShowShadesPowerUsage);
			String wattsConsumption = window.settings.get("watts");
			displayWatts.setText(wattsConsumption + " W");
			
			
			TextView displayActualTemperature = (TextView) windowView.findViewById(R.id.tvActualShadesTemperature);
			String displayTemperature = window.settings.get("temperature");
			// The temperature is shown only when it parses to a value above -1000; otherwise the
			// text view keeps its layout content.
			if(displayTemperature != null && Integer.valueOf(displayTemperature) > -1000)
				displayActualTemperature.setText(" " + displayTemperature + " °C");
			
			device_status_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the picker only when the categories offer more than one icon; with one
					// or none, a toast is shown instead.
					List<String> IconList = db.getAllIconsOfOldCategory(window.oldCategory,window.category);
					if(IconList.size() > 1)
					{
						Dialog gridViewDialog = new Dialog(getParent());
						gridViewDialog.setContentView(R.layout.grid_view_icon);
						gridView = (GridView) gridViewDialog.findViewById(R.id.grid_view_icons);
						Settings settings = Settings.getInstance();
						// The adapter gets the dialog itself along with the device's id,
						// categories and name.
						IconAdapter iconAdapter = new IconAdapter(inflater,window.id,window.oldCategory,window.category,window.name,IconList,getParent(),
								settings.getLastPkAccessPoint(),gridViewDialog);
						gridView.setAdapter(iconAdapter);
						gridViewDialog.show();
					}
					else
					{
						Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
					}
				}
			});

			setDeviceNameAndState(windowView, window);

		final ProgressBar progressLoading = (ProgressBar) windowView.findViewById(R.id.progress_loading);
		final Runnable hideProgressIconTask = new Runnable() {
			public void run() {
				progressLoading.setVisibility(View.GONE);
			}
		};

		final ToggleButton switchButton = (ToggleButton) windowView.findViewById(R.id.buttonSwitch);
		// The toggle is hidden in every row, but it is still preset and given a click listener
		// below.
		switchButton.setVisibility(View.GONE);
		int initialStatus;
		if(window.settings.containsKey("status")) {
			String statusStr = window.settings.get("status");
			initialStatus = Integer.parseInt(statusStr);
		}
		else
			initialStatus = 0;
		
		final SeekBar seekLevel = (SeekBar) windowView.findViewById(R.id.seek_light_level);
		// WINDOW_GOAP devices hide the seek bar and fall back to a two-state icon; every other
		// category gets the seek bar and a five-step icon.
		if (window.category == Category.WINDOW_GOAP) {
			int initialLevel;
			if(window.settings.containsKey("level")) {
				String LevelStr = window.settings.get("level");
				initialLevel = Integer.parseInt(LevelStr);
			}
			else
				initialLevel = 0;
				
			// Any level above 0 counts as on.
			switchButton.setChecked(initialLevel > 0);
			seekLevel.setProgress(initialLevel);
			
			// Image icon
			if(db != null && window != null)
			{
				Settings settings = Settings.getInstance();
				icon = db.getIcon(window.id,settings.getLastPkAccessPoint(),initialLevel,window.oldCategory,window.category);
			}
			if(icon != null)
			{
				int resId = getResources().getIdentifier(icon, "drawable", getPackageName());
				device_status_image.setImageResource(resId);
			}
			else if (initialLevel == 0)
				device_status_image.setImageResource(R.drawable.venetian_0_v2);
			else
				device_status_image.setImageResource(R.drawable.venetian_100_v2);



			seekLevel.setVisibility(View.GONE);
			
		} else {
			int initialLevel;
			if(window.settings.containsKey("level")) {
				String LevelStr = window.settings.get("level");
				initialLevel = Integer.parseInt(LevelStr);
			}
			else
				initialLevel = 0;

			switchButton.setChecked(initialLevel > 0);
			seekLevel.setProgress(initialLevel);
			// Image icon
			if(db != null && window != null)
			{
				Settings settings = Settings.getInstance();
				icon = db.getIcon(window.id,settings.getLastPkAccessPoint(),initialLevel,window.oldCategory,window.category);
			}
			if(icon != null)
			{
				int resId = getResources().getIdentifier(icon, "drawable", getPackageName());
				device_status_image.setImageResource(resId);
			}
			else if (initialLevel == 0)
				device_status_image.setImageResource(R.drawable.venetian_100_v2);
			else if (initialLevel <= 25)
				device_status_image.setImageResource(R.drawable.venetian_75_v2);
			else if (initialLevel <= 50)
				device_status_image.setImageResource(R.drawable.venetian_50_v2);
			else if (initialLevel <= 75)
				device_status_image.setImageResource(R.drawable.venetian_25_v2);
			else
				device_status_image.setImageResource(R.drawable.venetian_0_v2);


			seekLevel.setVisibility(View.VISIBLE);
			seekLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {}
				// Nothing is sent while dragging; the level goes out only when the finger lifts.
				public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(!isOnline())
					{
						showNetworkError(false);
						return;
					}
					progressLoading.setVisibility(View.VISIBLE);
					// Read on the UI thread and copied into a final local so the worker thread can
					// capture it.
					final int newValue = seekBar.getProgress();
					Thread thread = new Thread() {
						public void run() {
							String ret = BackEnd.sendServiceActionWithResponse(
									PollLoop.getInstance().GetEngine(), "lu_action", "urn:upnp-org:serviceId:Dimming1", "SetLoadLevelTarget",
									"DeviceNum="+window.id+"&newLoadlevelTarget="+newValue);
							if (ret.startsWith("ERROR")) {
								errorMessage = ret;
								runOnUiThread(showAlertFromThread);
							}
							runOnUiThread(hideProgressIconTask);
						}
					};
					thread.start();
					
					// Runs right after the thread starts, so the bar goes back to the level read
					// when the row was built rather than keeping the dragged value.
					seekBar.setProgress(initialLevel);
				}
			});
		}

		switchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				if(!isOnline())
				{
					showNetworkError(false);
					return;
				}
				// The level is re-read from the settings map at click time, not taken from the
				// value captured at render time.
				int currentLevel;
				if(window.settings.containsKey("level")) {
					String LevelStr = window.settings.get("level");
					currentLevel = Integer.parseInt(LevelStr);
				}
				else
					currentLevel = 0;
				
				// Sets the toggle from the stored level, which undoes the flip the click itself
				// made.
				switchButton.setChecked(currentLevel > 0);
				progressLoading.setVisibility(View.VISIBLE);
				final int currentLevel_f = currentLevel;
				Thread thread = new Thread() {
					public void run() {
						String ret = BackEnd.sendServiceActionWithResponse(
								PollLoop.getInstance().GetEngine(), "lu_action", "urn:upnp-org:serviceId:Dimming1", "SetLoadLevelTarget",
								"DeviceNum=" + window.id + "&newLoadlevelTarget=" + (currentLevel_f > 0 ? 0 : 100));
						if (ret.startsWith("ERROR")) {
							errorMessage = ret;
							runOnUiThread(showAlertFromThread);
						}
						runOnUiThread(hideProgressIconTask);
					}
				};
				thread.start();

			}
		});

		Button up_button = (Button) windowView.findViewById(R.id.button_window_up);
		// Picks the up button's background: the right-pointing one only when the image's drawable
		// matches none of the venetian drawables and the image view's id equals a curtain drawable
		// id, otherwise the up one.
		if(device_status_image.getDrawable() != getResources().getDrawable(R.drawable.venetian_100_v2) 
				&& device_status_image.getDrawable() != getResources().getDrawable(R.drawable.venetian_75_v2)
				&& device_status_image.getDrawable() != getResources().getDrawable(R.drawable.venetian_50_v2)
				&& device_status_image.getDrawable() != getResources().getDrawable(R.drawable.venetian_25_v2)
				&& device_status_image.getDrawable() != getResources().getDrawable(R.drawable.venetian_0_v2))
		{
			if(device_status_image.getId() == R.drawable.curtain_0_v2 
					|| device_status_image.getId() == R.drawable.curtain_75_v2
					|| device_status_image.getId() == R.drawable.curtain_50_v2
					|| device_status_image.getId() == R.drawable.curtain_25_v2
					|| device_status_image.getId() == R.drawable.curtain_0_v2 )
			{
				up_button.setBackgroundResource(R.drawable.shade_button_right);
				up_button.setText("");
			}
			else
			{
				up_button.setBackgroundResource(R.drawable.shade_button_up);
				up_button.setText("");
			}
		}
		else
		{
			up_button.setBackgroundResource(R.drawable.shade_button_up);
			up_button.setText("");	
		}
			

		// Copied into a final local so the up, down and stop listeners can capture it.
		final int initialStatus_f = initialStatus;
		up_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				if(!isOnline())
				{
					showNetworkError(false);
					return;
				}
				// Resets the toggle to the status read at render time, where 1 means on.
				switchButton.setChecked(initialStatus_f == 1 ? true : false);
				progressLoading.setVisibility(View.VISIBLE);
				Thread thread = new Thread() {
					public void run() {
						// The default reply makes a device of any other category raise the error
						// alert without any request being sent.
						String ret =
							"ERROR, wrong category";
						// The two categories use different service ids for the same Up, Down and
						// Stop actions.
						if (window.category == Category.WINDOW_COVERING) {
							ret = BackEnd.sendServiceActionWithResponse(
									PollLoop.getInstance().GetEngine(), "lu_action", "urn:upnp-org:serviceId:WindowCovering1", "Up",
									"DeviceNum="+window.id);
							
						} else if (window.category == Category.WINDOW_GOAP) {
							ret = BackEnd.sendServiceActionWithResponse(
									PollLoop.getInstance().GetEngine(), "lu_action", "urn:goap-si:serviceId:WindowCovering1", "Up",
									"DeviceNum="+window.id);
						}
						if (ret.startsWith("ERROR")) {
							errorMessage = ret;
							runOnUiThread(showAlertFromThread);
						}
						runOnUiThread(hideProgressIconTask);
					}
				};
				thread.start();

			}
		});

		Button down_button = (Button) windowView.findViewById(R.id.button_window_down);
		// Sets the down button to the down background when the image's drawable is one of the
		// venetian drawables.
		if(device_status_image.getDrawable() == getResources().getDrawable(R.drawable.venetian_100_v2) 
				|| device_status_image.getDrawable() == getResources().getDrawable(R.drawable.venetian_75_v2)
				|| device_status_image.getDrawable() == getResources().getDrawable(R.drawable.venetian_50_v2)
				|| device_status_image.getDrawable() == getResources().getDrawable(R.drawable.venetian_25_v2)
				|| device_status_image.getDrawable() == getResources().getDrawable(R.drawable.venetian_0_v2))
		{
			down_button.setBackgroundResource(R.drawable.shade_button_down);
			down_button.setText("");
		}
		// This second check decides the final background: left-pointing when the drawable is one
		// of the curtain drawables, otherwise down, replacing what the first check set.
		if(device_status_image.getDrawable() == getResources().getDrawable(R.drawable.curtain_0_v2) 
				|| device_status_image.getDrawable() == getResources().getDrawable(R.drawable.curtain_75_v2)
				|| device_status_image.getDrawable() == getResources().getDrawable(R.drawable.curtain_50_v2)
				|| device_status_image.getDrawable() == getResources().getDrawable(R.drawable.curtain_25_v2)
				|| device_status_image.getDrawable() == getResources().getDrawable(R.drawable.curtain_0_v2))
		{
			down_button.setBackgroundResource(R.drawable.shade_button_left);
			down_button.setText("");
		}
		else
		{
			down_button.setBackgroundResource(R.drawable.shade_button_down);
			down_button.setText("");
		}

		// Mirrors the up button, sending Down with the same category-to-service choice.
		down_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				if(!isOnline())
				{
					showNetworkError(false);
					return;
				}
				switchButton.setChecked(initialStatus_f == 1 ? true : false);
				progressLoading.setVisibility(View.VISIBLE);
				Thread thread = new Thread() {
					public void run() {
						String ret =
							"ERROR, wrong category";
						if (window.category == Category.WINDOW_COVERING) {
							ret = BackEnd.sendServiceActionWithResponse(
									PollLoop.getInstance().GetEngine(), "lu_action", "urn:upnp-org:serviceId:WindowCovering1", "Down",
									"DeviceNum="+window.id);
						} else if (window.category == Category.WINDOW_GOAP) {
							ret = BackEnd.sendServiceActionWithResponse(
									PollLoop.getInstance().GetEngine(), "lu_action", "urn:goap-si:serviceId:WindowCovering1", "Down",
									"DeviceNum="+window.id);
						}
						if (ret.startsWith("ERROR")) {
							errorMessage = ret;
							runOnUiThread(showAlertFromThread);
						}
						runOnUiThread(hideProgressIconTask);
					}
				};
				thread.start();
			}
		});

		Button stop_button = (Button) windowView.findViewById(R.id.button_window_stop);
		// The stop button's look never depends on the icon.
		stop_button.setBackgroundResource(R.drawable.shade_button_stop);
		stop_button.setText("");

		// Mirrors the up button, sending Stop with the same category-to-service choice.
		stop_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				if(!isOnline())
				{
					showNetworkError(false);
					return;
				}
				switchButton.setChecked(initialStatus_f == 1 ? true : false);
				progressLoading.setVisibility(View.VISIBLE);
				Thread thread = new Thread() {
					public void run() {
						String ret =
							"ERROR, wrong category";
						if (window.category == Category.WINDOW_COVERING) {
							ret = BackEnd.sendServiceActionWithResponse(
									PollLoop.getInstance().GetEngine(), "lu_action", "urn:upnp-org:serviceId:WindowCovering1", "Stop",
									"DeviceNum="+window.id);
						} else if (window.category == Category.WINDOW_GOAP) {
							ret = BackEnd.sendServiceActionWithResponse(
									PollLoop.getInstance().GetEngine(), "lu_action", "urn:goap-si:serviceId:WindowCovering1", "Stop",
									"DeviceNum="+window.id);
						}
						if (ret.startsWith("ERROR")) {
							errorMessage = ret;
							runOnUiThread(showAlertFromThread);
						}
						runOnUiThread(hideProgressIconTask);
					}
				};
				thread.start();

			}
		});

		// The row is returned fully wired; each listener holds its own references to the device
		// and views.
		return windowView;
	}

}
