/*
 * Builds the climate tab's device list and one interactive row view for each climate-related
 * device, and sends the user's changes to the engine object returned by
 * PollLoop.getInstance().GetEngine(). getDeviceList gathers devices from the PollLoop singleton's
 * device map in a fixed order of categories. renderDevice then picks a layout and a set of
 * controls from device.category. Each control's handler runs BackEnd.sendServiceActionWithResponse
 * on a new Thread and posts results back with runOnUiThread: showAlertFromThread when the response
 * starts with "ERROR", and a progress-hiding Runnable afterwards. Fields such as errorMessage,
 * firstTimeDisplayed, iconIsNull, defaultString and remotechIcon are shared by every row and
 * written by those threads, so a later render reads state left by an earlier command. Status
 * images come from DatabaseHandler.getIcon with built-in drawables as fallback, and tapping an
 * image opens an icon picker grid.
 */
package com.zenroza.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LightsTabClimateActivity extends DeviceViewActivity {

    /**
     * Engine mode tokens, index-aligned with MODES_VALUE. The radio at index i shows
     * MODES_VALUE[i] as its text and carries MODES[i] as its hint, and the hint is what is later
     * sent as NewModeTarget. Reordering one array without the other would send a different mode
     * from the one the user tapped.
     */
    private static final String[] MODES = {"Off", "AutoChangeOver", "CoolOn", "HeatOn" };
    private static final String[] MODES_REMOTEC = {"Off", "CoolOn", "HeatOn"};
    /**
     * Mode tokens for the CLIMATE_GOAP radio group, read at the same index as MODES_VALUE_GOAP.
     * The radio loop walks MODES_VALUE_GOAP and indexes this array with the same i, so this array
     * must be at least as long as that one.
     */
    private static final String[] MODES_GOAP = {"Off", "HeatOn"};
    private static final String[] MODES_GOAP_HUMIDITY_TERMOSTAT = {"Off", "HeatOn"};
    private static final String[] MODES_FAN = {"Off", "Auto"};
    /**
     * Text of the last error response from a worker thread. It is assigned just before
     * showAlertFromThread is posted, so the UI-thread Runnable reads the message that triggered
     * it. One field serves every row, so a later failure overwrites an earlier one.
     */
    private String errorMessage = "";
    /**
     * Created in onCreate. The icon lookups in renderDevice test it for null before calling
     * getIcon.
     */
    private DatabaseHandler db;
    
    /**
     * Localized labels shown on the mode radios. The English literals here stand only until
     * getDeviceList replaces them with string resources. The array must keep the same length and
     * order as MODES, because the radio loop reads both at each index.
     */
    private String[] MODES_VALUE = {"Off", "Auto", "Cool", "Heat"};
    private String[] MODES_VALUE_REMOTEC = {"Off", "Cool", "Heat"};
    /**
     * Two labels, Off and Heat, shown on the CLIMATE_GOAP radios next to the MODES_GOAP token at
     * the same index.
     */
    private String[] MODES_VALUE_GOAP = {"Off", "Heat"};
    private String[] MODES_VALUE_GOAP_HUMIDITY_TERMOSTAT = {"Off", "Heat"};
    /**
     * Shared 0/1 flag. Every command thread below sets it to 1 after its request returns, whether
     * or not the request failed. The CLIMATE_REMOTEC and CLIMATE_MICROVENT renders set it back to
     * 0 once a device's comment equals its name plus ": Transmit was ok". While it is 1 without
     * that comment, those renders skip the iconStatus-based icon choice.
     */
    private int firstTimeDisplayed = 0;
    /**
     * Holds only the literals "Yes" or "No" and is compared with ==. That works because every
     * assignment in this class uses a string literal, and Java interns literals, so equal literals
     * are the same object.
     */
    private String iconIsNull = "Yes";
    /**
     * Drawable name used by the air-conditioner fallback image. It is a field, not a local, so
     * when a render skips the iconStatus choice it redraws whatever name the last render of any
     * such row left here.
     */
    public String defaultString = "ac_off_v2";
    /**
     * Icon name from the latest DatabaseHandler.getIcon call in the CLIMATE_REMOTEC or
     * CLIMATE_MICROVENT branch. Null means the database gave no icon, and the built-in drawables
     * are used instead.
     */
    private String remotechIcon = null;
    /**
     * Grid inside the most recently opened icon picker dialog. Each image tap that opens a picker
     * replaces it.
     */
    GridView gridView;
    /**
     * Reassigned from getLayoutInflater() at the top of each category branch. The same inflater is
     * handed to IconAdapter when an icon picker opens.
     */
    LayoutInflater inflater;
    /**
     * Numeric "humidity" reading of a valve device, 0 when the key is missing. It selects the
     * valve image and is the value passed to getIcon.
     */
    double valueIcon = 0;
    /**
     * Shows the shared errorMessage as an alert on the UI thread. A message starting with "ERROR"
     * loses its first six characters, the five-letter prefix plus one separator: "ERROR:Busy" is
     * shown as "Busy". Any other text is shown whole.
     */
    final Runnable showAlertFromThread = new Runnable() {
        public void run() {
            if (errorMessage.startsWith("ERROR")) {
                errorMessage = errorMessage.substring(6);
            }
            showAlert("ERROR", "" + errorMessage);
        }
    };
    /**
     * Creates the DatabaseHandler with getParent(), the activity that hosts this one, instead of
     * this. getParent() is also the context used below for dialogs and toasts. renderDevice only
     * does icon lookups when db is set, so it relies on onCreate having run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHandler(getParent());
    }
	/**
	 * Returns the devices this tab renders, concatenated category by category in the order below.
	 * The result lists every device of the first category, then the second, and so on, each group
	 * in the order findDevicesByCategory returns it. It also refreshes the mode label arrays
	 * first, so radios built later in renderDevice show localized text only if this method ran
	 * before them.
	 */
	@Override
	protected List<Device> getDeviceList() {
		 // A fresh array is built on each call rather than writing into the old one. The index
		 // order Off, Auto, Cool, Heat must match MODES.
		 MODES_VALUE = new String[4];
		 MODES_VALUE[0] = getResources().getString(R.string.off);
		 MODES_VALUE[1] = getResources().getString(R.string.auto);
		 MODES_VALUE[2] = getResources().getString(R.string.cool);
		 MODES_VALUE[3] = getResources().getString(R.string.heat);
		 
		 // Three labels in the order Off, Cool, Heat, the same order as MODES_REMOTEC.
		 MODES_VALUE_REMOTEC = new String[3];
		 MODES_VALUE_REMOTEC[0] = getResources().getString(R.string.off);
		 MODES_VALUE_REMOTEC[1] = getResources().getString(R.string.cool);
		 MODES_VALUE_REMOTEC[2] = getResources().getString(R.string.heat);
		 
		 // Two labels, Off and Heat, read by the CLIMATE_GOAP radio loop together with MODES_GOAP
		 // at the same index.
		 MODES_VALUE_GOAP = new String[2];
		 MODES_VALUE_GOAP[0] = getResources().getString(R.string.off);
		 MODES_VALUE_GOAP[1] = getResources().getString(R.string.heat);

		
		// Accumulator for every category below. A category with no devices adds nothing, so an
		// installation without climate devices returns an empty list rather than null.
		List<Device> allSensors = new ArrayList<Device>();

		// The device map held by the PollLoop singleton, keyed by Integer. Every category lookup
		// below filters this one map.
		Map<Integer, Device> allDevices = PollLoop.getInstance().getDevices();

		// Each category is queried on its own and appended. Moving one of these blocks changes the
		// position of that category's devices in the returned list.
		List<Device> thermo = Device.findDevicesByCategory(allDevices, Category.CLIMATE);
		allSensors.addAll(thermo);

		List<Device> thermo_danfoss = Device.findDevicesByCategory(allDevices, Category.CLIMATE_DANFOSS);
		allSensors.addAll(thermo_danfoss);

		List<Device> thermo_horstmann_IO = Device.findDevicesByCategory(allDevices, Category.CLIMATE_HORSTMANN_IO);
		allSensors.addAll(thermo_horstmann_IO);

		List<Device> thermo_horstmann_wall = Device.findDevicesByCategory(allDevices, Category.CLIMATE_HORSTMANN_WALL);
		allSensors.addAll(thermo_horstmann_wall);

		List<Device> thermo_remotec = Device.findDevicesByCategory(allDevices, Category.CLIMATE_REMOTEC);
		allSensors.addAll(thermo_remotec);

		List<Device> thermo_goap = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP);
		allSensors.addAll(thermo_goap);

        // Humidity and temperature controller categories of the pump. renderDevice draws both with
        // the goap_pump_item layout and tells them apart by category.
        List<Device> thermo_goap_pump_humy = Device.findDevicesByCategory(allDevices, Category.CLIAMTE_GOAP_PUMP_HIMIDITY_CLIMATE);
        allSensors.addAll(thermo_goap_pump_humy);

        List<Device> thermo_goap_pump_temp = Device.findDevicesByCategory(allDevices, Category.CLIAMTE_GOAP_PUMP_TEMPERATURE_CLIMATE);
        allSensors.addAll(thermo_goap_pump_temp);

        // The alarm, valve, mode, on/off, state, fan, system power and system state categories
        // each get their own branch or shared branch in renderDevice.
        List<Device> thermo_goap_pump_alarm = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP_PUMP_ALARM);
        allSensors.addAll(thermo_goap_pump_alarm);

        List<Device> thermo_goap_pump_valve = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP_PUMP_VALVE);
        allSensors.addAll(thermo_goap_pump_valve);

        List<Device> thermo_goap_pump_mode = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP_PUMP_MODE);
        allSensors.addAll(thermo_goap_pump_mode);

        List<Device> thermo_goap_pump_onoff = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP_PUMP_ONOFF);
        allSensors.addAll(thermo_goap_pump_onoff);

        List<Device> thermo_goap_pump_state = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP_PUMP_STATE);
        allSensors.addAll(thermo_goap_pump_state);

        List<Device> thermo_goap_pump_fan = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP_PUMP_FAN);
        allSensors.addAll(thermo_goap_pump_fan);

        List<Device> thermo_goap_pump_system_power = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP_PUMP_SYSTEM_POWER);
        allSensors.addAll(thermo_goap_pump_system_power);

        List<Device> thermo_goap_pump_system_state = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP_PUMP_SYSTEM_STATE);
        allSensors.addAll(thermo_goap_pump_system_state);

        // Plain TEMPERATURE_SENSOR devices are also gathered here. renderDevice gives them a
        // read-only row with a fixed " °C" suffix.
        List<Device> thermo_goap_pump_temperature = Device.findDevicesByCategory(allDevices, Category.TEMPERATURE_SENSOR);
        allSensors.addAll(thermo_goap_pump_temperature);

        List<Device> thermo_goap_climate_thermostat = Device.findDevicesByCategory(allDevices, Category.CLIMATE_GOAP_THERMOSTAT);
        allSensors.addAll(thermo_goap_climate_thermostat);

        // CLIMATE_MICROVENT devices are appended last, so they come at the end of the returned
        // list.
        List<Device> microvent_climate_thermostat = Device.findDevicesByCategory(allDevices, Category.CLIMATE_MICROVENT);
        allSensors.addAll(microvent_climate_thermostat);


		// The caller owns this list. It is a new ArrayList built on each call.
		return allSensors;
	}

	/**
	 * Builds the row view for one device by branching on device.category. Each branch inflates its
	 * own layout, fills labels from device.settings strings, and wires handlers that send commands
	 * on background threads. The result is null when no branch matches. Most branches catch
	 * Exception and print it, so a failure partway through returns a view whose later controls
	 * were never wired.
	 */
	@Override
	protected View renderDevice(final Device device) {
		// Stays null unless one of the category branches below inflates a layout.
		View view = null;
    	// Valve devices reuse the temperature sensor row. Their "humidity" setting is read as an
    	// opening percentage, both for the image and for the "%" label.
    	if (device.category == Category.CLIMATE_GOAP_PUMP_VALVE) {
            inflater = getLayoutInflater();
    		view = inflater.inflate(R.layout.temperature_sensor_item, null);
    		ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
            ImageView device_info_image = (ImageView) view.findViewById(R.id.device_info_image);
            // Placeholder image. It is replaced below by either the database icon or a
            // percentage-based valve drawable.
            device_status_image.setImageResource(R.drawable.device_default);
            String icon = null;
            if (db != null && device != null) {
                Settings settings = Settings.getInstance();
                // The numeric reading is parsed before the lookup because getIcon takes a number.
                // A value that is not a number throws NumberFormatException here, and this branch
                // has no try block around it.
                valueIcon = device.settings.containsKey("humidity") ? Double.parseDouble(device.settings.get("humidity")) : 0;
                // getIcon is keyed by device id, the last access point from Settings, the numeric
                // value, and both the old and current category. It returns a drawable name or
                // null.
                icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), valueIcon, device.oldCategory, device.category);
                device_info_image.setVisibility(View.GONE);
            }
            if (icon != null) {
                // getIdentifier resolves the stored drawable name at runtime and returns 0 when no
                // drawable has that name.
                int resId = getResources().getIdentifier(icon,"drawable",getPackageName());
                device_status_image.setImageResource(resId);
            }
            else {
                // ptr valva pump
			    valueIcon = device.settings.containsKey("humidity") ? Double.parseDouble(device.settings.get("humidity")) : 0;
                // The thresholds are inclusive upper bounds. 0 shows the closed valve, values
                // above 0 up to 25 the 25% image, up to 50 the 50% image, up to 75 the 75% image,
                // and anything higher the full one. For example, 40 fails the 0 and 25 tests and
                // stops at valve_50_v2. Negative readings fall into the 25% case.
                if (valueIcon == 0) {
                    device_status_image.setImageResource(R.drawable.valve_0_v1);
                }
                else if (valueIcon <= 25) {
                    device_status_image.setImageResource(R.drawable.valve_25_v2);
                }
                else if (valueIcon <= 50) {
                    device_status_image.setImageResource(R.drawable.valve_50_v2);
                }
                else if (valueIcon <= 75) {
                    device_status_image.setImageResource(R.drawable.valve_75_v2);
                }
                else {
                    device_status_image.setImageResource(R.drawable.valve_100_v2);
                }
            }
            device_info_image.setVisibility(View.GONE);
    		// Fills the shared name and state views of the row layout from the device.
    		setDeviceNameAndState(view, device);
    		TextView temp_value = (TextView) view.findViewById(R.id.value_text);
    		// The label uses the raw setting string rather than valueIcon. A reading of "42.5"
    		// shows as "42.5%", and a missing key shows "0%".
    		String val = device.settings.get("humidity");
    		if (val == null) {
    			val = "0";
    		}
    		temp_value.setText(val+"%");
    	}else if (device.category == Category.CLIMATE_GOAP_PUMP_ALARM) {
    		inflater = getLayoutInflater();
    		view = inflater.inflate(R.layout.security_sensor_item, null);
    		setDeviceNameAndState(view, device);
    		// A missing or non-integer "tripped" leaves trip at 0, meaning not tripped. Only the
    		// exact value 1 counts as tripped; 2 or -1 do not.
    		int trip = 0;
    		if (device.settings.containsKey("tripped")) {
    			try {
    				trip = Integer.parseInt(device.settings.get("tripped"));
    			}
    			catch(NumberFormatException e) {

    			}
    		}
    		boolean triped = trip == 1;
    		// The same tripped state as the int 1 or 0, because it is passed to getIcon as the
    		// lookup value.
    		int tripped = 0;
    		if (triped == true)
    		{
    			tripped =1;	
    		}

    		// Text is cleared for the on, off and current states, so only the drawable background
    		// is visible.
    		ToggleButton armButton = (ToggleButton)view.findViewById(R.id.buttonSwitch);
    		armButton.setTextOff("");
            armButton.setTextOn("");
            armButton.setText("");    		
    		int arm = 0;
    		// The background is chosen only when "armed" parses. 1 draws sensor_armed and any
    		// other integer draws sensor_bypassed. A missing or bad value keeps the layout's
    		// default background, and armed stays false.
    		if (device.settings.containsKey("armed")) {
    			try {
    				arm = Integer.parseInt(device.settings.get("armed"));
    				if(arm == 1){
    					armButton.setBackgroundResource(R.drawable.sensor_armed);
    				}
    				else{
    					armButton.setBackgroundResource(R.drawable.sensor_bypassed);	
    				}
    			}
    			catch(NumberFormatException e) {

    			}
    		}
    		// Captured once at render time. The click handler below sends the opposite of this
    		// value, so a second tap only toggles back after the row is rendered again from fresh
    		// settings.
    		final boolean armed = arm == 1;
    		armButton.setChecked(armed);

    		ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
    		String icon = null;
            if (db != null && device != null) {
                Settings settings = Settings.getInstance();
                // The lookup value is the int tripped flag, so the database can hold separate
                // icons for the tripped and idle states.
                icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), tripped, device.oldCategory, device.category);
            }
            if (icon != null) {
                int resId = getResources().getIdentifier(icon,"drawable",getPackageName());
                device_status_image.setImageResource(resId);
            }
    		// Whatever icon came from the database, the image ends as alarm_on when tripped and
    		// alarm_off otherwise.
    		if (device.category == Category.CLIMATE_GOAP_PUMP_ALARM) {   			
    			if(triped == true){
    				
    				device_status_image.setImageResource(R.drawable.alarm_on);
    			}
    			else{
    				
    				device_status_image.setImageResource(R.drawable.alarm_off);
    			}
    		}

            // Tapping the status image lists every icon stored for this device's old and current
            // category. With two or more it opens a grid dialog whose IconAdapter receives the
            // device, the access point and the dialog. With zero or one it only shows the no-icons
            // toast.
            device_status_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> allIcons = db.getAllIconsOfOldCategory(device.oldCategory, device.category);
                    if (allIcons.size() > 1) {
                        final Dialog dialog = new Dialog(getParent());
                        dialog.setContentView(R.layout.grid_view_icon);
                        gridView = (GridView) dialog.findViewById(R.id.grid_view_icons);
                        Settings settings = Settings.getInstance();
                        IconAdapter adapter = new IconAdapter(inflater, device.id, device.oldCategory, device.category, device.name, allIcons,
                                getParent(), settings.getLastPkAccessPoint(), dialog);
                        gridView.setAdapter(adapter);
                        dialog.show();
                    }
                    else {
                        Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
                    }
                }
            });

    		final ProgressBar progressLoading = (ProgressBar) view.findViewById(R.id.progress_loading);
    		// Posted from the worker thread. Views may only be changed on the UI thread, which is
    		// why the spinner is hidden through runOnUiThread rather than directly.
    		final Runnable hideProgressIconTask = new Runnable() {

                @Override
                public void run() {
                    progressLoading.setVisibility(View.GONE);
                }
            };
    		
    		armButton.setTextOff("");
            armButton.setTextOn("");
            
    		armButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The network check runs on the UI thread before any thread is started. When
                	// offline, only the error is shown and no request is made.
                	if (!isOnline()) {
                		showNetworkError(false);
                	}
                	else {
                		// The spinner stays visible until hideProgressIconTask runs. A
                		// ToggleButton has already flipped itself by the time onClick runs, so the
                		// following line puts it back to the render-time armed value; the visible
                		// state changes only when new settings are rendered.
                		progressLoading.setVisibility(View.VISIBLE);
                		((ToggleButton)v).setChecked(armed);
                		// The request runs on its own thread because Android does not allow
                		// network calls on the main thread. The variableset action writes the
                		// Armed variable to the opposite of armed: armed true sends Value=0, and
                		// false sends Value=1.
                		Thread thread = new Thread() {
                			@Override
                			public void run() {
                				String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
                						"variableset", "urn:micasaverde-com:serviceId:SecuritySensor1", "",
                						"DeviceNum=" + device.id + "&Variable=Armed" + "&Value="+ (armed ? "0" : "1") );

                				// A response beginning with "ERROR" is stored in the shared field
                				// and shown through showAlertFromThread. The spinner is hidden in
                				// every case, success or failure.
                				if (response.startsWith("ERROR")) 
                				{

                					errorMessage = response;
                					runOnUiThread(showAlertFromThread);
                				}

                				runOnUiThread(hideProgressIconTask);
                			};
                		};
                		thread.start();
                	}
                }
            });
    	} 
    	else if (device.category == Category.TEMPERATURE_SENSOR) {
    		try {
    			inflater = getLayoutInflater();
    			view = inflater.inflate(R.layout.temperature_sensor_item, null);
    			final View progressView = view.findViewById(R.id.progress_loading);
    			ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
                ImageView device_info_image = (ImageView) view.findViewById(R.id.device_info_image);
                device_status_image.setImageResource(R.drawable.device_default);
    			setDeviceNameAndState(view, device);
    			device_status_image.setImageResource(R.drawable.temperature_30);
                device_info_image.setVisibility(View.GONE);
                setDeviceNameAndState(view, device);
    			TextView temp_value = (TextView) view.findViewById(R.id.value_text);
    			// The value is shown exactly as stored; no number parsing happens in this branch.
    			String val = device.settings.get("temperature");
    			if (val == null) {
    				val = "0";
    			}
    			// The unit suffix is always " °C" here, while most other rows append the unit
    			// letter from the engine's getTemperature().
    			temp_value.setText(val+" °C");
    		}catch (Exception e) {
    			System.out.println("ERROR Temperature sensor: "+ e.toString());
			}
        } else if (device.category == Category.CLIMATE_GOAP_PUMP_FAN) {
        	try {
            	inflater = getLayoutInflater();
    			view = inflater.inflate(R.layout.horstmann_wall_layout, null);
    			final View progressView;
    			progressView = view.findViewById(R.id.progress_loading);
    			ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
    			final Runnable hideProgressTask = new Runnable() {
    				public void run() {
    					progressView.setVisibility(View.GONE);
    				}
    			};	
    			setDeviceNameAndState(view, device);
    			device_status_image.setImageResource(R.drawable.fan_25);
    			// Utils.isEmpty turns a missing or empty setpoint into "0" before it becomes the
    			// button text.
    			String heatsp = device.settings.get("heatsp");
    			if (Utils.isEmpty(heatsp)) {
    				heatsp = "0";
    			}
    			String currenttemp = device.settings.get("temperature");
    			if (Utils.isEmpty(currenttemp)) {
    				currenttemp = "0";
    			}
    			TextView textCurTemp = (TextView) view.findViewById(R.id.textCurrentTemp);
    			textCurTemp.setText(currenttemp);
    			final Button buttonHeat = (Button) view.findViewById(R.id.buttonHeat);
    			// The button text has no unit suffix in this row, so the picker below can match it
    			// exactly against its plain numbers and preselect the current setpoint.
    			buttonHeat.setText(heatsp);
    			buttonHeat.setOnClickListener(new View.OnClickListener() {
    				// Evaluated once, when the listener is created, so the unit seen by this
    				// picker is the one the engine reported at render time.
    				private boolean isCelsius = "C".equalsIgnoreCase(PollLoop.getInstance().GetEngine().getTemperature());
    				// Kept in the listener, not in onClick, so it survives between clicks. When
    				// the button text matches no entry, the dialog preselects the index found on
    				// an earlier click. -1 means no item is checked.
    				int selectedIndex = -1;
    				public void onClick(View v) {
    					// Choices run from tempStart up to tempEnd - 1, because the array length
    					// is tempEnd - tempStart. That gives 4 to 28 in Celsius (25 entries) and
    					// 39 to 82 in Fahrenheit (44 entries).
    					int tempStart, tempEnd;
    					if (isCelsius) {
    						tempStart = 4;
    					}
    					else {
    						tempStart = 39;
    					}
    					if (isCelsius) {
    						tempEnd = 29;
    					}
    					else {
    						tempEnd = 83;
    					}
    					final String[] temps = new String[tempEnd - tempStart];
    					for (int i = 0; i < temps.length; i++) {
    						String temp = "" + (tempStart + i);
    						// A plain string comparison. With setpoint "21" in Celsius, index 17
    						// (21 - 4) is preselected. "21.5" or any value outside the range
    						// matches nothing.
    						if (temp.equals(buttonHeat.getText().toString())) {
    							selectedIndex = i;
    						}
    						temps[i] = temp;
    					}
    					AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
    					alert.setTitle(R.string.heat);
    					// A tapped item is sent only when it differs from the button text. The
    					// dialog is dismissed only on the online path; when offline, the error is
    					// shown and the dialog stays open for another try.
    					alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, final int item) {
    							if (!isOnline()) {
    								showNetworkError(false);
    							}
    							else {
    									if (!temps[item].equals(buttonHeat.getText().toString())) {
    									// temps holds only the digit strings built above, so this
    									// parse cannot fail.
    									Integer temp = Integer.parseInt(temps[item]);

    									final Integer finaltemp2send = temp;
    									progressView.setVisibility(View.VISIBLE);
    									Thread thread = new Thread() {
    										@Override
    										public void run() {
    											// lu_action call to SetCurrentSetpoint with the
    											// device id and the chosen number in the query
    											// string. Device 12 with choice 21 gives
    											// "DeviceNum=12&NewCurrentSetpoint=21".
    											String response = BackEnd.sendServiceActionWithResponse(
    													PollLoop.getInstance().GetEngine(),
    													"lu_action",
    													"urn:upnp-org:serviceId:TemperatureSetpoint1_Heat", "SetCurrentSetpoint",
    													"DeviceNum=" + device.id + "&" + "NewCurrentSetpoint=" + String.valueOf(finaltemp2send));
    											if (response.startsWith("ERROR")) 
    											{
    												errorMessage = response;
    												runOnUiThread(showAlertFromThread);
    											}
    											// Marks the device as heating and raises the shared
    											// firstTimeDisplayed flag, even when the response
    											// was an error. The air-conditioner and ventilation
    											// renders read these fields to choose their icons.
    											device.iconStatus = 2;
    											firstTimeDisplayed = 1;
    											runOnUiThread(hideProgressTask);
    										}
    									};
    									thread.start();
    								}
    								dialog.dismiss();
    							}
    						}                                                   
    					});                                                                         
    					alert.show();                           
    				}
    			});
			} catch (Exception e) {
			}
		} else if  (device.category == Category.CLIMATE_GOAP_PUMP_SYSTEM_STATE) {
    		try {
    			inflater = getLayoutInflater();
    			view = inflater.inflate(R.layout.temperature_sensor_item, null);
    			ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
                ImageView device_info_image = (ImageView) view.findViewById(R.id.device_info_image);
                device_status_image.setImageResource(R.drawable.device_default);
    			setDeviceNameAndStateAndPower(view, device);
                setDeviceNameAndState(view, device);
    			device_status_image.setImageResource(R.drawable.flame);
                device_info_image.setVisibility(View.GONE);
                setDeviceNameAndState(view, device);
    			TextView temp_value = (TextView) view.findViewById(R.id.value_text);
    			// A missing key shows "0". The value is not parsed, so any stored text appears as
    			// is.
    			String val = device.settings.get("temperature");
    			if (val == null) {
    				val = "0";
    			}
    			temp_value.setText(val);				
			} catch (Exception e) {
				
			}

		} else if  (device.category == Category.CLIMATE_GOAP_PUMP_SYSTEM_POWER) {
    		try {
    			inflater = getLayoutInflater();
    			view = inflater.inflate(R.layout.horstmann_wall_layout, null);
    			final View progressView = view.findViewById(R.id.progress_loading);
    			ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
    			Runnable hideProgressTask = new Runnable() {
    				public void run() {
    					progressView.setVisibility(View.GONE);
    				}
    			};
    			setDeviceNameAndState(view, device);
    			device_status_image.setImageResource(R.drawable.flame);
    			// The heat setpoint goes on the button without a unit, which lets the picker
    			// preselect a matching entry such as "10" at index 6 in Celsius.
    			String heatsp = device.settings.get("heatsp");
    			if (Utils.isEmpty(heatsp)) {
    				heatsp = "0";
    			}
    			String currenttemp = device.settings.get("temperature");
    			if (Utils.isEmpty(currenttemp)) {
    				currenttemp = "0";
    			}
    			TextView textCurTemp = (TextView) view.findViewById(R.id.textCurrentTemp);
    			// The current value is shown with a percent sign, not the engine's temperature
    			// unit.
    			textCurTemp.setText(currenttemp+" "+"%");
    			Button buttonHeat = (Button) view.findViewById(R.id.buttonHeat);
    			buttonHeat.setText(heatsp);

    			buttonHeat.setOnClickListener(new View.OnClickListener() {
    				private boolean isCelsius = "C".equalsIgnoreCase(PollLoop.getInstance().GetEngine().getTemperature());

    				int selectedIndex = -1;

    				public void onClick(View v) {
    					int tempStart, tempEnd;
    					if (isCelsius) {
    						tempStart = 4;
    					}
    					else {
    						tempStart = 39;
    					}
    					if (isCelsius) {
    						tempEnd = 29;
    					}
    					else {
    						tempEnd = 83;
    					}
    					final String[] temps = new String[tempEnd - tempStart];
    					for (int i = 0; i < temps.length; i++) {
    						String temp = "" + (tempStart + i);
    						if (temp.equals(buttonHeat.getText().toString())) {
    							selectedIndex = i;
    						}
    						temps[i] = temp;
    					}
    					AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
    					alert.setTitle(R.string.heat);
    					alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, final int item) {
    							if (!isOnline()) {
    								showNetworkError(false);
    							}
    							else {
    									if (!temps[item].equals(buttonHeat.getText().toString())) {
    									Integer temp = Integer.parseInt(temps[item]);

    									final Integer finaltemp2send = temp;
    									progressView.setVisibility(View.VISIBLE);
    									Thread thread = new Thread() {
    										@Override
    										public void run() {
    											String response = BackEnd.sendServiceActionWithResponse(
    													PollLoop.getInstance().GetEngine(),
    													"lu_action",
    													"urn:upnp-org:serviceId:TemperatureSetpoint1_Heat", "SetCurrentSetpoint",
    													"DeviceNum=" + device.id + "&" + "NewCurrentSetpoint=" + String.valueOf(finaltemp2send));
    											if (response.startsWith("ERROR")) 
    											{
    												errorMessage = response;
    												runOnUiThread(showAlertFromThread);
    											}
    											device.iconStatus = 2;
    											firstTimeDisplayed = 1;
    											runOnUiThread(hideProgressTask);
    										}
    									};
    									thread.start();
    								}
    								dialog.dismiss();
    							}
    						}                                                   
    					});                                                                         
    					alert.show();                           
    				}
    			});
    		}
    		catch (Exception e) {
			}
    	}
        else if (device.category == Category.CLIMATE_REMOTEC) {
            inflater = getLayoutInflater();
    		view = inflater.inflate(R.layout.remotech_layout, null);
			final View progressView = view.findViewById(R.id.progress_loading);
			ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
			final Runnable hideProgressTask = new Runnable() {
				public void run() {
					progressView.setVisibility(View.GONE);
				}
			};
			
			try {
	    		setDeviceNameAndState(view, device);
	            if (db != null && device != null) {
	                Settings settings = Settings.getInstance();
	                // This first lookup with value 0.0 only tests whether the database has any
	                // icon for this device. A null result sends the render to the built-in
	                // drawables.
	                remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
	                if (remotechIcon == null) {
	                	defaultString = "ac_off_v2"; 
	                	iconIsNull = "Yes";
	                }
	                else
	                	iconIsNull = "No";
	                if (iconIsNull == "No") {	            	
		                // With the flag at 0, the icon is looked up again for the current
		                // iconStatus. iconStatus 2 asks getIcon for value 2.0, and any status
		                // other than 0 or 1 is treated as 2.
		                if (firstTimeDisplayed == 0) {
		                	if (device.iconStatus == 0) {
		                		remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
		                	}
		                	else if (device.iconStatus == 1) {
		                		remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
		                	}
		                	else {
		                		remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 2.0, device.oldCategory, device.category);
		                	}
		                }
		                // After a command the flag is 1, and the icon only switches once the
		                // device's comment equals its name followed by ": Transmit was ok"; then
		                // the flag returns to 0. Until that comment arrives, remotechIcon keeps
		                // the 0.0 lookup from above.
		                if (firstTimeDisplayed == 1 && device.comment.contentEquals(device.name + ": Transmit was ok")) {
		                	if (device.iconStatus == 0) {		            	
		    					remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
		    				}
		    				else if (device.iconStatus == 1) {
		                		remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
		                	}
		                	else {
		                		remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 2.0, device.oldCategory, device.category);
		                	}
		    				firstTimeDisplayed = 0;
		    			}
	                }
	            }
	            // Any non-null name from the database is resolved to a drawable id at runtime and
	            // shown.
	            if (remotechIcon != null) {
	                int resId = getResources().getIdentifier(remotechIcon,"drawable",getPackageName());
	                device_status_image.setImageResource(resId);
	            }
	            else if (iconIsNull == "Yes") {	                       
	            	// Fallback without a database icon. iconStatus 0, 1 and anything else map to
	            	// ac_off_v2, ac_cool_v2 and ac_heat_v2, and the chosen name is stored in
	            	// defaultString. For example, iconStatus 1 with the flag at 0 shows
	            	// ac_cool_v2.
	            	if (firstTimeDisplayed == 0) {
		    			if (device.iconStatus == 0) {
		    				device_status_image.setImageResource(R.drawable.ac_off_v2);
		    				defaultString = "ac_off_v2"; 
		    			}
		    			else if (device.iconStatus == 1) {
		    				device_status_image.setImageResource(R.drawable.ac_cool_v2);
		    				defaultString = "ac_cool_v2"; 
		    			}
		    			else {
		    				device_status_image.setImageResource(R.drawable.ac_heat_v2);
		    				defaultString = "ac_heat_v2"; 
		    			}	            				
				    }
	            	else {
		    			// With the flag at 1 and no confirmation yet, nothing is chosen here, so
		    			// defaultString keeps the name left by an earlier render of any row.
		    			if (firstTimeDisplayed == 1 && device.comment.contentEquals(device.name + ": Transmit was ok")) {
		    				if (device.iconStatus == 0) {
		    					device_status_image.setImageResource(R.drawable.ac_off_v2);
		    					defaultString = "ac_off_v2";
		    				}
		    				else if (device.iconStatus == 1) {
		    					device_status_image.setImageResource(R.drawable.ac_cool_v2);
		    					defaultString = "ac_cool_v2";
		    				}
		    				else {
		    					device_status_image.setImageResource(R.drawable.ac_heat_v2);
		    					defaultString = "ac_heat_v2";
		    				}
		    				firstTimeDisplayed = 0;
		    			}
	            	}
		    		 // The image is set again by name from defaultString. When the branch above
		    		 // chose nothing, this is the only step that draws an image.
		    		 int resId = getResources().getIdentifier(defaultString,"drawable",getPackageName());
		             device_status_image.setImageResource(resId);
	             }
	    	
	    		// All three mode buttons start with their off backgrounds. A click switches only
	    		// the pressed button to its on drawable and leaves the others unchanged.
	    		final Button bClimateOff = (Button) view.findViewById(R.id.bClimateOff);
	    		final String m_off = "Off";
	    		bClimateOff.setBackgroundResource(R.drawable.ac_button_off);
	    		final Button bClimateCool = (Button) view.findViewById(R.id.bClimateCool);

	    		final String m_cool = "CoolOn";
	    		bClimateCool.setBackgroundResource(R.drawable.cool_button_off);
	    		final Button bClimateHeat = (Button) view.findViewById(R.id.bClimateHeat);
	    		final String m_heat = "HeatOn";
	    		bClimateHeat.setBackgroundResource(R.drawable.heat_button_off);
	    		final Button buttonHeat = (Button) view.findViewById(R.id.buttonHeat);
	    		final Button buttonCool = (Button) view.findViewById(R.id.buttonCool);
	    		String mode = device.settings.get("mode");
	    		if(Utils.isEmpty(mode))
	    		{	
	    		}
	    		// Each mode button sends HVAC_UserOperatingMode1 SetModeTarget with a fixed token:
	    		// CoolOn here, Off and HeatOn below. It then records the matching iconStatus for
	    		// the next render of this row.
	    		bClimateCool.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {

	    				if (!isOnline()) {
	    					showNetworkError(false);
	    				}
	    				else {
	    					bClimateCool.setBackgroundResource(R.drawable.cool_button_on);
	    					Thread thread = new Thread() {
	    						@Override
	    						public void run() {
	    							String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
	    									"lu_action",
	    									"urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
	    									"DeviceNum=" + device.id + "&" + "NewModeTarget=" + m_cool );
	    							if (response.startsWith("ERROR")) 
	    							{
	    								errorMessage = response;
	    								runOnUiThread(showAlertFromThread);
	    							}
	    							// 1 means cool. The next render uses it to pick ac_cool_v2 or
	    							// the database icon for value 1.0, once the transmit
	    							// confirmation has arrived.
	    							device.iconStatus = 1;
	    							firstTimeDisplayed = 1;
	    							runOnUiThread(hideProgressTask);
	    						}
	    					};
	    					thread.start();
	    				}
	    			}
	    		});

	    		bClimateOff.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				if (!isOnline()) {
	    					showNetworkError(false);
	    				}
	    				else {
	    					bClimateOff.setBackgroundResource(R.drawable.ac_button_on);
	    					Thread thread = new Thread() {
	    						@Override
	    						public void run() {
	    							String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
	    									"lu_action",
	    									"urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
	    									"DeviceNum=" + device.id + "&" + "NewModeTarget=" + m_off);	
	    							if (response.startsWith("ERROR")) 
	    							{
	    								errorMessage = response;
	    								runOnUiThread(showAlertFromThread);
	    							}
	    							// 0 means off, mapped to ac_off_v2 or the database icon for
	    							// value 0.0 on the next qualifying render.
	    							device.iconStatus = 0;
	    							firstTimeDisplayed = 1;
	    							runOnUiThread(hideProgressTask);

	    						}
	    					};
	    					thread.start();
	    				}
	    			}
	    		});

	    		bClimateHeat.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				if (!isOnline()) {
	    					showNetworkError(false);
	    				}
	    				else {
	    					bClimateHeat.setBackgroundResource(R.drawable.heat_button_on);
	    					Thread thread = new Thread() {
	    						@Override
	    						public void run() {
	    							String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
	    									"lu_action",
	    									"urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
	    									"DeviceNum=" + device.id + "&" + "NewModeTarget=" + m_heat );
	    							if (response.startsWith("ERROR")) 
	    							{
	    								errorMessage = response;
	    								runOnUiThread(showAlertFromThread);
	    							}
	    							// 2 means heat, mapped to ac_heat_v2 or the database icon for
	    							// value 2.0.
	    							device.iconStatus = 2;
	    							firstTimeDisplayed = 1;
	    							runOnUiThread(hideProgressTask);
	    						}
	    					};
	    					thread.start();
	    				}
	    			}
	    		});
	    		String currenttemp = device.settings.get("temperature");
	    		if (Utils.isEmpty(currenttemp)) {
	    			currenttemp = "0";
	    		}
	    		TextView textCurTemp = (TextView) view.findViewById(R.id.textCurrentTemp);
	    		// The unit letter comes from the engine's getTemperature(), so "21" with a Celsius
	    		// engine reads "21 °C".
	    		textCurTemp.setText(currenttemp+" °"+PollLoop.getInstance().GetEngine().getTemperature());
	    		String heatsp = device.settings.get("heatsp");
	    		if (Utils.isEmpty(heatsp)) {
	    			heatsp = "0";
	    		}
	    		// Shows the heat setpoint with the engine's unit, or "0" when the setting is
	    		// missing or empty.
	    		buttonHeat.setText(heatsp+" °"+PollLoop.getInstance().GetEngine().getTemperature());

	    		buttonHeat.setOnClickListener(new View.OnClickListener() {
	    			private boolean isCelsius = "C".equalsIgnoreCase(PollLoop.getInstance().GetEngine().getTemperature());

	    			int selectedIndex = -1;

	    			// The air-conditioner picker offers 17 to 31 in Celsius (15 entries) or 62 to
	    			// 87 in Fahrenheit (26 entries), with the upper bound exclusive.
	    			public void onClick(View v) {
	    				int tempStart, tempEnd;
	    				if (isCelsius) {
	    					tempStart = 17;
	    				}
	    				else {
	    					tempStart = 62;
	    				}
	    				if (isCelsius) {
	    					tempEnd = 32;
	    				}
	    				else {
	    					tempEnd = 88;
	    				}
	    				final String[] temps = new String[tempEnd - tempStart];
	    				for (int i = 0; i < temps.length; i++) {
	    					String temp = "" + (tempStart + i);
	    					if (temp.equals(buttonHeat.getText().toString())) {
	    						selectedIndex = i;
	    					}
	    					temps[i] = temp;
	    				}
	    				AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
	    				alert.setTitle(R.string.heat);
	    				alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, final int item) {
	    						if (!isOnline()) {
	    							showNetworkError(false);
	    						}
	    						else {
	    								// Only a value different from the button text is sent.
	    								// Either way, the online path closes the dialog.
	    								if (!temps[item].equals(buttonHeat.getText().toString())) {
	    								Integer temp = Integer.parseInt(temps[item]);

	    								final Integer finaltemp2send = temp;
	    								progressView.setVisibility(View.VISIBLE);
	    								Thread thread = new Thread() {
	    									@Override
	    									public void run() {
	    										String response = BackEnd.sendServiceActionWithResponse(
	    												PollLoop.getInstance().GetEngine(),
	    												"lu_action",
	    												"urn:upnp-org:serviceId:TemperatureSetpoint1_Heat", "SetCurrentSetpoint",
	    												"DeviceNum=" + device.id + "&" + "NewCurrentSetpoint=" + String.valueOf(finaltemp2send));
	    										if (response.startsWith("ERROR")) 
	    										{
	    											errorMessage = response;
	    											runOnUiThread(showAlertFromThread);
	    										}
	    										// A heat setpoint change also marks the device as
	    										// heating, so a later confirmed render shows the
	    										// heat icon.
	    										device.iconStatus = 2;
	    			    						firstTimeDisplayed = 1;
	    										runOnUiThread(hideProgressTask);
	    									}
	    								};
	    								thread.start();
	    							}
	    							dialog.dismiss();
	    						}
	    					}                                                   
	    				});                                                                         
	    				alert.show();                           
	    			}
	    		});	
	    		// The cool setpoint follows the same pattern as heat: "0" when missing, the
	    		// engine's unit appended, and the same 17 to 31 °C or 62 to 87 °F range.
	    		String coolsp = device.settings.get("coolsp");
	    		if (Utils.isEmpty(coolsp)) {
	    			coolsp = "0";
	    		}
	    		buttonCool.setText(coolsp+" °"+PollLoop.getInstance().GetEngine().getTemperature());

	    		buttonCool.setOnClickListener(new View.OnClickListener() {
	    			private boolean isCelsius = "C".equalsIgnoreCase(PollLoop.getInstance().GetEngine().getTemperature());

	    			int selectedIndex = -1;

	    			public void onClick(View v) {
	    				int tempStart, tempEnd;
	    				if (isCelsius) {
	    					tempStart = 17;
	    				}
	    				else {
	    					tempStart = 62;
	    				}
	    				if (isCelsius) {
	    					tempEnd = 32;
	    				}
	    				else {
	    					tempEnd = 88;
	    				}
	    				final String[] temps = new String[tempEnd - tempStart];
	    				for (int i = 0; i < temps.length; i++) {
	    					String temp = "" + (tempStart + i);
	    					if (temp.equals(buttonCool.getText().toString())) {
	    						selectedIndex = i;
	    					}
	    					temps[i] = temp;
	    				}
	    				AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
	    				alert.setTitle(R.string.cool);
	    				alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, final int item) {
	    						if (!isOnline()) {
	    							showNetworkError(false);
	    						}
	    						else {
	    								if (!temps[item].equals(buttonCool.getText().toString())) {
	    								Integer temp = Integer.parseInt(temps[item]);

	    								final Integer finaltemp2send = temp;
	    								progressView.setVisibility(View.VISIBLE);
	    								Thread thread = new Thread() {
	    									@Override
	    									public void run() {
	    										// Cool setpoints go to TemperatureSetpoint1_Cool,
	    										// and the thread sets iconStatus to 1 instead of 2.
	    										String response = BackEnd.sendServiceActionWithResponse(
	    												PollLoop.getInstance().GetEngine(),
	    												"lu_action",
	    												"urn:upnp-org:serviceId:TemperatureSetpoint1_Cool", "SetCurrentSetpoint",
	    												"DeviceNum=" + device.id + "&" + "NewCurrentSetpoint=" + String.valueOf(finaltemp2send));
	    										if (response.startsWith("ERROR")) 
	    										{
	    											errorMessage = response;
	    											runOnUiThread(showAlertFromThread);
	    										}
	    										device.iconStatus = 1;
	    			    						firstTimeDisplayed = 1;
	    										runOnUiThread(hideProgressTask);
	    									}
	    								};
	    								thread.start();
	    							}
	    							dialog.dismiss();
	    						}
	    					}                                                   
	    				});                                                                         
	    				alert.show();                           
	    			}
	    		});		
	    		
	            // The picker works as in the alarm row and also sets iconIsNull to "No". The next
	            // render of this row recomputes iconIsNull from its own getIcon result before
	            // using it.
	            device_status_image.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    List<String> allIcons = db.getAllIconsOfOldCategory(device.oldCategory, device.category);
	                    if (allIcons.size() > 1) {
	                        final Dialog dialog = new Dialog(getParent());
	                        dialog.setContentView(R.layout.grid_view_icon);
	                        gridView = (GridView) dialog.findViewById(R.id.grid_view_icons);
	                        Settings settings = Settings.getInstance();
	                        IconAdapter adapter = new IconAdapter(inflater, device.id, device.oldCategory, device.category, device.name, allIcons,
	                                getParent(), settings.getLastPkAccessPoint(), dialog);
	    	                iconIsNull = "No";
	                        gridView.setAdapter(adapter);
	                        dialog.show();
	                    }
	                    else {
	                        Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
	                    }
	                }
	            });
			} catch (Exception e) {
				System.out.println("Error generating remotech ac: "+ e.toString());
			}   	         
        } 
        
        else if (device.category == Category.CLIMATE_MICROVENT) {
            inflater = getLayoutInflater();
            view = inflater.inflate(R.layout.microvent_layout, null);
            final View progressView;
            progressView = view.findViewById(R.id.progress_loading);
            ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
            final Runnable hideProgressTask = new Runnable() {
                public void run() {
                    progressView.setVisibility(View.GONE);
                }
            };

            try {
                setDeviceNameAndState(view, device);
                if (db != null && device != null) {
                    Settings settings = Settings.getInstance();
                    // The same two-step icon lookup as the air-conditioner row: value 0.0 tests
                    // whether any icon exists, then iconStatus picks the value once allowed by the
                    // shared flag.
                    remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
                    if (remotechIcon == null) {
                        defaultString = "ac_off_v2";
                        iconIsNull = "Yes";
                    }
                    else
                        iconIsNull = "No";
                    if (iconIsNull == "No") {
                        if (firstTimeDisplayed == 0) {
                            if (device.iconStatus == 0) {
                                remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
                            }
                            else if (device.iconStatus == 1) {
                                remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
                            }
                            else {
                                remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 2.0, device.oldCategory, device.category);
                            }
                        }
                        if (firstTimeDisplayed == 1 && device.comment.contentEquals(device.name + ": Transmit was ok")) {
                            if (device.iconStatus == 0) {
                                remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
                            }
                            else if (device.iconStatus == 1) {
                                remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
                            }
                            else {
                                remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 2.0, device.oldCategory, device.category);
                            }
                            firstTimeDisplayed = 0;
                        }
                    }
                }
                if (remotechIcon != null) {
                    int resId = getResources().getIdentifier(remotechIcon,"drawable",getPackageName());
                    device_status_image.setImageResource(resId);
                }
                else if (iconIsNull == "Yes") {
                    // The fallback uses the same air-conditioner drawables and the same
                    // defaultString rules as the CLIMATE_REMOTEC row.
                    if (firstTimeDisplayed == 0) {
                        if (device.iconStatus == 0) {
                            device_status_image.setImageResource(R.drawable.ac_off_v2);
                            defaultString = "ac_off_v2";
                        }
                        else if (device.iconStatus == 1) {
                            device_status_image.setImageResource(R.drawable.ac_cool_v2);
                            defaultString = "ac_cool_v2";
                        }
                        else {
                            device_status_image.setImageResource(R.drawable.ac_heat_v2);
                            defaultString = "ac_heat_v2";
                        }
                    }
                    else {
                        if (firstTimeDisplayed == 1 && device.comment.contentEquals(device.name + ": Transmit was ok")) {
                            if (device.iconStatus == 0) {
                                device_status_image.setImageResource(R.drawable.ac_off_v2);
                                defaultString = "ac_off_v2";
                            }
                            else if (device.iconStatus == 1) {
                                device_status_image.setImageResource(R.drawable.ac_cool_v2);
                                defaultString = "ac_cool_v2";
                            }
                            else {
                                device_status_image.setImageResource(R.drawable.ac_heat_v2);
                                defaultString = "ac_heat_v2";
                            }
                            firstTimeDisplayed = 0;
                        }
                    }
                    int resId = getResources().getIdentifier(defaultString,"drawable",getPackageName());
                    device_status_image.setImageResource(resId);
                }

                final Button bClimateOff = (Button) view.findViewById(R.id.bClimateOff);
                final String m_off = "Off";
                bClimateOff.setBackgroundResource(R.drawable.ac_button_off);
                final Button bClimateCool = (Button) view.findViewById(R.id.bClimateCool);

                final String m_cool = "CoolOn";
                bClimateCool.setBackgroundResource(R.drawable.out_off);
                final Button bClimateHeat = (Button) view.findViewById(R.id.bClimateHeat);
                final String m_heat = "HeatOn";
                bClimateHeat.setBackgroundResource(R.drawable.in_off);

                final SeekBar seekBar1 = (SeekBar) view.findViewById(R.id.seekBar1);

                // The seek bar starts at the integer "heatsp" value, or 0 when the key is missing.
                // A non-integer value such as "21.5" throws NumberFormatException, which lands in
                // the catch below and leaves the later controls unwired.
                int level=0;
                if (device.settings.containsKey("heatsp")) {
                    level = Integer.parseInt(device.settings.get("heatsp"));
                }
                seekBar1.setProgress(level);

                // The current mode highlights one button at render time. HeatOn lights Heat and
                // CoolOn lights Cool, case ignored. Anything else, including a missing mode,
                // lights Off.
                String mode = device.settings.get("mode");
                if (Utils.isEmpty(mode))
                    mode = "Off";
                if (mode.equalsIgnoreCase("HeatOn")) {
                    bClimateOff.setBackgroundResource(R.drawable.ac_button_off);
                    bClimateHeat.setBackgroundResource(R.drawable.in_on);
                    bClimateCool.setBackgroundResource(R.drawable.out_off);
                }
                else if (mode.equalsIgnoreCase("CoolOn")) {
                    bClimateOff.setBackgroundResource(R.drawable.ac_button_off);
                    bClimateHeat.setBackgroundResource(R.drawable.in_off);
                    bClimateCool.setBackgroundResource(R.drawable.out_on);
                }
                else {
                    bClimateOff.setBackgroundResource(R.drawable.ac_button_on);
                    bClimateHeat.setBackgroundResource(R.drawable.in_off);
                    bClimateCool.setBackgroundResource(R.drawable.out_off);
                }

                bClimateCool.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (!isOnline()) {
                            showNetworkError(false);
                        }
                        else {
                            // Only the pressed button's background changes, so after this tap two
                            // buttons can look lit until the row is rendered again from the
                            // device's new mode.
                            bClimateCool.setBackgroundResource(R.drawable.out_on);
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
                                            "lu_action",
                                            "urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
                                            "DeviceNum=" + device.id + "&" + "NewModeTarget=" + m_cool );
                                    if (response.startsWith("ERROR"))
                                    {
                                        errorMessage = response;
                                        runOnUiThread(showAlertFromThread);
                                    }

                                    device.iconStatus = 1;
                                    firstTimeDisplayed = 1;
                                    runOnUiThread(hideProgressTask);
                                }
                            };
                            thread.start();
                        }
                    }
                });

                bClimateOff.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!isOnline()) {
                            showNetworkError(false);
                        }
                        else {
                            bClimateOff.setBackgroundResource(R.drawable.ac_button_on);
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
                                            "lu_action",
                                            "urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
                                            "DeviceNum=" + device.id + "&" + "NewModeTarget=" + m_off);
                                    if (response.startsWith("ERROR"))
                                    {
                                        errorMessage = response;
                                        runOnUiThread(showAlertFromThread);
                                    }
                                    device.iconStatus = 0;
                                    firstTimeDisplayed = 1;

                                    runOnUiThread(hideProgressTask);
                                }
                            };
                            thread.start();
                        }
                    }
                });

                bClimateHeat.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!isOnline()) {
                            showNetworkError(false);
                        }
                        else {
                            bClimateHeat.setBackgroundResource(R.drawable.in_on);
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
                                            "lu_action",
                                            "urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
                                            "DeviceNum=" + device.id + "&" + "NewModeTarget=" + m_heat );
                                    if (response.startsWith("ERROR"))
                                    {
                                        errorMessage = response;
                                        runOnUiThread(showAlertFromThread);
                                    }
                                    device.iconStatus = 2;
                                    firstTimeDisplayed = 1;
                                    runOnUiThread(hideProgressTask);
                                }
                            };
                            thread.start();
                        }
                    }
                });
                // Current temperature with the engine's unit, "0" when missing.
                String currenttemp = device.settings.get("temperature");
                if (Utils.isEmpty(currenttemp)) {
                    currenttemp = "0";
                }
                TextView textCurTemp = (TextView) view.findViewById(R.id.textCurrentTemp);
                textCurTemp.setText(currenttemp+" °"+PollLoop.getInstance().GetEngine().getTemperature());
                String heatsp = device.settings.get("heatsp");
                if (Utils.isEmpty(heatsp)) {
                    heatsp = "0";
                }


                // Only onStopTrackingTouch acts, so a drag sends a single request when released
                // rather than one per step.
                seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    private boolean isCelsius = "C".equalsIgnoreCase(PollLoop.getInstance().GetEngine().getTemperature());

                    int selectedIndex = -1;


                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The seek bar position is sent as is: releasing at 35 sends
                        // NewCurrentSetpoint=35.
                        Integer temp = seekBar.getProgress();

                        final Integer finaltemp2send = temp;
                        progressView.setVisibility(View.VISIBLE);
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                String response = BackEnd.sendServiceActionWithResponse(
                                        PollLoop.getInstance().GetEngine(),
                                        "lu_action",
                                        "urn:upnp-org:serviceId:TemperatureSetpoint1_Heat", "SetCurrentSetpoint",
                                        "DeviceNum=" + device.id + "&" + "NewCurrentSetpoint=" + String.valueOf(finaltemp2send));
                                if (response.startsWith("ERROR"))
                                {
                                    errorMessage = response;
                                    runOnUiThread(showAlertFromThread);
                                }
                                // A setpoint change marks the device as heating and raises the
                                // shared flag, like the heat picker elsewhere.
                                device.iconStatus = 2;
                                firstTimeDisplayed = 1;
                                runOnUiThread(hideProgressTask);
                            }
                        };
                        thread.start();
                    }
                });
                device_status_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> allIcons = db.getAllIconsOfOldCategory(device.oldCategory, device.category);
                        if (allIcons.size() > 1) {
                            final Dialog dialog = new Dialog(getParent());
                            dialog.setContentView(R.layout.grid_view_icon);
                            gridView = (GridView) dialog.findViewById(R.id.grid_view_icons);
                            Settings settings = Settings.getInstance();
                            IconAdapter adapter = new IconAdapter(inflater, device.id, device.oldCategory, device.category, device.name, allIcons,
                                    getParent(), settings.getLastPkAccessPoint(), dialog);
                            iconIsNull = "No";
                            gridView.setAdapter(adapter);
                            dialog.show();
                        }
                        else {
                            Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
                        }
                    }
                });


            } catch (Exception e) {
                System.out.println("Error generating remotech ac: "+ e.toString());
            }
        } 
        
        else if (device.category == Category.CLIMATE_DANFOSS) {
            inflater = getLayoutInflater();
    		view = inflater.inflate(R.layout.danfoss_layout, null);
			final View progressView = view.findViewById(R.id.progress_loading);
			ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
			Runnable hideProgressTask = new Runnable() {
				public void run() {
					progressView.setVisibility(View.GONE);
				}
			};
			try {
	    		setDeviceNameAndState(view, device);
	            if (db != null && device != null) {
	                Settings settings = Settings.getInstance();
	                String icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
	                if (icon != null) {
	                    int resId = getResources().getIdentifier(icon,"drawable",getPackageName());
	                    device_status_image.setImageResource(resId);
	                }
	                else {
	                    device_status_image.setImageResource(R.drawable.thermostat_off_v1);
	                }
	            }
	    		String heatsp = device.settings.get("heatsp");
	    		if (Utils.isEmpty(heatsp)) {
	    			heatsp = "0";
	    		}
	    		Button buttonHeat = (Button) view.findViewById(R.id.buttonHeat);
	    		// The setpoint is shown with the engine's unit, so the picker compares each bare
	    		// number with this full text.
	    		buttonHeat.setText(heatsp+" °"+PollLoop.getInstance().GetEngine().getTemperature());
	    		
	    		buttonHeat.setOnClickListener(new View.OnClickListener() {
	    			private boolean isCelsius = "C".equalsIgnoreCase(PollLoop.getInstance().GetEngine().getTemperature());

	    			int selectedIndex = -1;

	    			public void onClick(View v) {
	    				int tempStart, tempEnd;
	    				if (isCelsius) {
	    					tempStart = 4;
	    				}
	    				else {
	    					tempStart = 39;
	    				}
	    				if (isCelsius) {
	    					tempEnd = 29;
	    				}
	    				else {
	    					tempEnd = 83;
	    				}
	    				final String[] temps = new String[tempEnd - tempStart];
	    				for (int i = 0; i < temps.length; i++) {
	    					String temp = "" + (tempStart + i);
	    					if (temp.equals(buttonHeat.getText().toString())) {
	    						selectedIndex = i;
	    					}
	    					temps[i] = temp;
	    				}
	    				AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
	    				alert.setTitle(R.string.heat);
	    				alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, final int item) {
	    						if (!isOnline()) {
	    							showNetworkError(false);
	    						}
	    						else {
	    								if (!temps[item].equals(buttonHeat.getText().toString())) {
	    								Integer temp = Integer.parseInt(temps[item]);

	    								final Integer finaltemp2send = temp;
	    								progressView.setVisibility(View.VISIBLE);
	    								Thread thread = new Thread() {
	    									@Override
	    									public void run() {
	    										String response = BackEnd.sendServiceActionWithResponse(
	    												PollLoop.getInstance().GetEngine(),
	    												"lu_action",
	    												"urn:upnp-org:serviceId:TemperatureSetpoint1_Heat", "SetCurrentSetpoint",
	    												"DeviceNum=" + device.id + "&" + "NewCurrentSetpoint=" + String.valueOf(finaltemp2send));
	    										if (response.startsWith("ERROR")) 
	    										{
	    											errorMessage = response;
	    											runOnUiThread(showAlertFromThread);
	    										}
	    										// Heat changes mark the device as heating and raise
	    										// the shared flag, the same bookkeeping as the other
	    										// pickers.
	    										device.iconStatus = 2;
	    			    						firstTimeDisplayed = 1;
	    										runOnUiThread(hideProgressTask);
	    									}
	    								};
	    								thread.start();
	    							}
	    							dialog.dismiss();
	    						}
	    					}                                                   
	    				});                                                                         
	    				alert.show();                           
	    			}
	    		});
	            device_status_image.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    List<String> allIcons = db.getAllIconsOfOldCategory(device.oldCategory, device.category);
	                    if (allIcons.size() > 1) {
	                        final Dialog dialog = new Dialog(getParent());
	                        dialog.setContentView(R.layout.grid_view_icon);
	                        gridView = (GridView) dialog.findViewById(R.id.grid_view_icons);
	                        Settings settings = Settings.getInstance();
	                        IconAdapter adapter = new IconAdapter(inflater, device.id, device.oldCategory, device.category, device.name, allIcons,
	                                getParent(), settings.getLastPkAccessPoint(), dialog);
	    	                iconIsNull = "No";
	                        gridView.setAdapter(adapter);
	                        dialog.show();
	                    }
	                    else {
	                        Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
	                    }
	                }
	            });				
			}
			catch (Exception e) {
				System.out.println("Error creating Danfoss: "+e.toString());
			}
			
        } else if  (device.category == Category.CLIMATE_HORSTMANN_IO) {
    		inflater = getLayoutInflater();
    		view = inflater.inflate(R.layout.horstmann_io_layout, null);
    		final View progressView = view.findViewById(R.id.progress_loading);
    		final ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
    		Runnable hideProgressTask = new Runnable() {
    			public void run() {
    				progressView.setVisibility(View.GONE);
    			}
    		};
    		setDeviceNameAndState(view, device);
            String icon = null;
            if (db != null && device != null) {
                Settings settings = Settings.getInstance();
                String mode = device.settings.get("mode");
                if (Utils.isEmpty(mode)) {
                    mode = "Off";
                }
                // Only the exact, case-sensitive string "Off" or a missing mode counts as off.
                // "HeatOn" and "CoolOn" both ask getIcon for value 1.0.
                if (mode.equals("Off")) {
                    icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
                }
                else {
                    icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
                }
            }
            if (icon != null) {
                int resId = getResources().getIdentifier(icon,"drawable",getPackageName());
                device_status_image.setImageResource(resId);
            }
            else {
                String mode = device.settings.get("mode");
                if (Utils.isEmpty(mode)) {
                    mode = "Off";
                }
		 		if (mode.equals("Off")) {
		 			device_status_image.setImageResource(R.drawable.horstmann_io_unit_off);
		 		}
		 		else {
		 			device_status_image.setImageResource(R.drawable.horstmann_io_unit_on);
		 		}
	        }

    		ToggleButton switchButton = (ToggleButton) view.findViewById(R.id.buttonSwitch);
    		// Captured at render time. The click handler picks its command from this value, so a
    		// tap sends HeatOn when the row was drawn with mode Off, and Off otherwise.
    		final String status = Utils.isEmpty(device.settings.get("mode")) ? "Off" : device.settings.get("mode");

            switchButton.setTextOff("");
            switchButton.setTextOn("");
            if(status.equals("Off"))
            {
            	switchButton.setBackgroundResource(R.drawable.device_off);
            }
            else
            	switchButton.setBackgroundResource(R.drawable.device_on);

            // Text is cleared so only the device_on or device_off background is visible.
            switchButton.setText("");
            
    		switchButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				if (!isOnline()) {
    					showNetworkError(false);
    				}
    				else {
    					// Unlike the alarm toggle, this one does not reset its checked state
    					// before sending; the background was fixed at render time.
    					progressView.setVisibility(View.VISIBLE);
    					Thread thread = new Thread() {
    						@Override
    						public void run() {
    							String response ;
    							if(status.equals("Off"))
    							{
    								 response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
    										"lu_action",
    										"urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
    										"DeviceNum=" + device.id + "&" + "NewModeTarget=HeatOn" );
    							}
    							else
    							{
    								response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
        									"lu_action",
        									"urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
        									"DeviceNum=" + device.id + "&" + "NewModeTarget=Off");
    							}
    							if (response.startsWith("ERROR")) 
    							{
    								errorMessage = response;
    								runOnUiThread(showAlertFromThread);
    							}
    							runOnUiThread(hideProgressTask);
    						}
    					};
    					thread.start();
    				}
    			}
    		});
            // adauga iconite
    		device_status_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> allIcons = db.getAllIconsOfOldCategory(device.oldCategory, device.category);
                    if (allIcons.size() > 1) {
                        final Dialog dialog = new Dialog(getParent());
                        dialog.setContentView(R.layout.grid_view_icon);
                        gridView = (GridView) dialog.findViewById(R.id.grid_view_icons);
                        Settings settings = Settings.getInstance();
                        IconAdapter adapter = new IconAdapter(inflater, device.id, device.oldCategory, device.category, device.name, allIcons,
                                getParent(), settings.getLastPkAccessPoint(), dialog);
                        iconIsNull = "No";
                        gridView.setAdapter(adapter);
                        dialog.show();
                    }
                    else {
                        Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }       
        
        else if (device.category == Category.CLIMATE_HORSTMANN_WALL) {
        	inflater = getLayoutInflater();
			view = inflater.inflate(R.layout.horstmann_wall_layout, null);
			final View progressView;
			progressView = view.findViewById(R.id.progress_loading);
			ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
			Runnable hideProgressTask = new Runnable() {
				
				@Override
				public void run() {
					progressView.setVisibility(View.GONE);
				}
			};
			setDeviceNameAndState(view, device);

            device_status_image.setImageResource(R.drawable.thermostat_on_v4);
			
			String heatsp = device.settings.get("heatsp");
			if (Utils.isEmpty(heatsp)) {
				heatsp = "0";
			}
			String currenttemp = device.settings.get("temperature");
			if (Utils.isEmpty(currenttemp)) {
				currenttemp = "0";
			}
			TextView textCurTemp = (TextView) view.findViewById(R.id.textCurrentTemp);
			// Both the current temperature and the setpoint carry the engine's unit letter.
			textCurTemp.setText(currenttemp+" °"+PollLoop.getInstance().GetEngine().getTemperature());
			Button buttonHeat = (Button) view.findViewById(R.id.buttonHeat);
			buttonHeat.setText(heatsp+" °"+PollLoop.getInstance().GetEngine().getTemperature());
			
			buttonHeat.setOnClickListener(new View.OnClickListener() {
				private boolean isCelsius = "C".equalsIgnoreCase(PollLoop.getInstance().GetEngine().getTemperature());

				int selectedIndex = -1;

				public void onClick(View v) {
					int tempStart, tempEnd;
					if (isCelsius) {
						tempStart = 4;
					}
					else {
						tempStart = 39;
					}
					if (isCelsius) {
						tempEnd = 29;
					}
					else {
						tempEnd = 83;
					}
					final String[] temps = new String[tempEnd - tempStart];
					for (int i = 0; i < temps.length; i++) {
						String temp = "" + (tempStart + i);
						if (temp.equals(buttonHeat.getText().toString())) {
							selectedIndex = i;
						}
						temps[i] = temp;
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
					alert.setTitle(R.string.heat);
					alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int item) {
							if (!isOnline()) {
								showNetworkError(false);
							}
							else {
									if (!temps[item].equals(buttonHeat.getText().toString())) {
									Integer temp = Integer.parseInt(temps[item]);

									final Integer finaltemp2send = temp;
									progressView.setVisibility(View.VISIBLE);
									Thread thread = new Thread() {
										@Override
										public void run() {
											String response = BackEnd.sendServiceActionWithResponse(
													PollLoop.getInstance().GetEngine(),
													"lu_action",
													"urn:upnp-org:serviceId:TemperatureSetpoint1_Heat", "SetCurrentSetpoint",
													"DeviceNum=" + device.id + "&" + "NewCurrentSetpoint=" + String.valueOf(finaltemp2send));
											if (response.startsWith("ERROR")) 
											{
												errorMessage = response;
												runOnUiThread(showAlertFromThread);
											}
											device.iconStatus = 2;
			    						firstTimeDisplayed = 1;
											runOnUiThread(hideProgressTask);
										}
									};
									thread.start();
								}
								dialog.dismiss();
							}
						}                                                   
					});                                                                         
					alert.show();                           
				}
			});
            device_status_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> allIcons = db.getAllIconsOfOldCategory(device.oldCategory, device.category);
                    if (allIcons.size() > 1) {
                        final Dialog dialog = new Dialog(getParent());
                        dialog.setContentView(R.layout.grid_view_icon);
                        gridView = (GridView) dialog.findViewById(R.id.grid_view_icons);
                        Settings settings = Settings.getInstance();
                        IconAdapter adapter = new IconAdapter(inflater, device.id, device.oldCategory, device.category, device.name, allIcons,
                                getParent(), settings.getLastPkAccessPoint(), dialog);
                        iconIsNull = "No";
                        gridView.setAdapter(adapter);
                        dialog.show();
                    }
                    else {
                        Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }   
                
        else if (device.category == Category.CLIMATE_GOAP_THERMOSTAT) {
            inflater = getLayoutInflater();
            view = inflater.inflate(R.layout.goap_thermostat_item, null);
            final View progressView = view.findViewById(R.id.progress_loading);
            ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
            setDeviceNameAndState(view, device);
            TextView displayWatts = (TextView) view.findViewById(R.id.tvShowPowerUsage);
            // Power draw from the "watts" setting, printed as stored with a " W" suffix.
            String wattsConsumption = device.settings.get("watts");
            displayWatts.setText(wattsConsumption + " W");

            Runnable hideProgressTask = new Runnable() {

                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                }
            };
            try {
                setDeviceNameAndState(view, device);
                if (db != null && device != null) {
                    Settings settings = Settings.getInstance();
                    // One lookup with value 0.0 picks the image. Without a database icon,
                    // thermostat_on_v4 is used.
                    String icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
                    if (icon != null) {
                        int resId = getResources().getIdentifier(icon,"drawable",getPackageName());
                        device_status_image.setImageResource(resId);
                    }
                    else {
                        device_status_image.setImageResource(R.drawable.thermostat_on_v4);
                    }
                }
                String heatsp = device.settings.get("heatsp");
                if (Utils.isEmpty(heatsp)) {
                    heatsp = "0";
                }
                // buttonOn is the bThermostatOff view and sends Off. It starts with the lit
                // background and is reset below from the mode.
                Button buttonOn = (Button) view.findViewById(R.id.bThermostatOff);
                buttonOn.setBackgroundResource(R.drawable.thermostat_off_on);
                // Snapshot of the mode, "Off" when missing. Both buttons compare against it so
                // that no request is sent for the mode already active.
                final String status = Utils.isEmpty(device.settings.get("mode")) ? "Off" : device.settings.get("mode");
                buttonOn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!isOnline()) {
                            showNetworkError(false);
                        }
                        else {
                            progressView.setVisibility(View.VISIBLE);
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    // An empty response stands for "nothing sent". It does not
                                    // start with "ERROR", so the thread only hides the spinner.
                                    String response = "";
                                    if(status.equals("Off"))
                                    {}
                                    else
                                    {
                                            response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
                                                    "lu_action",
                                                    "urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
                                                    "DeviceNum=" + device.id + "&" + "NewModeTarget=Off");
                                    }
                                    if (response.startsWith("ERROR"))
                                    {
                                        errorMessage = response;
                                        runOnUiThread(showAlertFromThread);
                                    }
                                    runOnUiThread(hideProgressTask);
                                }
                            };
                            thread.start();
                        }
                    }
                });

                Button buttonAuto = (Button) view.findViewById(R.id.bThermostatAuto);
                buttonAuto.setBackgroundResource(R.drawable.thermostat_auto_off);

                buttonAuto.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!isOnline()) {
                            showNetworkError(false);
                        }
                        else {
                            progressView.setVisibility(View.VISIBLE);
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    String response = "";
                                    // Sends AutoChangeOver unless the render-time mode already is
                                    // AutoChangeOver.
                                    if(status.equals("AutoChangeOver"))
                                    {}
                                    else
                                    {
                                            response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
                                                    "lu_action",
                                                    "urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
                                                    "DeviceNum=" + device.id + "&" + "NewModeTarget=AutoChangeOver");
                                    }
                                    if (response.startsWith("ERROR"))
                                    {
                                        errorMessage = response;
                                        runOnUiThread(showAlertFromThread);
                                    }
                                    runOnUiThread(hideProgressTask);
                                }
                            };
                            thread.start();
                        }
                    }
                });
                // Highlights follow the render-time mode. Off lights the off button and
                // AutoChangeOver lights auto. Any other mode keeps the backgrounds set earlier,
                // off lit and auto dark.
                if(status.equals("Off"))
                {
                	buttonOn.setBackgroundResource(R.drawable.thermostat_off_on);
                	buttonAuto.setBackgroundResource(R.drawable.thermostat_auto_off);
                }
                if(status.equals("AutoChangeOver"))
                {
                	buttonOn.setBackgroundResource(R.drawable.thermostat_off_off);
                	buttonAuto.setBackgroundResource(R.drawable.thermostat_auto_on);
                }

                Button buttonHeat = (Button) view.findViewById(R.id.buttonHeat);
                buttonHeat.setText(heatsp+" °"+PollLoop.getInstance().GetEngine().getTemperature());

                buttonHeat.setOnClickListener(new View.OnClickListener() {
                    private boolean isCelsius = "C".equalsIgnoreCase(PollLoop.getInstance().GetEngine().getTemperature());

                    int selectedIndex = -1;

                    // This thermostat's picker is much wider: 0 to 98 in Celsius (99 entries) or
                    // 32 to 211 in Fahrenheit (180 entries).
                    public void onClick(View v) {
                        int tempStart, tempEnd;
                        if (isCelsius) {
                            tempStart = 0;
                        }
                        else {
                            tempStart = 32;
                        }
                        if (isCelsius) {
                            tempEnd = 99;
                        }
                        else {
                            tempEnd = 212;
                        }
                        final String[] temps = new String[tempEnd - tempStart];
                        for (int i = 0; i < temps.length; i++) {
                            String temp = "" + (tempStart + i);
                            if (temp.equals(buttonHeat.getText().toString())) {
                                selectedIndex = i;
                            }
                            temps[i] = temp;
                        }
                        AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
                        alert.setTitle(R.string.heat);
                        alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int item) {
                                if (!isOnline()) {
                                    showNetworkError(false);
                                }
                                else {
                                    if (!temps[item].equals(buttonHeat.getText().toString())) {
                                        Integer temp = Integer.parseInt(temps[item]);

                                        final Integer finaltemp2send = temp;
                                        progressView.setVisibility(View.VISIBLE);
                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                String response = BackEnd.sendServiceActionWithResponse(
                                                        PollLoop.getInstance().GetEngine(),
                                                        "lu_action",
                                                        "urn:upnp-org:serviceId:TemperatureSetpoint1_Heat", "SetCurrentSetpoint",
                                                        "DeviceNum=" + device.id + "&" + "NewCurrentSetpoint=" + String.valueOf(finaltemp2send));
                                                if (response.startsWith("ERROR"))
                                                {
                                                    errorMessage = response;
                                                    runOnUiThread(showAlertFromThread);
                                                }
                                                device.iconStatus = 2;
                                                firstTimeDisplayed = 1;
                                                runOnUiThread(hideProgressTask);
                                            }
                                        };
                                        thread.start();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });
                        alert.show();
                    }
                });

                String currenttemp = device.settings.get("temperature");
                if (Utils.isEmpty(currenttemp)) {
                    currenttemp = "0";
                }
                TextView textCurTemp = (TextView) view.findViewById(R.id.textCurrentTemp);
                textCurTemp.setText(currenttemp+" °"+PollLoop.getInstance().GetEngine().getTemperature());
                device_status_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> allIcons = db.getAllIconsOfOldCategory(device.oldCategory, device.category);
                        if (allIcons.size() > 1) {
                            final Dialog dialog = new Dialog(getParent());
                            dialog.setContentView(R.layout.grid_view_icon);
                            gridView = (GridView) dialog.findViewById(R.id.grid_view_icons);
                            Settings settings = Settings.getInstance();
                            IconAdapter adapter = new IconAdapter(inflater, device.id, device.oldCategory, device.category, device.name, allIcons,
                                    getParent(), settings.getLastPkAccessPoint(), dialog);
                            iconIsNull = "No";
                            gridView.setAdapter(adapter);
                            dialog.show();
                        }
                        else {
                            Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {
                System.out.println("Error creating Danfoss: "+e.toString());
            }
        }

        else if (device.category == Category.CLIMATE_GOAP) {
            inflater = getLayoutInflater();
            view = inflater.inflate(R.layout.climate_item, null);
            final View progressView = view.findViewById(R.id.progress_loading);
            ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);

            Runnable hideProgressTask = new Runnable() {
                
                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                }
            };
            try {
	            setDeviceNameAndState(view, device);
                String icon = null;
	            if (db != null && device != null) {
	                Settings settings = Settings.getInstance();	    
	        		if (device.category == Category.CLIMATE_REMOTEC) {
		            	remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
		                if (remotechIcon == null) {
		                	defaultString = "ac_off_v2"; 
		                	iconIsNull = "Yes";
		                }
		                else
		                	iconIsNull = "No";
		                if (iconIsNull == "No") {	            	
			                if (firstTimeDisplayed == 0) {
			                	if (device.iconStatus == 0) {
			                		remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
			                		icon = remotechIcon;
			                	}
			                	else if (device.iconStatus == 1) {
			                		remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
			                		icon = remotechIcon;
			                	}
			                	else {
			                		remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 2.0, device.oldCategory, device.category);
			                		icon = remotechIcon;
			                	}
			                }
			                if (firstTimeDisplayed == 1 && device.comment.contentEquals(device.name + ": Transmit was ok")) {
			                	if (device.iconStatus == 0) {		            	
			    					remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
			    				}
			    				else if (device.iconStatus == 1) {
			                		remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
			                	}
			                	else {
			                		remotechIcon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 2.0, device.oldCategory, device.category);
			                	}
			    				firstTimeDisplayed = 0;
			    	}
	        		}
	        	}
	        	         else if  (device.category == Category.CLIMATE_HORSTMANN_IO) { 
	                     	String mode = device.settings.get("mode");
	                         if (Utils.isEmpty(mode)) {
	                             mode = "Off";
	                         }
	                         if (mode.equals("Off")) {
	                             icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
	                         }
	                         else {
	                             icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
	                         }
	                 }
	        		 else if (device.category == Category.CLIMATE_DANFOSS) {
	        			 	icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);	        		
	                 }
	        		 else if (device.category == Category.CLIMATE_GOAP) {
	                 	String mode = device.settings.get("mode");
	                     if (Utils.isEmpty(mode)) {
	                         mode = "Off";
	                     }
	                     if (mode.equals("Off")) {
	                         icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 0.0, device.oldCategory, device.category);
	                     }
	                     else {
	                         icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
	                     }
	                 }
	        		 else if (device.category == Category.CLIAMTE_GOAP_PUMP_HIMIDITY_CLIMATE || device.category == Category.CLIAMTE_GOAP_PUMP_TEMPERATURE_CLIMATE) {
	        			  icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
	        		 }
		             else {
	                     icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), 1.0, device.oldCategory, device.category);
	        		 }
	            }
	            if (device.category == Category.CLIMATE_REMOTEC) {
	        		if (remotechIcon != null) {
	                    int resId = getResources().getIdentifier(remotechIcon,"drawable",getPackageName());
	                    device_status_image.setImageResource(resId);
	                }
	                else if (iconIsNull == "Yes") {	                       
	                	if (firstTimeDisplayed == 0) {
			    			if (device.iconStatus == 0) {
			    				device_status_image.setImageResource(R.drawable.ac_off_v2);
			    				defaultString = "ac_off_v2"; 
			    			}
			    			else if (device.iconStatus == 1) {
			    				device_status_image.setImageResource(R.drawable.ac_cool_v2);
			    				defaultString = "ac_cool_v2"; 
			    			}
			    			else {
			    				device_status_image.setImageResource(R.drawable.ac_heat_v2);
			    				defaultString = "ac_heat_v2"; 
			    			}	            				
					    }
		                else {
			    			if (firstTimeDisplayed == 1 && device.comment.contentEquals(device.name + ": Transmit was ok")) {
			    				if (device.iconStatus == 0) {
			    					device_status_image.setImageResource(R.drawable.ac_off_v2);
			    					defaultString = "ac_off_v2";
			    				}
			    				else if (device.iconStatus == 1) {
			    					device_status_image.setImageResource(R.drawable.ac_cool_v2);
			    					defaultString = "ac_cool_v2";
			    				}
			    				else {
			    					device_status_image.setImageResource(R.drawable.ac_heat_v2);
			    					defaultString = "ac_heat_v2";
			    				}
			    				firstTimeDisplayed = 0;
			    			}
		                }
			    		 int resId = getResources().getIdentifier(defaultString,"drawable",getPackageName());
			             device_status_image.setImageResource(resId);
		             }  
			}
            if (device.category == Category.CLIMATE_DANFOSS) {
            	
	        	if (icon != null) {
	                int resId = getResources().getIdentifier(icon,"drawable",getPackageName());
	                device_status_image.setImageResource(resId);
	            }
	            else {
	                device_status_image.setImageResource(R.drawable.thermostat_off_v1);
	            }
        
        } else if  (device.category == Category.CLIMATE_HORSTMANN_IO) {      	
        	
        	if (icon != null) {
                int resId = getResources().getIdentifier(icon,"drawable",getPackageName());
                device_status_image.setImageResource(resId);
            }
            else {
                String mode = device.settings.get("mode");
                if (Utils.isEmpty(mode)) {
                    mode = "Off";
                }
		 		if (mode.equals("Off")) {
		 			device_status_image.setImageResource(R.drawable.horstmann_io_unit_off);
		 		}
		 		else {
		 			device_status_image.setImageResource(R.drawable.horstmann_io_unit_on);
		 		}
	        }
        
        }else if  (device.category == Category.CLIMATE_GOAP) {      
            if (icon != null) {
                int resId = getResources().getIdentifier(icon,"drawable",getPackageName());
                device_status_image.setImageResource(resId);
            }
            else {
                String mode = device.settings.get("mode");
                if (Utils.isEmpty(mode)) {
                    mode = "Off";
                }
		 		if (mode.equals("Off")) {
		 			device_status_image.setImageResource(R.drawable.horstmann_io_unit_off);
		 		}
		 		else {
		 			device_status_image.setImageResource(R.drawable.horstmann_io_unit_on);
		 		}
	        }
        
        } else if  (device.category == Category.CLIMATE_HORSTMANN_WALL) {

            if (icon != null) {
                int resId = getResources().getIdentifier(icon,"drawable",getPackageName());
                device_status_image.setImageResource(resId);
            }
            else {
                device_status_image.setImageResource(R.drawable.thermostat_on_v4);
            }
        }
        
         } catch (Exception e) {
            System.out.println("Error in first half of parsing climates: "+e.toString());
        }
        try {
            // Looked up in the climate_item layout. They are hidden for this category below, but
            // they must exist for the later setOnClickListener calls to succeed.
            Button bClimateOff = (Button) view.findViewById(R.id.bClimateOff);
            Button bClimateCool = (Button) view.findViewById(R.id.bClimateCool);
            Button bClimateHeat = ( Button) view.findViewById(R.id.bClimateHeat);

            // A missing or empty mode counts as "Off", so the Off radio is checked for a device
            // that has not reported a mode yet.
            String mode = device.settings.get("mode");
            if (Utils.isEmpty(mode))
                mode = "Off";
	        
            // removeAllViews clears any radios present in the inflated layout before the generated
            // ones are added.
            RadioGroup radioMode = (RadioGroup) view.findViewById(R.id.radio_mode);
        	radioMode.removeAllViews();
        		    	            
	        // Stays 0 unless a radio's token matches the device's mode. The radio change listener
	        // below compares against this id.
	        int deviceSelectedMode = 0;
    		if (device.category == Category.CLIMATE_REMOTEC) {
    			bClimateCool.setVisibility(View.VISIBLE);
                bClimateHeat.setVisibility(View.VISIBLE);
                bClimateOff.setVisibility(View.VISIBLE);
                bClimateCool.setBackgroundResource(R.drawable.cool_button_off);
             	bClimateCool.setText("");
             	bClimateHeat.setBackgroundResource(R.drawable.heat_button_off);
             	bClimateHeat.setText("");
             	bClimateOff.setBackgroundResource(R.drawable.ac_button_off);
             	bClimateOff.setText("");
    		}
    		else 
	        {
    			// CLIMATE_GOAP rows hide the three mode buttons and use one radio per entry of
    			// MODES_VALUE_GOAP. The text is the localized label and the hint is the token to
    			// send. A radio is checked when its token equals the mode ignoring case, so mode
    			// "heaton" checks the Heat radio.
    			if (device.category == Category.CLIMATE_GOAP) {
    				bClimateCool.setVisibility(View.GONE);
    				bClimateHeat.setVisibility(View.GONE);
    				bClimateOff.setVisibility(View.GONE);
    			    for (int i = 0; i < MODES_VALUE_GOAP.length; i++) 
    			    {
    			        String m = MODES_VALUE_GOAP[i];
    			        RadioButton radioButton = new RadioButton(this);
    			        radioButton.setText(m);
    			        radioButton.setHint(MODES_GOAP[i]);
    			        radioMode.addView(radioButton);
    			        if (mode.equalsIgnoreCase(MODES_GOAP[i])) {
    			            radioButton.setChecked(true);
    			            deviceSelectedMode = radioButton.getId();
    			        }
    			        // Subcategory 2 hides the radios at index 1 and 2. This list has only
    			        // indexes 0 and 1, so Heat is hidden and only Off stays visible.
    			        if (device.subcategory == 2) {
    	    	                	if(i == 1 || i == 2)
    	    	                		radioButton.setVisibility(View.GONE);
    	    	        }
    			    }
    			}
    			else {
    				bClimateCool.setVisibility(View.GONE);
    				bClimateHeat.setVisibility(View.GONE);
    				bClimateOff.setVisibility(View.GONE);
    			    for (int i = 0; i < MODES_VALUE.length; i++) 
    			    {
    			        String m = MODES_VALUE[i];
    			        RadioButton radioButton = new RadioButton(this);
    			        radioButton.setText(m);
    			        radioButton.setHint(MODES[i]);
    			        radioMode.addView(radioButton);
    			        if (mode.equalsIgnoreCase(MODES[i])) {
    			            radioButton.setChecked(true);
    			            deviceSelectedMode = radioButton.getId();
    			        }
    			        if (device.subcategory == 2) {
    	    	                	if(i == 1 || i == 2)
    	    	                		radioButton.setVisibility(View.GONE);
    	    	        }
    			    }
    			}
	        }

    bClimateCool.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isOnline()) {
                showNetworkError(false);
            }
            else {
                bClimateOff.setTextColor(Color.BLACK);
                bClimateCool.setTextColor(Color.BLUE);
                bClimateHeat.setTextColor(Color.BLACK);
                bClimateCool.setBackgroundResource(R.drawable.cool_button_on);
                progressView.setVisibility(View.VISIBLE);
                Thread thread = new Thread() {
            		@Override
            		public void run() {
		                String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
		                        "lu_action",
		                        "urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
		                        "DeviceNum=" + device.id + "&" + "NewModeTarget=CoolOn" );
		                if (response.startsWith("ERROR"))
		                {
		                    errorMessage = response;
		                    runOnUiThread(showAlertFromThread);
		                }
                        device.iconStatus = 1;
		                firstTimeDisplayed = 1;
		                runOnUiThread(hideProgressTask);
		        	}
                };
		        	thread.start();
		         	}
		         
		         }
		     });

			    bClimateOff.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			            if (!isOnline()) {
			                showNetworkError(false);
			            }
			            else {
			                bClimateOff.setTextColor(Color.BLUE);
			                bClimateOff.setBackgroundResource(R.drawable.ac_button_on);
			                bClimateOff.setText("");
			                bClimateCool.setTextColor(Color.BLACK);
			                bClimateHeat.setTextColor(Color.BLACK);
			                progressView.setVisibility(View.VISIBLE);
			                Thread thread = new Thread() {
				        		@Override
				        		public void run() {    	
				        				String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
				        						"lu_action",
				        						"urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
				        						"DeviceNum=" + device.id + "&" + "NewModeTarget=Off");	
				                        if (response.startsWith("ERROR"))
			                            {
			                                errorMessage = response;
			                                runOnUiThread(showAlertFromThread);
			                            }
                                        device.iconStatus = 0;
		                                firstTimeDisplayed = 1;
				        				runOnUiThread(hideProgressTask);				    
				        		}
			        		
			                };
			                thread.start();
			            }
			        }
			    });

			    bClimateHeat.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			            if (!isOnline()) {
			                showNetworkError(false);
			            }
			            else {
			                bClimateOff.setTextColor(Color.BLACK);
			                bClimateCool.setTextColor(Color.BLACK);
			                bClimateHeat.setTextColor(Color.BLUE);
			                bClimateHeat.setBackgroundResource(R.drawable.heat_button_on);
			                bClimateHeat.setText("");
			                progressView.setVisibility(View.VISIBLE);
			                Thread thread = new Thread() {
				        		@Override
				        		public void run() {    	             
				        				String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
				        						"lu_action",
				        						"urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
				        						"DeviceNum=" + device.id + "&" + "NewModeTarget=HeatOn" );
                                        if (response.startsWith("ERROR"))
                                        {
                                            errorMessage = response;
                                            runOnUiThread(showAlertFromThread);
                                        }
                                        device.iconStatus = 2;
                                        firstTimeDisplayed = 1;
				        				runOnUiThread(hideProgressTask);				    
				        		}
			        		
			                };
			                thread.start();
			            }
			        }
			    });

			    // Copied to a final local because deviceSelectedMode is reassigned in the loop,
			    // and an anonymous class can only read effectively final locals.
			    final int finalDeviceSelectedMode = deviceSelectedMode;
			    // The radios checked while building the group above were checked before this
			    // listener was attached, so rendering alone sends no request.
			    radioMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			        public void onCheckedChanged(RadioGroup group, int checkedId) {
			            if (!isOnline()) {
			                showNetworkError(false);
			            }
			            else {
			                // Ignores the callback for the device's own mode. This matters because
			                // the step below re-checks the device's radio, which fires this
			                // listener again with finalDeviceSelectedMode, and that second call
			                // must not send anything.
			                if (checkedId != finalDeviceSelectedMode) {
			                    // The hint holds the engine token, such as "HeatOn", while the
			                    // visible text is the localized label.
			                    final String newCheckedMode = ((RadioButton)group.findViewById(checkedId)).getHint().toString();

			                    progressView.setVisibility(View.VISIBLE);
			                    if (finalDeviceSelectedMode != 0) {	// the device's mode may be none of the radios
			                    	((RadioButton)group.findViewById(finalDeviceSelectedMode)).setChecked(true);
			                    }
			                    // The group snaps back to the device's current mode at once; the
			                    // new mode appears only after a later render reflects the engine's
			                    // state. This path changes neither iconStatus nor the shared flag.
			                    Thread thread = new Thread() {
					        		@Override
					        		public void run() {
					        			 String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
					        	                        "lu_action",
					        	                        "urn:upnp-org:serviceId:HVAC_UserOperatingMode1", "SetModeTarget",
					        	                        "DeviceNum=" + device.id + "&" + "NewModeTarget=" + newCheckedMode );	
							                    if (response.startsWith("ERROR"))
							                    {
							                        errorMessage = response;
							                        runOnUiThread(showAlertFromThread);
							                    }						        			 
						        			 	runOnUiThread(hideProgressTask);
								     	}
			                    };
			                    thread.start();
			                }
			            }
		            }
			    });
			
            // A fanmode of "Auto" draws the toggle off. Any other value, including a missing key,
            // draws it on.
            String fan = device.settings.get("fanmode");
            
            ToggleButton switchButton = (ToggleButton) view.findViewById(R.id.buttonSwitch);           
            boolean fanOn = !"Auto".equals(fan);
            switchButton.setChecked(fanOn);
        
            // Like the arm toggle, the handler restores the render-time state and sends the
            // opposite. On sends Auto and off sends ContinuousOn, both through
            // HVAC_FanOperatingMode1 SetMode.
            switchButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				if (!isOnline()) {
    					showNetworkError(false);
    				}
    				else {
    					((ToggleButton)v).setChecked(fanOn);
    					progressView.setVisibility(View.VISIBLE);
    					Thread thread = new Thread() {
    						@Override
    						public void run() {
    							String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
    									"lu_action",
    									"urn:upnp-org:serviceId:HVAC_FanOperatingMode1", "SetMode",
    									"DeviceNum=" + device.id + "&" +"NewMode=" + (fanOn ? "Auto" : "ContinuousOn"));
    							if (response.startsWith("ERROR")) 
    							{
			                        errorMessage = response;
			                        runOnUiThread(showAlertFromThread);
    							}
    							runOnUiThread(hideProgressTask);
    						};
    					};
    					thread.start();
    				}
    			}
    		});

            String currenttemp = device.settings.get("temperature");
            if (Utils.isEmpty(currenttemp)) {
                currenttemp = "0";
            }
            TextView textCurTemp = (TextView) view.findViewById(R.id.textCurrentTemp);
            textCurTemp.setText(currenttemp+" °"+PollLoop.getInstance().GetEngine().getTemperature());

            // Heat setpoint with the engine's unit and the heat_button_off background, "0" when
            // missing.
            String heatsp = device.settings.get("heatsp");
            if (Utils.isEmpty(heatsp)) {
                heatsp = "0";
            }
            TextView textHeat = (TextView) view.findViewById(R.id.textHeat);
            textHeat.setText(getResources().getString(R.string.heat)+": ");
            Button buttonHeat = (Button) view.findViewById(R.id.buttonHeat);
            buttonHeat.setText(heatsp+" °"+PollLoop.getInstance().GetEngine().getTemperature());
            buttonHeat.setBackgroundResource(R.drawable.heat_button_off);
            buttonHeat.setOnClickListener(new View.OnClickListener() {
                private boolean isCelsius = "C".equalsIgnoreCase(PollLoop.getInstance().GetEngine().getTemperature());

                int selectedIndex = -1;

                // For this category the range is 4 to 28 °C or 39 to 82 °F; the first set of
                // bounds applies only to CLIMATE_REMOTEC.
                public void onClick(View v) {
                    int tempStart, tempEnd;
                    if (device.category == Category.CLIMATE_REMOTEC) {               
	                    if (isCelsius) {
	                        tempStart = 17;
	                    }
	                    else {
	                        tempStart = 62;
	                    }
	                    if (isCelsius) {
	                        tempEnd = 32;
	                    }
	                    else {
	                        tempEnd = 88;
	                    }
                    }
                    else {
                    	if (isCelsius) {
                            tempStart = 4;
                        }
                        else {
                            tempStart = 39;
                        }
                        if (isCelsius) {
                            tempEnd = 29;
                        }
                        else {
                            tempEnd = 83;
                        }
                    }

                    final String[] temps = new String[tempEnd - tempStart];
                    for (int i = 0; i < temps.length; i++) {
                        String temp = "" + (tempStart + i);
                        if (temp.equals(buttonHeat.getText().toString())) {
                            selectedIndex = i;
                        }
                        temps[i] = temp;
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
                    alert.setTitle(R.string.heat);
                    alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int item) {
                            if (!isOnline()) {
                                showNetworkError(false);
                            }
                            else {
                                    if (!temps[item].equals(buttonHeat.getText().toString())) {
                                    Integer temp = Integer.parseInt(temps[item]);

                                    final Integer finaltemp2send = temp;
                                    progressView.setVisibility(View.VISIBLE);
                                    Thread thread = new Thread() {
					        			 @Override
					        			 public void run() {
					        			 String response = BackEnd.sendServiceActionWithResponse(
					        					 PollLoop.getInstance().GetEngine(),
					        					 "lu_action",
					        					 "urn:upnp-org:serviceId:TemperatureSetpoint1_Heat", "SetCurrentSetpoint",
						        			 "DeviceNum=" + device.id + "&" + "NewCurrentSetpoint=" + String.valueOf(finaltemp2send));
						        			 if (response.startsWith("ERROR")) 
						        			 {
						        				 errorMessage = response;
						        				 runOnUiThread(showAlertFromThread);
						        			 }
                                             // Marks the device as heating and raises the shared
                                             // flag, even when the response was an error.
                                             device.iconStatus = 2;
			                                 firstTimeDisplayed = 1;
						        			 runOnUiThread(hideProgressTask);
					        			 }
			                        };
			                        thread.start();
			                    }
			                    dialog.dismiss();
			                }
			            }
			        });
			        alert.show();
			    }
			});	

		    // Cool setpoint shown with the engine's unit. Its picker sends to
		    // TemperatureSetpoint1_Cool and marks the device as cooling with iconStatus 1.
		    String coolsp = device.settings.get("coolsp");
		    if (Utils.isEmpty(coolsp)) {
		        coolsp = "0";
		    }
		    TextView textCool = (TextView) view.findViewById(R.id.textCool);
		    textCool.setText(getResources().getString(R.string.cool)+": ");
		    Button buttonCool = (Button) view.findViewById(R.id.buttonCool);
		    buttonCool.setText(coolsp+" °"+PollLoop.getInstance().GetEngine().getTemperature());
		    buttonCool.setBackgroundResource(R.drawable.cool_button_off);
		    buttonCool.setOnClickListener(new View.OnClickListener() {
		        private boolean isCelsius = "C".equalsIgnoreCase(PollLoop.getInstance().GetEngine().getTemperature());

		        int selectedIndex = -1;

		        public void onClick(View v) {
		            int tempStart, tempEnd;
		            // This picker uses the same category-dependent bounds as the heat picker: 4 to
		            // 28 °C or 39 to 82 °F here.
		            if (device.category == Category.CLIMATE_REMOTEC) {
		            if (isCelsius) {
	                    tempStart = 17;
	                }
	                else {
	                    tempStart = 62;
	                }
	                if (isCelsius) {
	                    tempEnd = 32;
	                }
	                else {
	                    tempEnd = 88;
	                }
	        	}
	      		else {
	      			if (isCelsius) {
                        tempStart = 4;
                    }
                    else {
                        tempStart = 39;
                    }
                    if (isCelsius) {
                        tempEnd = 29;
                    }
                    else {
                        tempEnd = 83;
                    }
	      		}
		            final String[] temps = new String[tempEnd - tempStart];
		            for (int i = 0; i < temps.length; i++) {
		                String temp = "" + (tempStart + i);
		                if (temp.equals(buttonCool.getText().toString())) {
		                    selectedIndex = i;
		                }
		                temps[i] = temp;
		            }
		            AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		            alert.setTitle(R.string.cool);
		            alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, final int item) {
		                    if (!isOnline()) {
		                        showNetworkError(false);
		                    }
		                    else {
		                            if (!temps[item].equals(buttonCool.getText().toString())) {
		                            Integer temp = Integer.parseInt(temps[item]);

		                            final Integer finaltemp2send = temp;
		                            progressView.setVisibility(View.VISIBLE);
		                            Thread thread = new Thread() {
						        			 @Override
						        			 public void run() {
		                                 String response = BackEnd.sendServiceActionWithResponse(
		                                		 PollLoop.getInstance().GetEngine(),
		                                         "lu_action",
		                                         "urn:upnp-org:serviceId:TemperatureSetpoint1_Cool", "SetCurrentSetpoint",
						        				 "DeviceNum=" + device.id + "&" + "NewCurrentSetpoint=" + String.valueOf(finaltemp2send));
				        						 if (response.startsWith("ERROR")) 
				        						 {
				        							 errorMessage = response;
				        							 runOnUiThread(showAlertFromThread);
				        						 }
                                                 device.iconStatus = 1;
                                                 firstTimeDisplayed = 1;
				        						 runOnUiThread(hideProgressTask);
						        			 }
		                                 };
		                                 thread.start();
		                        }
		                            dialog.dismiss();
		                        }
		                    }
		                });
		                alert.show();
		            }
		        });		
		    
   // disable some elements for some types of zwave
    try    {
    	// Subcategory 2 devices lose the cool and fan containers and keep heat only, matching the
    	// radios hidden above for that subcategory.
    	if (device.subcategory == 2) {

	        	view.findViewById(R.id.ll_cool_container).setVisibility(View.GONE);
	        	view.findViewById(R.id.ll_fan_container).setVisibility(View.GONE);
    	}

     // CLIMATE_GOAP rows also hide the cool and fan containers, so the cool picker and fan toggle
     // wired above are not shown.
     if (device.category == Category.CLIMATE_GOAP) {

      	view.findViewById(R.id.ll_cool_container).setVisibility(View.GONE);
    	view.findViewById(R.id.ll_fan_container).setVisibility(View.GONE);
    }
    	
    if  (device.category == Category.CLIMATE_HORSTMANN_IO) {

     	view.findViewById(R.id.buttonHeat).setVisibility(View.GONE);
    	view.findViewById(R.id.textHeat).setVisibility(View.GONE);
    	view.findViewById(R.id.textCurrentTemp).setVisibility(View.GONE);
    }      	

    if  (device.category == Category.CLIMATE_HORSTMANN_WALL) {

    	view.findViewById(R.id.radio_mode).setVisibility(View.GONE);
    }
    
    if  (device.category == Category.CLIMATE_DANFOSS) {

    	view.findViewById(R.id.radio_mode).setVisibility(View.GONE);
    	view.findViewById(R.id.textCurrentTemp).setVisibility(View.GONE);
    }
    
    if  (device.category == Category.CLIMATE_REMOTEC) {

    	view.findViewById(R.id.ll_fan_container).setVisibility(View.GONE);
    	
    }
    }catch(Exception w)
   {
    	// A layout lacking one of these container ids makes findViewById return null and the call
    	// throw. The catch logs it, and the icon picker below is still wired.
    	Log.e("TrickTV","Eroare in subcategorie");
    } 
                
          		        
        // Same icon picker as the other rows, registered last so it is attached even when the
        // visibility step above failed.
        device_status_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> allIcons = db.getAllIconsOfOldCategory(device.oldCategory, device.category);
                    if (allIcons.size() > 1) {
                        final Dialog dialog = new Dialog(getParent());
                        dialog.setContentView(R.layout.grid_view_icon);
                        gridView = (GridView) dialog.findViewById(R.id.grid_view_icons);
                        Settings settings = Settings.getInstance();
                        IconAdapter adapter = new IconAdapter(inflater, device.id, device.oldCategory, device.category, device.name, allIcons,
                                getParent(), settings.getLastPkAccessPoint(), dialog);
	                	iconIsNull = "No";
                        gridView.setAdapter(adapter);
                        dialog.show();
                    }
                    else {
                        Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
        	System.out.println("Error adding climates: " + e.toString());
        }
      }   
    else if (device.category == Category.CLIAMTE_GOAP_PUMP_HIMIDITY_CLIMATE || device.category == Category.CLIAMTE_GOAP_PUMP_TEMPERATURE_CLIMATE) { 
            try
            {
                inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.goap_pump_item, null);
                final View progressView = view.findViewById(R.id.progress_loading);

                Runnable hideProgressTask = new Runnable() {

                    @Override
                    public void run() {
                        progressView.setVisibility(View.GONE);
                    }
                };
                setDeviceNameAndState(view, device);

                if (db != null && device != null) {
                    Settings settings = Settings.getInstance();
                    ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);

                    // No database lookup happens for these rows; the image is always
                    // horstmann_io_unit_off.
                    device_status_image.setImageResource(R.drawable.horstmann_io_unit_off);
                }

                // A humidity controller shows "humidity" with " %". A temperature controller shows
                // "temperature" with the engine's unit.
                if (device.category == Category.CLIAMTE_GOAP_PUMP_HIMIDITY_CLIMATE) {
                    String currenttemp = device.settings.get("humidity");
                    if (Utils.isEmpty(currenttemp)) {
                        currenttemp = "0";
                    }
                    TextView textCurTemp = (TextView) view.findViewById(R.id.textCurrentTemp);
                    textCurTemp.setText(currenttemp + " %");
                }
                else
                {
                    String currenttemp = device.settings.get("temperature");
                    if (Utils.isEmpty(currenttemp)) {
                        currenttemp = "0";
                    }
                    TextView textCurTemp = (TextView) view.findViewById(R.id.textCurrentTemp);
                    textCurTemp.setText(currenttemp + " °" + PollLoop.getInstance().GetEngine().getTemperature());
                }

                String heatsp = device.settings.get("heatsp");
                if (Utils.isEmpty(heatsp)) {
                    heatsp = "0";
                }

                TextView textHeat = (TextView) view.findViewById(R.id.textHeat);
                textHeat.setText(getResources().getString(R.string.heat) + ": ");
                Button buttonHeat = (Button) view.findViewById(R.id.buttonHeat);

                // The setpoint button follows the same split: a percent sign for humidity, the
                // engine's unit for temperature.
                if(device.category == Category.CLIAMTE_GOAP_PUMP_HIMIDITY_CLIMATE) {
                    TextView textHeat1 = (TextView) view.findViewById(R.id.textHeat);
                    textHeat1.setText(getResources().getString(R.string.manuale) + ": ");
                    buttonHeat.setText(heatsp + " %");
                }
                else
                {
                    if(device.category == Category.CLIAMTE_GOAP_PUMP_TEMPERATURE_CLIMATE) {
                        textHeat.setText(getResources().getString(R.string.manuale) + ": ");
                    }

                    buttonHeat.setText(heatsp + " °" + PollLoop.getInstance().GetEngine().getTemperature());
                }

                buttonHeat.setOnClickListener(new View.OnClickListener() {
                    private boolean isCelsius = "C".equalsIgnoreCase(PollLoop.getInstance().GetEngine().getTemperature());

                    int selectedIndex = -1;

                    public void onClick(View v) {
                        int tempStart, tempEnd;
                        // Humidity controllers pick from 0 to 100 percent (101 entries).
                        // Temperature controllers use 4 to 28 °C or 39 to 82 °F.
                        if(device.category == Category.CLIAMTE_GOAP_PUMP_HIMIDITY_CLIMATE)
                        {
                            tempStart = 0;
                            tempEnd = 101;
                        }
                        else if (device.category == Category.CLIMATE_REMOTEC) {
                            if (isCelsius) {
                                tempStart = 17;
                            }
                            else {
                                tempStart = 62;
                            }
                            if (isCelsius) {
                                tempEnd = 32;
                            }
                            else {
                                tempEnd = 88;
                            }
                        }
                        else {
                            if (isCelsius) {
                                tempStart = 4;
                            }
                            else {
                                tempStart = 39;
                            }
                            if (isCelsius) {
                                tempEnd = 29;
                            }
                            else {
                                tempEnd = 83;
                            }
                        }

                        final String[] temps = new String[tempEnd - tempStart];
                        for (int i = 0; i < temps.length; i++) {
                            String temp = "" + (tempStart + i);
                            if (temp.equals(buttonHeat.getText().toString())) {
                                selectedIndex = i;
                            }
                            temps[i] = temp;
                        }
                        AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
                        alert.setTitle(R.string.heat);
                        alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int item) {
                                if (!isOnline()) {
                                    showNetworkError(false);
                                }
                                else {
                                    if (!temps[item].equals(buttonHeat.getText().toString())) {
                                        Integer temp = Integer.parseInt(temps[item]);

                                        final Integer finaltemp2send = temp;
                                        progressView.setVisibility(View.VISIBLE);
                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                String response = BackEnd.sendServiceActionWithResponse(
                                                        PollLoop.getInstance().GetEngine(),
                                                        "lu_action",
                                                        "urn:upnp-org:serviceId:TemperatureSetpoint1_Heat", "SetCurrentSetpoint",
                                                        "DeviceNum=" + device.id + "&" + "NewCurrentSetpoint=" + String.valueOf(finaltemp2send));
                                                if (response.startsWith("ERROR"))
                                                {
                                                    errorMessage = response;
                                                    runOnUiThread(showAlertFromThread);
                                                }
                                                // Both humidity and temperature setpoints are sent
                                                // through the heat setpoint service, and both mark
                                                // the device as heating.
                                                device.iconStatus = 2;
                                                firstTimeDisplayed = 1;
                                                runOnUiThread(hideProgressTask);
                                            }
                                        };
                                        thread.start();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });
                        alert.show();
                    }
                });

                // coolsp goes into a TextView, not a button, so the actual setpoint is shown but
                // cannot be edited from this row.
                String coolsp = device.settings.get("coolsp");
                if (Utils.isEmpty(coolsp)) {
                    coolsp = "0";
                }
                TextView textCool = (TextView) view.findViewById(R.id.textCool);
                textCool.setText(getResources().getString(R.string.attuale)+": ");
                TextView buttonCool = (TextView) view.findViewById(R.id.actualSetpointValue);
                if(device.category == Category.CLIAMTE_GOAP_PUMP_HIMIDITY_CLIMATE) {
                    textCool.setText(getResources().getString(R.string.attuale) + ": ");
                    buttonCool.setText(coolsp + " %");
                }
                else
                {
                    if(device.category == Category.CLIAMTE_GOAP_PUMP_TEMPERATURE_CLIMATE) {
                        textCool.setText(getResources().getString(R.string.attuale));
                    }

                    buttonCool.setText(coolsp + " °" + PollLoop.getInstance().GetEngine().getTemperature());
                }
            } catch (Exception e) {
                System.out.println("Error parsing HEATING PUMP: "+e.toString());
            }
        }
        else if (device.category == Category.CLIMATE_GOAP_PUMP_MODE || device.category == Category.CLIMATE_GOAP_PUMP_ONOFF || device.category == Category.CLIMATE_GOAP_PUMP_STATE) {
    		try {
    			inflater = getLayoutInflater();
    			view = inflater.inflate(R.layout.light_item_dimmable, null);
    			SeekBar seekLevel = (SeekBar) view.findViewById(R.id.seek_light_level);
    			seekLevel.setVisibility(View.GONE);
    			setDeviceNameAndStateAndPower(view, device);
    			final ProgressBar progressLoading = (ProgressBar) view.findViewById(R.id.progress_loading);
    			final Runnable hideProgressIconTask = new Runnable() {
    				public void run() {
    					progressLoading.setVisibility(View.GONE);
    				}
    			};

    			// Local Runnable with the same prefix stripping as the field. The worker thread
    			// below posts this one, because the local name hides the field.
    			final Runnable showAlertFromThread = new Runnable() {
                    public void run() {

                        if (errorMessage.startsWith("ERROR")) {
                            errorMessage = errorMessage.substring(6);
                        }

                        showAlert("ERROR", errorMessage + "");
                    }
                };
    			ToggleButton switchButton = (ToggleButton) view.findViewById(R.id.buttonSwitch);
    			// A non-integer "status" throws here and the catch below logs it, so the row
    			// returns without its toggle handler. A missing key means 0.
    			final int status;
    			if (device.settings.containsKey("status")) {
    				status = Integer.parseInt(device.settings.get("status"));
    			}
    			else {
    				status = 0;
    			}

                ImageView device_status_image = (ImageView) view.findViewById(R.id.device_status_image);
                if (db != null && device != null) {
                    Settings settings = Settings.getInstance();
                    String icon = db.getIcon(device.id, settings.getLastPkAccessPoint(), status, device.oldCategory, device.category);
                }

                // On/off rows show flame_off for status 0 and flame for any other value.
                if (device.category == Category.CLIMATE_GOAP_PUMP_ONOFF ) {
                	
                	device_status_image= (ImageView) view.findViewById(R.id.device_status_image);
            		if(status == 0)
            			device_status_image.setImageResource(R.drawable.flame_off);
            		else
                		device_status_image.setImageResource(R.drawable.flame);
            		
                	switchButton.setTextOff("");
                    switchButton.setTextOn("");
                	switchButton.setBackgroundResource(R.drawable.device_on);
                	
                } 
                // Mode rows show the manual image for status 0 and the auto image for any other
                // value.
                if (device.category == Category.CLIMATE_GOAP_PUMP_MODE ) { 
                
                	device_status_image= (ImageView) view.findViewById(R.id.device_status_image);
            		if(status == 0)
            			device_status_image.setImageResource(R.drawable.device_manual);
            		else
                	device_status_image.setImageResource(R.drawable.device_auto);
            		
                	switchButton.setTextOff("");
                    switchButton.setTextOn("");
                }

                // State rows show the cool image for status 0 and the heat image for any other
                // value.
                if (device.category == Category.CLIMATE_GOAP_PUMP_STATE ) { 
                
                	device_status_image= (ImageView) view.findViewById(R.id.device_status_image);
            		if(status == 0)
            			device_status_image.setImageResource(R.drawable.device_cool);
            		else
                	device_status_image.setImageResource(R.drawable.device_heat);
            		
                	switchButton.setTextOff("");
                    switchButton.setTextOn("");
                    
                	switchButton.setBackgroundResource(R.layout.cool_heat);
                }
                
                

                
                
                device_status_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> allIcons = db.getAllIconsOfOldCategory(device.oldCategory, device.category);
                        if (allIcons.size() > 1) {
                            final Dialog dialog = new Dialog(getParent());
                            dialog.setContentView(R.layout.grid_view_icon);
                            gridView = (GridView) dialog.findViewById(R.id.grid_view_icons);
                            Settings settings = Settings.getInstance();
                            IconAdapter adapter = new IconAdapter(inflater, device.id, device.oldCategory, device.category, device.name, allIcons,
                                    getParent(), settings.getLastPkAccessPoint(), dialog);
                            gridView.setAdapter(adapter);
                            dialog.show();
                        }
                        else {
                            Toast.makeText(getParent(), R.string.no_icons, Toast.LENGTH_SHORT).show();
                        }
                    }
                });


    			// Checked only for status exactly 1. On/off and mode rows also set the background
    			// from it: device_on for 1 and device_off otherwise.
    			switchButton.setChecked(status == 1);
    			if (device.category == Category.CLIMATE_GOAP_PUMP_ONOFF || device.category == Category.CLIMATE_GOAP_PUMP_MODE) {
    				if(status == 1)
        				switchButton.setBackgroundResource(R.drawable.device_on);
        			else
           				switchButton.setBackgroundResource(R.drawable.device_off);
        		}
    			
    			
    			// Restores the render-time checked state and background before sending, then asks
    			// for the opposite value. Status 1 sends newTargetValue=0, and any other status
    			// sends 1.
    			switchButton.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					if (!isOnline()) {
    						showNetworkError(false);
    					}
    					else {
    						((ToggleButton)v).setChecked(status == 1);
    						if (device.category == Category.CLIMATE_GOAP_PUMP_ONOFF || device.category == Category.CLIMATE_GOAP_PUMP_MODE) {
    		    				if(status == 1)
    		    					((ToggleButton)v).setBackgroundResource(R.drawable.device_on);
    		    				else
    		    					((ToggleButton)v).setBackgroundResource(R.drawable.device_off);
    		        		}
    						progressLoading.setVisibility(View.VISIBLE);
    						Thread thread = new Thread() {
    							@Override
    							public void run()
    							{
    								String response ;
    								if (status == 1) {
    									response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
    											"lu_action",
    											"urn:upnp-org:serviceId:SwitchPower1", "SetTarget",
    											"DeviceNum=" + device.id + "&" + "newTargetValue=" + 0 );
    								}
    								else {
    									response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(),
    											"lu_action",
    											"urn:upnp-org:serviceId:SwitchPower1", "SetTarget",
    											"DeviceNum=" + device.id + "&" + "newTargetValue=" + 1 );
    								}
    								if (response.startsWith("ERROR")) 
    								{
    									errorMessage = response;
    									runOnUiThread(showAlertFromThread);
    								}
    								runOnUiThread(hideProgressIconTask);
    							};
    						};
    						thread.start();
    					}
    				}
    			});
    		} catch (Exception e) {
    			System.out.println("Error adding lights to climate: "+ e.toString());
    		}
    	}
        
		// The view from whichever branch ran, possibly only partly filled if that branch's try
		// block caught an exception.
		return view;
	}
}
