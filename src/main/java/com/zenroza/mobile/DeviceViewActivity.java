package com.zenroza.mobile;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.DeviceChangedListener;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Room;
import com.zenroza.mobile.model.State;

import java.util.List;
import java.util.Map;

/**
 * Base class for showing the device UI in a tab view.
 * @see PollLoop
 */
public abstract class DeviceViewActivity extends BaseActivity {

	/**
	 * The container for the visual elements. The concrete handling depends on the model. 
	 */
	protected ViewGroup contentView;

	/** Message resource used when no devices are detected. */
	protected Integer nodevtoken = R.string.android_lang_no_devices_detected;
	
	/** Actions to perform if the device model has changed. */
	private DeviceChangedListener deviceChangedListener = new DeviceChangedListener() {
		
		/** Rendering code runs on the UI thread. */
		private Runnable updateUiAction = new Runnable() {
			public void run() {
				renderDevices();
			}
		};

		/** We have a new device model, paint the UI. */
		public void deviceChanged() {
			// The listener may be called off the UI thread, and views may only be changed on the
			// UI thread, so rendering is posted there.
			runOnUiThread(updateUiAction);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.devices_view);
		
		contentView = (ViewGroup)findViewById(R.id.devices_container);
		// This first render happens before the listener is registered, so the screen is filled
		// without waiting for a change.
		renderDevices();
	}
		
	/**
	 * Renders view per device based on the polling data.
	 * 
	 * @see getDeviceList()
	 */
	protected void renderDevices() {		
		// Every render is a full rebuild, so repeated change notifications never stack duplicate
		// rows.
		contentView.removeAllViews();

		Map<Integer, Room> rooms = PollLoop.getInstance().getRooms();
		List<Device> lights = getDeviceList();
		int[] roomIDs = Room.getSortedRooms(rooms);
	
		LinearLayout noDeviceContainer = (LinearLayout) findViewById(R.id.devices_messages_container);
		ScrollView devicesScroll = (ScrollView) findViewById(R.id.scrollviewdevices);	
		try{
			
			// A null list leaves the container empty and leaves the visibility of the list and the
			// message unchanged.
			if (lights == null) {
				return;
			}
			// An empty list swaps the scroll view for the no-devices message.
			if (lights.size() == 0) {
				devicesScroll.setVisibility(View.GONE);
				noDeviceContainer.setVisibility(View.VISIBLE);
				return;
			}

			noDeviceContainer.setVisibility(View.GONE);
			devicesScroll.setVisibility(View.VISIBLE);
			// Rooms are shown in the order getSortedRooms gives. Rooms with no devices are
			// skipped, so no header appears on its own.
			for (int room : roomIDs) {
				List<Device> roomDevices = Device.findDevicesByRoom(lights, room);

				if (roomDevices == null || roomDevices.size() == 0) {
					continue;
				}

				// A room ID with no entry in the map gets a separator line instead of a name
				// header.
				if (rooms.containsKey(room)) {
					String roomText = rooms.get(room).name;
					contentView.addView(renderRoomText(roomText));
				} else {
					contentView.addView(renderHorizontalLine());
				}

				for (Device light : roomDevices) {
					View newView = renderDevice(light);
					// A device whose renderer returns null is left out, together with its
					// separator.
					if (newView != null){					
						contentView.addView(renderDevice(light));
						contentView.addView(renderHorizontalLine());
					}
				}
			}
		}catch (Exception ex) {
			System.out.println("Device view activity: "+ex.toString());			
		}
	}	

	@Override
	protected void onPause() {
		super.onPause();
		// No renders happen while paused. onResume adds the listener back.
		PollLoop.getInstance().removeDeviceChangedListener(deviceChangedListener);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Rendering before re-registering shows any changes missed while paused.
		renderDevices();
		PollLoop.getInstance().addDeviceChangedListener(deviceChangedListener);
	}

	/** 
	 * The concrete model selects which model devices are returned for rendering.
	 * @return The iterable list of devices.
	 */
	abstract protected List<Device> getDeviceList();

	/**
	 * Render a single device as a view. Model dependent.
	 * @param device Device to render.
	 * @return The view holding the device
	 */
	abstract protected View renderDevice(Device device);

	/**
	 * Set the device's name and state (such as On/Off) to the visual element. 
	 * Is used as building blocks in various models.
	 * 
	 * @param deviceView The parent view, which has a text_name -id in it.
	 * @param device The data object.
	 */
	protected void setDeviceNameAndState(View deviceView, Device device) {
		TextView textName = (TextView) deviceView.findViewById(R.id.text_name);
		textName.setText(device.toString());

		int state = State.getStateIcon(device.state);
		textName.setCompoundDrawablesWithIntrinsicBounds(state, 0, 0, 0);

		TextView textComment = (TextView) deviceView.findViewById(R.id.text_comment);

		// An empty comment is hidden so it takes no space in the row.
		if (Utils.isEmpty(device.comment)) 
		{ 			
			textComment.setVisibility(View.GONE); 			
		}
		else		
		{ 			
			textComment.setVisibility(View.VISIBLE); 
			textComment.setText(device.comment); }	}		
	
	
	
	/**
	 * Same as setDeviceNameAndState, and also fills tvShowPowerUsage from the device's watts and
	 * its status setting.
	 */
	protected void setDeviceNameAndStateAndPower(View deviceView, Device device) {
		TextView textName = (TextView) deviceView.findViewById(R.id.text_name);
		textName.setText(device.toString());

		int state = State.getStateIcon(device.state);
		textName.setCompoundDrawablesWithIntrinsicBounds(state, 0, 0, 0);

		TextView textComment = (TextView) deviceView.findViewById(R.id.text_comment);
		
		if (Utils.isEmpty(device.comment)) 		
		{ 			
			textComment.setVisibility(View.GONE);		
		}		
		else		{ 		
			textComment.setVisibility(View.VISIBLE); 			
			textComment.setText(device.comment); 	
		}	
		
		// PollLoop.updatePowerUsage is raised every time a device is bound through this method.
		PollLoop.updatePowerUsage = true;

		TextView tvShowPowerUsage = (TextView) deviceView.findViewById(R.id.tvShowPowerUsage);
		// Without watts the power text is left as it is. A status setting of 0 shows 0 W whatever
		// watts holds.
		if (device.watts != null) {			
			if(Integer.parseInt(device.settings.get("status"))==0)
				tvShowPowerUsage.setText("0 W ");
			else
				tvShowPowerUsage.setText(device.watts);
		}
	};
	
	public void updateDevices() {
		renderDevices();
	}
}
