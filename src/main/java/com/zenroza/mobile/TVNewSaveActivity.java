/*
 * Form for saving a new IR TV under a name and a room. The codesets, manufacturer id and device
 * type arrive as extras on the launching intent. OK is enabled only while the name field has text.
 * Saving sends a create command off the UI thread and shows a done screen on success. Cancel swaps
 * in an add-room form instead. That form creates the room, restarts the poller, then relaunches
 * this activity with the same intent so the spinner reloads rooms.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.model.Room;

import java.net.URLEncoder;

/**
 * A form for entering the data for a new IR TV device: name and room
 * 
 */
public class TVNewSaveActivity extends BaseActivity {
	private EditText textName;
	private Spinner spinner;
	private Dialog dialog = null;

	/**
	 * Filled from intent extras in onCreate. The int values are 0 when the extra is missing.
	 */
	private String acceptedCodestes = "";
	private int manufacturerId = 0;
	private int deviceType = 0;

	/**
	 * Android callback.
	 * 
	 * @see com.zenroza.mobile.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_new_save);

		Log.e("CHECK EXTRA", "mfr Id: " + this.manufacturerId);

		acceptedCodestes = getIntent().getStringExtra(
				"com.tricktv.android.SAVE_NEW_TV_CODESETS");
		manufacturerId = getIntent().getIntExtra(
				"com.tricktv.android.SAVE_NEW_TV_MANUFACTURER_ID", 0);
		Log.e("GET EXTRA", "mfr Id: " + this.manufacturerId);
		deviceType = getIntent().getIntExtra(
				"com.tricktv.android.SAVE_NEW_TV_DEVICE_TYPE", 0);

		// Get spinner control
		spinner = (Spinner) findViewById(R.id.spinnerRoom);

		// Retrieve the available rooms from the poller
		Room[] rooms = new Room[PollLoop.getInstance().getRooms().size() + 1];

		// Add the 'none' room
		rooms[0] = new Room();
		rooms[0].name = "(none)";

		// Add actual rooms
		Room[] sourceRooms = PollLoop.getInstance().getRooms().values().toArray(
				new Room[rooms.length - 1]);
		Room.sortRooms(sourceRooms);
		// Copies the sorted rooms behind the placeholder, starting at index 1.
		System.arraycopy(sourceRooms, 0, rooms, 1, sourceRooms.length);

		// Connect the adapter which will turn Room objects to meaningful names
		ArrayAdapter<Room> adapter = new ArrayAdapter<Room>(this,
				android.R.layout.simple_spinner_item, rooms);
		spinner.setAdapter(adapter);

		// Show the add room form on cancel
		final Button buttonCancel = (Button) findViewById(R.id.button_cancel);
		// Cancel opens the add-room form rather than leaving the screen.
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.e("Add roomform", "show");
				showAddRoom();
			}
		});

		// Save the new device
		final Button buttonOK = (Button) findViewById(R.id.button_ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveDevice();
			}
		});

		// Enable OK only while a name is entered
		textName = (EditText) findViewById(R.id.textName);
		textName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Checks the raw text. saveDevice trims the name it sends.
				buttonOK.setEnabled(s.toString().length() > 0);
			}
		});
    }
    
    protected void saveDevice(){
       AsyncTask <Void, Void, Boolean> task = new AsyncTask <Void, Void, Boolean>()
       {
    	   // Name and room are read when the task is created on the UI thread, before any
    	   // background work runs.
    	   String name = textName.getText().toString().trim();
    	   int roomId = ((Room)spinner.getSelectedItem()).id;
    	   
    	 @Override
    	 protected void onPreExecute()
    	 {
    		 String title = "";
    		 String msg = getResources().getString(R.string.saving );
    		 // Indeterminate and not cancelable. It is kept in the dialog field so onPostExecute
    		 // can dismiss it.
    		 dialog = ProgressDialog.show(TVNewSaveActivity.this, title, msg, true, false);
    	 }
    	 @Override
    	 protected Boolean doInBackground(Void... params)
         {
    		 Boolean ret = false;
    		 Engine engine = PollLoop.getInstance().GetEngine();
    		 if (engine != null) {
    			 try {
    				 // Only the name is URL-encoded. For example, codesets "a", mfrid 5, name
    				 // "Living TV", room 2 and type 1 give
    				 // "id=ir&action=create&codesets=a&mfrid=5&name=Living+TV&room=2&type=1".
    				 String cmd = "id=ir&action=create&codesets="+acceptedCodestes+"&mfrid="+manufacturerId+"&name="+URLEncoder.encode(name, "UTF-8")+"&room="+roomId+"&type="+deviceType;
    				 String msg = BackEnd.getData(PollLoop.getInstance().GetEngine(), cmd); 
    				 Log.e("Save divice msg", ""+msg);
    				 ret = msg != null && !msg.startsWith("ERROR");	// saved only if the unit took it
        		 } catch (Exception e){
        			 // Any exception leaves ret false, which leads to the "unable to save" alert.
        			 Log.e("New TV", "Save failed: "+e);
        		 }
    		 }
    		 return ret;
         }
    	 @Override
    	 protected void onPostExecute (Boolean ret)
         {
    		 if (dialog != null) {
    			 dialog.dismiss();
    		 }
    		 // On failure the form stays, so the user can retry. On success a toast is shown and
    		 // the done layout replaces the form.
    		 if (!ret) {
    			showAlert("", getResources().getString(R.string.unable_to_save));
                 
    		 }
    		 else {
    			 Toast.makeText(TVNewSaveActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
    			 showDone();
    		 }
         }
       };
       task.execute();
    }
    private void showAddRoom() {
		// Replaces this activity's layout in place, so the earlier form's views are no longer
		// shown.
		setContentView(R.layout.tv_new_add_room);

		// Cancel - return to previous page
		Button cancel = (Button) findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				restartAct(false);
			}
		});

		// After 2 sec. add the room to the engine, and then restart the
		// current activity
		Button ok = (Button) findViewById(R.id.button_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String name = ((TextView) findViewById(R.id.text_new_room))
						.getText().toString();
				// An empty room name only shows an alert and sends no request.
				if (name.length() == 0) {
					showAlert("Error", "Enter a name");
				} else {
					// Add room command
					dialog = ProgressDialog
							.show(
									TVNewSaveActivity.this,
									"",
									getResources().getString(
											R.string.processing_data), true,
									true);
					// The Handler is made on the UI thread, so the delayed runnable also runs
					// there and may start the AsyncTask.
					final Handler handler = new Handler();
					Runnable runnable = new Runnable() {
						public void run() {
							// the request goes off the UI thread; the form restarts once it is answered
							new AsyncTask<Void, Void, Void>() {
								protected Void doInBackground(Void... params) {
									BackEnd.getData(PollLoop.getInstance().GetEngine(),
											"id=room&action=create&name="
													+ URLEncoder.encode(name));
									return null;
								}

								protected void onPostExecute(Void result) {
									// Runs after the request returns, whatever its result, and
									// relaunches the activity with a poller restart.
									restartAct(true);
								}
							}.execute();
						}
					};
					// The create request starts 2000 ms after the tap.
					handler.postDelayed(runnable, 2000);
				}
			}
		});
	}

	/**
	 * With true, the poller is stopped and restarted, and the relaunch waits another 2000 ms. With
	 * false, the relaunch happens at once. Either way the progress dialog is dismissed first.
	 */
	private void restartAct(Boolean withPool) {
		if (withPool) {
			PollLoop.getInstance().stop();
			PollLoop.getInstance().start();
			
			final Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				public void run() {

					if (dialog != null) {
						dialog.dismiss(); // clear information message
					}
	
					// Reusing the same intent keeps the codesets, manufacturer and type extras for
					// the new instance, whose onCreate reads the rooms again.
					Intent intent = TVNewSaveActivity.this.getIntent();
					TVNewSaveActivity.this.finish();
					// restart the current activity to see the last data.
					TVNewSaveActivity.this.startActivity(intent);
				}
			};
		handler.postDelayed(runnable, 2000);
		}
		else {
			if (dialog != null) {
				dialog.dismiss(); // clear information message
			}

			Intent intent = TVNewSaveActivity.this.getIntent();
			TVNewSaveActivity.this.finish();
			// restart the current activity to see the last data.
			TVNewSaveActivity.this.startActivity(intent);
		}
	}

	protected void showDone() 
	{
		// The done layout replaces the form, and its OK button closes the activity.
		setContentView(R.layout.tv_new_done);

		final Button buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}
 }
