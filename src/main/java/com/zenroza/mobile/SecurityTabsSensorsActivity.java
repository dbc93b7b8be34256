/*
 * Builds the sensor tab of a device screen. getDeviceList collects sensors of twelve categories
 * from the shared PollLoop device map, and renderDevice turns each device into a row. Measuring
 * sensors get a value row. Their icon is a stored per-device choice from DatabaseHandler or,
 * failing that, a picture picked from thresholds on the reading. Other sensors get an arm/bypass
 * toggle row whose click sends a variable change on a background thread and reports errors through
 * errorMessage and showAlertFromThread on the UI thread. The fields val, val2, valueIcon, inflater
 * and gridView are shared scratch state that every render overwrites.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SecurityTabsSensorsActivity extends DeviceViewActivity {
	private DatabaseHandler db;
	/**
	 * Written by the arm-request thread and read by showAlertFromThread on the UI thread; it holds
	 * the raw backend response.
	 */
	private String errorMessage = "";
	private LayoutInflater inflater;
	GridView gridView;
	View view = null;
	
	/**
	 * Scratch values reused by every renderDevice call; nothing in them carries over from one row
	 * to the next.
	 */
	String val = null;
	String val2 = null;
	double valueIcon=0;
	
	/**
	 * Drops "ERROR" and the one character after it, so "ERROR:timeout" is shown as "timeout";
	 * other messages are shown unchanged.
	 */
	final Runnable showAlertFromThread = new Runnable() { public void run() { if (errorMessage.startsWith("ERROR"))
		{ errorMessage=errorMessage.substring(6); }; showAlert("ERROR",""+errorMessage); } };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the parent activity as context, as the dialogs and toasts below do; getParent()
		// returns null unless this activity is embedded in another.
		db = new DatabaseHandler(getParent());
	}

	@Override
	protected List<Device> getDeviceList() {
		// The returned list is grouped by category in the order the categories are added below,
		// starting with power meters.
		List<Device> allSensors = new ArrayList<Device>();

		// Read fresh on each call, so the list reflects whatever the poll loop last stored.
		Map<Integer, Device> allDevices = PollLoop.getInstance().getDevices();
		
		List<Device> powerMeterSensors = Device.findDevicesByCategory(allDevices,Category.POWER_METER);
		allSensors.addAll(powerMeterSensors);
		
		List<Device> sensors = Device.findDevicesByCategory(allDevices,Category.SECURITY_SENSOR);
		allSensors.addAll(sensors);
		
		List<Device> humiditySensors = Device.findDevicesByCategory(allDevices,Category.HUMIDITY_SENSOR);
		allSensors.addAll(humiditySensors);
		
		List<Device> temperatureSensor = Device.findDevicesByCategory(allDevices, Category.TEMPERATURE_SENSOR);
		allSensors.addAll(temperatureSensor);
		
		List<Device> lightSensors = Device.findDevicesByCategory(allDevices, Category.LIGHT_SENSOR);
		allSensors.addAll(lightSensors);
		
		List<Device> sensors_move = Device.findDevicesByCategory(allDevices,Category.SECURITY_SENSOR_MOVE);
		allSensors.addAll(sensors_move);
		
		List<Device> sensors_flood = Device.findDevicesByCategory(allDevices,Category.SECURITY_SENSOR_FLOOD);
		allSensors.addAll(sensors_flood);
		
		List<Device> sensors_smoke = Device.findDevicesByCategory(allDevices,Category.SECURITY_SENSOR_SMOKE);
		allSensors.addAll(sensors_smoke);
		
		List<Device> sensors_pressure = Device.findDevicesByCategory(allDevices, Category.SENSOR_PRESSSURE);
		allSensors.addAll(sensors_pressure);
		
		List<Device> sensors_wind = Device.findDevicesByCategory(allDevices, Category.SENSOR_WIND);
		allSensors.addAll(sensors_wind);
		
		List<Device> sensors_rain = Device.findDevicesByCategory(allDevices, Category.SENSOR_RAIN);
		allSensors.addAll(sensors_rain);
		
		List<Device> sensors_door = Device.findDevicesByCategory(allDevices, Category.DOOR_WINDOW_SENSOR);
		allSensors.addAll(sensors_door);

		
		return allSensors;
	}

	@Override
	protected View renderDevice(final Device device) {
		View view;
		
		// These seven measuring categories use the value layout; every other category, such as
		// security, move, flood, smoke or door sensors, falls through to the toggle layout.
		if (device.category==Category.TEMPERATURE_SENSOR || device.category==Category.HUMIDITY_SENSOR || device.category==Category.POWER_METER || device.category==Category.SENSOR_PRESSSURE || device.category==Category.SENSOR_RAIN || device.category==Category.SENSOR_WIND || device.category==Category.LIGHT_SENSOR){
						
			// Kept in a field because the icon picker's IconAdapter is built with it later, inside
			// the click listener.
			inflater = getLayoutInflater();
			view = inflater.inflate(R.layout.temperature_sensor_item, null);
		
			final ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
			final ImageView device_info_image = (ImageView) view.findViewById(R.id.device_info_image);
			// A default picture is set first so the row still shows an image when no later branch
			// replaces it.
			device_status_image.setImageResource(R.drawable.device_default);
		
			String icon=null;
			if(db!=null && device!=null){
				final Settings settings = Settings.getInstance();
				if(device.category==Category.HUMIDITY_SENSOR){
					// The current reading is passed to getIcon as its value argument; a reading
					// that is not a number makes parseDouble throw here, since nothing catches it.
					valueIcon=device.settings.containsKey("humidity") ? Double.parseDouble(device.settings.get("humidity")) : 0;
					icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), valueIcon, device.oldCategory, device.category);
					device_info_image.setVisibility(View.GONE);
				}else if (device.category==Category.TEMPERATURE_SENSOR) {
					valueIcon=device.settings.containsKey("temperature") ? Double.parseDouble(device.settings.get("temperature")) : 0;
					icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), valueIcon, device.oldCategory, device.category);
					device_info_image.setVisibility(View.GONE);
				
				}else if(device.category==Category.LIGHT_SENSOR){
					valueIcon=device.settings.containsKey("light") ? Double.parseDouble(device.settings.get("light")) : 0;
					icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), valueIcon, device.oldCategory, device.category);
					device_info_image.setVisibility(View.GONE);
					
				}else if(device.category==Category.POWER_METER){
				
					device_info_image.setVisibility(View.GONE);
					
				}else if(device.category==Category.CLIMATE_GOAP_PUMP_VALVE){
					valueIcon=device.settings.containsKey("humidity") ? Double.parseDouble(device.settings.get("humidity")) : 0;
					icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), valueIcon, device.oldCategory, device.category);
					device_info_image.setVisibility(View.GONE);
				}else{
					// Pressure, rain and wind sensors pass a fixed 1.0 instead of a reading.
					icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
				}
			}
		
			if (icon!=null) {
				// The stored name is resolved to a drawable id at run time; getIdentifier returns
				// 0 when no drawable has that name.
				int resId = getResources().getIdentifier(icon, "drawable", getPackageName());
				device_status_image.setImageResource(resId);
			
			}else if(device.category==Category.TEMPERATURE_SENSOR){
				valueIcon=device.settings.containsKey("temperature") ? Double.parseDouble(device.settings.get("temperature")) : 0;
				if(valueIcon<=17){
					device_status_image.setImageResource(R.drawable.temperature_0);
				}else if(valueIcon>17 && valueIcon<=18.5){
					device_status_image.setImageResource(R.drawable.temperature_20);
				}else if(valueIcon>18.5 && valueIcon<=20){
					device_status_image.setImageResource(R.drawable.temperature_30);
				}else if(valueIcon>20 && valueIcon<=21.5){
					device_status_image.setImageResource(R.drawable.temperature_40);
				}else if(valueIcon>21.5 && valueIcon<=23){
					device_status_image.setImageResource(R.drawable.temperature_50);
				}else if(valueIcon>23 && valueIcon<=24.5){
					device_status_image.setImageResource(R.drawable.temperature_60);
				}else if(valueIcon>24.5 && valueIcon<=26){
					device_status_image.setImageResource(R.drawable.temperature_70);
				}else if(valueIcon>26 && valueIcon<=27.5){
					device_status_image.setImageResource(R.drawable.temperature_80);
				}else if(valueIcon>27.5 && valueIcon<=29){
					device_status_image.setImageResource(R.drawable.temperature_90);
				}else{
					device_status_image.setImageResource(R.drawable.temperature_max);
				}
				device_info_image.setVisibility(View.GONE);
			
			}else if(device.category==Category.HUMIDITY_SENSOR){
				valueIcon=device.settings.containsKey("humidity") ? Double.parseDouble(device.settings.get("humidity")) : 0;
				if(valueIcon<=5){
					device_status_image.setImageResource(R.drawable.humidity_0);
				}else if(valueIcon>5 && valueIcon<=15){
					device_status_image.setImageResource(R.drawable.humidity_10);
				}else if(valueIcon>15 && valueIcon<=25){
					device_status_image.setImageResource(R.drawable.humidity_20);
				}else if(valueIcon>25 && valueIcon<=35){
					device_status_image.setImageResource(R.drawable.humidity_30);
				}else if(valueIcon>35 && valueIcon<=45){
					device_status_image.setImageResource(R.drawable.humidity_40);
				}else if(valueIcon>45 && valueIcon<=55){
					device_status_image.setImageResource(R.drawable.humidity_50);
				}else if(valueIcon>55 && valueIcon<=65){
					device_status_image.setImageResource(R.drawable.humidity_60);
				}else if(valueIcon>65 && valueIcon<=75){
					device_status_image.setImageResource(R.drawable.humidity_70);
				}else if(valueIcon>75 && valueIcon<=85){
					device_status_image.setImageResource(R.drawable.humidity_80);
				}else if(valueIcon>85 && valueIcon<=95){
					device_status_image.setImageResource(R.drawable.humidity_90);
				}else{
					device_status_image.setImageResource(R.drawable.humidity_max);
				}
				device_info_image.setVisibility(View.GONE);
			
			}else if(device.category==Category.LIGHT_SENSOR){
				valueIcon=device.settings.containsKey("light") ? Double.parseDouble(device.settings.get("light")) : 0;
				if(valueIcon<=50){
					device_status_image.setImageResource(R.drawable.lux_0);
				}else if(valueIcon>50 && valueIcon<=150){
					device_status_image.setImageResource(R.drawable.lux_10);
				}else if(valueIcon>150 && valueIcon<=250){
					device_status_image.setImageResource(R.drawable.lux_20);
				}else if(valueIcon>250 && valueIcon<=350){
					device_status_image.setImageResource(R.drawable.lux_30);
				}else if(valueIcon>350 && valueIcon<=450){
					device_status_image.setImageResource(R.drawable.lux_40);
				}else if(valueIcon>450 && valueIcon<=550){
					device_status_image.setImageResource(R.drawable.lux_50);
				}else if(valueIcon>550 && valueIcon<=650){
					device_status_image.setImageResource(R.drawable.lux_60);
				}else if(valueIcon>650 && valueIcon<=750){
					device_status_image.setImageResource(R.drawable.lux_70);
				}else if(valueIcon>750 && valueIcon<=850){
					device_status_image.setImageResource(R.drawable.lux_80);
				}else if(valueIcon>850 && valueIcon<=950){
					device_status_image.setImageResource(R.drawable.lux_90);
				}else{
					device_status_image.setImageResource(R.drawable.lux_max);
				}
			
			}else if(device.category==Category.POWER_METER){
				device_status_image.setImageResource(R.drawable.power_meter);
			
				device_info_image.setVisibility(View.GONE);
			}else if(device.category==Category.SENSOR_PRESSSURE){
				device_status_image.setImageResource(R.drawable.pressure);
				
				// A missing forecast becomes "" so the equals calls below cannot throw; any value
				// other than the three listed leaves the info image as the layout defines it.
				val = device.settings.get("forecast");
				if(val==null)
					val="";
				
				if(val.equals("Cloudy"))
					device_info_image.setImageResource(R.drawable.weather_cloudy);
				else if(val.equals("Sunny"))
					device_info_image.setImageResource(R.drawable.weather_sunny); 
				else if(val.equals("Rainy"))
					device_info_image.setImageResource(R.drawable.weather_rainy); 
			
			}else if(device.category==Category.SENSOR_RAIN){
				device_status_image.setImageResource(R.drawable.rain);
				
				device_info_image.setVisibility(View.GONE);
			}
			else if(device.category==Category.SENSOR_WIND){
				device_status_image.setImageResource(R.drawable.wind);
				
				// Matching is exact and case-sensitive; a missing direction or a code not listed
				// here leaves the info image as the layout defines it.
				val = device.settings.get("direction");
				if(val==null)
					val="";
				
				if(val.equals("N"))
					device_info_image.setImageResource(R.drawable.wind_north); 
				else if(val.equals("S"))
					device_info_image.setImageResource(R.drawable.wind_south); 
				else if(val.equals("W"))
					device_info_image.setImageResource(R.drawable.wind_west); 
				else if(val.equals("E"))
					device_info_image.setImageResource(R.drawable.wind_east); 
				else if(val.equals("NNW"))
					device_info_image.setImageResource(R.drawable.wind_north_north_west); 
				else if(val.equals("WNW"))
					device_info_image.setImageResource(R.drawable.wind_west_north_west); 
				else if(val.equals("NE"))
					device_info_image.setImageResource(R.drawable.wind_north_east); 
				else if(val.equals("NNE"))
					device_info_image.setImageResource(R.drawable.wind_north_north_east); 
				else if(val.equals("ENE"))
					device_info_image.setImageResource(R.drawable.wind_east_north_east); 
				else if(val.equals("SW"))
					device_info_image.setImageResource(R.drawable.wind_south_west); 
				else if(val.equals("WSW"))
					device_info_image.setImageResource(R.drawable.wind_west_south_west); 
				else if(val.equals("SSW"))
					device_info_image.setImageResource(R.drawable.wind_south_south_west); 
				else if(val.equals("SE"))
					device_info_image.setImageResource(R.drawable.wind_south_east); 
				else if(val.equals("ESE"))
					device_info_image.setImageResource(R.drawable.wind_east_south_east);
				else if(val.equals("SSE"))
					device_info_image.setImageResource(R.drawable.wind_south_south_east);
			
			}
			
			// The picker opens only when more than one icon exists for the device's old category
			// and category. The adapter receives the candidate names, the device id, the access
			// point key and the dialog itself.
			device_status_image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					List<String> allIcons = db.getAllIconsOfOldCategory(device.oldCategory, device.category);
					if(allIcons.size() > 1){
						Dialog dialog = new Dialog(getParent());
						dialog.setContentView(R.layout.grid_view_icon);
						gridView = (GridView) dialog.findViewById(R.id.grid_view_icons);
								
						final Settings settings = Settings.getInstance();
						IconAdapter adapter = new IconAdapter(inflater, device.id, device.oldCategory, device.category, device.name, allIcons, getParent(), settings.getLastPkAccessPoint(), dialog);
						gridView.setAdapter(adapter);
						dialog.show();
					}else{
						Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
					}
				}
			});
		
			// The base class fills the name and state views shared by both layouts.
			setDeviceNameAndState(view,device);
			TextView temp_value = (TextView) view.findViewById(R.id.value_text);
		
			// A missing reading is shown as "0". For example, a power meter with watts "12" and no
			// kwh shows "12 watts   0 kwh", and rain shows the rate first, as in "2 mm/h 14
			// mm/24h".
			switch(device.category){
		
				case Category.TEMPERATURE_SENSOR:
					val = device.settings.get("temperature");
					if(val==null)
						val="0";
					temp_value.setText(val+" \u00b0C");
				break;
				case Category.HUMIDITY_SENSOR:
					val = device.settings.get("humidity");
					if(val==null)
						val="0";
					temp_value.setText(val+"%");
				break;
				case Category.CLIMATE_GOAP_PUMP_VALVE:
					val = device.settings.get("humidity");
					if(val==null)
						val="0";
					temp_value.setText(val+"%");
				break;
				case Category.LIGHT_SENSOR:
					val = device.settings.get("light");
					if(val==null)
				         val="0";
				    temp_value.setText(val+" lux");
				    
				break;
				case Category.POWER_METER:
					val = device.settings.get("watts");
					val2 = device.settings.get("kwh");
					
					if(val==null)
						val="0";
					if(val2==null)
						val2="0";
					
					temp_value.setText(val+" watts   "+val2+ " kwh");
				    
				break;
				case Category.SENSOR_WIND:
					
					val = device.settings.get("speed");
					
					if(val==null)
						val="0";
					
					temp_value.setText(val+" m/s");
				
				break;	
				case Category.SENSOR_RAIN:
					
					val = device.settings.get("total_rain");
					val2 = device.settings.get("rain_rate");
					
					if(val==null)
						val="0";
					if(val2==null)
						val2="0";
					
					temp_value.setText(val2+" mm/h"+" "+val+" mm/24h");
				
				break;
				case Category.SENSOR_PRESSSURE:
					
					val = device.settings.get("pressure");
					
					if(val==null)
						val="0";
					
					temp_value.setText(val+" hPa");
				
				break;
			}
			
		}else{
					
			inflater = getLayoutInflater();
			view =  inflater.inflate(R.layout.security_sensor_item, null);

			this.setDeviceNameAndState(view,device);
		
			// A missing or non-numeric "tripped" leaves trip at 0; only exactly 1 counts as
			// tripped, so "2" shows as not tripped.
			int trip=0;
			if (device.settings.containsKey("tripped")) {
				try {
					trip = Integer.parseInt(device.settings.get("tripped"));
				}
				catch (NumberFormatException ex) {
		            // don't log erroneous entries. just discard
		        }
			}
			// The int form is passed to getIcon as the value; the boolean drives the fallback
			// pictures.
			int tripped = 0;
			boolean triped = false;
			if(trip==1){
				triped=true;
				tripped=1;
			}
		
			final ToggleButton armButton = (ToggleButton) view.findViewById(R.id.buttonSwitch);
			// All texts are cleared so that only the background drawable shows the arm state.
			armButton.setText("");
			armButton.setTextOff("");
			armButton.setTextOn("");
		
			int arm = 0;
			boolean armed = false;
			// When "armed" is missing or not a number, armed stays false and the button keeps the
			// background from its layout.
			if (device.settings.containsKey("armed")) {
				try {
					arm = Integer.parseInt(device.settings.get("armed"));
					if(arm==1){
						armed = true;
						armButton.setBackgroundResource(R.drawable.sensor_armed);
					}else{
						armed = false;
						armButton.setBackgroundResource(R.drawable.sensor_bypassed);
					}
				}
				catch (NumberFormatException ex) {
					// don't log erroneous entries. just discard
				}
			}

			armButton.setChecked(armed);
			// Captured as a final copy for the click listener; it is the state at render time, not
			// the button's checked state at click time.
			final boolean armedState = armed;
		
			final ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
		
			String icon= null;
			if(db!=null && device!=null){
				Settings settings = Settings.getInstance();
				// The tripped flag, 0 or 1, is passed as the value, so the stored icon can depend
				// on it.
				icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), tripped, device.oldCategory, device.category);
			}
			if (icon!=null) {
				int resId = getResources().getIdentifier(icon, "drawable", getPackageName());
				device_status_image.setImageResource(resId);
			}else{
				// Door sensors and any category not matched above, such as the plain security
				// sensor, share the open and closed door pictures.
				if(device.category==Category.SECURITY_SENSOR_MOVE){
					if(triped)
						device_status_image.setImageResource(R.drawable.movement_yes_v2);
					else
						device_status_image.setImageResource(R.drawable.movement_no_v2);
				}else if (device.category==Category.SECURITY_SENSOR_FLOOD) {
					if(triped)
						device_status_image.setImageResource(R.drawable.flood_yes_v2);
					else
						device_status_image.setImageResource(R.drawable.flood_no_v2);
				}else if (device.category==Category.SECURITY_SENSOR_SMOKE) {
					if(triped)
						device_status_image.setImageResource(R.drawable.smoke_yes);
					else
						device_status_image.setImageResource(R.drawable.smoke_no);
				}else if (device.category==Category.DOOR_WINDOW_SENSOR) {
					if(triped==true){
						device_status_image.setImageResource(R.drawable.door_open_v2);
					}else{
						device_status_image.setImageResource(R.drawable.door_closed_v2);
					}
				}else{
					if(triped==true){
						device_status_image.setImageResource(R.drawable.door_open_v2);
					}else{
						device_status_image.setImageResource(R.drawable.door_closed_v2);
					}
				}
			}
		
			device_status_image.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {

					List<String> allIcons = db.getAllIconsOfOldCategory(device.oldCategory, device.category);
					if(allIcons.size() > 1){
						Dialog dialog = new Dialog(getParent());
						dialog.setContentView(R.layout.grid_view_icon);
						gridView = (GridView) dialog.findViewById(R.id.grid_view_icons);
							
						final Settings settings = Settings.getInstance();
						IconAdapter adapter = new IconAdapter(inflater, device.id, device.oldCategory, device.category, device.name, allIcons, getParent(), settings.getLastPkAccessPoint(), dialog);
						gridView.setAdapter(adapter);
						dialog.show();
					}else{
						Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
					}
				}
			});
				

			// Shown while an arm request is running; hideProgressIconTask hides it again on the UI
			// thread.
			final ProgressBar progressLoading = (ProgressBar) view.findViewById(R.id.progress_loading);
			final Runnable hideProgressIconTask = new Runnable() { public void run() {progressLoading.setVisibility(View.GONE); } };
		
			armButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When offline, only the network error is shown and no request is sent.
					if (!isOnline())
						showNetworkError(false);
					else {
						progressLoading.setVisibility(View.VISIBLE);
						armButton.setChecked(armedState); // cancel the toggle
						// The network call runs off the UI thread; the alert and the hiding of the
						// progress bar are posted back with runOnUiThread.
						Thread thread = new Thread() {
							public void run() {
								// Sends the inverse of the rendered state. For example, armed
								// device 12 sends "DeviceNum=12&Variable=Armed&Value=0", and a
								// bypassed one sends Value=1.
								String resp = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
										"variableset", "urn:micasaverde-com:serviceId:SecuritySensor1", "", "DeviceNum="+device.id+"&Variable="+"Armed"+"&Value="+(armedState?"0":"1"));
								// On an error response the message is stored before the alert is
								// posted, because the alert reads the field; the progress bar is
								// hidden in both cases.
								if (resp.startsWith("ERROR"))
								{
									errorMessage = resp;
									runOnUiThread(showAlertFromThread);
								}
								runOnUiThread(hideProgressIconTask);
							}
						};
						thread.start();
					}
				}
			});
			
		}

		return view;
	}

}
