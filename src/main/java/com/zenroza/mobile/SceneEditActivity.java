/*
 * Edits a scene's name and room: reads the scene id from the launching intent, prefills the form
 * from the scenes and rooms cached in PollLoop, and on OK sends the change to the backend on a
 * background task. A successful save shows a toast and closes the screen; a failure shows an alert
 * and leaves the form open for another try.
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
import com.zenroza.mobile.model.Room;
import com.zenroza.mobile.model.Scene;

import java.net.URLEncoder;

public class SceneEditActivity extends BaseActivity {

	private Scene scene;
	private EditText textName;
	private int sceneId;
	private Spinner spinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_edit);
		// A missing extra gives id 0; if that id is not cached, scene stays null and the form
		// starts blank on "(none)".
		this.sceneId = getIntent().getIntExtra(SceneDevicesActivity.SCENE_ID,0);
		if(PollLoop.getInstance().getScenes().containsKey(sceneId)){
			scene = PollLoop.getInstance().getScenes().get(sceneId);
		}
		// sorted rooms, preceded by a "none" entry
		spinner = (Spinner)findViewById(R.id.spinnerRoom);
		Room[] rooms = new Room[PollLoop.getInstance().getRooms().size()+1];
		rooms[0] = new Room();
		rooms[0].name = "(none)";
		// The target array has exactly one slot per cached room, so toArray fills it and the copy
		// lands at indexes 1..n; with 3 rooms, rooms has length 4.
		Room[] servRooms = PollLoop.getInstance().getRooms().values().toArray(new Room[rooms.length-1]);
		Room.sortRooms(servRooms);
		System.arraycopy(servRooms, 0, rooms, 1, servRooms.length);
		
		
		ArrayAdapter<Room> ar = new  ArrayAdapter<Room>(this,android.R.layout.simple_spinner_item , rooms);
		ar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(ar);
		int selection = 0;
		if(scene!=null){
			// Picks the entry whose id equals the scene's room; with no match the selection stays
			// 0, the "(none)" entry.
			for (int i = 0; i < rooms.length; i++) {
				if(scene.room == rooms[i].id){
					selection = i;
					break;
				}
			}
		}
		spinner.setSelection(selection);

		Button buttonCancel = (Button)findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();								
			}
		});
		Button bt = (Button)findViewById(R.id.button_ok);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveScene();								
			}
		});

		textName = (EditText)findViewById(R.id.textSceneName);
		textName.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				// Checks the untrimmed text, so a name of only spaces enables OK, while the saved
				// name is trimmed.
				bt.setEnabled(s.toString().length() > 0);				
			}
		});
		if(scene!=null){
			textName.setText(scene.name);		
		}
	}

	@SuppressWarnings("rawtypes")
	protected void saveScene() {

		AsyncTask<Void, Void, Boolean> ra = new AsyncTask<Void,Void, Boolean>(){
			// These initializers run when the task is built on the UI thread, so the background
			// work uses this snapshot rather than reading views.
			String name = textName.getText().toString().trim();
			int roomId = ((Room)spinner.getSelectedItem()).id;
			Dialog dialog = null;

			@Override
			protected void onPreExecute() {
				// Indeterminate and not cancelable, so the user waits for the save to finish.
				dialog = ProgressDialog.show(SceneEditActivity.this,"", getResources().getString(R.string.saving_scene), true, false);
			}

			protected Boolean  doInBackground(Void... params) {
				Boolean saved ;
				try{
					// Spaces become %20 instead of '+', so "Living Room" is sent as
					// "Living%20Room". Any exception leads to one retry using the default-charset
					// encoder.
					saved= BackEnd.renameScene(PollLoop.getInstance().GetEngine(),sceneId,URLEncoder.encode(name,"UTF-8").replaceAll("\\+", "%20"), roomId); 
				}catch(Exception ex){
					saved= BackEnd.renameScene(PollLoop.getInstance().GetEngine(),sceneId,URLEncoder.encode(name).replaceAll("\\+", "%20"), roomId); 
				}

				return saved ;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(dialog!=null){
					dialog.dismiss();
				}
				// A false result shows the alert and keeps the activity open.
				if(!result){
					showAlert("",getResources()
							.getString(R.string.unable_save_scene));
				}else{
					Toast.makeText(SceneEditActivity.this, R.string.scene_saved, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		};
		ra.execute();

	}


}
