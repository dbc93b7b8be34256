/*
 * Lets the user choose an AV device, one of its codesets and a command from the tab's buttons,
 * then test that codeset and code or assign them to the device being set up. The tab and button
 * come in through static fields, and the device being set up comes in through the intent extra.
 * onCreate builds parallel command and code arrays from the tab's buttons, fills a radio list of
 * AV devices and calls initDevice. Checking another device runs loadDevice, which fetches from the
 * backend and, on success, calls initDevice again for that device.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Category;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.TV;

import java.util.List;

import org.json.JSONObject;

public class TVSetupDifferentCommandActivity extends BaseActivity {

	public static TV tv;
	/**
	 * Its buttons list supplies the spinner entries and the codes, and its order matters, because
	 * a spinner position indexes codes.
	 */
	public static TV.TVTab tab;
	
	/**
	 * Set before launch, since only the device id travels as an intent extra; onCreate finishes at
	 * once when this is null.
	 */
	public static TV.TVButton button;
	
	/**
	 * The device whose codesets are shown and sent as targetdevice; it starts equal to deviceId
	 * and changes when another device radio is checked.
	 */
	private int targetDeviceID;
	
	private List<Device> tvs;
	
	private Device device;
	
	/**
	 * commands and codes are parallel: entry i of each comes from tab.buttons entry i, so the
	 * spinner position picks the matching code; both are empty until onCreate fills them.
	 */
	private String[] commands = new String[0];
	private String[] codes = new String[0];
	/**
	 * The device being set up, read once from the intent (0 when the extra is absent); it is sent
	 * as device in the assign action and never changes.
	 */
	private int deviceId;
	private TextView textDeviceName;
	private RadioGroup radioDevices;
	private RadioGroup radioCodesets;
	private TextView textCodeset;
	private TextView textCommand;
	private Spinner spinnerCommands;
	private String selectedCodeset;
	private String selectedCommand;
	/**
	 * Stays null until the spinner reports a selection; the setSelection call in initDevice brings
	 * that about for the current button.
	 */
	private String selectedCode;
	private View codesetContainerView;
	private View loadingIcon;
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (button == null) {
        	finish();	// opened anew after the app's process ended: what it was opened for is gone
        	return;
        }
        setContentView(R.layout.tv_setup_different_command);
        
        deviceId = getIntent().getIntExtra("com.tricktv.android.DEVICE_ID", 0);
        targetDeviceID = deviceId;
        
        commands = new String[tab.buttons.size()];
        codes = new String[commands.length];
        
        for (int i = 0; i < tab.buttons.size(); i++) {
        	commands[i] = tab.buttons.get(i).toString();
        	codes[i] = tab.buttons.get(i).code;
        }
        
        this.selectedCommand = button.toString();
        
        loadingIcon = findViewById(R.id.progress_loading);
        
        textDeviceName = (TextView) findViewById(R.id.text_device_name);
        
        radioDevices = (RadioGroup) findViewById(R.id.radio_devices);
        
        // category 15: TVs
        tvs = Device.findDevicesByCategory(PollLoop.getInstance().getDevices(), Category.AV);
        for (Device device : tvs) {
        	RadioButton radioDevice = new RadioButton(this);
        	radioDevice.setText(device.toString());
        	// The tag carries the device id so that the change listener can read it back without a
        	// lookup by text.
        	radioDevice.setTag(device.id);
        	radioDevices.addView(radioDevice);
        	// These radios are checked before the change listener is set below, so preselecting
        	// the current device does not start loadDevice.
        	if (device.id == deviceId) {
        		radioDevice.setChecked(true);
        	}
        }
        
        radioDevices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.e("Checked Change", "Checked: " + checkedId);
				RadioButton deviveRadioButton = (RadioButton) group.findViewById(checkedId);
				// targetDeviceID changes here, before the fetch finishes; for example, checking
				// the radio tagged 7 sends list_codeset and list_command for device 7.
				targetDeviceID = ((Integer)deviveRadioButton.getTag()).intValue();
				loadDevice(targetDeviceID);
			}
		});
        
        codesetContainerView = findViewById(R.id.codeset_container);
        
        textCodeset = (TextView) findViewById(R.id.text_tvsetup_codeset);
        textCommand = (TextView) findViewById(R.id.text_tvsetup_button);
        
        radioCodesets = (RadioGroup) findViewById(R.id.radio_codesets);
        
        radioCodesets.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
				// The codeset is taken from the radio's text, which initDevice trims.
				selectedCodeset = radioButton.getText().toString();
				textCodeset.setText(getResources().getString(R.string.codeset, selectedCodeset));
			}
		});
        
        spinnerCommands = (Spinner) findViewById(R.id.spinnerCommands);
        spinnerCommands.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id) {
				selectedCommand = spinnerCommands.getSelectedItem().toString();
				textCommand.setText(getResources().getString(R.string.command) + " " + selectedCommand);
				// The position indexes codes directly, which holds because the adapter is built
				// from commands, whose order matches codes.
				selectedCode = codes[position];
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        
        
        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        Button buttonTest = (Button) findViewById(R.id.button_tvsetup_testit);
        buttonTest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				testIt();
			}
		});
        Button buttonUse = (Button) findViewById(R.id.button_tvsetup_useit);
        buttonUse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				useIt();
			}
		});
        
        initDevice();
        
    }
    
    private void initDevice () {
    	// Reads the target device from the poll loop's device data, and its stored codeset setting
    	// becomes the initial selection.
    	device = PollLoop.getInstance().getDevices().get(targetDeviceID);
        textDeviceName.setText(device.name);
        selectedCodeset = device.settings.get("codeset");
        String[] codesets = TV.getCodesetsFromDevice(device);
        // Clearing first stops radios for a previously shown device from piling up when loadDevice
        // calls this again.
        radioCodesets.removeAllViews();
        for (String code : codesets) {
        	RadioButton radioCodeset = new RadioButton(this);
        	radioCodeset.setText(code.trim());
        	radioCodesets.addView(radioCodeset);
        	if (code.equals(selectedCodeset)) {
        		radioCodeset.setChecked(true);
        	}
        }
        
        ArrayAdapter<String> commandAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, commands);
        commandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter resets the spinner; the setSelection after it restores the button being
        // set up, which fires onItemSelected and sets selectedCode.
        spinnerCommands.setAdapter(commandAdapter);
        spinnerCommands.setSelection(tab.buttons.indexOf(button));	// the button being set up
        
    }

    /**
     * Sends the test action with the current codeset and code on a background thread; the loading
     * icon shows only while the request runs.
     */
    protected void testIt() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "ir", "test", "codeset="+selectedCodeset+"&code=" + selectedCode);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
	    		loadingIcon.setVisibility(View.GONE);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
	    		loadingIcon.setVisibility(View.VISIBLE);
			}
			
		};
		task.execute();
	}

	
	/**
	 * Like testIt, but sends the assign action and adds the device being set up and the device the
	 * codeset was taken from; the screen stays open afterwards.
	 */
	protected void useIt() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "ir", "assign", "codeset="+selectedCodeset+"&code=" + selectedCode + "&device=" + deviceId + "&targetdevice=" + targetDeviceID);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
	    		loadingIcon.setVisibility(View.GONE);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
	    		loadingIcon.setVisibility(View.VISIBLE);
			}
			
		};
		task.execute();
	}
	
	
	/**
	 * Fetches the codeset and command lists for devId off the main thread, behind a cancelable
	 * progress dialog. Success means only that both replies came back as non-null JSON, after
	 * which initDevice rebuilds the lists from the poll loop's data.
	 */
	protected void loadDevice (final int devId) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

	        Dialog dialog;
			
			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(TVSetupDifferentCommandActivity.this, "", 
	                    getResources().getString(R.string.wait_for_network), true, true);
				// Hidden while loading, so the previous device's codesets can't be chosen
				// meanwhile; it is shown again only on success.
				codesetContainerView.setVisibility(View.GONE);
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				String args = "id=ir&action=list_codeset&device=" + devId;
				JSONObject codesetJson = BackEnd.getDataAsJson(PollLoop.getInstance().GetEngine(), args);
				Log.v("Codeset", "" + codesetJson);
				args = "id=ir&action=list_command&device=" + devId;
				JSONObject commandJson = BackEnd.getDataAsJson(PollLoop.getInstance().GetEngine(), args);
				Log.v("Command List", "" + commandJson);
				boolean ok = codesetJson != null && commandJson != null;
				return ok;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
	            // The dialog is cancelable, so it may already be gone.
	            if (dialog != null && dialog.isShowing()) {
	                dialog.dismiss();
	            }
	            if (!result) {
	            	// On failure the container stays hidden and the lists are not rebuilt.
	            	showNotification(R.string.error_getting_codeset_and_command);
	            } else {
	            	targetDeviceID = devId;	// the device set up stays deviceId
	            	initDevice();
	            	codesetContainerView.setVisibility(View.VISIBLE);
	            }
			}
		};
		task.execute();
    }
}
