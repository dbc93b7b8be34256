/*
 * Shows a read-only table of the security sensors that the selected device names in its
 * "bed_sensors" setting, with each sensor's id, name and tripped state. showContent parses the
 * comma-separated setting into sensorsSts and walks all security sensors sorted by name. It adds a
 * row only for ids marked true, then makes the finished table the whole content view. It runs from
 * both onCreate and onResume, so the table is rebuilt from the poll loop's current device data
 * each time the activity comes to the front.
 */
package com.zenroza.mobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Category;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.setting.Settings;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BedSensors_BedSensorsTabActivity extends BaseActivity {

	/**
	 * Only ever holds true here, one entry per id listed in the setting. It decides which sensors
	 * get a row.
	 */
	private Map<Integer, Boolean> sensorsSts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showContent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showContent();
	}

	public void showContent() {
		Device device = Device.findDeviceById(PollLoop.getInstance().getDevices(), Settings.SELECTED_PLUGIN);

		List<Device> allSensors = Device.findDevicesByCategory(PollLoop.getInstance().getDevices(), Category.SECURITY_SENSOR);
		// Case-insensitive name order, so the shown rows keep that order, for example "attic"
		// before "Bedroom".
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
			String[] aBedsensors = sBedsensors.split(",");
			for (i=0; i<aBedsensors.length; i++) {
				// parseInt throws on any part that is not a plain integer, such as " 7" or the
				// empty part after a trailing comma.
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
		tabletitleLabel.setText(getResources().getString(R.string.android_lang_bed_sensors));
		tabletitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tabletitleLabel.setGravity(Gravity.CENTER);
		tabletitleLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		TableRow.LayoutParams tableTitleRowParams = new TableRow.LayoutParams();
		tableTitleRowParams.span = 4;
		tableTitleRow.addView(tabletitleLabel, tableTitleRowParams);

		// Column titles
		TableRow columnTitlesRow = new TableRow(this);
		columnTitlesRow.setBackgroundResource(R.drawable.toptab_selected);
		TextView deviceidLabel = new TextView(this);
		deviceidLabel.setText(getResources().getString(R.string.android_lang_device) + " #");
		columnTitlesRow.addView(deviceidLabel);
		TextView devicenameLabel = new TextView(this);
		devicenameLabel.setText(getResources().getString(R.string.android_lang_device_name));
		columnTitlesRow.addView(devicenameLabel);
		TextView devicetrippedLabel = new TextView(this);
		devicetrippedLabel.setText(getResources().getString(R.string.android_lang_tripped));
		columnTitlesRow.addView(devicetrippedLabel);

		table.addView(tableTitleRow);
		table.addView(columnTitlesRow);

		// Content
		for (i=0; i<allSensors.size(); i++) {
			// Sensors missing from the map are skipped, so the table lists only bed sensors, still
			// in name order.
			final Device selected = allSensors.get(i);
			//Bed sensor?
			if (sensorsSts.get(selected.id) != null && sensorsSts.get(selected.id) == true) {
				TableRow columnDeviceRow = new TableRow(this);

				TextView deviceid = new TextView(this);
				deviceid.setText("" + selected.id);
				columnDeviceRow.addView(deviceid);

				TextView devicename = new TextView(this);
				devicename.setText(selected.name);
				columnDeviceRow.addView(devicename);

				TextView devicestatus = new TextView(this);

				// Defaults to 0. A missing key or a non-numeric value, whose exception is
				// swallowed, shows as not tripped. Only exactly 1 shows Tripped, so "2" also reads
				// not tripped.
				int trip = 0;
				if (selected.settings.containsKey("tripped")) {
					try {
						trip = Integer.parseInt(selected.settings.get("tripped"));
					} catch (NumberFormatException e) {}
				}
				if (trip == 1) {
					devicestatus.setText(getResources().getString(R.string.android_lang_tripped));
				} else {
					devicestatus.setText(getResources().getString(R.string.android_lang_not_tripped));
				}
				columnDeviceRow.addView(devicestatus);

				table.addView(columnDeviceRow);
			}
		}

		// Replaces the whole content with the new table, so tables from earlier calls are dropped
		// rather than stacked.
		setContentView(table);
	}

}
