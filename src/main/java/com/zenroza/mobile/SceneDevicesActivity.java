/*
 * Shows the scenes cached by the PollLoop singleton as a list grouped by room, and handles user
 * actions on them. Tapping a row runs the scene. The context menu edits or deletes it. The row's
 * settings button opens a dialog, and saving that dialog starts a background resync with the unit.
 * loadScenes rebuilds the list on resume and whenever PollLoop reports a scene change, and the end
 * of each rebuild also releases a waiting resync task through closeDialog. The click handlers and
 * the resync task share this state through fields: the static JSON buffers, the response strings,
 * sceneToSync and dialogToSync.
 */
package com.zenroza.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.BackEndSOAP;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.backend.SceneChangedListener;
import com.zenroza.mobile.model.Room;
import com.zenroza.mobile.model.Scene;
import com.zenroza.mobile.model.State;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The raw AdapterView parameter in the item-click listener is what makes raw-type warnings appear
 * here.
 */
@SuppressWarnings("rawtypes")
public class SceneDevicesActivity extends BaseActivity {	
	private static final int CONTEXT_MENU_EDIT = 0;
	private static final int CONTEXT_MENU_DELETE = 1;	
	public static final String SCENE_ID = "sceneId";
	/**
	 * Twelve passes of 5 s give the unit about 60 s, on top of the 3 s pause taken before the
	 * first fetch.
	 */
	private static final int SYNC_TRIES = 12;	// of 5 s each, for the unit to come back after a scene settings save
	private CheckedTextView _checkbox;	
	/**
	 * Set false when a settings save starts and true at the end of every loadScenes. It is
	 * volatile because the UI thread writes it while doInBackground reads it.
	 */
	private volatile boolean closeDialog = false;							// For sceneDialog's closing control.
	/**
	 * scenesChanged only posts the reload through runOnUiThread, so the adapter is always rebuilt
	 * on the UI thread. It is registered in onResume and removed in onPause.
	 */
	private SceneChangedListener sceneListener = new SceneChangedListener() {

		Runnable updateListTask = new Runnable() {
			public void run() {
				SceneDevicesActivity.this.loadScenes();
			}
		};

		public void scenesChanged() {
			SceneDevicesActivity.this.runOnUiThread(updateListTask);
		}
	};		
    /**
     * The item IDs added here are the ones matched in onContextItemSelected.
     */
    private class ListViewOnCreateContextMenu implements View.OnCreateContextMenuListener {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(0, CONTEXT_MENU_EDIT, 0, R.string.edit);
			menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.delete);
		}
    }
    /**
     * Flattens several adapters into one list in which each section is one header row followed by
     * its adapter's rows. The LinkedHashMap keeps sections in insertion order, and headers holds
     * the names in that same order, so section index n maps to header row n.
     */
    private class SeparatedListAdapter extends BaseAdapter {
    	public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
    	public final ArrayAdapter<String> headers;
    	public final static int TYPE_SECTION_HEADER = 0;
    	public SeparatedListAdapter(Context context) {
    		headers = new ArrayAdapter<String>(context,R.layout.room_header);
    		ctx=context;
    	}
    	public void addSection(String section, Adapter adapter) {
    	    headers.add(section);
    	    sections.put(section, adapter);
    	}
        /**
         * Example with sections of 2 and 3 items: position 4 is not below the first size of 3, so
         * it becomes 1, and in the second section 1 is below 4, so the result is that section's
         * item 0. A header position returns the section name, and a position past the end returns
         * null.
         */
        public Object getItem(int position) {
    	for(Object section : this.sections.keySet()) {
    	    Adapter adapter = sections.get(section);
    	    int size = adapter.getCount() + 1;
    	    // check if position inside this section        
    	    if(position == 0) return section;
    	    if(position < size) return adapter.getItem(position - 1);
    	    // otherwise jump into next section
    	    position -= size;
    	}
    	return null;
        }
        public int getCount() {
    	// total together all sections, plus one for each section header
    	int total = 0;
    	for(Adapter adapter : this.sections.values())
    	total += adapter.getCount() + 1;
    	return total;
        }
        /**
         * Each ArrayAdapter reports one view type, so two sections give 1 + 1 + 1 = 3 types.
         */
        @Override
        public int getViewTypeCount() {
    	// assume that headers count as one, then total all sections
    	int total = 1;
    	for(Adapter adapter : this.sections.values())
    	total += adapter.getViewTypeCount();
    	return total;
        }
        /**
         * Headers are type 0, and each section's row types are shifted by the type counts of the
         * sections before it. With two ArrayAdapters, rows of the first section are type 1 and
         * rows of the second are type 2. Past the end it returns -1.
         */
        @Override
        public int getItemViewType(int position) {
    	int type = 1;
    	for(Object section : this.sections.keySet()) {
    	    Adapter adapter = sections.get(section);
    	    int size = adapter.getCount() + 1;
    	    // check if position inside this section      
    	    if(position == 0) return TYPE_SECTION_HEADER;
    	    if(position < size) return type + adapter.getItemViewType(position - 1);
    	    // otherwise jump into next section
    	    position -= size;
    	    type += adapter.getViewTypeCount();
    	}
    	return -1;
        }

        public boolean areAllItemsSelectable() {
            return false;
        }

        /**
         * Only header rows are disabled, so clicks and context menus reach scene rows only.
         */
        @Override
        public boolean isEnabled(int position) {
                return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }
        /**
         * Header rows are drawn by the headers adapter using the section index. Scene rows reuse
         * convertView when given and otherwise inflate device_item_scene, then refill every field,
         * because recycled views carry the previous scene's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
    	// Keeps the absolute list position, because position is reduced inside the loop. The
    	// settings click needs the absolute position to look the scene up through listViewScene.
    	int poz=position;
    	int sectionnum = 0;
    	for(Object section : this.sections.keySet()) {
    	    Adapter adapter = sections.get(section);
    	    int size = adapter.getCount() + 1;
    	    // check if position inside this section
    	    if(position == 0) return headers.getView(sectionnum, convertView, parent);
    	    if(position < size) {
    	    	if (convertView == null)
    			{
    	    		convertView = SceneDevicesActivity.this.getLayoutInflater().inflate(R.layout.device_item_scene, null);
    			}
    			convertView.setPadding(10,10,10,10);
    			TextView nameView = (TextView)convertView.findViewById(R.id.text_name);
    			Scene scene = (Scene)adapter.getItem(position-1);    			
    			ImageView device_status_image = (ImageView)convertView.findViewById(R.id.device_status_image);	
    			device_status_image.setMinimumHeight(80);
    			device_status_image.setMinimumWidth(80);	
    			device_status_image.setImageResource(R.drawable.device_scene);     		
    			nameView.setText(scene.toString());
    			// The state icon goes on the left and the play or stopped icon on the right. A 0
    			// argument means no drawable on that side.
    			int activeIcon = (scene.active) ? R.drawable.scene_play : R.drawable.scene_stoped;
    			int stateIcon = State.getStateIcon(scene.state);
    			nameView.setCompoundDrawablesWithIntrinsicBounds(stateIcon, 0, activeIcon, 0);
    			TextView stateView = (TextView)convertView.findViewById(R.id.text_comment);
    			// GONE rather than INVISIBLE, so a scene without comments takes no space for the
    			// comment line.
    			if (Utils.isEmpty(scene.comments)) {
    				stateView.setVisibility(View.GONE);
    			}
    			else {
    				stateView.setVisibility(View.VISIBLE);
    				stateView.setText(scene.comments);
    			}    			
    			// The field is overwritten for each bound row. The listener is set again on every
    			// bind because the button may come from a recycled row.
    			bSettingsScene = (Button) convertView.findViewById(R.id.bSettingsScene);
    	        bSettingsScene.setText("");
    			bSettingsScene.setBackgroundResource(R.drawable.settings);
    			bSettingsScene.setOnClickListener(new View.OnClickListener() {
    	    		public void onClick(View v) {
        	    		// The scene is looked up again at click time, from whatever adapter the
        	    		// list holds by then.
        	    		Scene scene = getSceneFromList(poz);
        	    		// A scene with neither triggers nor schedules gets only an info dialog
        	    		// whose single button dismisses it.
        	    		if (scene.hasTriggers == false && scene.hasSchedules == false) {          	    		    
        	    		    final Dialog dialog = new Dialog(getParent());
       						dialog.setContentView(R.layout.scene_no_triggers_and_schedules);
       						ImageView imageBox=(ImageView) dialog.findViewById(R.id.sceneSettingsBox);
       						imageBox.setBackgroundResource(R.drawable.toolbox_empty);
       						Button bOk=(Button) dialog.findViewById(R.id.bOk);
       						bOk.setText("");
       						bOk.setBackgroundResource(R.drawable.cancel);
       						bOk.setOnClickListener(new View.OnClickListener() {
       			    		public void onClick(View v) {
       							dialog.dismiss(); // Hide dialog
       						}});
       						dialog.show();
        	    		}
        	    		else {
        	    			// Before the dialog opens, any data left by an earlier resync is
        	    			// parsed into PollLoop and listeners are notified. This happens only
        	    			// when both arrays are non-null. On the first click userData is null,
        	    			// so nothing is parsed.
        	    			boolean full = PollLoop.getInstance().GetFull();                			           						
                            if (userData!=null) {scenesUserData = userData.optJSONArray("scenes");}
                            if (jsonSdata!=null) {scenes = jsonSdata.optJSONArray("scenes");}
                        
	                        if ((scenes!=null)&&(scenesUserData!=null)) {
		    		        	PollLoop.getInstance().parseScenes(scenes, full, scenesUserData);
		    		        	PollLoop.getInstance().notifySceneChanged();		    		        	
		    				
		    		        	// Clearing the buffers keeps the same data from being parsed
		    		        	// twice. On the next click the empty userData yields no scenes
		    		        	// array, so scenesUserData is null and the parse is skipped.
		    		        	jsonSdata = new JSONObject();
		                        scenes = new JSONArray();
		                        scenesUserData = new JSONArray();
		                        PollLoop.jsonObjectUserDataCopy = userData;		                
		                        userData = new JSONObject();
		    		        } 
		    				final Dialog dialog = new Dialog(getParent());
		    				dialog.setContentView(R.layout.list_view_scene);
		    				dialog.setTitle(R.string.scene_settings);
		    		        listView = (ListView) dialog.findViewById(R.id.list_view);        		
		    		        // The adapter holds the checkbox choices, and the resync task later
		    		        // sends them as CheckboxListAdapter.scData.
		    		        CheckboxListAdapter adapter = new CheckboxListAdapter(getLayoutInflater(), scene, ctx);               
		    		        listView.setAdapter(adapter);
		    		        dialog.show();
		    				Button bConfirm=(Button) dialog.findViewById(R.id.bConfirm);
		    		        bConfirm.setText("");
		    				bConfirm.setBackgroundResource(R.drawable.save);
		    				bConfirm.setOnClickListener(new View.OnClickListener() {
		    		    		public void onClick(View v) 
		    		    		{		    		    		    
		    		    		    // AsyncTask takes no parameters here, so the scene and dialog
		    		    		    // reach the task through these fields. closeDialog is reset so
		    		    		    // the task waits for a fresh reload.
		    		    		    closeDialog = false;
		    		    		    sceneToSync = scene;		    		    		    
		    		    		    dialogToSync = dialog;
		    		    		    new myAsyncTask().execute();		    		    		    
		    		    		}
		    				});
		    				Button bCancel=(Button) dialog.findViewById(R.id.bCancel);
		    		        bCancel.setText("");
		    				bCancel.setBackgroundResource(R.drawable.cancel);
		    				bCancel.setOnClickListener(new View.OnClickListener() {
		    		    		public void onClick(View v) {
		    						dialog.dismiss(); // Hide dialog
		    					}
		    				});
	    	        	}   
    	    		}
    			});    			
    			return convertView;
    	    }
    	    // otherwise jump into next section
    	    position -= size;
    	    sectionnum++;
    	}
    	return null;
        }
        public long getItemId(int position) {
    	return position;
        }
    } 
    /**
     * Resyncs after a settings save. It shows a progress dialog that cannot be cancelled, sends
     * the change, refetches the unit's data until it looks complete and the engine finishes
     * parsing, then closes both dialogs.
     */
    private class myAsyncTask extends AsyncTask<Void, Void, Void> {			        
        Dialog dialogClose = null;        
        protected void onPreExecute() 
        {
	            super.onPreExecute();
	            dialogClose = ProgressDialog.show(getParent(), "", getResources().getString(R.string.scene_loading), true, false);
        }
        protected Void doInBackground(Void... params) 
        {                         
            // Polling stops before the change is sent and the cache is cleared. The loop below
            // restarts polling only once the fetched data passes its checks.
            PollLoop.getInstance().stop();            
            BackEndSOAP.enableDisable(sceneToSync, CheckboxListAdapter.scData);            
            boolean end = false;            
            //Clean, first, up
            PollLoop.getInstance().emptyData();
            PollLoop.getInstance().purgeData();
            PollLoop.getInstance().ResetConnectionMode();
            PollLoop.getInstance().ResetEngineState();
            // Marking the engine IN_PROGRESS means the DONE check further down reacts only to a
            // parse that finishes after this reset.
            PollLoop.getInstance().GetEngine().setState(State.IN_PROGRESS);
            PollLoop.getInstance().SetParsingNumber(0);
            // Both request URLs are built from the engine's active server, BackEnd.token and the
            // access point.
            String urlUserData = "https://"+PollLoop.getInstance().GetEngine().getActiveServer() + "/proxy-ui5.php?_location=port_3480%2Fdata_request&id=user_data&" + "token=" + BackEnd.token + "&PK_AccessPoint=" + BackEndSOAP.getAccessPoint();
            final String urlSdata = "https://"+PollLoop.getInstance().GetEngine().getActiveServer() + "/proxy-ui5.php?_location=port_3480%2Fdata_request&id=lu_sdata&" + "token=" + BackEnd.token + "&PK_AccessPoint=" + BackEndSOAP.getAccessPoint();
         	try {
			    Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
            int tries = 0;
            // Each pass does one stage and then sleeps 5 s. First it fetches user data until the
            // reply contains the expected marker; the first fetch also sets polling to
            // START_TO_POLL. Next it fetches the sdata reply until its marker appears. Then it
            // parses both replies, starts PollLoop once, and ends when the engine reports DONE.
            while (!end) {
               	if (!response.contains("ZWave")) {
               		response = String.valueOf(BackEnd.getDataFromUrl(urlUserData));
             	    if (polling == "") {polling = "START_TO_POLL";};
           		}
           		else {
           			if (!sDataResponse.contains("MiCasaVerde")) {
           				sDataResponse = String.valueOf(BackEnd.getDataFromUrl(urlSdata));
           			}
           			else {
           				// A parse failure is only printed, and the field keeps its previous value.
           				try {
							jsonSdata = new JSONObject(sDataResponse);
						} catch (JSONException e) {
							e.printStackTrace();
						}
			           	try {
							userData = new JSONObject(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
                        if (polling == "START_TO_POLL") {
                       	    PollLoop.getInstance().start();
                       	    polling = "POLLING_EXECUTED";
                        }	            
    				    // Clearing the buffers means the next save starts again from the first
    				    // stage.
    				    if (PollLoop.getInstance().GetEngine().getState() == State.DONE) {
    	        			response = "";
    	       				sDataResponse = "";
    	           			polling = "";      
    	           			end = true;
    	           		}
           			}                       
           		}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// tries counts every pass that did not end. On the twelfth, polling is restarted
				// unless this task already started it, and the buffers are cleared so the next
				// save begins fresh.
				if (!end && ++tries == SYNC_TRIES) {	// the unit did not come back: poll it again as before the save
					if (polling != "POLLING_EXECUTED") {PollLoop.getInstance().start();}
					response = "";
					sDataResponse = "";
					polling = "";
					end = true;
				}
            }
            // Waits in 1 s steps until loadScenes sets closeDialog, either from a PollLoop scene
            // change or from onResume. Until one of those happens, the dialogs stay open.
            while (!closeDialog)
			{
            	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
            return null;
        }		            
        /**
         * Runs on the UI thread and closes the progress dialog, then the settings dialog stored in
         * dialogToSync.
         */
        protected void onPostExecute(Void result) 
        {
            super.onPostExecute(result);
	        dialogClose.dismiss();
	        dialogToSync.dismiss();//close scene settings dialog
        }		        
    }
    
	/**
	 * The list gets its adapter later, from loadScenes in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene);
        listViewScene = (ListView) findViewById(R.id.listViewScene);        
        listViewScene.setOnCreateContextMenuListener(new ListViewOnCreateContextMenu());        
        ll = true;        
        listViewScene.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView adapterView, View v, int position, long id) { 				
				Scene scene = getSceneFromList(position);
	        	runScene(scene, v);	        	
			}
        });
	}
		
	/**
	 * Offline, only the network error is shown. Otherwise the row's spinner stays visible while
	 * the RunScene action is sent in the background, and onPostExecute only hides it again.
	 */
	private void runScene(final Scene scene, View view) {
		if (!isOnline()) {
			showNetworkError(false);
		}
		else { 
			final View loadingIcon = view.findViewById(R.id.progress_loading);
			
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPreExecute() 
				{
					loadingIcon.setVisibility(View.VISIBLE);
				}
				@Override
				protected Boolean doInBackground(Void... params) 
				{
					boolean res = BackEnd.sendServiceAction(PollLoop.getInstance().GetEngine(), "action", URLEncoder.encode("urn:micasaverde-com:serviceId:HomeAutomationGateway1"), "RunScene", "SceneNum=" + scene.id);
					return Boolean.valueOf(res);
				}
				
				@Override
				protected void onPostExecute(Boolean result) 
				{
					loadingIcon.setVisibility(View.GONE);
				}								
				
			};
		   task.execute();
		}		
	}
	/**
	 * A menu whose info is not adapter info returns false, so the event passes on unhandled.
	 */
	public boolean onContextItemSelected (MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		switch (item.getItemId()) {
		case CONTEXT_MENU_EDIT:
			editItem(info.position);
			break;
		case CONTEXT_MENU_DELETE:
			deleteItem(info.position);
			break;
		default:
			return false;
		}		
		return true;
	}
	
	/**
	 * Returns null for header rows and for positions outside the list, and
	 * getSceneIDFromListPosition turns that null into ID 0.
	 */
	private Scene getSceneFromList(int position) {		
		Object item = listViewScene.getItemAtPosition(position);
		Scene scene = (item instanceof Scene) ? (Scene)item : null;
		return scene;
	}
	private int getSceneIDFromListPosition(int position) {		
		Scene scene = getSceneFromList(position);
		int id = (scene != null) ? scene.id : 0;		
		return id;
	}
	/**
	 * The ID is read before the confirmation dialog opens, so a list reload while the dialog is up
	 * does not change which scene is deleted.
	 */
	private void deleteItem(int position) {
		final int id = getSceneIDFromListPosition(position);		
		new AlertDialog.Builder(getParent())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.delete)
			.setMessage(R.string.confirm_delete_scene)
			.setPositiveButton(R.string.yes, 
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								doDeleteItem(id);
							}
						})
			.setNegativeButton(R.string.no, null)
			.show();
	}
	
	/**
	 * Deletes in the background. On success it shows a toast and reloads the list; on failure it
	 * shows an alert.
	 */
	protected void doDeleteItem(final int id) {		
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			Dialog dialog = null;
			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(getParent(), "", getResources()
						.getString(R.string.deleting_scene), true, false);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean res = BackEnd.deleteScene(
						PollLoop.getInstance().GetEngine(), id);
				return Boolean.valueOf(res);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (!result) {
					showAlert("", getResources().getString(
							R.string.unable_delete_scene));
				} else {
					Toast.makeText(getParent(), R.string.scene_deleted,
							Toast.LENGTH_SHORT).show();
					loadScenes();
				}
			}

		};
		task.execute();
	}
	
	/**
	 * The scene ID reaches SceneEditActivity as the SCENE_ID extra.
	 */
	private void editItem(int position) {
		final int id = getSceneIDFromListPosition(position);		
		Intent intent = new Intent(getParent(), SceneEditActivity.class);		
		intent.putExtra(SCENE_ID, id);
		startActivity(intent);
	}
	/**
	 * Pairs with onResume, so change notifications arrive only while this screen is in the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PollLoop.getInstance().removeSceneChangedListener(sceneListener);
	}
	public String triggerName = "";
	public String scheduleName = "";
	public String temp="";
	@Override
	protected void onResume() {
		super.onResume();		
		loadScenes();
		PollLoop.getInstance().addSceneChangedListener(sceneListener);
	}
    /**
     * With no scenes, it shows the message container and clears the adapter. Otherwise it adds one
     * section per room that has scenes, in the order given by Room.getSortedRooms, and a room ID
     * not found in the map gets an empty header.
     */
    private void loadScenes()
    {      
		LinearLayout noDeviceContainer = (LinearLayout) findViewById(R.id.devices_messages_container);
		// mai has an empty body, so these calls log nothing. setCont("b2") still changes PollLoop
		// state.
		mai("scenes.size: " + PollLoop.getInstance().getScenes().size());
		mai("scenes: " + PollLoop.getInstance().getScenes());
		mai("scenes cont_b1: " + PollLoop.getInstance().getCont());
		PollLoop.getInstance().setCont("b2");
		mai("scenes cont_b2: " + PollLoop.getInstance().getCont());
		if (PollLoop.getInstance().getScenes().size() == 0)
		{			
			noDeviceContainer.setVisibility(View.VISIBLE);
			TextView view = (TextView)noDeviceContainer.findViewById(R.id.no_device_message);			
			listViewScene.setAdapter(null);
		}
		else {
			noDeviceContainer.setVisibility(View.GONE);
			SeparatedListAdapter adapter = new SeparatedListAdapter(this);	
			Integer totalscenes = Integer.valueOf(0);
			Map<Integer, Room> rooms = PollLoop.getInstance().getRooms();
			int[] roomIDs = Room.getSortedRooms(rooms);
			for (int roomID : roomIDs)
			{
				Scene[] scenes = Scene.findScenesByRoom(PollLoop.getInstance().getScenes(), roomID);
				if (scenes.length > 0) {
					totalscenes = totalscenes + scenes.length;
					ArrayAdapter<Scene> aa = new ArrayAdapter<Scene>(this,R.layout.device_item_scene, scenes);
					String roomName = "";
					if (rooms.containsKey(roomID))
						roomName = rooms.get(roomID).name;					
					adapter.addSection(roomName, aa);
				}								
			}
			listViewScene.setAdapter(adapter);
		}
		// Set on both branches, so any reload releases a resync task waiting in its final loop.
		closeDialog = true;	
    } 
         
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scene, menu);
		return true;
	}
	/**
	 * The add item switches the hosting TabActivity to tab index 1, and any other item goes to the
	 * default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		int itemID = item.getItemId();
		if (itemID == R.id.menu_add) {
			((TabActivity) getParent()).getTabHost().setCurrentTab(1);
		}
		else {
			res = super.onOptionsItemSelected(item);	
		}
		return res;
	}
	public boolean[] tabEnableDisable;	
	public static Context ctx;
	public void mai(String msg) {}
    ListView listView; 
    Scene sceneToSync;   
    Dialog dialogToSync;
    /**
     * Static, and read by getSceneFromList for every lookup by position.
     */
    public static ListView listViewScene;    
    private Button bSettingsScene;
    public static boolean listEnabled = true;
    public static int update = -1;
    public static boolean ll = true;
    /**
     * Filled by the resync task and consumed on the next settings click, which parses them into
     * PollLoop.
     */
    private static JSONObject jsonSdata = new JSONObject();
	private static JSONArray scenes = new JSONArray();
	JSONObject userData = null;
	JSONArray scenesUserData = null;
	/**
	 * Moves from "" to START_TO_POLL on the first user-data fetch, then to POLLING_EXECUTED once
	 * the task restarts PollLoop, and is reset to "" when the loop ends.
	 */
	String polling = "";
    String response = "";
	String sDataResponse="";
}
