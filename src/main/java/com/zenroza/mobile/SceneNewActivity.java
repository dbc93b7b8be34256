/*
 * Records a scene on the selected engine through a chain of server calls: start recording,
 * optional timed pauses, stop, list what was recorded, then save it under a name and room. Each
 * server call runs in an AsyncTask with a progress dialog shown on the parent tab activity. Each
 * step swaps the activity's content view for the next screen. The static inProgress flag, together
 * with engineSN, decides in onResume whether a new recording must be started. The room list on the
 * save screen is rebuilt by loadRooms when first shown, and again whenever a room change is
 * reported while that list is visible.
 */
package com.zenroza.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.backend.RoomChangedListener;
import com.zenroza.mobile.model.Category;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Room;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneNewActivity extends BaseActivity {
	/**
	 * Serial number of the engine the current recording belongs to; onResume compares it with the
	 * live engine to notice that another unit was selected.
	 */
	public Integer engineSN = 0; // it is initialized to 0
	
	/**
	 * Static, so the flag outlives this activity instance. It is true from a successful record
	 * start until the recording is saved, cancelled or fails, and while it is true onResume does
	 * not send another record request.
	 */
	public static boolean inProgress = false;
	private ListView listViewRooms;
	private ListView listAction;

	/**
	 * Registered in onResume and removed in onPause, so it only acts while this activity is in the
	 * foreground.
	 */
	private RoomChangedListener roomChangedListener = new RoomChangedListener() {
		Runnable loadRoomsTask = new Runnable() {
			public void run() {
				loadRooms();
			}
		};

		public void roomChanged() {
			// Rooms are reloaded only once the save screen has set listViewRooms and that list is
			// on screen. The reload is posted to the UI thread because loadRooms replaces the
			// list's adapter.
			if (listViewRooms != null && listViewRooms.isShown()) {
				runOnUiThread(loadRoomsTask);
			}
		}
	};


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an engine there is nothing to record on, so only an alert is shown and engineSN
		// stays 0.
		if (PollLoop.getInstance().GetEngine() != null){	
			// Initialize the engine sn
			engineSN = PollLoop.getInstance().GetEngine().getSerialNumber(); 
		}
		else{
			showAlert("ERROR", getResources().getString(R.string.you_must_first_login_and_select_an_unit));
		}

	}
	

	
	
	@Override
	protected void onResume() {
		super.onResume();
		if (PollLoop.getInstance().GetEngine() != null){
			// This can be a different engine
			if (engineSN.intValue() != PollLoop.getInstance().GetEngine().getSerialNumber()){
				// New engine, reset the SN, reset the recording status
				engineSN = PollLoop.getInstance().GetEngine().getSerialNumber(); 
				// Clearing the flag forces a fresh record request below for the newly selected
				// engine.
				inProgress =  false;
			}

			// Returning to this tab during a recording keeps the current screen instead of sending
			// record again.
			if (!inProgress) {
				startRecording();
			}
			// Also reached when a recording is already in progress, so room changes are tracked on
			// every resume that has an engine.
			PollLoop.getInstance().addRoomChangedListener(roomChangedListener);
		}
		else{
			showAlert("ERROR", getResources().getString(R.string.you_must_first_login_and_select_an_unit));
		}
	}

	@Override
	protected void onPause() {
		// Unregistered before the pause so that no room reload is posted while the activity is
		// hidden.
		PollLoop.getInstance().removeRoomChangedListener(roomChangedListener);
		super.onPause();
	}

	private void startRecording() {
		if (!isOnline()) {
			showNetworkError(false);
		} else {

			// Sends the record action. The dialog is not cancelable (last argument false), so the
			// user waits for the result.
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				Dialog dialog = null;

				protected void onPreExecute() {
					// Dialogs and toasts use getParent(), the tab activity hosting this one.
					dialog = ProgressDialog.show(getParent(), "",

					getResources().getString(R.string.starting_recording), true, false);					
				}


				protected Boolean doInBackground(Void... params) {
					return BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "scene", "record", null);
				}

				protected void onPostExecute(Boolean result) {
					if (dialog != null) {
						dialog.dismiss();
					}

					// On failure the whole content becomes a single message view and the flag
					// stays clear, so the next resume tries again.
					if (!result) {
						TextView messageView = (TextView) getParent().getLayoutInflater().inflate(
								R.layout.text_view_message, null);
						messageView.setText(R.string.unable_record_scene);
						setContentView(messageView);    
						inProgress =  false;
					} else {
						inProgress =  true;
						// Present the scene record UI
						Toast.makeText(getParent(), R.string.recording_started, Toast.LENGTH_SHORT).show();
						// Only now is the record screen with the pause and stop buttons shown.
						loadRecordScreen();
					}
				}
			};
			task.execute();        
		}
	}

	protected void loadRecordScreen() {
		setContentView(R.layout.scene_record);
		Button buttonPause = (Button) findViewById(R.id.button_pause);
		buttonPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPauseOptions();
			}
		});

		Button buttonStop = (Button) findViewById(R.id.button_stop);
		buttonStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				stopRecording();
			}
		});
	}

	/**
	 * Holds the last item tapped in the pause dialog; it is reset on each showing so an earlier
	 * choice is not reused.
	 */
	private String selectedPauseValue = null;

	protected void showPauseOptions() {
		selectedPauseValue = null;
		AlertDialog dlgPause = new AlertDialog.Builder(getParent()).setTitle(R.string.insert_a_pause)
		.setSingleChoiceItems(R.array.scece_pause_choices, 0,
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				selectedPauseValue = getResources().getStringArray(R.array.scece_pause_choices)[whichButton];
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				String selection = selectedPauseValue;
				// With no tap, the preselected first item (index 0 in setSingleChoiceItems) is
				// still the choice, so that item is used.
				if (selection == null) {
					selection = getResources().getStringArray(R.array.scece_pause_choices)[0];
				}
				processPause(selection);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create();
		dlgPause.show();
	}

	protected void processPause(String selection) {
		if (!isOnline()) {
			showNetworkError(false);
		} else {
			final String seconds;
			// The count is the text before the first space, and minutes are turned into seconds.
			// For example, a choice of "2 minutes" gives value "2" and seconds "120", while "30
			// seconds" passes "30" through. A choice with no space makes indexOf return -1 and
			// substring throw.
			String value = selection.substring(0, selection.indexOf(" "));
			if (selection.contains("minute")) {
				seconds = String.valueOf(Integer.parseInt(value) * 60);
			} else {
				seconds = value;
			}
			Log.e("TrickTV", "Pausing " + selection);
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				Dialog dialog = null;

				// This dialog is cancelable, unlike those for start and stop. The pause request's
				// result only leads to the dialog being dismissed.
				protected void onPreExecute() {
					dialog = ProgressDialog.show(getParent(), "", getResources()
							.getString(R.string.pausing_recording), true, true);
				}


				protected Boolean doInBackground(Void... params) {
					// seconds is final so the background task can read it.
					return BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "scene", "pause", "seconds=" + seconds);
				}

				protected void onPostExecute(Boolean result) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			};
			task.execute();
		}
	}

	protected void stopRecording() {
		if (!isOnline()) {
			showNetworkError(false);
		} else {

			// Stops recording on the server. Success moves on to listing what was recorded;
			// failure goes to the empty-record screen.
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				Dialog dialog = null;

				protected void onPreExecute() {
					dialog = ProgressDialog.show(getParent(), "", getResources()
							.getString(R.string.stopping_recording), true, false);					
				}


				protected Boolean doInBackground(Void... params) {
					return BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "scene", "stoprecord", null);
				}

				protected void onPostExecute(Boolean result) {
					if (dialog != null) {
						dialog.dismiss();
					}

					if (!result) {
						TLog.d("Failed to stop recording");
						processRecordFail();
					} else {
						TLog.d("Recording scene successfully");
						// list the scene history recorded for review before saving
						listRecord();
					}
				}
			};
			task.execute();     
		}
	}

	/**
	 * Shared failure screen for stop, list and parse errors. Clearing inProgress makes the next
	 * resume start a new recording.
	 */
	private void processRecordFail() {
		setContentView(R.layout.scene_record_empty);
		inProgress =  false;
		Button buttonOk = (Button) findViewById(R.id.button_ok);
		// OK switches the parent tab host to tab 0, and Help switches it to tab 2.
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TabActivity) getParent()).getTabHost().setCurrentTab( 0 );
			}
		});
		Button buttonHelp = (Button) findViewById(R.id.button_help);
		buttonHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TabActivity) getParent()).getTabHost().setCurrentTab( 2 );
			}
		});
	}

	// From server, list here what is recorded 
	protected void listRecord() {
		if (!isOnline()) {
			showNetworkError(false);
		} else {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				Dialog dialog = null;

				protected void onPreExecute() {
					dialog = ProgressDialog.show(getParent(), "", getResources()
							.getString(R.string.listing_recording), true, true);
				}


				protected String doInBackground(Void... params) {
					// The list is fetched as raw text and parsed on the UI thread in
					// onPostExecute.
					return BackEnd.getData(PollLoop.getInstance().GetEngine(), "id=scene&action=listrecord");
				}
				protected void onPostExecute(String result) {
					Log.e("Record List: ",""+result);
					if (dialog != null) {
						dialog.dismiss();
					}
					// A null reply, a reply that is not a JSON array, and an empty array all lead
					// to the same failure screen.
					if(result == null){
						processRecordFail();
						return;
					}
					try {
						JSONArray jArray = new JSONArray(result);
						ActionRecord[] list = parseActionRecord(jArray); 
						if(list == null || list.length == 0){
							//No scene recorded, show scene_record_empty UI, ask user to try again.
							processRecordFail();
						}
						else{
							showRecordList(list);
						}

					} catch (JSONException e) {
						//goto failure screen
						processRecordFail();
					} 					
				}			
			};
			task.execute();
		}	    

	}

	// List what is recorded on UI
	protected void showRecordList(ActionRecord[] list) {
		// Shows the fetched records. Cancel abandons the recording, and Save moves on to the name
		// and room screen.
		setContentView(R.layout.scene_record_list);
		Button buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inProgress = false;
				((TabActivity) getParent()).getTabHost().setCurrentTab( 0 );
			}
		});
		Button buttonSave = (Button) findViewById(R.id.button_save);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// To popup save dialog, name and location (server).
				saveRecord();
			}
		});

		
		// Records of device 0 are left out of the list
		int new_len = list.length;
		// The first pass counts the rows to keep so the new array is sized exactly; for example, 5
		// records with one device-0 action give new_len 4. Pause records have a null action and
		// are always kept.
		for(int i = 0;i < list.length; i++)
		{
			if(list[i].action != null && list[i].action.device == 0) {
				new_len--;
			}
		}
		
		ActionRecord[] new_list = new ActionRecord[new_len];
		int k = 0;
		// The second pass copies the kept records in their original order, so k ends equal to
		// new_len.
		for(int i = 0;i < list.length; i++)
		{
			if(list[i].action != null && list[i].action.device == 0) {continue;}
			new_list[k++] = list[i];
		}
		
		listAction = (ListView) findViewById(R.id.list_view_scene_record);
		// Each record becomes a row with a device name and a readable wording of its action.
		ArrayAdapter<ActionRecord>  adapterR = new ArrayAdapter<ActionRecord> (this, R.layout.scene_record_list_item, new_list) {
			
			public View getView(int position, View convertView, ViewGroup parent) {

				// Rows are recycled: a view is inflated only when the list has none to reuse.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.scene_record_list_item, null);
				}
				
				ActionRecord r = getItem(position);
				if (r.action != null)
				{
					
					// The device is looked up by the record's device number. An unknown device
					// gets a placeholder with an empty name and category 0, so the row still
					// renders and the switch below runs with category 0.
					Device device = PollLoop.getInstance().getDevices().get(r.action.device);
					if (device == null) {
						device = new Device();
						device.category = 0;
						device.name = "";
					}
					
					
					TextView textDevice = (TextView) convertView.findViewById(R.id.text_scene_action_device);
					if(textDevice == null) Log.e("MIOS","NULL control");
					if(device == null) Log.e("MIOS","NULL device");
					textDevice.setText(device.name);
					TextView textAction = (TextView) convertView.findViewById(R.id.text_scene_action_name);
					// The category decides how the action and its arguments are worded. Action
					// names are matched ignoring case, while argument names are TreeMap keys and
					// must match exactly. Only the string "1" gives On, Arm, Locked or Open; any
					// other value or a missing argument gives the other word.
					switch(device.category) {
					case Category.DIMMABLE_LIGHT:
						if(r.action.action.equalsIgnoreCase("SetLoadLevelTarget")) {
							// Load level is shown as a percentage; for example, an argument of
							// "50" shows "50%".
							textAction.setText(r.action.arguments.get("newLoadlevelTarget")+"%");
						}
						else if (r.action.action.equalsIgnoreCase("SetTarget")) {
							if("1".equals(r.action.arguments.get("newTargetValue")))
							{
								textAction.setText("On");
							}
							else {
								textAction.setText("Off");
							}
						}
						else{
							textAction.setText("undefined");
						}
						break;
					case Category.SWITCH:
						if (r.action.action.equalsIgnoreCase("SetTarget")) {
							if("1".equals(r.action.arguments.get("newTargetValue")))
							{
								textAction.setText("On");
							}
							else {
								textAction.setText("Off");
							}
						}
						else{
							textAction.setText("undefined");
						}
						break;
					case Category.SECURITY_SENSOR:
						if (r.action.action.equalsIgnoreCase("SetArmed")) {
							if("1".equals(r.action.arguments.get("newArmedValue")))
							{
								textAction.setText("Arm");
							}
							else {
								textAction.setText("Bypass");
							}
						}
						else{
							textAction.setText("undefined");
						}
						break;
					case Category.CLIMATE:
						// Climate rows check the action name for a mode change first, then tell
						// cool and heat setpoints apart by the service identifier.
						if(r.action.action.equalsIgnoreCase("SetModeTarget")) {
							textAction.setText(r.action.arguments.get("NewModeTarget"));
						}
						else if (r.action.service.equalsIgnoreCase("urn:upnp-org:serviceId:TemperatureSetpoint1_Cool")) {
							textAction.setText("Cool: "+r.action.arguments.get("NewCurrentSetpoint"));
						}
						else if (r.action.service.equalsIgnoreCase("urn:upnp-org:serviceId:TemperatureSetpoint1_Heat")) {
							textAction.setText("Heat: "+r.action.arguments.get("NewCurrentSetpoint"));
						}
						else{
							textAction.setText("undefined");
						}
						break;
					case Category.DOOR_LOCK:
						if (r.action.action.equalsIgnoreCase("SetTarget")) {
							if("1".equals(r.action.arguments.get("newTargetValue")))
							{
								textAction.setText("Locked");
							}
							else {
								textAction.setText("Unlocked");
							}
						}
						else{
							textAction.setText("undefined");
						}
						break;	
					case Category.WINDOW_COVERING:
						if(r.action.action.equalsIgnoreCase("SetLoadLevelTarget")) {
							textAction.setText(r.action.arguments.get("newLoadlevelTarget")+"%");
						}
						else if (r.action.action.equalsIgnoreCase("SetTarget")) {
							if("1".equals(r.action.arguments.get("newTargetValue")))
							{
								textAction.setText("Open");
							}
							else {
								textAction.setText("Close");
							}
						}
						else if (r.action.action.equalsIgnoreCase("Up")) {
							textAction.setText("Up");
						}
						else if (r.action.action.equalsIgnoreCase("Stop")) {
							textAction.setText("Stop");
						}
						else if (r.action.action.equalsIgnoreCase("Down")) {
							textAction.setText("Down");
						}
						else{
							textAction.setText("undefined");
						}
						break;
					// Other categories show the raw action name.
					default:
						textAction.setText(r.action.action);
						break;					

					}
				}
				else if ( r.delay != null ){
					Log.e("Asd",""+r.delay);
					// Records without an action are pauses and show their delay in seconds.
					TextView textDevice = (TextView) convertView.findViewById(R.id.text_scene_action_device);
					textDevice.setText("Pause");
					TextView textAction = (TextView) convertView.findViewById(R.id.text_scene_action_name);
					textAction.setText(""+r.delay);
				}
				else{
					TextView textDevice = (TextView) convertView.findViewById(R.id.text_scene_action_device);
					textDevice.setText("Unknown");
					TextView textAction = (TextView) convertView.findViewById(R.id.text_scene_action_name);
					textAction.setText(" - ");
				}
				
				return convertView;
			}

			// Returning the server record id rather than the position is what lets the context
			// menu delete the right record.
			public long getItemId(int position) {
				ActionRecord r = getItem(position);
				return r.id;
			}
			
			
		};


		listAction.setAdapter(adapterR);
		// The menu has a single Delete item, so onContextItemSelected treats any selection as
		// delete.
		listAction.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.add("Delete");
	
			}
		});
	}
	
	protected void saveRecord() {
		// The save screen has a name field, a single-choice room list, and buttons to add a room,
		// save or cancel.
		setContentView(R.layout.scene_record_save);
		final EditText textSceneName = (EditText) findViewById(R.id.textSceneName);
		listViewRooms = (ListView) findViewById(R.id.list_view_rooms);
		Button buttonAddRoom = (Button) findViewById(R.id.button_add_room);
		final Button buttonSave = (Button) findViewById(R.id.button_save);
		Button buttonCancel = (Button) findViewById(R.id.button_cancel);
		// Fills the room list at once. Later room changes are picked up by roomChangedListener,
		// since listViewRooms is now set.
		loadRooms();

		// TextWatcher to validate the scene name. 
		textSceneName.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {	
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {	
				// Save is enabled only while the trimmed name is non-empty, and this is rechecked
				// after every edit.
				buttonSave.setEnabled(s.toString().trim().length() > 0);
			}
		});

		// Cancel implementation,when click, goto scene list view
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling ends the recording state, so the next visit to this tab starts a
				// fresh recording.
				inProgress = false;
				((TabActivity) getParent()).getTabHost().setCurrentTab( 0 );
			}
		});
		// Add Room implementation,when click, add one room view
		buttonAddRoom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addRooms();
			}
		});

		// Save what's recorded to server: name + room ID
		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = textSceneName.getText().toString().trim();
				// getCheckedItemPosition gives -1 when nothing is checked, which leaves room at 0.
				// Otherwise the room id comes from the adapter's getItemId, so the "(none)" row
				// sends the id of the Room created for it.
				int position = listViewRooms.getCheckedItemPosition();
				int room = 0;
				if (position > -1) {
					room = (int)listViewRooms.getAdapter().getItemId(position); 
				}
				doSaveSceneRecord(name,room);
			}
		});
	}

	protected void doSaveSceneRecord(final String name,final int room) {
		if (!isOnline()) {
			showNetworkError(false);
		} else {

			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				Dialog dialog = null;

				protected void onPreExecute() {
					dialog = ProgressDialog.show(getParent(), "", "Please wait...Saving", true, true);
				}


				protected Boolean doInBackground(Void... params) {
					// URLEncoder form-encodes spaces as +, so they are rewritten to %20; for
					// example, "Living Room" becomes "Living%20Room". A literal plus in the name
					// is encoded as %2B and is left alone by the rewrite.
					return BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "scene", 
							"saverecord", "name=" + URLEncoder.encode(name).replaceAll("\\+", "%20") + "&room=" + room);
				}

				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if (!result) {	// the recorded scene stays, to be saved again
						showAlert("", getResources().getString(R.string.unable_save_scene));
						return;
					}
					// Only a confirmed save clears inProgress and returns to tab 0.
					inProgress = false;
					((TabActivity) getParent()).getTabHost().setCurrentTab( 0 );
				}
			};
			task.execute();
		}
	}

	// Add Rooms
	protected void addRooms() {
		// Asks for a room name and creates the room on the server from a plain background thread.
		// The reply is ignored, and the room list is not reloaded here, only through roomChanged.
		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setTitle("What do you want to call the room?");

		// Create a new room on the server
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String value = input.getText().toString().trim();
				// Blank or all-space names are skipped without a request.
				if ( value.length() > 0 )
				{
					Thread thread = new Thread() {

						public void run() {
							BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "room", 
									"create", "name=" + URLEncoder.encode(value).replaceAll("\\+", "%20"));
						}
					};
					thread.start();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	private void loadRooms() {
		if (listViewRooms != null) {
			// The array has one extra slot so that the "(none)" entry sits at position 0, ahead of
			// the server rooms.
			Room[] rooms = new Room[PollLoop.getInstance().getRooms().size() + 1];
			rooms[0] = new Room();
			rooms[0].name="(none)";
			// The passed array has the map's size, so toArray fills it exactly. The rooms are then
			// ordered by Room.sortRooms and shifted one place right by the copy below.
			Room[] serverRooms = PollLoop.getInstance().getRooms().values().toArray(new Room[rooms.length - 1]);

			// Sort the rooms
			Room.sortRooms(serverRooms);

			System.arraycopy(serverRooms, 0, rooms, 1, serverRooms.length);

			ArrayAdapter<Room> adapter = new ArrayAdapter<Room>(this, android.R.layout.simple_list_item_single_choice,
					rooms) {
				// The item id is the Room's id, which the Save handler reads for the checked row.
				public long getItemId(int position) {
					Room room = getItem(position);
					return room.id;
				}
			};
			listViewRooms.setAdapter(adapter);
			listViewRooms.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}

	// parse the record recieved from server
	private ActionRecord[] parseActionRecord(JSONArray recordList) {
		// Builds one ActionRecord per array element, keeping the server order. A missing field
		// yields the opt default: 0 for numbers and an empty string for text.
		int len = recordList.length();
		ActionRecord[] records = new ActionRecord[len];
		for (int i = 0; i < len; i++) {
			ActionRecord record = new ActionRecord();
			JSONObject recordJson = recordList.optJSONObject(i);
			record.id = recordJson.optInt("id");
			ActionRecord.Action action = new ActionRecord.Action();
			JSONObject actionjson = recordJson.optJSONObject("action");
			// An element without an action object is a pause; its delay is read from the delay
			// field and defaults to 0.
			if(actionjson == null){ 
				//That means their is no action but a delay seconds type.
				record.action = null;
				record.delay = 0;
				try{
					record.delay = recordJson.optInt("delay");
				}
				catch(Exception e)
				{ record.delay = 0; }
			}
			else {
				// Action records always carry delay 0, so delay is never null for any parsed
				// record.
				record.delay = 0;
				action.action = actionjson.optString("action");
				action.device = actionjson.optInt("device");
				action.service = actionjson.optString("service");
				JSONArray argJsons = actionjson.optJSONArray("arguments");
				// Arguments arrive as an array of name/value objects and are stored by name; a
				// repeated name keeps its last value.
				if (argJsons != null) {
					int argCount = argJsons.length();
					for (int argIndex=0; argIndex < argCount; argIndex++) {
						JSONObject argJson = argJsons.optJSONObject(argIndex);
						String key = argJson.optString("name");
						String value = argJson.optString("value");
						action.arguments.put(key, value);
					}
				}

				record.action = action;
			}
			records[i] = record;
		}
		return records;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the value from the list adapter's getItemId, which is the server record id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int id = (int) info.id;
		deleteAction(id);
		return true;
	}

	private void deleteAction(final int id) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			Dialog dialog = null;

			protected void onPreExecute() {
				dialog = ProgressDialog.show(getParent(), "", "Please wait...Deleting action", true, true);
			}

			protected Boolean doInBackground(Void... params) {
				return BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "scene", "deleterecord", "id=" + id);
			}

			protected void onPostExecute(Boolean result) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// The list is fetched again whatever the delete result, so the screen shows what
				// the server now holds.
				listRecord();
			}
		};
		task.execute();
	}
	

	/**
	 * One entry of a recorded scene as returned by listrecord: either a device action or a pause,
	 * told apart by whether action is null.
	 */
	static class ActionRecord {
		int id;
		Integer delay; // pause in seconds; 0 for action records
		Action action; // ==null if this is a delay action

		static class Action {
			String action;
			int device;
			String service;
			/**
			 * Argument values keyed by name; the TreeMap keeps them sorted and makes lookups
			 * case-sensitive.
			 */
			Map<String, String> arguments = new TreeMap<String, String>();
		}
	}
}
