/*
 * Lets the user set, for each security sensor, an inactivity alert window and save every sensor's
 * settings as one variable on the selected plugin device. showScreen parses the plugin's
 * device_data string into sensorsSts, keyed by sensor id, then calls showDevicesList to draw a
 * name-sorted table with one Edit button per sensor. editDevice swaps in a form whose listeners
 * write each change straight into that sensor's map entry. Save serializes the whole map back into
 * the same semicolon-separated format and sends it in a background HTTP request. Hours are held as
 * 1..12 plus an AM/PM index, converted on load and on save.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Category;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.setting.Settings;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeCare_DevicesTabActivity extends BaseActivity {
	/**
	 * Per-sensor settings keyed by sensor id. Rebuilt by showScreen, changed by the edit form's
	 * listeners, and read in full by the Save button, so it is the only source of what gets sent.
	 */
	private Map<Integer,Plugin_HomeCare_NotifyBetween> sensorsSts;
	/**
	 * Holds the most recent save request; each Save press replaces it with a new task.
	 */
	private AsyncTask<Void, Void, String> saveTask = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showScreen();
		
	}
	
	@Override
	protected void onResume() {
		// The notifyfor field exists only in the edit layout, so the list and sensorsSts are
		// rebuilt from the poll data only when that form is not on screen.
		super.onResume();
		if (findViewById(R.id.notifyfor) == null) {	// a sensor's unsaved edit stays shown
			showScreen();
		}
	}
	
	public void showScreen() {
		
		Settings.getInstance().isLoggedIn = true;
		// A fresh map each call, so values reloaded from device_data replace anything held in
		// memory.
		sensorsSts = new HashMap<Integer,Plugin_HomeCare_NotifyBetween>();
		Device d = Device.findDeviceById(PollLoop.getInstance().getDevices(), Settings.SELECTED_PLUGIN);
		List<Device> sensor_devices = Device.findDevicesByCategory(PollLoop.getInstance().getDevices(), Category.SECURITY_SENSOR);
		Collections.sort(sensor_devices, new Comparator() {
		    public int compare(Object o1, Object o2) {
		        Device s1 = (Device)o1;
		        Device s2 = (Device)o2;
		        return s1.name.compareToIgnoreCase(s2.name);
		    }});		
		// Every current sensor gets a default entry first, so a sensor with no saved record can
		// still be edited. Saved records for ids that are no longer sensors find no entry and are
		// dropped by the null check below.
		for(int i=0;i<sensor_devices.size();i++) {
			Plugin_HomeCare_NotifyBetween wi = new Plugin_HomeCare_NotifyBetween();
			sensorsSts.put(sensor_devices.get(i).id, wi);
		}
		// Format: id,inactiveFor,startHour,startMinute,endHour,endMinute,days,enabled;...
		String stringSettings = d.settings.get("device_data");
		if(stringSettings!=null && !stringSettings.equals("")) {
			String[] devicesSettings = stringSettings.split(";");
			for(int i=0;i<devicesSettings.length;i++) {
				if(!devicesSettings[i].equals("")) {
					String []deviceSettings = devicesSettings[i].split(",");
					// Records without exactly 8 fields are skipped. String.split drops trailing
					// empty strings, so "5,30,8,0,17,30,,1" keeps its empty days field and has 8
					// parts. "5,30,8,0,17,30,246," has only 7 and is ignored. Save always writes a
					// final 0 or 1, so its own records pass.
					if(deviceSettings.length==8) {
						Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(Integer.parseInt(deviceSettings[0]));
						if(wi!=null) {
							if(!deviceSettings[1].equals("")) {
								wi.inactiveFor = Integer.parseInt(deviceSettings[1]);
							}
							if(!deviceSettings[2].equals(""))
							{
								wi.startHour = Integer.parseInt(deviceSettings[2]);
								// Converts a stored 0..23 hour to the form's 12-hour view. 13
								// becomes 1 with selector 1 (PM). 12 becomes 0, then 12, with
								// selector 1 (12 PM). 0 stays at selector 0 and becomes 12 (12
								// AM).
								if(wi.startHour >= 12) {
									wi.startHour -= 12; 
									wi.startTimeSelector = 1;
								}
								if(wi.startHour == 0) wi.startHour = 12;	// 12 AM or 12 PM
							}
							if(!deviceSettings[3].equals(""))
							{
								wi.startMinute = Integer.parseInt(deviceSettings[3]);
							}
							if(!deviceSettings[4].equals(""))
							{
								wi.endHour = Integer.parseInt(deviceSettings[4]);
								if(wi.endHour>=12) {
									wi.endHour -= 12;
									wi.endTimeSelector = 1;
								}
								if(wi.endHour == 0) wi.endHour = 12;
							}
							if(!deviceSettings[5].equals(""))
							{
								wi.endMinute = Integer.parseInt(deviceSettings[5]);
							}
							// Days are a string of digits from 1 for Sunday to 7 for Saturday,
							// each tested on its own, so order does not matter: "246" sets mon,
							// wed and fri.
							if(!deviceSettings[6].equals("")) {
								if(deviceSettings[6].contains("1")) wi.sun = true;
								if(deviceSettings[6].contains("2")) wi.mon = true;
								if(deviceSettings[6].contains("3")) wi.tue = true;
								if(deviceSettings[6].contains("4")) wi.wed = true;
								if(deviceSettings[6].contains("5")) wi.thu = true;
								if(deviceSettings[6].contains("6")) wi.fri = true;
								if(deviceSettings[6].contains("7")) wi.sat = true;
							}
							// Only the exact text "1" enables notification; any other value leaves
							// the entry's default.
							if(deviceSettings[7].equals("1")) {
								wi.notifEnabled = true;
							}
							sensorsSts.put(Integer.parseInt(deviceSettings[0]), wi);
						}
					}
				}
			}
		}
		showDevicesList();
	}
	
	/**
	 * Replaces the content view, so it serves as both the first screen and the return target from
	 * Cancel and a successful save. Sensors are re-queried from the poll loop and sorted by name,
	 * ignoring case.
	 */
	private void showDevicesList() {
		setContentView(R.layout.homecare_devices_tab);
		LinearLayout ll = (LinearLayout) findViewById(R.id.main);
		List<Device> sensor_devices = Device.findDevicesByCategory(PollLoop.getInstance().getDevices(), Category.SECURITY_SENSOR);
		Collections.sort(sensor_devices, new Comparator() {
		    public int compare(Object o1, Object o2) {
		        Device s1 = (Device)o1;
		        Device s2 = (Device)o2;
		        return s1.name.compareToIgnoreCase(s2.name);
		    }});
		TableLayout table = (TableLayout) findViewById(R.id.devicesTable);
		table.setStretchAllColumns(true);
		for(int i=0;i<sensor_devices.size();i++) {
			// Final so the Edit listener below can capture this row's device.
			final Device selected = sensor_devices.get(i);
			TableRow columnDeviceRow = new TableRow(this);
			TextView id = new TextView(this);
			id.setText(""+selected.id);
			columnDeviceRow.addView(id);
			TextView name = new TextView(this);
			name.setText(selected.name);
			columnDeviceRow.addView(name);
			Button editBtn = new Button(this);
			editBtn.setText(getResources().getString(R.string.edit));
			editBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View srcView) {
					editDevice(selected.id);
				}
			});
			columnDeviceRow.addView(editBtn);
			table.addView(columnDeviceRow);
		}
	}
	
	/**
	 * Shows the form for one sensor, fills each widget from its entry in sensorsSts, and attaches
	 * listeners that write every change back into that same entry. Nothing leaves the device until
	 * Save is pressed.
	 */
	private void editDevice(int deviceID) {
		setContentView(R.layout.homecare_devices_tab_edit);
		final Device sensor = Device.findDeviceById(PollLoop.getInstance().getDevices(), deviceID);
		final Plugin_HomeCare_NotifyBetween deviceSettings = sensorsSts.get(deviceID);
		TextView name = (TextView) findViewById(R.id.devicename);
		name.setText("#" + sensor.id + " " + sensor.name);
		EditText inactiveFor = (EditText) findViewById(R.id.notifyfor);
		inactiveFor.setText("" + deviceSettings.inactiveFor);
		
		inactiveFor.setInputType(InputType.TYPE_CLASS_NUMBER);
		inactiveFor.addTextChangedListener(new TextWatcher() {	// what any keyboard types
            public void afterTextChanged(Editable ed) {
                Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
                String value = ed.toString();
                // An emptied field is stored as 0 rather than passed to parseInt, which would
                // throw on an empty string.
                if(value.equals("")) value="0";
                wi.inactiveFor = Integer.parseInt(value);
                sensorsSts.put(sensor.id, wi);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
		TimePicker tp1 = (TimePicker) findViewById(R.id.timePicker1);
		// The picker runs in 24-hour mode, but the listener folds its hour into 1..12. Scrolling
		// from 12 up to 13 lands on 1, and scrolling down to 0 lands on 12. The AM/PM half comes
		// from spinner1.
		tp1.setIs24HourView(true);
		tp1.setCurrentHour(deviceSettings.startHour);
		tp1.setCurrentMinute(deviceSettings.startMinute);
		tp1.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker v, int hour,int minute) {
				// Keep the hour within 1..12; AM/PM is chosen by the spinner
				if(hour > 12)
				{
					v.setCurrentHour(1);
					// The local hour is also corrected, so the value stored below is the folded
					// one whatever the picker reports next.
					hour = 1;
				}
				if(hour <= 0)
				{
					v.setCurrentHour(12);
					hour = 12;
				}
				Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.startHour = hour;
				wi.startMinute = minute;
				sensorsSts.put(sensor.id, wi);
			}
		});
		Spinner s1 = (Spinner)findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.homecare_notifybetween, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The listener is set before the adapter and selection. The loaded selector is therefore
		// also written back through it, and a later pick overwrites it. Position 0 is AM and 1 is
		// PM, matching the 12 * selector term used on save.
		s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v,int position, long id) {
				Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.startTimeSelector = position;
				sensorsSts.put(sensor.id, wi);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		s1.setAdapter(adapter1);
		s1.setSelection(deviceSettings.startTimeSelector);
		
		TimePicker tp2 = (TimePicker) findViewById(R.id.timePicker2);
		tp2.setIs24HourView(true);
		tp2.setCurrentHour(deviceSettings.endHour);
		tp2.setCurrentMinute(deviceSettings.endMinute);
		// Same folding into 1..12 as the start picker, stored in the end fields, with spinner2
		// giving AM/PM.
		tp2.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker v, int hour,int minute) {
				if(hour > 12)
				{
					v.setCurrentHour(1);
					hour = 1;
				}
				if(hour <= 0)
				{
					v.setCurrentHour(12);
					hour = 12;
				}
				Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.endHour = hour;
				wi.endMinute = minute;
				sensorsSts.put(sensor.id, wi);
			}
		});
		Spinner s2 = (Spinner)findViewById(R.id.spinner2);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.homecare_notifybetween, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v,int position, long id) {
				Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.endTimeSelector = position;
				sensorsSts.put(sensor.id, wi);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		s2.setAdapter(adapter2);
		s2.setSelection(deviceSettings.endTimeSelector);
		
		CheckBox cb1 = (CheckBox) findViewById(R.id.sun);
		// Each day box writes its flag into the entry as it is toggled. Registering before
		// setChecked means the initial state only re-stores the loaded value.
		cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.sun = isChecked;
				sensorsSts.put(sensor.id, wi);
			}
        });
		cb1.setChecked(deviceSettings.sun);
		
		CheckBox cb2 = (CheckBox) findViewById(R.id.mon);
		cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.mon = isChecked;
				sensorsSts.put(sensor.id, wi);
			}
        });
		cb2.setChecked(deviceSettings.mon);
		
		CheckBox cb3 = (CheckBox) findViewById(R.id.tue);
		cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.tue = isChecked;
				sensorsSts.put(sensor.id, wi);
			}
        });
		cb3.setChecked(deviceSettings.tue);
		
		CheckBox cb4 = (CheckBox) findViewById(R.id.wed);
		cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.wed = isChecked;
				sensorsSts.put(sensor.id, wi);
			}
        });
		cb4.setChecked(deviceSettings.wed);
		
		CheckBox cb5 = (CheckBox) findViewById(R.id.thu);
		cb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.thu = isChecked;
				sensorsSts.put(sensor.id, wi);
			}
        });
		cb5.setChecked(deviceSettings.thu);
		
		CheckBox cb6 = (CheckBox) findViewById(R.id.fri);
		cb6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.fri = isChecked;
				sensorsSts.put(sensor.id, wi);
			}
        });
		cb6.setChecked(deviceSettings.fri);
		
		CheckBox cb7 = (CheckBox) findViewById(R.id.sat);
		cb7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.sat = isChecked;
				sensorsSts.put(sensor.id, wi);
			}
        });
		cb7.setChecked(deviceSettings.sat);
		
		CheckBox devicestatus = (CheckBox)findViewById(R.id.active);
		// Stores whether notifications are on for this sensor, saved as the last field, 1 or 0.
		devicestatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(sensor.id);
				wi.notifEnabled = isChecked;
				sensorsSts.put(sensor.id, wi);
			}
        });	
		devicestatus.setChecked(deviceSettings.notifEnabled);
		
		Button cancel = (Button) findViewById(R.id.cancel);
		// Only redraws the list. sensorsSts is not reloaded here.
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showDevicesList();				
			}
		});
		
		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Every entry in the map is serialized, not only the sensor being edited, because
				// device_data holds all sensors in one string. HashMap gives no fixed order, so
				// the record order can vary between saves.
				Set set = sensorsSts.keySet();
			    Iterator iter = set.iterator();
			    String stringtoSend = "";
			    while(iter.hasNext()) {
			    	int key = (Integer)iter.next();
			    	Plugin_HomeCare_NotifyBetween wi = sensorsSts.get(key);
			    	String settings = "";
			    	settings += key + ",";
			    	settings += wi.inactiveFor + ",";
			    	// Example: a start of 5 with selector 1 gives 5 + 12 = 17. A start of 12 with
			    	// selector 0 gives 12 % 12 = 0. An end of 8:15 AM gives 8,15. Days sun, tue
			    	// and thu with notification on then produce a record such as
			    	// "7,30,17,0,8,15,135,1".
			    	settings += (wi.startHour % 12 + 12 * wi.startTimeSelector) + "," + wi.startMinute + ",";	// 12 AM is 0, 12 PM is 12
			    	settings += (wi.endHour % 12 + 12 * wi.endTimeSelector) + "," + wi.endMinute + ",";
			    	String days = "";
			    	if(wi.sun == true) days += "1";
			    	if(wi.mon == true) days += "2";
			    	if(wi.tue == true) days += "3";
			    	if(wi.wed == true) days += "4";
			    	if(wi.thu == true) days += "5";
			    	if(wi.fri == true) days += "6";
			    	if(wi.sat == true) days += "7";
			    	Log.e("MIOS",""+days);
			    	settings += days + ",";
			    	if(wi.notifEnabled) settings += "1"; else settings += "0";
			    	Log.e("MIOS",settings);
			    	// A semicolon goes only between records, so a single sensor produces no
			    	// separator and an empty map sends an empty value.
			    	if(!stringtoSend.equals("")) stringtoSend += ";";
			    	stringtoSend += settings;
			    }
			    save(Settings.SELECTED_PLUGIN, stringtoSend);
			}
		});
	}
	
	/**
	 * Sends value as the DeviceData variable of the given device through a variableset
	 * data_request, built from the engine's backend address and suffix. When offline it only shows
	 * the network error and sends nothing.
	 */
	private void save(final int device, final String value) {
		if(!isOnline()) {
			showNetworkError(false);
		}
		else {
			Engine engine = PollLoop.getInstance().GetEngine();
			String tempUrl;
			tempUrl = BackEnd.getAddress(engine) + "/" + BackEnd.getURLSuffix(engine);
			tempUrl += "/data_request?id=variableset&DeviceNum=" + device + "&serviceId=urn:micasaverde-com:serviceId:HomeCarePlugin1&Variable=DeviceData&Value=" + value;
			final String url = tempUrl;
			// onPreExecute shows a progress dialog that cannot be cancelled. doInBackground does
			// the fetch off the UI thread, and onPostExecute runs back on it to dismiss the dialog
			// and act on the reply.
			saveTask = new AsyncTask<Void, Void, String>() {
				Dialog dialog = null;
				
				@Override
				protected void onPreExecute() {
					dialog = ProgressDialog.show(HomeCare_DevicesTabActivity.this, "", getResources().getString(R.string.android_lang_please_wait), true,false);
					
				}
				
				
				@Override
				protected String doInBackground(Void... params) {
					String data = BackEnd.fetchURL(url);
					return data;
				}
				
				
				@Override
				protected void onPostExecute(String result) {
					if (dialog != null) {
						dialog.dismiss();
					}
					// Only a reply body of exactly "OK" counts as success. A null result from a
					// failed fetch, or any other text, shows the alert and leaves the edit form up
					// so Save can be pressed again.
					if (result != null) {
						  if( !result.equals("OK")) {
								showAlert("", getResources().getString(R.string.android_lang_couldnt_save_the_changes));
							} else {
								// The map already holds what was sent, so the list is redrawn
								// without reparsing device_data.
								showDevicesList();
							}
					}
					else {
						showAlert("", getResources().getString(R.string.android_lang_couldnt_save_the_changes));
					}
				}
			};
			saveTask.execute();
		}
	}
}
