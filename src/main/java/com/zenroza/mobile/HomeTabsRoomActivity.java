/*
 * Lists the poll loop's rooms, sorted, in a plain list view and refreshes the list whenever a
 * device change is reported while the screen is in front. The listener is added in onResume and
 * removed in onPause, so no updates arrive while paused.
 */
package com.zenroza.mobile;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.DeviceChangedListener;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Room;

import java.util.Map;

public class HomeTabsRoomActivity extends BaseActivity {

    /**
     * The rebuild is posted with runOnUiThread because views may only be changed on the UI thread.
     */
    private DeviceChangedListener deviceChangedListener = new DeviceChangedListener() {

        Runnable updateRoomsTask = new Runnable() {
            @Override
            public void run() {
                updateRooms();
            }
        };

        @Override
        public void deviceChanged() {
            runOnUiThread(updateRoomsTask);
        }

    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
        // On first start the list is built here and again in onResume.
        updateRooms();

    }

    /**
     * Copies the room map's values into an array, logs each name, sorts it with Room.sortRooms and
     * sets a new adapter each time. Each row's text comes from that Room's toString.
     */
    private void updateRooms() {
        Log.e("Update rooms","List rooms");
        Map<Integer, Room> rooms = PollLoop.getInstance().getRooms();
        Room[] sortedRooms = rooms.values().toArray(new Room[rooms.size()]);
        for(int i = 0; i < sortedRooms.length; i++)
            Log.e("Update rooms",sortedRooms[i].name);
        Room.sortRooms(sortedRooms);
        ArrayAdapter<Room> adapter = new ArrayAdapter<Room>(this,
                android.R.layout.simple_list_item_1, sortedRooms);
        ListView listView = (ListView) findViewById(R.id.list_view);

        listView.setAdapter(adapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateRooms();
        PollLoop.getInstance().addDeviceChangedListener(deviceChangedListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PollLoop.getInstance().removeDeviceChangedListener(deviceChangedListener);
    }
}
