/*
 * Lists AV devices and TV-category engine accessories, and lets the user open or manage them. The
 * list is rebuilt on resume and whenever the poller reports a device change. The change listener
 * is registered in onResume and removed in onPause, and each rebuild is posted to the UI thread.
 * Tapping an item can first show a warning when WiFi is off. It then picks a TV type from the
 * item's class and renders that TV into TVActivity's Current TV container. Edit and delete appear
 * in a context menu for Device items only. Delete sends a backend action off the UI thread and, on
 * success, removes the item from the list and from the poller's devices.
 */
package com.zenroza.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DeviceChangedListener;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Category;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.model.Room;
import com.zenroza.mobile.model.TV;
import com.zenroza.mobile.setting.Settings;
import com.zenroza.mobile.view.TVViewController;

import java.util.List;
import java.util.Map;

/**
 * Implementation of the 'Devices' tab
 * 
 */
public class TVDevicesActivity extends BaseActivity {
	private Context currContext = null;

	private TextView textAddNewTVSuggestion;
	private ListView listviewAVTV;

	/**
	 * Android callback
	 * 
	 * @see com.zenroza.mobile.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avtv);

		currContext = getApplicationContext();
		textAddNewTVSuggestion = (TextView) findViewById(R.id.textAddNewTVSuggestion);
		listviewAVTV = (ListView) findViewById(R.id.listViewAVTV);

		listviewAVTV
				.setOnCreateContextMenuListener(new ListViewOnCreateContextMenu());
		listviewAVTV.setOnItemClickListener(onTVClickListener);
	}

	/**
	 * Android callback.
	 * 
	 * @see com.zenroza.mobile.BaseActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		initAVTVList();

		// Paired with the removal in onPause, so rebuilds are only triggered while this tab is in
		// the foreground.
		PollLoop.getInstance().addDeviceChangedListener(deviceChangedListener);
	}

	/**
	 * Android callback.
	 * 
	 * @see com.zenroza.mobile.BaseActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		PollLoop.getInstance()
				.removeDeviceChangedListener(deviceChangedListener);
	}

	/**
	 * Rebuilds the list of devices.
	 * 
	 */
	private Runnable updateListTask = new Runnable() {
		public void run() {
			initAVTVList();
		}
	};

	/**
	 * Starts 'updateListTask' on the UI thread whenever the list of devices
	 * changes on the poller.
	 * 
	 */
	private DeviceChangedListener deviceChangedListener = new DeviceChangedListener() {
		public void deviceChanged() {
			// The callback can come from outside the UI thread, and Android views may only be
			// changed on the UI thread, so the rebuild is posted there.
			runOnUiThread(updateListTask);
		}
	};

	/**
	 * Fills the list of devices with information from the poller.
	 * 
	 */
	private void initAVTVList() {
		// Holds both Device and Engine objects, hence Object. simple_list_item_1 shows each item's
		// toString().
		ArrayAdapter<Object> lvAdapter = new ArrayAdapter<Object>(this,
				android.R.layout.simple_list_item_1);

		// Retrieve the rooms from the PollLoop, sorted
		Map<Integer, Room> rooms = PollLoop.getInstance().getRooms();
		// TVs are added only through the room loop below, so a TV appears only if its room is in
		// this sorted array. TVs appear in room order.
		final int[] sortedRooms = Room.getSortedRooms(rooms);

		// Add all known TVs
		List<Device> tvs = Device.findDevicesByCategory(PollLoop.getInstance()
				.getDevices(), Category.AV);

		// Try to group the TVs by rooms
		for (int room : sortedRooms) {
			List<Device> tvsInRoom = Device.findDevicesByRoom(tvs, room);
			// A room with no TVs is skipped.
			if (tvsInRoom.size() == 0)
				continue;

			for (Device tv : tvsInRoom) {
				lvAdapter.add(tv);
			}
		}

		// Add engine accessories of the AV category
		Map<Integer, Engine> engines = HomeTabsEngineActivity.getInstance()
				.getEngines();
		// A null engine map means no accessories are added, and only room TVs are listed.
		if (engines != null) {
			List<Engine> avAccessories = Engine.findAccessoriesByCategory(
					engines, Engine.CATEGORY_TV);
			if (avAccessories.size() > 0) {
				for (Engine tv : avAccessories) {
					lvAdapter.add(tv);
				}
			}
		}

		// Did we add anything meaningful?
		if (lvAdapter.getCount() == 0) {
			textAddNewTVSuggestion.setVisibility(View.VISIBLE);
			textAddNewTVSuggestion.setText(Html.fromHtml(getResources()
					.getString(R.string.add_new_tv_suggestion)));
			textAddNewTVSuggestion.setMovementMethod(LinkMovementMethod
					.getInstance());
		} else {
			textAddNewTVSuggestion.setVisibility(View.GONE);
		}

		// Assign the ArrayAdapter to the listview
		ListView lvi = (ListView) findViewById(R.id.listViewAVTV);
		lvi.setAdapter(lvAdapter);
	}

