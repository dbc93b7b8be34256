/*
 * Hosts two tabs: the list of scenes and a screen for recording a new scene, each an activity
 * started from its Intent. On every resume it raises two static PollLoop update flags, for power
 * usage and for triggers and schedules.
 */
package com.zenroza.mobile;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.PollLoop;

public class SceneActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.tab);


	      TabHost tabHost = getTabHost();

	      // Tab for scenes
	      TabSpec scenes = tabHost.newTabSpec("tab1");
	      scenes.setIndicator(createTabIndicator(R.string.scenes));
	      Intent intent = new Intent(this, SceneDevicesActivity.class);
	      scenes.setContent(intent);
	      tabHost.addTab(scenes);

	      // Tab for recording a new scene (SceneNewActivity goes back to tab 0)
	      TabSpec newScene = tabHost.newTabSpec("tab2");
	      newScene.setIndicator(createTabIndicator(R.string.new_scene));
	      newScene.setContent(new Intent(this, SceneNewActivity.class));
	      tabHost.addTab(newScene);
          
	}		
	

	@Override
	protected void onResume() {
		super.onResume();
		// The flags are set on each resume, not once in onCreate, so they are raised again every
		// time this screen returns to the foreground.
		PollLoop.updatePowerUsage = true;
		PollLoop.updateTriggersAndSchedules=true;
	}
	

	/**
	 * Inflates one toptab_indicator per tab; a resource id of 0 keeps the layout's own label.
	 */
	private View createTabIndicator(int resource) {
        View tabIndicator = getLayoutInflater().inflate(R.layout.toptab_indicator, null);
        if (resource != 0) {
			TextView t = (TextView)tabIndicator.findViewById(R.id.textTopTab);
			t.setText(resource);
        }
        return tabIndicator;
    }


}
