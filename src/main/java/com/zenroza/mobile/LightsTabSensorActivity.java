/*
 * Lists sensor-type devices from the poll loop's device map and renders each one as a single line
 * of text naming a reading and its value. getDeviceList joins the results of six category lookups
 * in a fixed order, and renderDevice maps each device's category to the settings key and the label
 * it displays.
 */
package com.zenroza.mobile;

import android.view.View;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Category;
import com.zenroza.mobile.model.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LightsTabSensorActivity extends DeviceViewActivity {	

        private String errorMessage = "";
        /**
         * Turns a stored error such as "ERROR:Timeout" into "Timeout" before showing it in an
         * alert.
         */
        final Runnable showAlertFromThread = new Runnable() {
                public void run() {
                        if (errorMessage.startsWith("ERROR"))
                                errorMessage = errorMessage.substring(6);
                        showAlert("ERROR", "" + errorMessage);
                }
        };

	
	@Override
	protected List<Device> getDeviceList() {
		// Devices come out grouped by category in the order of these lookups: humidity,
		// temperature, light, power meter, and then the two pump categories.
		List<Device> allSensors = new ArrayList<Device>();

		// Search for all Humidity Sensor
		Map<Integer, Device> allDevices = PollLoop.getInstance().getDevices();
		List<Device> humiditySensor = Device.findDevicesByCategory(allDevices, Category.HUMIDITY_SENSOR);
		allSensors.addAll(humiditySensor);
		
		// Search for all Temperature Sensor
		List<Device> temperatureSensor = Device.findDevicesByCategory(allDevices, Category.TEMPERATURE_SENSOR);
		allSensors.addAll(temperatureSensor);
		
		// Search for all Light sensor
		List<Device> lightSensors = Device.findDevicesByCategory(allDevices, Category.LIGHT_SENSOR);
		allSensors.addAll(lightSensors);
		
		// Search for Power Meter Sensor
		List<Device> powerMeterSensors = Device.findDevicesByCategory(allDevices, Category.POWER_METER);
		allSensors.addAll(powerMeterSensors);

		//humidity sensor
		List<Device> gosp_humidity_actual_valve = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP_PUMP_VALVE);
		allSensors.addAll(gosp_humidity_actual_valve);
		
		//temp sensor
		List<Device> goap_pump_system_power = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP_PUMP_SYSTEM_POWER);
		allSensors.addAll(goap_pump_system_power);
		
		return allSensors;
	}
	
	@Override
	protected View renderDevice(Device device) {
		View view = getLayoutInflater().inflate(R.layout.sensor_item, null);
		setDeviceNameAndState(view, device);
		
		TextView valueView = (TextView) view.findViewById(R.id.text_sensor_value);

		String keyName = null;
		int keyText = 0;
		// The two pump categories reuse the humidity and temperature keys and labels.
		switch (device.category) {
			case Category.HUMIDITY_SENSOR:
				keyName = "humidity";
				keyText = R.string.humidity;
				break;
				
			case Category.TEMPERATURE_SENSOR:
				keyName = "temperature";
				keyText = R.string.temperature;
				break;
				
			case Category.LIGHT_SENSOR:
				keyName = "light";
				keyText = R.string.light;
				break;

			case Category.POWER_METER:
				keyName = "watts";
				keyText = R.string.watts;
				break;
				
			case Category.CLIMATE_GOAP_PUMP_VALVE:
				keyName = "humidity";
				keyText = R.string.humidity;
				break;
				
			case Category.CLIMATE_GOAP_PUMP_SYSTEM_POWER:
				keyName = "temperature";
				keyText = R.string.temperature;
				break;
				
			default:
				break;
		}
		// A device that lacks the setting for its category shows the value "0".
		String keyValue = "0";
		if (keyName != null && device.settings.containsKey(keyName)) {
			keyValue = device.settings.get(keyName);
		}
		
		// The text is the label, a colon and the raw value; for example, a humidity setting of
		// "45" appears as the humidity label followed by ": 45".
		String value = getResources().getString(keyText)+ ": " + keyValue;
		valueView.setText(value);
		
		return view;
	}
	
        
}
