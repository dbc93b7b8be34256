/*
 * Shows and edits the selected device's Seconds2bTripped value. showScreen fills the field from
 * the "seconds_2b_tripped" setting, or "0" when that key is absent. Save passes the field text to
 * save, which sends a variableset request in an AsyncTask behind a progress dialog. Because
 * showScreen runs from both onCreate and onResume, returning to the activity reloads the field
 * from the device settings.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.setting.Settings;

public class BedSensors_AdvancedTabActivity extends BaseActivity {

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
		setContentView(R.layout.bedsensors_advanced_tab);

		final Device device = Device.findDeviceById(PollLoop.getInstance()
				.getDevices(), Settings.SELECTED_PLUGIN);

		// The field is final because the Save listener reads it at click time, not when the screen
		// is built.
		final EditText edittext = (EditText) findViewById(R.id.editText1);
		if (device.settings.containsKey("seconds_2b_tripped")) {
			edittext.setText(device.settings.get("seconds_2b_tripped"));
		} else {
			edittext.setText("0");
		}	
		
		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Sent exactly as typed, with no numeric check here, so an empty field goes out as
				// an empty Value.
				String newVal = edittext.getText().toString();
				save(device.id, newVal);
			}
		});
		
	}

	private void save(int device, String value) {
		if (!isOnline()) {
			showNetworkError(false);
		} else {
			Engine engine = PollLoop.getInstance().GetEngine();
			final String url = BackEnd.getAddress(engine) + "/" + BackEnd.getURLSuffix(engine) + 
					"/data_request?id=variableset&DeviceNum=" + device + "&serviceId=urn:micasaverde-com:serviceId:BedSensors1&Variable=Seconds2bTripped&Value=" + value;
			this.saveTask = new AsyncTask<Void, Void, String>() {
				Dialog dialog = null;
				protected void onPreExecute(){
					this.dialog = ProgressDialog.show(BedSensors_AdvancedTabActivity.this, 
							"", 
							BedSensors_AdvancedTabActivity.this.getResources().getString(R.string.android_lang_please_wait), 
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

					// Only the exact reply "OK" is success. A null result or any other text shows
					// the failure alert.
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
