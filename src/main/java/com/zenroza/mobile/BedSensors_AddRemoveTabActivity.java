/*
 * Lets the user choose which security sensors count as bed sensors for the selected device, and
 * writes that choice back as the BedSensors variable. showScreen reads the device's
 * comma-separated "bed_sensors" setting into sensorsSts. It then builds a table of all security
 * sensors, sorted by name, with one checkbox per sensor that writes its state back into the map.
 * Save joins the ids still marked true and passes them to save, which sends them in an AsyncTask
 * behind a progress dialog. showScreen runs from both onCreate and onResume, so on each return the
 * map and layout are rebuilt from the device settings.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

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

public class BedSensors_AddRemoveTabActivity extends BaseActivity {

	/**
	 * Maps a sensor id to whether it is marked as a bed sensor. Unchecking stores false instead of
	 * removing the key, so the save loop must test each value.
	 */
	private Map<Integer, Boolean> sensorsSts;
	private AsyncTask<Void, Void, String> saveTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showScreen();
	}

	public void showScreen() {
		// Replacing the layout on each call keeps views from piling up across resumes.
		setContentView(R.layout.bedsensors_addremove_tab);
		LinearLayout main = (LinearLayout) findViewById(R.id.main);

		// The result is used directly, so SELECTED_PLUGIN is expected to match a device in the
		// polled list.
		Device device = Device.findDeviceById(PollLoop.getInstance()
				.getDevices(), Settings.SELECTED_PLUGIN);

		List<Device> allSensors = Device.findDevicesByCategory(PollLoop.getInstance().getDevices(), Category.SECURITY_SENSOR);
		// Case-insensitive name order, so "attic" sorts before "Bedroom".
		Collections.sort(allSensors, new Comparator<Device>() {
			@Override
			public int compare(Device s1, Device s2) {
				return s1.name.compareToIgnoreCase(s2.name);
			}
		});
		sensorsSts = new HashMap<Integer, Boolean>();
		String sBedsensors = device.settings.get("bed_sensors");
		int i;
		if (sBedsensors != null) {
			// A setting of "12,7" gives keys 12 and 7 mapped to true. parseInt throws on any part
			// that is not a plain integer, such as " 7" or the empty part after a trailing comma.
			String[] aBedsensors = sBedsensors.split(",");
			for (i=0; i<aBedsensors.length; i++) {
				sensorsSts.put(Integer.parseInt(aBedsensors[i]), true);
			}
		}

		//
		// Table 
		//
		TableLayout table = new TableLayout(this);

		table.setStretchAllColumns(true);
		table.setShrinkAllColumns(true);

		// Table title
		TableRow tableTitleRow = new TableRow(this);
		TextView tabletitleLabel = new TextView(this);
		tabletitleLabel.setText(getResources().getString(R.string.android_lang_security_sensors));
		tabletitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tabletitleLabel.setGravity(Gravity.CENTER);
		tabletitleLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		TableRow.LayoutParams tableTitleRowParams = new TableRow.LayoutParams();
		tableTitleRowParams.span = 3;
		tableTitleRow.addView(tabletitleLabel, tableTitleRowParams);

		// Column titles
		TableRow columnTitlesRow = new TableRow(this);
		TextView deviceidLabel = new TextView(this);
		deviceidLabel.setText(getResources().getString(R.string.android_lang_device) + " #");
		columnTitlesRow.addView(deviceidLabel);
		TextView devicenameLabel = new TextView(this);
		devicenameLabel.setText(getResources().getString(R.string.android_lang_device_name));
		columnTitlesRow.addView(devicenameLabel);
		TextView devicestatusLabel = new TextView(this);
		devicestatusLabel.setText(getResources().getString(R.string.android_lang_bed_sensor));
		columnTitlesRow.addView(devicestatusLabel);

		table.addView(tableTitleRow);
		table.addView(columnTitlesRow);
		
		// Content
		for (i=0; i<allSensors.size(); i++) {
			final Device selected = allSensors.get(i);

			TableRow columnDeviceRow = new TableRow(this);

			TextView deviceid = new TextView(this);
			deviceid.setText("" + selected.id);
			columnDeviceRow.addView(deviceid);

			TextView devicename = new TextView(this);
			devicename.setText(selected.name);
			columnDeviceRow.addView(devicename);

			CheckBox devicestatus = new CheckBox(this);
			// Only ids present with true start checked. Sensors not named in the setting have no
			// key and start unchecked.
			if (sensorsSts.get(selected.id) != null && sensorsSts.get(selected.id) == true) {
				devicestatus.setChecked(true);
			} else {
				devicestatus.setChecked(false);
			}
			columnDeviceRow.addView(devicestatus);
			devicestatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Records the change only in memory; nothing is sent until Save.
					sensorsSts.put(selected.id, isChecked);
				}
			});
			table.addView(columnDeviceRow);
		}

		main.addView(table);

		Button save = new Button(this);
		ViewGroup.LayoutParams save_layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		save.setLayoutParams(save_layout);
		save.setText(getResources().getString(R.string.android_lang_save));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String devices = "";
				// HashMap order is unspecified, so with 7 and 3 true and 12 false the value is
				// "7,3" or "3,7", not table order.
				Set<Integer> keys = sensorsSts.keySet();
				Iterator<Integer> keysIterator = keys.iterator();
				while (keysIterator.hasNext()) {
					int key = keysIterator.next();
					if (sensorsSts.get(key)) {
						if (!devices.equals("")) 
							devices += ",";
						devices += key;
					}
				}	
				// When nothing is checked, "0" is sent instead of an empty value.
				if (devices.equals(""))
					devices = "0";

				save(device.id, devices);
			}			
		});
		main.addView(save);
	}

	/**
	 * Builds a variableset URL from the engine's address and URL suffix, appending value to the
	 * query as given, and fetches it off the UI thread.
	 */
	private void save(int device, String value) {
		// When offline, nothing is sent; only the network error is shown.
		if (!isOnline()) {
			showNetworkError(false);
		} else {
			Engine engine = PollLoop.getInstance().GetEngine();
			final String url = BackEnd.getAddress(engine) + "/" + BackEnd.getURLSuffix(engine) + 
					"/data_request?id=variableset&DeviceNum=" + device + "&serviceId=urn:micasaverde-com:serviceId:BedSensors1&Variable=BedSensors&Value=" + value;
			this.saveTask = new AsyncTask<Void, Void, String>() {
				Dialog dialog = null;
				protected void onPreExecute(){
					// Indeterminate and not cancelable, so the user cannot leave the dialog or
					// press Save again until the reply arrives.
					this.dialog = ProgressDialog.show(BedSensors_AddRemoveTabActivity.this, 
							"", 
							BedSensors_AddRemoveTabActivity.this.getResources().getString(R.string.android_lang_please_wait), 
							true, 
							false);
				}

				@Override
				protected String doInBackground(Void... arg0) {
					return BackEnd.fetchURL(url);
				}

				@Override
				protected void onPostExecute(String result) {			
					if (this.dialog != null)
						this.dialog.dismiss();

					// Only a body of exactly "OK" counts as success. A null result or any other
					// text shows the same alert, and success shows nothing.
					if (result != null) {
						if (!result.equals("OK")) {
							showAlert("", getResources().getString(R.string.android_lang_couldnt_save_the_changes));
						}
					} else {
						showAlert("", getResources().getString(R.string.android_lang_couldnt_save_the_changes));
					}
				}

			};
			this.saveTask.execute();
		}
	}

}