	/**
	 * Launches the TV gui.
	 * 
	 */
	private AdapterView.OnItemClickListener onTVClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				final int position, long id) {
			// The dialog appears only when the user has not opted out and WiFi is off. Otherwise
			// the TV opens directly.
			if (!Settings.getInstance().isNotWarnOnTVRemoteConnection()
					&& !HomeTabsEngineActivity.getInstance().isWiFiEnabled()) {
				// Built on getParent(), the activity hosting this tab.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getParent());
				// Not cancelable, so the user must press one of the two buttons. Both buttons open
				// the TV. "Don't warn again" also stores the opt-out first.
				builder.setMessage(R.string.tv_remote_connection_warning)
						.setTitle(R.string.warning).setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										gotoTVItemAtPosition(position);
									}
								})
						.setNegativeButton(R.string.dont_warn_again,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										Settings.getInstance()
												.setNotWarnOnTVRemoteConnection();
										gotoTVItemAtPosition(position);
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				gotoTVItemAtPosition(position);
			}
		}
	};

	/**
	 * Item ids used when adding menu entries and matched in onContextItemSelected.
	 */
	static final private int CONTEXT_MENU_EDIT = 0;
	static final private int CONTEXT_MENU_DELETE = 1;

	private class ListViewOnCreateContextMenu implements
			View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenuInfo menuInfo) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

			Object currentListItem = getListItem(info.position);
			// Engine accessories get an empty menu, so edit and delete are only reachable for
			// Device items.
			if (currentListItem instanceof Device) {
				menu.add(0, CONTEXT_MENU_EDIT, 0, R.string.edit);
				menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info;
		try {
			// Returning false when the menu info is not adapter info leaves the item unhandled.
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			// If the menu object can't be cast
			return false;
		}

		boolean result;

		switch (item.getItemId()) {
		case CONTEXT_MENU_EDIT:
			editItem(info.position);
			result = true;
			break;

		case CONTEXT_MENU_DELETE:
			deleteItem(info.position);
			result = true;
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	private void deleteItem(int position) {
		doDeleteItem(position);
	}

	protected void doDeleteItem(int position) {
		final Object deleteItem = getListItem(position);
		Log.i("TrickTV", "Deleting TV/AV " + deleteItem);

		// A Device is deleted by its id. Any other item is treated as an Engine and identified by
		// its serial number.
		final int deleteId = (deleteItem instanceof Device) ? ((Device) deleteItem).id
				: ((Engine) deleteItem).getSerialNumber();

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			Dialog dialog = null;

			@Override
			protected void onPreExecute() {
				String title = getResources().getString(R.string.deleting)
						+ " " + deleteItem.toString() + "...";
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean ret = false;
				// With no engine, ret stays false and the "unable to delete" alert is shown.
				Engine engine = PollLoop.getInstance().GetEngine();
				if (engine != null) {
					// For example, a device with id 42 sends the parameter "device=42".
					ret = BackEnd.sendAction(engine, "lu_device", "delete",
							"device=" + deleteId);
				}

				return ret;
			}

			@Override
			protected void onPostExecute(Boolean ret) {
				if (dialog != null) {
					dialog.dismiss();
				}

				if (!ret) {
					showAlert("", getResources().getString(
							R.string.unable_to_delete));
				} else {
					Toast.makeText(TVDevicesActivity.this,
							R.string.deleted,
							Toast.LENGTH_SHORT).show();

					ListView list = (ListView) findViewById(R.id.listViewAVTV);

					@SuppressWarnings("unchecked")
					ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) list
							.getAdapter();
					// Removing the item from the adapter updates the visible list at once, without
					// waiting for the next poll.
					adapter.remove(deleteItem);

					PollLoop.getInstance().getDevices()
							.remove(Integer.valueOf(((Device) deleteItem).id));
				}
			}
		};

		task.execute();
	}

	private void editItem(int position) {
		Object currentListItem = getListItem(position);
		if (currentListItem instanceof Device) {
			int deviceId = ((Device) currentListItem).id;

			Intent intent = new Intent(this, DeviceEditActivity.class);
			intent.putExtra("com.tricktv.android.DEVICE_ID", deviceId);
			startActivity(intent);
		}
	}

	private Object getListItem(int position) {
		// The adapter is always the ArrayAdapter<Object> installed by initAVTVList, so this cast
		// holds.
		ArrayAdapter<Object> aa = (ArrayAdapter<Object>) listviewAVTV
				.getAdapter();
		Object currentListItem = aa.getItem(position);
		return currentListItem;
	}

	/**
	 * Shows the TV of the list item at the given position.
	 * 
	 * @param position
	 *            position of the item in the list
	 */
	private void gotoTVItemAtPosition(int position) {
		Object curItem = getListItem(position);
		int tvId;
		int tvType;

		// An Engine with a non-empty IP address becomes a local Samsung TV. A null or "" address
		// makes it a remote Samsung TV. Any Device becomes a MiOS TV.
		if (curItem instanceof Engine) {
			Engine tvEngine = (Engine) curItem;
			tvId = tvEngine.getSerialNumber();
			if (tvEngine.getIpAddress() != null
					&& tvEngine.getIpAddress().length() > 0) {
				tvType = TV.TV_TYPE_SAMSUNG_LOCAL;
			} else {
				tvType = TV.TV_TYPE_SAMSUNG_REMOTE;
			}
		} else {
			Device curDevice = (Device) curItem;
			tvId = curDevice.id;
			tvType = TV.TV_TYPE_MIOS;
		}

		Log.e("TVDevices/gotoItemAtPosition", "call startTV");

		startTV(tvId, tvType);
	}

	private void startTV(int tvId, int tvType) {
		final Intent intent = new Intent(this, AVTVTabsActivity.class);

		intent.putExtra("com.tricktv.android.AVTVTabsActivity.TVType", tvType);
		intent.putExtra("com.tricktv.android.AVTVTabsActivity.TV", tvId);

		{
			// Launch the TVViewController in here
			TVViewController tvViewController = new TVViewController(TVActivity
					.getInstance(), tvId, tvType);

			// Blindly load the GUI in the current 'Current TV' container
			tvViewController.renderTV(TVActivity.getInstance()
					.getCurrentTVContainer());
		}
	}
}
