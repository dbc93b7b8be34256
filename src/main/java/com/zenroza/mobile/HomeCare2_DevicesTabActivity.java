/*
 * Lets the user set, for each security sensor, an inactivity time, time intervals for notification
 * and a notify flag, and writes the settings of every sensor back to the selected plugin device as
 * one string. showScreen parses the device's "device_data" setting into sensorsSts, keyed by
 * sensor id, and showDevicesList then lists the sensors sorted by name, with Edit buttons that
 * call editDevice. editDevice switches to an edit layout whose listeners write straight into
 * sensorsSts. Its Save button rebuilds the whole string from every entry, and save sends it in the
 * background, going back to the list on an "OK" reply. The time picker fragment and the interval
 * rows share the time button being edited through a static field.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeCare2_DevicesTabActivity extends BaseActivity {
	/**
	 * Settings per security sensor id. showScreen fills it, editDevice's listeners change it in
	 * place, and Save writes it out in full, so it must hold an entry for any sensor that
	 * editDevice opens.
	 */
	private Map<Integer, Plugin_HomeCare2_timeSetup> sensorsSts;
	/**
	 * Static so the static TimePickerFragment can reach the time button that showTimePickerDialog
	 * was called with. Only the last button clicked is kept.
	 */
	private static Button selectedTimeButton = null;
	private AsyncTask<Void, Void, String> saveTask = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showScreen();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (findViewById(R.id.notifyfor) == null) {	// a sensor's unsaved edit stays shown
			showScreen();
		}
	}

	public void showScreen(){
		// A fresh map drops any edits that were not saved, so each call reloads from the device
		// setting.
		sensorsSts = new HashMap<Integer, Plugin_HomeCare2_timeSetup>();
					
		Device device = Device.findDeviceById(PollLoop.getInstance().getDevices(), Settings.SELECTED_PLUGIN);
		
		//Setup all known devices as unactive and then check if this device is in active device list
		final List<Device> allSensors = Device.findDevicesByCategory(PollLoop.getInstance().getDevices(), Category.SECURITY_SENSOR);
		Collections.sort(allSensors, new Comparator<Device>() {
			public int compare(Device s1, Device s2) {
				return s1.name.compareToIgnoreCase(s2.name);
			}
		});
		// Every sensor gets a default entry first, so sensors missing from the stored string are
		// still listed, editable and saved.
		for (int i = 0; i < allSensors.size(); i++) {
			Plugin_HomeCare2_timeSetup settings = new Plugin_HomeCare2_timeSetup();
			sensorsSts.put(allSensors.get(i).id, settings);
		}
						
		//Check device settings for devices
		String stringSettings = device.settings.get("device_data");
		if(stringSettings!=null && !stringSettings.equals("")){
			Log.e("MIOS","initial stringSettings: "+stringSettings);
			// Entries are split on ';' and fields on ','. Each field starts with a one-letter tag
			// that substring(1) drops. For example, "d12,i30,s0800,e1700,n1" gives sensor 12,
			// inactiveFor 30, one interval from 0800 to 1700, and notifications on.
			String[] devicesSettings = stringSettings.split(";");
			for(int i=0;i<devicesSettings.length;i++){
				if(!devicesSettings[i].equals("")){
					String[] deviceSettings = devicesSettings[i].split(",");
					if(deviceSettings.length>=3){	// d, i and n, with or without intervals
						Plugin_HomeCare2_timeSetup settings = sensorsSts.get(Integer.parseInt(deviceSettings[0].substring(1)));
						// Entries whose id is not a current security sensor are skipped, so the
						// next save drops them.
						if(settings!=null){
							if(!deviceSettings[1].equals("")) settings.inactiveFor = Integer.parseInt(deviceSettings[1].substring(1));
							settings.intervals.clear();
							// The fields between the i field and the final n field are read as
							// start/end pairs. With 5 fields, j takes only the value 2 and reads
							// fields 2 and 3. With 3 fields the loop does not run.
							for(int j=2;j<=deviceSettings.length-3;j+=2){
								TimeInterval interval = new TimeInterval();
								interval.startTime = deviceSettings[j].substring(1);
								interval.endTime = deviceSettings[(j+1)].substring(1);
								Log.e("MIOS","Add timeinterval "+interval.startTime+" - "+interval.endTime);
								settings.intervals.add(interval);
							}
							// Only the value 1 sets the flag. Any other value leaves whatever the
							// new entry already holds.
							if(deviceSettings[deviceSettings.length-1].substring(1).equals("1")) settings.notifEnabled = true;
							sensorsSts.put(Integer.parseInt(deviceSettings[0].substring(1)), settings);
						}
					}
				}
			}
		}
		showDevicesList();
	}
	
	private void showDevicesList() {
		// Replacing the content view throws away the edit layout, which is how Cancel and a
		// successful save get back to the list.
		setContentView(R.layout.homecare_devices_tab);
		final LinearLayout layout	=		(LinearLayout) findViewById(R.id.main);
		final List<Device> allSensors = Device.findDevicesByCategory(PollLoop.getInstance().getDevices(), Category.SECURITY_SENSOR);
		//Sort devices by name
		Collections.sort(allSensors, new Comparator<Device>() {
			public int compare(Device s1, Device s2) {
				return s1.name.compareToIgnoreCase(s2.name);
			}
		});	
		TableLayout table = (TableLayout) findViewById(R.id.devicesTable);
		table.setStretchAllColumns(true);
		for(int i=0;i<allSensors.size();i++){
			final Device selected = allSensors.get(i);
			TableRow columnDeviceRow = new TableRow(this);					
			
			final TextView deviceid = new TextView(this);
			deviceid.setText(""+selected.id);
			columnDeviceRow.addView(deviceid);
			
			final TextView devicename = new TextView(this);
			devicename.setText(selected.name);
			columnDeviceRow.addView(devicename);

			Button editBtn =new Button(this);
			editBtn.setText(getResources().getString(R.string.edit));
			editBtn.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {editDevice(selected.id);}});
			
			columnDeviceRow.addView(editBtn);
			table.addView(columnDeviceRow);
		}
	}
	
	private void editDevice(int deviceID){
		// Once the edit layout is shown, R.id.notifyfor exists, which is how onResume tells that
		// an edit is open.
		setContentView(R.layout.homecare2_devices_tab_edit);		
		final Device sensor = Device.findDeviceById(PollLoop.getInstance().getDevices(), deviceID);
		final Plugin_HomeCare2_timeSetup deviceSettings = sensorsSts.get(deviceID);
		
		TextView devicename = (TextView) findViewById(R.id.devicename);
		devicename.setText("#"+sensor.id+" "+sensor.name);
		
		final EditText notifFor1 = (EditText) findViewById(R.id.notifyfor);
		notifFor1.setText(""+deviceSettings.inactiveFor);
		notifFor1.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Changes go into sensorsSts at once, not only on Save. After Cancel they stay in the map
		// and go out with the next save of any sensor, unless showScreen reloads first. An empty
		// field counts as 0.
		notifFor1.addTextChangedListener(new TextWatcher() {	// what any keyboard types
			public void afterTextChanged(Editable edit) {
				Plugin_HomeCare2_timeSetup devSettings = sensorsSts.get(sensor.id);
				String value = edit.toString();
				if(value.equals("")) value = "0";
				devSettings.inactiveFor = Integer.parseInt(value);
				sensorsSts.put(sensor.id, devSettings);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		final CheckBox devicestatus = (CheckBox) findViewById(R.id.active);
		// The listener is attached before setChecked, so setting the stored state also runs it,
		// which writes the same value back.
		devicestatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				Plugin_HomeCare2_timeSetup devSettings = sensorsSts.get(sensor.id);
				devSettings.notifEnabled = isChecked;
				sensorsSts.put(sensor.id, devSettings);
			}
		});	
		devicestatus.setChecked(deviceSettings.notifEnabled);
		
		// A sensor with no intervals still gets one blank row to fill in.
		if(deviceSettings.intervals.size()==0){	addIntervalToLayout(); }
		else{
			for(int i=0;i<deviceSettings.intervals.size();i++){
				TimeInterval interval = deviceSettings.intervals.get(i);
				// Times are stored as four digits, HHMM, and shown as HH:MM, so 0830 becomes
				// 08:30.
				addIntervalToLayout(interval.startTime.substring(0, 2)+":"+interval.startTime.substring(2), interval.endTime.substring(0, 2)+":"+interval.endTime.substring(2));
			}
		}
		
		Button add_interval_btn = (Button) findViewById(R.id.add_interval_btn);
		add_interval_btn.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {addIntervalToLayout();}});
		
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {showDevicesList();}});
		
		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Plugin_HomeCare2_timeSetup devSettings = sensorsSts.get(sensor.id);
				// Intervals are rebuilt from the rows on screen, so rows the user removed drop out
				// of the settings.
				devSettings.intervals.clear();
							
				LinearLayout interval_container_ll = (LinearLayout) findViewById(R.id.interval_ll);
				for(int i=0;i<interval_container_ll.getChildCount();i++){
					LinearLayout interval_ll = (LinearLayout) interval_container_ll.getChildAt(i);
					Button sb = (Button) interval_ll.findViewById(R.id.starttime);
					Button eb = (Button) interval_ll.findViewById(R.id.endtime);
					String st = sb.getText().toString().trim();
					String et = eb.getText().toString().trim();
					// If any row has no start or end time picked yet, the save stops with an alert
					// and nothing is sent.
					if(st.length()==0 || et.length()==0){
						showAlert("",getResources().getString(R.string.android_lang_check_time_interval_is_valid));
						return;
					}
					TimeInterval interval = new TimeInterval();
					// Dropping the colon at index 2 turns picker text such as 08:30 back into
					// 0830.
					interval.startTime = st.substring(0,2)+st.substring(3);
					interval.endTime = et.substring(0,2)+et.substring(3);
					devSettings.intervals.add(interval);
				}
				
				sensorsSts.put(sensor.id, devSettings);					
				
				Set<Integer> keys = sensorsSts.keySet();
				Iterator<Integer> keysIterator = keys.iterator();
				String stringtoSend = "";
				// The entry of every sensor is sent, not only the edited one, because the one
				// setting holds all sensors. HashMap order decides the order of entries. A sensor
				// with no intervals gives an entry such as d12,i0,n0.
				while (keysIterator.hasNext()) {
					int key = keysIterator.next();
					Plugin_HomeCare2_timeSetup settings = sensorsSts.get(key);
					String settingsString = "";
					settingsString += "d"+key+",";
					settingsString += "i"+settings.inactiveFor+",";
					for(int j=0;j<settings.intervals.size();j++){
						TimeInterval interval = settings.intervals.get(j);
						settingsString += "s"+interval.startTime+",";
						settingsString += "e"+interval.endTime+",";
					}
					if(settings.notifEnabled) settingsString += "n1"; else settingsString += "n0";
					Log.e("MIOS",settingsString);
					if(!stringtoSend.equals("")) stringtoSend += ";";
					stringtoSend += settingsString;
				}
				
				save(Settings.SELECTED_PLUGIN,stringtoSend);
			}
		});
	}
	
	private void save(int device,String value){
		// With no connection only the network error is shown, and the changes stay in sensorsSts.
		if (!isOnline()) {
			showNetworkError(false);
 		}else{
 			Engine engine = PollLoop.getInstance().GetEngine();
 			// Writes the DeviceData setting of the plugin device with the controller's variableset
 			// request.
 			final String url = BackEnd.getAddress(engine)+"/"+BackEnd.getURLSuffix(engine)+"/data_request?id=variableset&DeviceNum="+device+"&serviceId=urn:micasaverde-com:serviceId:HomeCare1&Variable=DeviceData&Value="+value;
 				
 			// The progress dialog is indeterminate and cannot be cancelled, so it covers the
 			// screen until the request returns.
 			saveTask = new AsyncTask<Void, Void, String>() {
 				Dialog dialog = null;
 		                
 				@Override
 				protected void onPreExecute() {
 					dialog = ProgressDialog.show(HomeCare2_DevicesTabActivity.this, "", getResources().getString(R.string.android_lang_please_wait), true, false);
 				}
 		
 				@Override
 				protected String doInBackground(Void... arg0) {
 					return BackEnd.fetchURL(url);
 				}
 		
 				@Override
 				protected void onPostExecute(String result) {
 					if (dialog != null) dialog.dismiss();
 					// Only the exact reply OK counts as saved and goes back to the list. A null
 					// result or any other reply shows the failure alert and leaves the edit screen
 					// open.
 					if (result != null) {
 						if  (!result.equals("OK"))	showAlert("",getResources().getString(R.string.android_lang_couldnt_save_the_changes));
 						else showDevicesList();
 					} else showAlert("",getResources().getString(R.string.android_lang_couldnt_save_the_changes));
 				}
 			};
 			saveTask.execute();
 		}
	}
	
	public void showTimePickerDialog(View v) {
		// Remembers which time button opened the picker, so onTimeSet knows where to write the
		// time.
		selectedTimeButton=(Button) v;
	    DialogFragment newFragment = new TimePickerFragment();
	    newFragment.show(getSupportFragmentManager(), "timePicker");
	}
	
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The picker opens at the current time, in 24-hour or 12-hour mode to match the device
			// setting.
			final Calendar c = Calendar.getInstance();
	        int hour = c.get(Calendar.HOUR_OF_DAY);
	        int minute = c.get(Calendar.MINUTE);
	        return new TimePickerDialog(getActivity(), this, hour, minute,DateFormat.is24HourFormat(getActivity()));
	    }    
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	        // Pads both parts to two digits, so 9 and 5 give 09:05. Save relies on this to cut the
	        // colon at index 2.
	        String newTime = ((hourOfDay < 10) ? "0" : "")+String.valueOf(hourOfDay)+":"+((minute < 10) ? "0" : "")+String.valueOf(minute);
	        selectedTimeButton.setText(newTime);
	    }
	}
	
	public void removeIntervalFromLayout(View v){
		  Button clickedBtn = (Button) v;
		  // The button sits in an interval row and the row sits in the container, so removing the
		  // row from its parent drops that interval.
		  LinearLayout parent0 = (LinearLayout) clickedBtn.getParent();
		  LinearLayout parent1 = (LinearLayout) parent0.getParent();		  
		  parent1.removeView(parent0);
	}
	
	public void addIntervalToLayout(){
		// Adds a row with both times blank.
		addIntervalToLayout("","");
	}

	public void addIntervalToLayout(String start,String end){	  
		LinearLayout interval_ll = (LinearLayout) findViewById(R.id.interval_ll);
		
		LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.homecare2_devices_tab_edit_timeinterval,null);
					  
		// A row added to an empty container gets its remove button disabled, so that row cannot be
		// removed and at least one row stays.
		if(interval_ll.getChildCount()==0){
			Button remove_interval_btn = (Button) view.findViewById(R.id.remove_interval_btn);
			remove_interval_btn.setEnabled(false);
		}
		
		Button starttime = (Button) view.findViewById(R.id.starttime);
		starttime.setText(start);
		Button endtime = (Button) view.findViewById(R.id.endtime);
		endtime.setText(end);
		
		interval_ll.addView(view);
	}

}
