/*
 * Hosts the app's main screen as a tab host with six tabs, each launching its own activity, and
 * keeps the WiFi state it records in Settings up to date. onCreate creates the poll loop instance
 * before adding any tab, so tab activities that call PollLoop.getInstance find one. onResume reads
 * the current WiFi connection and registers a broadcast receiver, and onPause saves Settings and
 * unregisters it, so updates arrive only while this screen is in front. Network state broadcasts
 * set the WiFi flag in Settings and tell the poll loop the network changed.
 */
package com.zenroza.mobile;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Scene;
import com.zenroza.mobile.setting.Settings;

import java.util.HashMap;

public class MainActivity extends TabActivity {
	
	/**
	 * Set in onCreate and never cleared; getInstance returns null until the first onCreate.
	 */
	private static MainActivity instance = null;

    private static final String TAB_HOME = "tabHome";
    private static final String TAB_LIGHT = "tabLight";
    private static final String TAB_TV = "tabTv";
    private static final String TAB_CAMERA = "tabCamera";
    private static final String TAB_PLUGINS = "tabPlugins";
    private static final String TAB_SCENE = "tabScene";

    private ViewGroup tabTvView;
    private IntentFilter wifiStateFilter;
    private HashMap<Integer,Scene> scenes;

    Intent intent;
    
    /**
     * The filter also delivers WIFI_STATE_CHANGED_ACTION, but only network state changes are acted
     * on.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				handleNetworkStateChanged(info);
			}
		}
	};
	
	public static MainActivity getInstance(){
		return instance;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the tabs are added, since tab activities reach the poll loop through
        // PollLoop.getInstance.
        PollLoop.createNewInstance();
        instance = this;
        setContentView(R.layout.tab);

        TabHost tabHost = getTabHost();

        // Tab for Home
        // Launch home activity
        
        tabHost.addTab(tabHost.newTabSpec(TAB_HOME)
                .setIndicator(createADVANCEDTabIndicator(R.drawable.toptab_home))
                .setContent(new Intent(this, HomeActivity.class)));

        // Tab for Scenes
        // Launch scenes activity
        tabHost.addTab(tabHost.newTabSpec(TAB_SCENE)
                .setIndicator(createADVANCEDTabIndicator(R.drawable.toptab_scene))
                .setContent(new Intent(this, SceneActivity.class)));


        tabHost.addTab(tabHost.newTabSpec(TAB_LIGHT)
                .setIndicator(createADVANCEDTabIndicator(R.drawable.toptab_lights))
                .setContent(new Intent(this, LightsActivity.class)));

        // Tab for Camera
        tabHost.addTab(tabHost.newTabSpec(TAB_CAMERA)
                .setIndicator(createADVANCEDTabIndicator(R.drawable.toptab_cameras))
                .setContent(new Intent(this, SecurityActivity.class)));

        tabHost.addTab(tabHost.newTabSpec(TAB_TV)
                .setIndicator(createADVANCEDTabIndicator(R.drawable.toptab_tv))
                .setContent(new Intent(this, TVActivity.class)));

        tabHost.addTab(tabHost.newTabSpec(TAB_PLUGINS)
                .setIndicator(createADVANCEDTabIndicator(R.drawable.toptab_plugins))
                .setContent(new Intent(this, PluginsActivity.class)));
    }
    
    /**
     * Builds an icon-only tab indicator; an icon of 0 leaves the layout's default image in place.
     */
    private View createADVANCEDTabIndicator(int icon) {
        View v = getLayoutInflater().inflate(R.layout.toptab_image_indicator, null);
        if (icon != 0) {
	        ImageView ivIcon = (ImageView) v.findViewById(R.id.iconTopTab);
			ivIcon.setImageResource(icon);
			// Raises the icon above its siblings in the indicator layout.
			ivIcon.bringToFront();
        }
        return v;
    }
    

    /**
     * Builds a text and icon indicator; a 0 text or icon leaves that view as laid out.
     */
    private View createTabIndicator(int text, int icon) {
        View v = getLayoutInflater().inflate(R.layout.toptab_indicator, null);
        if (text != 0) {
	        TextView tvText = (TextView) v.findViewById(R.id.textTopTab);
	        tvText.setText(text);
        }
        if (icon != 0) {
	        ImageView ivIcon = (ImageView) v.findViewById(R.id.iconTopTab);
			ivIcon.setImageResource(icon);
        }
        return v;
    }
    

    public ViewGroup getTabTvView() {
        return tabTvView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the current connection first so Settings is current even before any broadcast
        // arrives.
        checkWifiState();
        registerReceiver(wifiStateReceiver, createWifiStateFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Settings.getInstance().save();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(wifiStateReceiver);
    }

    private IntentFilter createWifiStateFilter() {
		// Built once on first use and reused on every resume.
		if(wifiStateFilter == null) {
			wifiStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
			wifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		}
		return wifiStateFilter;
	}

	protected void handleNetworkStateChanged(NetworkInfo info) {
		// Any state other than CONNECTED, such as connecting or disconnecting, is treated as
		// disconnected.
		if(info.getState() == NetworkInfo.State.CONNECTED) {
			Settings.getInstance().setLastWifi(true);
			PollLoop.getInstance().setNetworkChanged(true);
			TLog.e("WiFi connected");
		} else {
			Settings.getInstance().setLastWifi(false);
			PollLoop.getInstance().setNetworkChanged(false);
			TLog.e("WiFi disconnected");
		}
	}

	/**
	 * An IP address of 0 means the connection has no address, so it counts as disconnected and the
	 * stored IP is cleared to an empty string.
	 */
	private void checkWifiState() {
		TLog.d("Checking WiFi...");
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		if(wi != null && wi.getIpAddress() != 0) {	// an address whose last part is 128 or more packs to a negative number
			int ip = wi.getIpAddress();
			StringBuffer ipStr = new StringBuffer()
					.append(ip       & 0xFF).append('.')
					.append((ip>>>=8)& 0xFF).append('.')
					.append((ip>>>=8)& 0xFF).append('.')
					.append((ip>>>=8)& 0xFF);
			Settings.getInstance().setLastIP(ipStr.toString());
			Settings.getInstance().setLastWifi(true);
			TLog.d("WiFi connected.");
			TLog.d("IP Address: " + ipStr);
		} else {
			Settings.getInstance().setLastIP("");
			Settings.getInstance().setLastWifi(false);
			TLog.d("WiFi disconnected.");
		}
	}


}
