/*
 * Lists the plugin devices known to the poll loop and opens the matching tab screen when one is
 * tapped. getDeviceList filters PollLoop's device map through Device.findPlugins. renderDevice
 * inflates one row per plugin and routes that row's button by plugin type.
 */
package com.zenroza.mobile;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.setting.Settings;

import java.util.List;
import java.util.Map;

public class PluginsActivity extends DeviceViewActivity {

	private String errorMessage = "";
	@Override
	protected List<Device> getDeviceList() {
		// Sets the message resource for an empty plugin list before returning the filtered
		// devices.
		nodevtoken=R.string.android_lang_noplugins_detected;	
		Map<Integer, Device> devices = PollLoop.getInstance().getDevices();
		return Device.findPlugins(devices, true);
	}

	@Override
	protected View renderDevice(final Device light) {
		ViewGroup outer = (ViewGroup) getLayoutInflater().inflate(R.layout.plugin_item, null);
	        
		setDeviceNameAndState(outer, light);
		
		final ProgressBar progressLoading = (ProgressBar)outer.findViewById(R.id.progress_loading);

	    final Runnable hidedialog = new Runnable() {
			@Override
			public void run() {
				progressLoading.setVisibility(View.GONE);
			}		        	
	    };

        final Runnable showAlert = new Runnable() {
			@Override
			public void run() {
				// Drops the leading marker plus one separator character, so "ERROR:Timeout" is
				// shown as "Timeout" under an ERROR title.
				if(errorMessage.startsWith("ERROR")){
					errorMessage = errorMessage.substring(6);
				}
				showAlert("ERROR", "" + errorMessage);
			}		        	
	    };
		
		

	    Button switchButton = (Button)outer.findViewById(R.id.buttonSwitch);
        switchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Settings.getInstance();
				// The chosen plugin's id goes into a static Settings field before the next screen
				// starts, so that screen can read which plugin it serves.
				Settings.SELECTED_PLUGIN = light.id;
 
				if(light.type.equals(Settings.BEDSENSORS_TYPE)){
           		 	Intent myIntent = new Intent(PluginsActivity.this, Plugin_BedSensorsActivity.class);
           		 	PluginsActivity.this.startActivity(myIntent);	

				} else if(light.type.equals(Settings.HOMECARE_TYPE)){
					
					// Homecare plugins open the three-tab screen only when the build's OEM_ID
					// integer is 10. Any other value opens the two-tab HomeCare2 screen.
					if(getResources().getInteger(R.integer.OEM_ID)==10) {
           		 	Intent myIntent = new Intent(PluginsActivity.this, Plugin_HomeCareActivity.class);
           		 	PluginsActivity.this.startActivity(myIntent);	
					} else { // default: homecare2
	           		 	Intent myIntent = new Intent(PluginsActivity.this, Plugin_HomeCare2Activity.class);
	           		 	PluginsActivity.this.startActivity(myIntent);						
					}
					
				} else {
					// Any type other than bed sensors or homecare gets an error alert and no new
					// screen.
					showAlert("ERROR", "" + getResources().getString(R.string.android_lang_plugin_not_supported));
				}
		        
			}
		});

        
		
		
		return outer;
	        
	}
	

}
