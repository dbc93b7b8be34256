/*
 * Builds a four-tab host whose tabs are Devices, Current TV, New device and Help. Three of the
 * tabs launch activities through intents. The Current TV tab instead gets its view from an inline
 * factory, which inflates a container and keeps it in a field. onCreate stores the activity in a
 * static field, so other screens can reach that container through getInstance() and
 * getCurrentTVContainer() and render a TV into it.
 */
package com.zenroza.mobile;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.zenroza.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Main TV view with four tabs. The container of the 'Current TV' tab is
 * filled by TVViewController.
 * 
 */
public class TVActivity extends TabActivity {
	private static TVActivity instance;

	public static TVActivity getInstance() {
		return instance;
	}

	/**
	 * Android callback.
	 * 
	 * @see android.app.TabActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before any tab is added, so getInstance() is non-null once tab activities start.
		instance = this;

		setContentView(R.layout.tab);

		final TabHost tabHost = getTabHost();

		getResources();

		TabSpec spec;

		// Devices tab
		{
			spec = tabHost.newTabSpec("tab1").setIndicator(
					createTabIndicator(R.string.devices)).setContent(
					new Intent(this, TVDevicesActivity.class));

			tabs.add(spec);
			tabHost.addTab(spec);
		}

		// Current TV tab
		{
			spec = tabHost.newTabSpec("tab2").setIndicator(
					createTabIndicator(R.string.current_tv)).setContent(
					tabContentFactory);

			tabs.add(spec);
			tabHost.addTab(spec);
		}

		// New device tab
		{
			spec = tabHost.newTabSpec("tab3").setIndicator(
					createTabIndicator(R.string.new_device)).setContent(
					new Intent(this, TVNewActivity.class));

			tabs.add(spec);
			tabHost.addTab(spec);
		}

		// Help tab
		{
			spec = tabHost.newTabSpec("tab4").setIndicator(
					createTabIndicator(R.string.help)).setContent(
					new Intent(this, TVTabsHelpActivity.class));

			tabs.add(spec);
			tabHost.addTab(spec);
		}

		// Select 'Current TV' first so its container gets created, then
		// show 'Devices'
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);
	}

	private ViewGroup currentTVContainer;

	public ViewGroup getCurrentTVContainer() {
		return currentTVContainer;
	}

	private List<TabSpec> tabs = new ArrayList<TabSpec>();

	/**
	 * TabHost calls this when the Current TV content is first needed. Each call replaces
	 * currentTVContainer with a freshly inflated tv_tab_body view.
	 */
	private TabContentFactory tabContentFactory = new TabContentFactory() {

		@Override
		public View createTabContent(String tag) {
			currentTVContainer = (ViewGroup) getLayoutInflater().inflate(
					R.layout.tv_tab_body, null);

			return currentTVContainer;
		}
	};

	private View createTabIndicator(int resId) {
		View tabIndicator = getLayoutInflater().inflate(
				R.layout.toptab_indicator, null);

		// A resId of 0 leaves the indicator text as the layout defines it.
		if (resId != 0) {
			TextView tv = (TextView) tabIndicator
					.findViewById(R.id.textTopTab);
			tv.setText(resId);
		}

		return tabIndicator;
	}
}
