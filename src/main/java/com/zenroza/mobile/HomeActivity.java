/*
 * Builds the main screen as a tab host with five tabs, each launching its own activity: a
 * text-labelled devices tab first, then four icon tabs for rooms, refresh, logout and info. Before
 * adding tabs it gives PollLoop a localized connecting message. Each resume after the static
 * firstRun flag is cleared asks PollLoop to refresh power usage, triggers and schedules. A
 * successful login result restarts work in the devices tab.
 */
package com.zenroza.mobile;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.PollLoop;

public class HomeActivity extends TabActivity {

	/**
	 * Shared by all instances; while it stays true, onResume leaves PollLoop's refresh flags
	 * untouched.
	 */
	public static boolean firstRun = true;

	/**
	 * Create a new Home activity from the saved state.
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lights);
					
		TabHost tabs = getTabHost();
		Resources res = getResources();
		
		// Set before any tab is added, so the status text comes from resources ahead of the tab
		// activities.
		PollLoop.getInstance().setConnectionText(res.getString(R.string.connecting_to_the_unit));
		
		// Only this first tab uses a text indicator; the remaining tabs use icon indicators.
		tabs.addTab(tabs.newTabSpec("tab1").setIndicator(createTabIndicator(R.string.devices)).setContent(new Intent(this, HomeTabsEngineActivity.class)));
		tabs.addTab(tabs.newTabSpec("tab2").setIndicator(createADVANCEDTabIndicator(R.drawable.rooms)).setContent(new Intent(this, HomeTabsRoomActivity.class)));
		tabs.addTab(tabs.newTabSpec("tab3").setIndicator(createADVANCEDTabIndicator(R.drawable.refresh)).setContent(new Intent(this, HomeTabsRefreshActivity.class)));
		tabs.addTab(tabs.newTabSpec("tab4").setIndicator(createADVANCEDTabIndicator(R.drawable.logout)).setContent(new Intent(this, HomeTabsLogoutActivity.class)));
		tabs.addTab(tabs.newTabSpec("tab5").setIndicator(createADVANCEDTabIndicator(R.drawable.info)).setContent(new Intent(this, AboutActivity.class)));
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Raising these static flags is how the screen asks PollLoop to reload power usage and
		// triggers/schedules on return.
		if (!firstRun) {
			PollLoop.updatePowerUsage = true;
			PollLoop.updateTriggersAndSchedules = true;
		}
	}

	
	//creation of the tab indicator
	private View createTabIndicator(int resId) {
		View tabIndicator = getLayoutInflater().inflate(R.layout.toptab_indicator, null);

		// A zero resource id leaves the inflated label unchanged.
		if (resId != 0) {
			
			TextView textView = ((TextView) tabIndicator.findViewById(R.id.textTopTab));
			textView.setText(resId);
			
		}

		return tabIndicator;
	}

	//Activity result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Check whether the login reported success
			Boolean b = false;
			// Missing data and an absent LOGIN_SUCCESS extra both count as failure, because the
			// extra defaults to false.
			if (data == null || !data.getBooleanExtra(BaseActivity.LOGIN_SUCCESS, false)) {

				b = false;

			} else {
				b = true;
			}

			if (b) {
				TLog.d("Login success");
				HomeTabsEngineActivity.getInstance().run();
			}
		}
	}
		//Creation of the icon indicator
	private View createADVANCEDTabIndicator(int rId) {
		View tabIndicator = getLayoutInflater().inflate(R.layout.toptab_image_indicator, null);

		// A zero id leaves the indicator without an image.
		if (rId != 0) {
			ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.iconTopTab);
			iconView.setImageResource(rId);
			iconView.bringToFront();
		}

		return tabIndicator;
	}
	
	
	
	
}
