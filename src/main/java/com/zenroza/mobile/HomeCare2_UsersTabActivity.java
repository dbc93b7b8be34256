/*
 * Shows the controller's users as a list of checkboxes sorted by name, checked for the users named
 * in the selected plugin device's "user_list" setting, and saves the checked names as that
 * device's UserList setting. loadScreen parses the setting into selectedUsers, builds the table
 * and sets up Save. Checkbox changes update selectedUsers and set changed. save sends the checked
 * names, joined by commas, in the background. An OK reply clears changed, so onResume may rebuild
 * the screen again.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.setting.Settings;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeCare2_UsersTabActivity extends BaseActivity {
	/**
	 * Maps a username to its checked state. It holds the names read from user_list plus any the
	 * user toggled, so a name that is missing counts as unchecked.
	 */
	private Map<String, Boolean> selectedUsers;	
	private AsyncTask<Void, Void, String> saveTask = null; 
	private boolean changed = false;	// choices not saved yet
	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadScreen();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		if (!changed) {	// the user's unsaved choices stay shown
			loadScreen();
		}
	}
	
	public void loadScreen(){
		setContentView(R.layout.homecare_users_tab);
		LinearLayout main	=		(LinearLayout) findViewById(R.id.main);
		selectedUsers = new HashMap<String, Boolean>();
		List<String> users = PollLoop.getInstance().GetEngine().getUsers();
		final Device device = Device.findDeviceById(PollLoop.getInstance().getDevices(), Settings.SELECTED_PLUGIN);
	
		//Check device settings for users
		String sUsers = device.settings.get("user_list");
		if(sUsers!=null){
			// Names are taken exactly as split, with no trimming, so they must match the engine's
			// user names exactly to show as checked.
			String aUsers[] = sUsers.split(",");
			for(int i=0;i<aUsers.length;i++){
				selectedUsers.put(aUsers[i], true);
			}
		}

		TableLayout table = new TableLayout(this);
		table.setStretchAllColumns(true);
		table.setShrinkAllColumns(true);
		
		TableRow tableTitleRow = new TableRow(this);
		final TextView tabletitleLabel = new TextView(this);
		tabletitleLabel.setText(getResources().getString(R.string.android_lang_select_users_to_notify));
		tabletitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tabletitleLabel.setGravity(Gravity.CENTER);
		tabletitleLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		TableRow.LayoutParams tableTitleRowParams = new TableRow.LayoutParams();
		// The title spans both columns, the name and the checkbox.
		tableTitleRowParams.span = 2;
		tableTitleRow.addView(tabletitleLabel, tableTitleRowParams);
		table.addView(tableTitleRow);
		
		if(users==null) Log.e("MIOS", "No users found");
		else {
			Collections.sort(users);
			for (int i = 0; i < users.size(); i++) {
				final String username = users.get(i);
				TableRow columnDeviceRow = new TableRow(this);
				
				final CheckBox devicestatus = new CheckBox(this);					
				// The state is set before the listener is attached, so loading the screen does not
				// mark it changed.
				if(selectedUsers.get(users.get(i)) != null && selectedUsers.get(users.get(i)) == true){
					devicestatus.setChecked(true);
				}else{
					devicestatus.setChecked(false);
				}
				devicestatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						selectedUsers.put(username, isChecked);
						// While set, this flag stops onResume from rebuilding the screen over the
						// user's choices.
						changed = true;
					}
				});
				
				final TextView devicename = new TextView(this);
				devicename.setText(username);
				
				columnDeviceRow.addView(devicename);
				columnDeviceRow.addView(devicestatus);
				table.addView(columnDeviceRow);
			}
		}
		main.addView(table);
		
		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String devices = "";
				Set<String> keys = selectedUsers.keySet();
				Iterator<String> keysIterator = keys.iterator();
				while (keysIterator.hasNext()) {
					String key = keysIterator.next();
					// Only names mapped to true are sent, joined by commas in HashMap order. With
					// alice and bob checked, the value is alice,bob or bob,alice. With none
					// checked, 0 is sent instead of an empty string.
					if(selectedUsers.get(key)==true){
						if(!devices.equals("")) devices += ",";
						devices += key;
					}
				}
				if(devices.equals("")) devices = "0";
				save(device.id,devices);
			}
		});		
	}
	
	private void save(int device,String value){
		if (!isOnline()) {
			// When offline, nothing is sent and changed keeps its value.
			showNetworkError(false);
 		}else{
 			Engine engine = PollLoop.getInstance().GetEngine();
 			// The value is URL-encoded, so the commas and any spaces in names pass through the
 			// query string.
 			final String url = BackEnd.getAddress(engine)+"/"+BackEnd.getURLSuffix(engine)+"/data_request?id=variableset&DeviceNum="+device+"&serviceId=urn:micasaverde-com:serviceId:HomeCare1&Variable=UserList&Value="+URLEncoder.encode(value);
 				
 			saveTask = new AsyncTask<Void, Void, String>() {
 				Dialog dialog = null;

 				@Override
 				protected void onPreExecute() {
 					dialog = ProgressDialog.show(HomeCare2_UsersTabActivity.this, "", getResources().getString(R.string.android_lang_please_wait), true, false);
 				}

 				@Override
 				protected String doInBackground(Void... arg0) {
 					return BackEnd.fetchURL(url);
 				}
 				
 				@Override
 				protected void onPostExecute(String result) {
 					if (dialog != null) dialog.dismiss();
 					if (result != null) {
 						Log.e("MIOS", "Result is " + result);
 						// Only an exact OK clears changed, and the screen stays as it is either
 						// way. On failure changed stays set, so onResume will not overwrite the
 						// choices.
 						if  (!result.equals("OK")) showAlert("",getResources().getString(R.string.android_lang_couldnt_save_the_changes));
						else changed = false;
 					} else showAlert("",getResources().getString(R.string.android_lang_couldnt_save_the_changes));
 				}
 			};
 			saveTask.execute();
 		}
	}

}
