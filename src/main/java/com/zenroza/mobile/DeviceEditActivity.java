/*
 * Lets the user rename a device and move it to another room. The device is looked up by the id
 * from the intent. The spinner lists a "(none)" entry followed by the sorted rooms, with the
 * device's current room preselected. OK sends a rename action in the background behind a progress
 * dialog; success shows a toast and closes, failure shows an alert and stays open.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.model.Room;

import java.net.URLEncoder;

public class DeviceEditActivity extends BaseActivity {
	
	private Spinner spinner;
	private EditText textName;
	private int deviceID;
	private Device device;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.device_edit);
		
		// A missing extra gives id 0, and an id absent from the device map leaves device null, so
		// the form opens blank on "(none)".
		deviceID = getIntent().getIntExtra("com.tricktv.android.DEVICE_ID", 0);
		
		if (PollLoop.getInstance().getDevices().containsKey(deviceID)) {
			device = PollLoop.getInstance().getDevices().get(deviceID);
		}
		
		spinner = (Spinner)findViewById(R.id.spinnerRoom);
		
	    // One extra slot holds the "(none)" entry at index 0, so real rooms start at index 1.
	    Room[] rooms = new Room[PollLoop.getInstance().getRooms().size()+1];
	    rooms[0] = new Room();
	    rooms[0].name = "(none)";
	    // The target array is sized to the room count exactly, so toArray fills it in place.
	    Room[] tmp = PollLoop.getInstance().getRooms().values().toArray(new Room[rooms.length-1]);
	    Room.sortRooms(tmp);
	    System.arraycopy(tmp, 0, rooms, 1, tmp.length);
	    ArrayAdapter<Room> roomAdapter = new ArrayAdapter<Room>(this,
	            android.R.layout.simple_spinner_item, rooms);
		spinner.setAdapter(roomAdapter);
		// If several rooms match the device's room id, the last match stays selected.
		for (int i = 0; device != null && i < rooms.length; i++) {	// the device's own room
			if (rooms[i].id == device.room) {
				spinner.setSelection(i);
			}
		}

	
		Button buttonCancel = (Button)findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final Button buttonOK = (Button)findViewById(R.id.button_ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveDevice();
			}
		});
		
		
		textName = (EditText)findViewById(R.id.textName);
		// The watcher is added before the name is filled in below, so setText fires
		// afterTextChanged and enables OK for an existing name.
		textName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// OK is disabled whenever the name is empty.
				buttonOK.setEnabled(s.toString().length() > 0);
			}
		});
		
		if (device != null) {
			textName.setText(device.name);
		}
	}
	
	
	protected void saveDevice() {

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			
			// These fields are read when the task is created on the UI thread, so the background
			// thread uses the name and room as they were when OK was pressed.
			String name = textName.getText().toString().trim();
			int roomId = ((Room)spinner.getSelectedItem()).id;
		    private Dialog dialog = null;
		     
		    @Override
		    protected void onPreExecute() {
		        // The dialog is indeterminate and cannot be cancelled, so the user waits for the
		        // save to finish.
		        dialog = ProgressDialog.show(DeviceEditActivity.this, "",
		                DeviceEditActivity.this.getResources().getString(R.string.saving), true, false);
		    }
	        @Override
	        protected Boolean doInBackground(Void... params) {
	        	Engine engine = PollLoop.getInstance().GetEngine();
	        	if (engine != null) {
	        		// The name is URL-encoded so characters such as spaces or '&' don't break the
	        		// query string.
	        		return BackEnd.sendAction(engine, "lu_device", "rename", "device=" + deviceID + "&name="+ URLEncoder.encode(name) + "&room=" + roomId);
	        	}
	        	// With no engine, nothing is sent and the unable-to-save alert is shown.
	        	return false;
	        }
	 
	        @Override
	        protected void onPostExecute(Boolean result) {
				if (dialog != null) {
					dialog.dismiss();
				}
	        	if (result == false) {
	        		showAlert("", DeviceEditActivity.this.getResources().getString(R.string.unable_to_save));
	        	} else {
	        		Toast.makeText(DeviceEditActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
	        		finish();
	        	}
	        }
		};
		task.execute();
	}
}
