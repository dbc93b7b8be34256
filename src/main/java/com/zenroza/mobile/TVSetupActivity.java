/*
 * Shows the setup screen for one TV device and starts the screens and back-end calls that act on
 * it. onCreate reads the device ID from the launching Intent and looks the device up in the
 * PollLoop device map. The rename and program-mode buttons open other activities, passing the same
 * ID extra, and then finish this one. Delete asks for confirmation and then sends a delete action
 * on a background AsyncTask. selectScene fills a dialog with scenes grouped under room headers
 * through SeparatedListAdapter, and runs the scene that is picked.
 */
package com.zenroza.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.model.Room;
import com.zenroza.mobile.model.Scene;
import com.zenroza.mobile.model.TV;

import java.util.LinkedHashMap;
import java.util.Map;

public class TVSetupActivity extends BaseActivity {
	/**
	 * Assigned from outside before this activity starts, and handed on to TVSetupProgramActivity's
	 * own static fields; as statics they are not part of the saved instance state.
	 */
	public static TV tv;
	public static TV.TVTab tab;
	private int deviceID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_setup);

	    // Falls back to 0 when the extra is absent; every screen started from here is given the
	    // same key and ID.
	    deviceID = getIntent().getIntExtra("com.tricktv.android.DEVICE_ID", 0);

	    Device d = PollLoop.getInstance().getDevices().get(deviceID);

	    TextView textName = (TextView) findViewById(R.id.text_tv_name);
	    textName.setText(d.toString());
	    
	    Button buttonRename = (Button) findViewById(R.id.button_rename);
	    buttonRename.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				// The editor is started and this screen is finished, so Back from the editor does
				// not return here.
				Intent intent = new Intent(TVSetupActivity.this, DeviceEditActivity.class);
				intent.putExtra("com.tricktv.android.DEVICE_ID", deviceID);
				TVSetupActivity.this.startActivity(intent);
				TVSetupActivity.this.finish();
	    	}
	    });

	    Button buttonDelete = (Button) findViewById(R.id.button_delete);
	    buttonDelete.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		TVSetupActivity.this.deleteTV();
	    	}
	    });
	    
	    Button buttonSetup = (Button) findViewById(R.id.button_program_mode);
	    buttonSetup.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				// TVSetupProgramActivity takes tv and tab through static fields rather than Intent
				// extras, so they must be assigned before startActivity.
				TVSetupProgramActivity.tv = tv;
				TVSetupProgramActivity.tab = tab;
				Intent intent = new Intent(TVSetupActivity.this, TVSetupProgramActivity.class);
				intent.putExtra("com.tricktv.android.DEVICE_ID", deviceID);
				Log.e("Start", "Starting TV...");
				TVSetupActivity.this.startActivity(intent);
				TVSetupActivity.this.finish();
	    	}
	    });

	}
	
	/**
	 * Builds a cancelable dialog whose list holds room headers and scene rows; picking a scene row
	 * closes the dialog and runs that scene.
	 */
	protected void selectScene()
	{
        final Dialog dialog = new Dialog(this);
        dialog.setOwnerActivity(this);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.scene_picker_dialog);
        dialog.setTitle("Select a Scene");
        
        final ListView listView = (ListView) dialog.findViewById(R.id.listViewScene);
        // The adapter is set before the dialog is shown, so the list appears already filled.
        loadScenes(listView);        
        dialog.show();

        // =================================================
        // Cancel Button
        // =================================================
        View cancelButton = dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id)
            {
            	// Header rows give back a String, so getSceneFromList returns null for them and a
            	// tap on a header leaves the dialog open.
            	Scene scene = getSceneFromList(listView, position);
            	if (scene != null) {
            		dialog.dismiss();
            		setupTVWithScene(scene);
            	}
            }
        });

	}
	
	/**
	 * The network call runs in doInBackground, off the UI thread. The task reports true whatever
	 * sendAction returns, and nothing is shown to the user afterwards.
	 */
	protected void setupTVWithScene(final Scene scene) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() 
        {
        	@Override
            protected void onPreExecute() {
				super.onPreExecute();
            }
            
            @Override
            protected Boolean doInBackground(Void... params)
            {
            	BackEnd.sendAction(
						PollLoop.getInstance().GetEngine(),
						"action", "", 
						"serviceId=urn:micasaverde-com:serviceId:HomeAutomationGateway1&action=RunScene&SceneNum=" + scene.id);
	        	return true;
            }
            
            @Override
        	protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
        	}
        };
        
        task.execute();
	}
	
	/**
	 * Adds one section per room id in the order Room.getSortedRooms returns them. Each section
	 * lists the scenes that Scene.findScenesByRoom finds for that room.
	 */
	private void loadScenes(ListView listViewScene)
	{
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

    	Map<Integer, Room> rooms = PollLoop.getInstance().getRooms();
    	int[] roomids = Room.getSortedRooms(rooms);

    	for (int roomid: roomids) {
			Scene[] scenes = Scene.findScenesByRoom(PollLoop.getInstance().getScenes(), roomid);
			// Rooms with no scenes get no header at all.
			if (scenes.length > 0) {
				ArrayAdapter<Scene> scenesArray = new ArrayAdapter<Scene>(this, R.layout.device_item, scenes);
				// An id missing from the room map gets an empty header text rather than a failed
				// lookup.
				String roomString = "";
				if (rooms.containsKey(roomid)) {
					roomString = rooms.get(roomid).name;
				}
				adapter.addSection(roomString, scenesArray);
			}
    	}
		
		listViewScene.setAdapter(adapter);
	}
	
	/**
	 * Returns the Scene at a list position. It returns null when that position holds a
	 * section-header String, or nothing.
	 */
	private Scene getSceneFromList(ListView listViewScene, int i)
	{
		Scene scene = null;
		Object o = listViewScene.getItemAtPosition(i);
		if (o instanceof Scene) 
		{
			scene = (Scene)o;
		}
		return scene;
	} 

	
	/**
	 * Delete only happens from the Yes button; No has a null listener, so it just closes the
	 * dialog.
	 */
	protected void deleteTV() {
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.delete)
        .setMessage(R.string.are_you_sure)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
        		TVSetupActivity.this.doDeleteItem();
            }

        })
        .setNegativeButton(R.string.no, null)
        .show();
	}
	
	protected void doDeleteItem()
	{
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() 
        {
        	Dialog dialog = null;
        	
        	@Override
            protected void onPreExecute() {
                String deleting = getResources().getString(R.string.deleting) + "...";
	            // The progress dialog is indeterminate and cannot be cancelled, which blocks input
	            // until onPostExecute dismisses it.
	            dialog = ProgressDialog.show(TVSetupActivity.this, "", deleting, true, false);
            }
        	
            @Override
            protected Boolean doInBackground(Void... parms) 
            {
            	Engine engine = PollLoop.getInstance().GetEngine();
            	// With no engine there is nowhere to send the request, so false is returned and
            	// the failure alert is shown.
            	if (engine != null) {
    	    	    return BackEnd.sendAction(engine, 
    	    	    		"lu_device", "delete", 
    	    	    		"device=" + deviceID);
            	}
            	else {
            		return false;
            	}
            }
            
            @Override
            protected void onPostExecute(Boolean result)
            {
            	if (dialog != null) dialog.dismiss();
            	
            	if (!result)
            	{
                	showAlert("", getResources().getString(R.string.unable_to_delete));
            	}
            	else
            	{
                	Toast.makeText(TVSetupActivity.this, R.string.deleted, Toast.LENGTH_SHORT).show();
                	// The screen is closed only after the back end confirms the delete; on failure
                	// it stays open behind the alert.
                	TVSetupActivity.this.finish();
            	}
            }
        };
        
        task.execute();
	}

	//
	// Custom Class for sectioned/grouped Lists
	// Adapters
	//
	private class SeparatedListAdapter extends BaseAdapter {
	    
	    /**
	     * Flattens the sections into one list where each section is a header row followed by its
	     * items. Insertion order of the LinkedHashMap sets the order of the sections, and headers
	     * gets one entry per addSection call.
	     */
	    public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
	    public final ArrayAdapter<String> headers;
	    /**
	     * The header view type; item types are numbered from 1 upward, after it.
	     */
	    public final static int TYPE_SECTION_HEADER = 0;
	    
	    public SeparatedListAdapter(Context context) {
	        headers = new ArrayAdapter<String>(context,R.layout.room_header);
	    }
	    
	    /**
	     * A header string and its adapter are added together, so the n-th header belongs to the
	     * n-th section.
	     */
	    public void addSection(String section, Adapter adapter) {
	        headers.add(section);
	        sections.put(section, adapter);
	    }
	    
	    /**
	     * Walks the sections and subtracts each section's size (items plus one header) until the
	     * position falls inside one. Example with sections A (2 items) and B (3 items): getItem(4)
	     * finds 4 not below A's size 3, leaving 1; in B, 1 is below 4, so B's item 0 is returned.
	     * Position 0 of a section gives its header key.
	     */
	    public Object getItem(int position) {
	        for(Object section : this.sections.keySet()) {
	            Adapter adapter = sections.get(section);
	            int size = adapter.getCount() + 1;
	            
	            // check if position inside this section 
	            if(position == 0) 
	            	return section;
	            if(position < size) return adapter.getItem(position - 1);
	            
	            // otherwise jump into next section
	            position -= size;
	        }
	        return null;
	    }
	    
	    /**
	     * Example: sections of 2 and 3 items give 3 + 4 = 7 rows.
	     */
	    public int getCount() {
	        // total together all sections, plus one for each section header 
	        int total = 0;
	        for (Adapter adapter : this.sections.values()) {
	            total += adapter.getCount() + 1;
	        }
	        return total;
	    }
	    
	    /**
	     * One type for headers plus each section's own type count. With two ArrayAdapters, each
	     * reporting one type, this gives 3.
	     */
	    public int getViewTypeCount() {
	        // assume that headers count as one, then total all sections 
	        int total = 1;
	        for (Adapter adapter : this.sections.values()) {
	            total += adapter.getViewTypeCount();
	        }
	        return total;
	    }

	    /**
	     * Item types are shifted past the header type and past earlier sections' types. With two
	     * single-type sections, A's items get type 1 and B's get type 2.
	     */
	    public int getItemViewType(int position) {
	        int type = 1;
	        for(Object section : this.sections.keySet()) {
	            Adapter adapter = this.sections.get(section);
	            int size = adapter.getCount() + 1;

	            // check if position inside this section 
	            if(position == 0) return TYPE_SECTION_HEADER;
	            if(position < size) return type + adapter.getItemViewType(position - 1);

	            // otherwise jump into next section
	            position -= size;
	            type += adapter.getViewTypeCount();
	        }
	        // -1 is returned only for a position beyond the last row.
	        return -1;
	    }
	    
	    public boolean areAllItemsSelectable() {
	        return false;
	    }

	    @Override
	    public boolean isEnabled(int position) {
	        // Header rows cannot be tapped or selected; every other row can.
	        return (getItemViewType(position) != TYPE_SECTION_HEADER);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        int sectionnum = 0;
	        for (Object section : this.sections.keySet()) {
	            Adapter adapter = sections.get(section);
	            int size = adapter.getCount() + 1;

	            // check if position inside this section 
	            if (position == 0) return headers.getView(sectionnum, convertView, parent);
	            if (position < size) {
	            	if (convertView == null) {
	            		// When the ListView offers no view to recycle, a plain text row is
	            		// inflated. Per-type recycling means a header view is not handed back for
	            		// an item row.
	            		convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
	            	}
	        	    convertView.setPadding(10, 10, 10, 10);
	   
	            	// Rows are assumed to hold Scene objects; the scene's toString becomes the row
	            	// text.
	            	Scene scene = (Scene)adapter.getItem(position - 1);
	            	((TextView)convertView).setText(scene.toString());
	            	return convertView;
	            }

	            // otherwise jump into next section
	            position -= size;
	            sectionnum++;
	        }
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        // The flat position is used as the id.
	        return position;
	    }
	}
	
}
