/*
 * Edits the selected HomeCare plug-in device's time between notifications and sends it to the
 * unit. Each resume rebuilds the layout, looks up the device whose id is Settings.SELECTED_PLUGIN
 * in the poll loop's device list, and fills the field from its "time_between_notif" setting. Save
 * checks the network, then sends a variableset request on an AsyncTask behind a progress dialog,
 * and shows an alert unless the reply is "OK".
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.setting.Settings;

/**
 * The HomeCare plug-in's advanced setting: the time between notifications.
 */
public class HomeCare_AdvancedTabActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// The layout is set here rather than in onCreate, so each resume shows the device's
		// current setting again.
		setContentView(R.layout.homecare_advanced_tab);

		final Device device = Device.findDeviceById(PollLoop.getInstance().getDevices(), Settings.SELECTED_PLUGIN);

		final EditText edittext = (EditText) findViewById(R.id.editText1);
		if (device.settings.containsKey("time_between_notif")) {
			edittext.setText(device.settings.get("time_between_notif"));
		} else {
			// A device with no stored setting starts at "0".
			edittext.setText("0");
		}

		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save(device.id, edittext.getText().toString());
			}
		});
	}

	private void save(int device, String value) {
		if (!isOnline()) {
			showNetworkError(false);
			return;
		}
		Engine engine = PollLoop.getInstance().GetEngine();
		// The value goes into the query exactly as typed. For example, device 12 and "30" end in
		// "...DeviceNum=12&serviceId=...&Variable=TimeBetweenNotif&Value=30".
		final String url = BackEnd.getAddress(engine) + "/" + BackEnd.getURLSuffix(engine)
				+ "/data_request?id=variableset&DeviceNum=" + device
				+ "&serviceId=urn:micasaverde-com:serviceId:HomeCarePlugin1&Variable=TimeBetweenNotif&Value=" + value;
		new AsyncTask<Void, Void, String>() {
			Dialog dialog = null;

			protected void onPreExecute() {
				dialog = ProgressDialog.show(HomeCare_AdvancedTabActivity.this, "",
						getResources().getString(R.string.android_lang_please_wait), true, false);
			}

			@Override
			protected String doInBackground(Void... arg0) {
				return BackEnd.fetchURL(url);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				// Written with the constant first, so a null reply also counts as a failure.
				if (!"OK".equals(result)) {
					showAlert("", getResources().getString(R.string.android_lang_couldnt_save_the_changes));
				}
			}
		}.execute();
	}
}
