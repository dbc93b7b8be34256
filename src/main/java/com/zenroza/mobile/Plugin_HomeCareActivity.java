/*
 * Hosts the three homecare plugin tabs opened when the build's OEM_ID is 10: users, devices and
 * advanced, each backed by its own activity. Tab specs, tags and indicators are built as on the
 * other plugin screens. The users tab is added first, so it is the default.
 */
package com.zenroza.mobile;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.zenroza.android.R;

public class Plugin_HomeCareActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.lights);


	      TabHost tabHost = getTabHost();

	      // Tab for users
	      TabSpec tab1 = tabHost.newTabSpec("lightTab1");
	      Resources ressources = getResources(); 
	      tab1 .setIndicator(createTabIndicator( R.string.android_lang_users));
	      Intent intent1 = new Intent(this, HomeCare_UsersTabActivity.class);
	      tab1.setContent(intent1);

	      
	      // Tab for devices
	      TabSpec tab2 = tabHost.newTabSpec("lightTab2");
	      tab2.setIndicator(createTabIndicator( R.string.devices));
	      Intent intent2 = new Intent(this, HomeCare_DevicesTabActivity.class);
	      tab2.setContent(intent2);
	      
	      // Tab for advanced
          TabSpec tab3 = tabHost.newTabSpec("lightTab3");
          tab3.setIndicator(createTabIndicator(R.string.android_lang_advanced));
          Intent intent3 = new Intent(this, HomeCare_AdvancedTabActivity.class);
          tab3.setContent(intent3);

	      // Adding all TabSpec to TabHost
	      tabHost.addTab(tab1);
	      tabHost.addTab(tab2);
	      tabHost.addTab(tab3);

          
	}

	/**
	 * Builds a separate indicator view per tab from toptab_indicator; a non-zero string resource
	 * becomes its label.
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
