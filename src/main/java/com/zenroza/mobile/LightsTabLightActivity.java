/*
 * Builds one row per light-type device for a device list screen. getDeviceList picks lights out of
 * the device map kept by the poll loop singleton, and renderDevice inflates a row, chooses a
 * status icon, and wires up the switch, the dimming bar and the icon picker. Icons come first from
 * a per-device entry in the local database, keyed by the last access point and by the current
 * status or level, with built-in drawables as the fallback. Each user action starts a background
 * thread that sends a UPnP service action through BackEnd, and results return to the UI thread
 * through two runnables that share the errorMessage field.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Map;

public class LightsTabLightActivity extends DeviceViewActivity {
	/**
	 * Holds the last error text from a background request. It is shared by every row, written from
	 * worker threads and read by showAlertFromThread on the UI thread.
	 */
	private String errorMessage = "";
	/**
	 * Set on each renderDevice call and handed to IconAdapter when the icon picker opens from a
	 * later click.
	 */
	private LayoutInflater inflater;
	/**
	 * Replaced each time an icon picker dialog opens, so it holds only the grid of the most recent
	 * dialog.
	 */
	GridView gridView ;
        /**
         * Level of the most recently rendered dimmable light; each dimmable row overwrites it, and
         * it is only read right after being set.
         */
        private int levelDimmer;
        /**
         * Created in onCreate; rendering checks it for null and then falls back to the built-in
         * icons.
         */
        private DatabaseHandler db;
	
        @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the parent activity as context, the same context the icon dialog and the toast use.
		db = new DatabaseHandler(getParent());
	}
	
	@Override
	protected List<Device> getDeviceList() {
		// Reads the latest device snapshot from the poll loop; Device.findLights decides which of
		// those devices get a row here.
		Map<Integer, Device> allDevices = PollLoop.getInstance().getDevices();
		return Device.findLights(allDevices);
	}
	
	@Override
	protected View renderDevice(final Device light) {
            // Kept in a field so the icon picker, opened later from a click, can build its grid
            // cells.
            inflater = getLayoutInflater();
            ViewGroup lightView = (ViewGroup) inflater.inflate(R.layout.light_item_dimmable,
                    null);
            setDeviceNameAndStateAndPower(lightView, light);

            final ProgressBar progressLoading = (ProgressBar) lightView
                    .findViewById(R.id.progress_loading);

            // Posted with runOnUiThread from worker threads, because views may only be touched on
            // the UI thread; it runs after every request, whether it succeeded or failed.
            final Runnable hideProgressIconTask = new Runnable() {
                public void run() {
                    progressLoading.setVisibility(View.GONE);
                }
            };

            // A response such as "ERROR:Timeout" loses its first six characters and is shown as
            // "Timeout".
            final Runnable showAlertFromThread = new Runnable() {
                public void run() {
                    if (errorMessage.startsWith("ERROR")) {
                        errorMessage = errorMessage.substring(6);
                    }
                    showAlert("ERROR", "" + errorMessage);
                }
            };

            final ToggleButton switchButton = (ToggleButton) lightView
                    .findViewById(R.id.buttonSwitch);

            // A device without a "status" setting counts as off (0); a non-numeric value makes
            // Integer.parseInt throw.
            int status = 0;

            if (light.settings.containsKey("status")) {

                status = Integer.parseInt(light.settings.get("status"));
                switchButton.setTextOn("");

            } else {
                switchButton.setTextOff("");
            }

          ImageView device_status_image = (ImageView) lightView
                                        .findViewById(R.id.device_status_image);
            // Captured for the click handler, so the switch always decides its command from the
            // status seen when the row was built, not from the button's live state.
            final int initialStatus = status;
            
            String icon = null;
            // A database icon for this device, access point and status overrides every built-in
            // icon below; a null result falls through to the category defaults.
            if (db != null && light!= null) {
                                Settings settings = Settings.getInstance();
                                icon = db.getIcon(light.id, settings.getLastPkAccessPoint(), status, light.oldCategory, light.category);
                        }
            if (icon != null) {
                                // The stored icon is a drawable name that is resolved to a
                                // resource id at runtime; on this path the watts and temperature
                                // text below are not filled in.
                                int resId = getResources().getIdentifier(icon,
                                        "drawable", getPackageName());
                                device_status_image.setImageResource(resId);
            }
            else if(light.category == Category.SWITCH_PLUG){
		
					// Any status other than 0 counts as on for these fallback icons, so a status
					// of 2 shows the on image.
					if (status == 0) {
						device_status_image.setImageResource(R.drawable.ac_outlet_off_v2);
					}
					else {
						device_status_image.setImageResource(R.drawable.ac_outlet_on_v2);
					}
					
					TextView displayWatts = (TextView) lightView
	                        .findViewById(R.id.tvShowPowerUsage);
					// Power text appears only when the device reports "watts"; for example, "12"
					// is shown as "12 W".
					final String wattsConsumption = light.settings.get("watts");
					if (wattsConsumption != null) {
						displayWatts.setText(wattsConsumption + " W");
					}
		
			}
			else if (light.category == Category.SWITCH_SIREN) {
				device_status_image = (ImageView) lightView
                        .findViewById(R.id.device_status_image);

	            if (status == 0) {
	                    device_status_image.setImageResource(R.drawable.siren_off_v3);
	            }
	            else {
	                    device_status_image.setImageResource(R.drawable.siren_on_v3);
	            }
            }
			else if (light.category == Category.SWITCH_GOAP_AUTO_MANUAL) {

				device_status_image = (ImageView) lightView
                        .findViewById(R.id.device_status_image);

	            if (status == 0) {
	                    device_status_image.setImageResource(R.drawable.device_manual);
	            }
	            else {
	                    device_status_image.setImageResource(R.drawable.device_auto);
	            }

            }
			else if (light.category ==Category.SWITCH_GOAP_COOL_HEAT) {

				 device_status_image= (ImageView)  lightView
	                                        .findViewById(R.id.device_status_image);
				 if(status == 0)
	                 {
	                     
	                     device_status_image.setImageResource(R.drawable.device_cool);
	                 }
	                 else
	                 {
	                     device_status_image.setImageResource(R.drawable.device_heat);
	                 }

            }
			else if (light.category ==Category.SWITCH_GOAP_ONOFF) {
				device_status_image = (ImageView) lightView
                         .findViewById(R.id.device_status_image);
                                     
                    if(status == 0)
            		{
                            device_status_image.setImageResource( R.drawable.device_off);
            		}
                    else
                            device_status_image.setImageResource(R.drawable.device_on);

            }
           else {

        	   // Any category not matched above, dimmable lights included, starts with the plain
        	   // bulb icon; the dimming block further down may replace it based on the level.
        	   device_status_image = (ImageView) lightView
                    .findViewById(R.id.device_status_image);
            if(status == 0)
    		{
                    device_status_image.setImageResource( R.drawable.lightbulb_0_v2);
    		}
            else
                    device_status_image.setImageResource(R.drawable.lightbulb_100_v2);
            

            final TextView displayWatts = (TextView) lightView
                    .findViewById(R.id.tvShowPowerUsage);
             final String wattsConsumption = light.settings.get("watts");
            if (wattsConsumption != null) {
                    displayWatts.setText(wattsConsumption + " W");
            }
            
            final TextView displayActualTemperature = (TextView) lightView
                    .findViewById(R.id.tvActualTemperature);
            // The temperature must parse as an integer, and values at or below -1000 are not
            // shown; "21" is shown as " 21 °C", while a non-integer value makes Integer.valueOf
            // throw.
            final String displayTemperature = light.settings.get("temperature");
            if (displayTemperature != null && Integer.valueOf(displayTemperature).intValue() > -1000) {
            	displayActualTemperature.setText(" "+ displayTemperature + " °C");
            }
            
            		}
            
            // Opens the picker only when the database holds more than one icon for this old/new
            // category pair; with zero or one icon it shows a toast instead.
            device_status_image.setOnClickListener(new View.OnClickListener() {
	
	            public void onClick(View v) {
			List<String> allIcons = db.getAllIconsOfOldCategory(light.oldCategory, light.category);
			if(allIcons.size()>1) {
	            	final Dialog dialog = new Dialog(getParent());
	        		dialog.setContentView(R.layout.grid_view_icon);
	        		gridView = (GridView)dialog.findViewById(R.id.grid_view_icons);
	        		Settings settings = Settings.getInstance();
	        		// The adapter receives the dialog together with the device and access point
	        		// keys, as well as the icon names it lists.
	        		IconAdapter adapter = new IconAdapter(inflater, light.id, light.oldCategory, light.category, light.name,
										allIcons, getParent(),
										settings.getLastPkAccessPoint(), dialog);
	        		gridView.setAdapter(adapter);
	        		dialog.show();
		
			}
			else {
                Toast.makeText(getParent(),  R.string.no_icons, Toast.LENGTH_SHORT).show();
			}
	
	        } });

            // Only a status of exactly 1 checks the switch and gives it the on background, whereas
            // the icon treats any non-zero status as on.
            switchButton.setChecked(status == 1);
            if (status == 1) {
                    switchButton.setBackgroundResource(R.drawable.device_on);
            } else {
                    switchButton.setBackgroundResource(R.drawable.device_off);
            }
            final SeekBar seekLevel = (SeekBar) lightView
                    .findViewById(R.id.seek_light_level);

            // Dimmable lights use the "level" setting instead of status for the icon and the bar;
            // a missing level counts as 0.
            if (light.category == Category.DIMMABLE_LIGHT) {
                // Manage light level.
                final int initialLevel;
                if (light.settings.containsKey("level")) {
                    initialLevel = Integer.parseInt(light.settings.get("level"));
                } else
                    initialLevel = 0;
                
                if (db != null && light != null) {
                    Settings settings = Settings.getInstance();
                    // The same database lookup as above, but keyed by level, so a stored icon can
                    // differ for each level value.
                    icon = db.getIcon(light.id, settings.getLastPkAccessPoint(), initialLevel, light.oldCategory, light.category);
                }
                if (icon != null) {
                    int resId = getResources().getIdentifier(icon,
                            "drawable", getPackageName());
                    device_status_image.setImageResource(resId);
                }
                else {
                    // Picks the fallback bulb by level band: 0, 1–25, 26–50, 51–75, and above 75.
                    // For example, level 40 shows lightbulb_50_v2.
                    if (initialLevel == 0) {
                        device_status_image.setImageResource(R.drawable.lightbulb_0_v2);
                    } else if (initialLevel <= 25) {
                        device_status_image.setImageResource(R.drawable.lightbulb_25_v2);
                    } else if (initialLevel <= 50) {
                        device_status_image.setImageResource(R.drawable.lightbulb_50_v2);
                    } else if (initialLevel <= 75) {
                        device_status_image.setImageResource(R.drawable.lightbulb_75_v2);
                    } else {
                        device_status_image.setImageResource(R.drawable.lightbulb_100_v2);
                    }
                }
                this.levelDimmer = initialLevel;
                seekLevel.setProgress(initialLevel);
                seekLevel.setVisibility(View.VISIBLE);
                // The switch is checked only at level 100, while the on background covers levels
                // 1–100, so level 40 gives an unchecked switch on the on background. Levels
                // outside 0–100 keep the background chosen from status.
                switchButton.setChecked(this.levelDimmer==100);
                if(this.levelDimmer>=1 && this.levelDimmer<=100) {
                	switchButton.setBackgroundResource(R.drawable.device_on);
                }
                if(this.levelDimmer==0) {
                	switchButton.setBackgroundResource(R.drawable.device_off);
                }
                seekLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Checks for a connection before anything visible changes, so the spinner
                        // never appears for a request that is not sent.
                        if (!isOnline()) {
                            showNetworkError(false);
                            return;
                        }

                        progressLoading.setVisibility(View.VISIBLE);
                        // Read on the UI thread and captured as final for use inside the worker
                        // thread.
                        final int newValue = seekLevel.getProgress();

                        Thread thread = new Thread() {
                            public void run() {
                                // The network call runs off the UI thread; any response string
                                // that starts with "ERROR" is treated as a failure.
                                String response = BackEnd.sendServiceActionWithResponse(
                                        PollLoop.getInstance().GetEngine(), "lu_action",
                                        "urn:upnp-org:serviceId:Dimming1", "SetLoadLevelTarget",
                                        "DeviceNum=" + light.id
                                                + "&newLoadlevelTarget=" + newValue);
                                if (response.startsWith("ERROR")) {
                                    errorMessage = response;
                                    runOnUiThread(showAlertFromThread);
                                }
                                // Hides the spinner after every request, after the error alert has
                                // been posted if there was one.
                                runOnUiThread(hideProgressIconTask);
                            }
                        };

                        // The thread starts and the handler continues at once; the bar shows a new
                        // level only once the row is built again from updated settings.
                        thread.start();
                       // Move SeekBar back to the old position
                       seekBar.setProgress(initialLevel);
                        
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                    }
                    
                });
            } else {
                seekLevel.setVisibility(View.GONE);
            }

            // Clears all three labels so the toggle shows only its background drawable.
            switchButton.setText("");
            switchButton.setTextOff("");
            switchButton.setTextOn("");
            switchButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                            // Checks for a connection before touching the button or showing the
                            // spinner.
                            if (!isOnline()) {
                                    showNetworkError(false);
                                    return;
                            }

                            boolean stateOnOff;
                            // So this is a dimmer, we need to on and off
                            if (light.category == Category.DIMMABLE_LIGHT){
                            	
                            	// For a dimmer, the shown state comes from the bar rather than
                            	// from the toggle the click just flipped: progress 1–100 means on.
                            	if (seekLevel.getProgress() <= 100 && seekLevel.getProgress()>0)
                            		stateOnOff =true;
                            	else 
                            		stateOnOff =false;
                            	switchButton.setChecked(stateOnOff);
                                if (seekLevel.getProgress() <= 100 && seekLevel.getProgress()>0)
                                    switchButton.setBackgroundResource(R.drawable.device_on);
                                else
                                    switchButton.setBackgroundResource(R.drawable.device_off);
                                
                            } else {
                                // For plain switches, this undoes the toggle the click made, so
                                // the button keeps showing the reported status until the row is
                                // rebuilt.
                                switchButton.setChecked(initialStatus == 1);
                                if (initialStatus == 1) {
                                    switchButton.setBackgroundResource(R.drawable.device_on);
                                } else {
                                    switchButton.setBackgroundResource(R.drawable.device_off);
                                }
                            }

                            progressLoading.setVisibility(View.VISIBLE);

                            Thread thread = new Thread() {
                                    public void run() {
                                            String response;
                                            // Dimmer command: when the light is on (bar at 1–100,
                                            // or the switch is still checked) it sends level 0 to
                                            // turn it off, otherwise level 100. For example, a bar
                                            // at 40 sends 0 and a bar at 0 sends 100.
                                            if (light.category == Category.DIMMABLE_LIGHT) {
                                                if (seekLevel.getProgress() <= 100 && seekLevel.getProgress()>0 || switchButton.isChecked()) {
                                                    response = BackEnd
                                                                    .sendServiceActionWithResponse(
                                                                                    PollLoop.getInstance()
                                                                                                    .GetEngine(),
                                                                                    "lu_action",
                                                                                    "urn:upnp-org:serviceId:Dimming1",
                                                                                    "SetLoadLevelTarget",
                                                                                    "DeviceNum="
                                                                                                    + light.id
                                                                                                    + "&newLoadlevelTarget=0");
                                                } else {
                                                    response = BackEnd
                                                                    .sendServiceActionWithResponse(
                                                                                    PollLoop.getInstance()
                                                                                                    .GetEngine(),
                                                                                    "lu_action",
                                                                                    "urn:upnp-org:serviceId:Dimming1",
                                                                                    "SetLoadLevelTarget",
                                                                                    "DeviceNum="
                                                                                                    + light.id
                                                                                                    + "&newLoadlevelTarget=100");

                                                }
                                            } else {
                                                // The switch command inverts the status captured at
                                                // render: status 1 sends newTargetValue=0 and
                                                // anything else sends 1, so repeated clicks before a
                                                // rebuild send the same value.
                                                if (initialStatus == 1) {
                                                    response = BackEnd
                                                                    .sendServiceActionWithResponse(
                                                                                    PollLoop.getInstance()
                                                                                                    .GetEngine(),
                                                                                    "lu_action",
                                                                                    "urn:upnp-org:serviceId:SwitchPower1",
                                                                                    "SetTarget",
                                                                                    "DeviceNum="
                                                                                                    + light.id
                                                                                                    + "&newTargetValue=0");
                                                } else {
                                                    response = BackEnd
                                                                    .sendServiceActionWithResponse(
                                                                                    PollLoop.getInstance()
                                                                                                    .GetEngine(),
                                                                                    "lu_action",
                                                                                    "urn:upnp-org:serviceId:SwitchPower1",
                                                                                    "SetTarget",
                                                                                    "DeviceNum="
                                                                                                    + light.id
                                                                                                    + "&newTargetValue=1");
                                                }
                                            }

                                            // The error text passes through the shared field, so
                                            // the alert shows whatever error was stored last at
                                            // the moment it runs.
                                            if (response.startsWith("ERROR")) {
                                                    errorMessage = response;
                                                    runOnUiThread(showAlertFromThread);
                                            }
                                            runOnUiThread(hideProgressIconTask);
                                    }
                            };

                            thread.start();
                    }
            });

            return lightView;
    }
}
