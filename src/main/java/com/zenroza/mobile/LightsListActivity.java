/*
 * Shows four device categories in a list and opens the matching screen when one is tapped. The
 * labels come from string resources and the list position picks the activity, so the order of the
 * categories array and the switch cases must stay in step.
 */
package com.zenroza.mobile;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenroza.android.R;

public class LightsListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lights2);
        
        ListView listviewLight = (ListView) findViewById(R.id.listview_lights);
        
        Resources res = getResources();
        // Index order is lights 0, climate 1, windows 2 and sensors 3, matching the cases below.
        String[] categories = {res.getString(R.string.lights), 
        		res.getString(R.string.climate), res.getString(R.string.windows), res.getString(R.string.sensors)};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
    		    this, android.R.layout.simple_list_item_1, categories);
        listviewLight.setAdapter(adapter);
        
        listviewLight.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				Intent intent = null;
				
				switch(position) {
				case 0: // Lights
					intent = new Intent(LightsListActivity.this, LightsTabLightActivity.class);
					break;
				case 1: // climate
					intent = new Intent(LightsListActivity.this, LightsTabClimateActivity.class);
					break;
				case 2: // Windows
					intent = new Intent(LightsListActivity.this, LightsTabWindowsActivity.class);
					break;
				case 3: // Sensors
					intent = new Intent(LightsListActivity.this, LightsTabSensorActivity.class);
					break;
				// Any other position leaves intent null, so nothing is started.
				default:
					break;
				}
				
				if (intent != null) {
					startActivity(intent);
				}
				
			}
        });
    
    }

}
